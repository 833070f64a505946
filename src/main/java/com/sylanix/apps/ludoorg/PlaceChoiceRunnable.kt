/*
 * Decides which coin goes to CoinChosenHandler when the choice is between coins at place 1 and
 * place 53. If the shared flag says they sit at the same position, the list's first coin is passed
 * on directly. Otherwise a non-cancelable dialog lets the player pick a place. The flag is a Ref,
 * so its value is read when run executes, not when the runnable is built.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import kotlin.jvm.internal.Ref

internal class PlaceChoiceRunnable(
    private val activity: BluetoothGameActivity,
    private val coinsInSamePositions: Ref.BooleanRef,
    private val handleCoinChosen: CoinChosenHandler,
    private val coins: List<CoinData>,
    private val player: PlayerData,
) : Runnable {
    override fun run() {
        if (this.coinsInSamePositions.element) {
            handleCoinChosen(coins[0])
        } else {
            if (!activity.isFinishing) {
                val popup = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), activity.app.theme_2)
                popup.show()

                popup.setDialog(
                    "Which coin?",
                    "Do you want to choose the coin at place 1 or 53?",
                    null, null,
                    "Place 1" to {
                        // When getCoin returns null, the button press chooses no coin at all.
                        player.getCoin(1)?.let(handleCoinChosen)
                    },
                    "Place 53" to {
                        player.getCoin(53)?.let(handleCoinChosen)
                    },
                )
                popup.setCancelable(false)
            }
        }
    }
}
