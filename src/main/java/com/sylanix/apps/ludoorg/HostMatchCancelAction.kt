/*
 * Cancels hosting by exiting the Bluetooth manager first and only then dismissing the accept
 * dialog.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.BluetoothAcceptDialog

internal class HostMatchCancelAction(
    private val dialog: BluetoothAcceptDialog,
    private val activity: BluetoothGameActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.manager.exit()
        dialog.dismiss()
    }
}
