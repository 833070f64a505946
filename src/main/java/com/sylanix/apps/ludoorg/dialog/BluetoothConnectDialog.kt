/*
 * Shows the joining side of a Bluetooth lobby: the local name first, then the host's name and
 * assigned colour as they arrive. setDialog wires the cancel button and applies the theme only
 * when its id is non-zero.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.game.data.CoinType

class BluetoothConnectDialog(
    private val mContext: Context,
    private val selfPlayerName: String,
    theme: ThemeData? = null
) : GameDialog(mContext, android.view.View.inflate(mContext, R.layout.dialog_bluetooth_connect, null), theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        findViewById<TextView>(R.id.btSelfPlayerText).text = selfPlayerName
    }

    fun setDialog(handler: () -> Unit) {
        // Dismisses before running the handler, so the handler runs with the dialog already
        // closed.
        findViewById<Button>(R.id.cancelBtn).buttonPress(mContext) {
            dismiss()
            handler.invoke()
        }
        theme?.let { themeData ->
            if (themeData.id != 0) {
                findViewById<Button>(R.id.cancelBtn).applyTheme(context, themeData, "sole_btn_length_s")
            }
        }
    }

    /**
     * Shows the host's name and retitles the dialog while the remaining players are awaited.
     */
    fun sessionJoined(hostName: String) {
        findViewById<TextView>(R.id.btHostPlayerText).text = hostName
        findViewById<TextView>(R.id.bt_accept_title).text = "Waiting for Opponents"
    }

    /**
     * Only the btRedCoin image changes. The when has no else branch, so these four cases cover
     * every CoinType.
     */
    fun colorHasAssigned(color: CoinType) {
        findViewById<ImageView>(R.id.btRedCoin).setImageResource(
            when (color) {
                CoinType.Green -> R.drawable.coin_green
                CoinType.Red -> R.drawable.coin_red
                CoinType.Blue -> R.drawable.coin_blue
                CoinType.Yellow -> R.drawable.coin_yellow
            }
        )
    }
}
