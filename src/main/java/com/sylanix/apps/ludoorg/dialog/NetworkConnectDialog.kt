/*
 * Shows a joining player's waiting dialog for a network game. onCreate fills in the local name and
 * setDialog wires the cancel button. sessionJoined and colorHasAssigned then update the host name,
 * the title and the coin image as the session moves on.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.os.Bundle
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogNetworkConnectBinding
import com.sylanix.apps.ludoorg.game.data.CoinType

class NetworkConnectDialog(
    private val mContext: Context,
    private val selfPlayerName: String,
    private val binding: DialogNetworkConnectBinding,
    theme: ThemeData? = null
): GameDialog(mContext, binding.root, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        binding.btSelfPlayerText.text = selfPlayerName
    }

    fun setDialog(handler: () -> Unit) {
        binding.cancelBtn.buttonPress(mContext){
            // Dismisses before running the handler, so the dialog is already gone when the
            // caller's code runs.
            dismiss()
            handler()
        }

        if(theme != null && theme.id != 0) {
            binding.cancelBtn.applyTheme(context, theme, "sole_btn_length_s")
        }
    }

    fun sessionJoined(hostName: String){
        binding.btHostPlayerText.text = hostName
        binding.btAcceptTitle.text = "Waiting for Opponents"
    }

    fun colorHasAssigned(color: CoinType){
        // The red coin view is reused to show whichever color was assigned; because the when is an
        // expression, it must cover every CoinType.
        binding.btRedCoin.setImageResource(
            when(color){
                CoinType.Green -> R.drawable.coin_green
                CoinType.Red -> R.drawable.coin_red
                CoinType.Blue -> R.drawable.coin_blue
                CoinType.Yellow -> R.drawable.coin_yellow
            }
        )
    }
}
