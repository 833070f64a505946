/*
 * Runs when a device row is tapped. It shows a connect dialog whose cancel path exits the manager,
 * connects to the device at that position and stores the dialog on the activity.
 */
package com.sylanix.apps.ludoorg

import android.bluetooth.BluetoothDevice
import android.widget.ArrayAdapter
import com.sylanix.apps.ludoorg.dialog.BluetoothConnectDialog

internal class JoinDeviceAction(
    private val arrayAdapter: ArrayAdapter<*>,
    private val devices: Set<BluetoothDevice>,
    private val activity: BluetoothGameActivity,
    private val deviceName: String,
) : Function1<Int, Unit> {
    override fun invoke(position: Int) {
        val dialog = BluetoothConnectDialog(
            activity,
            deviceName,
            activity.app.theme_2
        )
        dialog.show()

        dialog.setDialog {
            activity.manager.exit()
        }

        // toList follows the set's iteration order, and a position at or beyond devices.size
        // throws here.
        val device = devices.toList()[position]

        activity.manager.connect(device)

        activity.connectDialog = dialog
    }
}
