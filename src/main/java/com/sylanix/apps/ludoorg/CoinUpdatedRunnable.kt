package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType

/**
 * moves the coin from old position to new position on the game board
 */
internal class CoinUpdatedRunnable(
    private val activity: BluetoothGameActivity,
    private val retiredCoins: List<CoinData>?,
    private val coin: CoinData,
    private val player: CoinType,
    private val positions: Array<Int>
) : Runnable {
    override fun run() {
        // When coins are retired, coin and positions are ignored and no move is drawn.
        if (retiredCoins != null) {
            activity.screen?.retireCoins(retiredCoins)
        } else {
            // The cannotEnterPopupShown flag is cleared after every run, so it skips the popup for
            // just one update.
            if (coin.jumpingHouse && !activity.cannotEnterPopupShown && activity.isDevicePlayerTurn) {
                /**
                 * The device player's coin is jumping over its house,
                 * tell the player that at least one opponent coin must be cut to enter the house
                 */
                if (!activity.isFinishing) {
                    val customDialog = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), activity.app.theme_2)
                    customDialog.show()
                    customDialog.setDialog(
                        "Cannot Enter",
                        "Please note, your coin can enter the house only after cutting your opponent's coins at least once.",
                        btnLeft = Pair("OK", {
                            // The move waits until OK is pressed, so the coin stays put while the
                            // popup is open.
                            activity.screen?.moveCoin(
                                activity.data[player],
                                coin,
                                positions
                            )
                        })
                    )
                    // The dialog cannot be cancelled, so OK is the only way out, and the move
                    // always runs.
                    customDialog.setCancelable(false)
                }
            } else {
                // just actual coin movement on the screen
                activity.screen?.moveCoin(activity.data[player], coin, positions)
            }
        }
        activity.cannotEnterPopupShown = false
    }
}
