/*
 * Handles a coin tap in a Bluetooth match by applying up to three checks in order. If auto choice
 * is off and the coin cannot move with the current dice result, a non-cancelable "Cannot Move"
 * dialog appears. Otherwise, if house entry needs a prior cut and the move jumps the house, a
 * dialog offers Continue or Cancel. Otherwise the choice is broadcast as a sync message and then
 * applied to the local game data, reading the dice result, coin choices and flags from the
 * activity.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.PlayerData

internal class CoinChosenHandler(
    internal val activity: BluetoothGameActivity,
    internal val player: PlayerData,
) : Function1<CoinData, Unit> {
    override fun invoke(coin: CoinData) {
        // With autoCoinChosenEnabled true this move check is skipped, so an unmovable coin falls
        // through to the house check instead of being reported.
        if (
            !BoardData.autoCoinChosenEnabled
            && !activity.data.canMoveCoin(coin, activity.diceResult)
        ) {
            // On a finishing activity no dialog is built, and the tap then has no effect at all.
            if (!activity.isFinishing) {
                val popup = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), activity.app.theme_2)
                popup.show()

                // With several choices, the OK action gets the list so another coin can be picked;
                // with exactly one, the message says the turn passes on instead.
                when (val coinChoices = activity.coinChoices) {
                    null -> Unit
                    else -> if (coinChoices.size > 1) {
                        val cannotMoveRunnable = ShowCoinChoicesAction(coinChoices, popup, this)

                        popup.setDialog(
                            "Cannot Move",
                            "You cannot move the coin, please select another.",
                            null, null,
                            "OK" to cannotMoveRunnable,
                        )
                    } else {
                        val cannotMoveRunnable = HideChoicesAction(popup, this)

                        popup.setDialog(
                            "Cannot Move",
                            "You cannot move the coin, turning to next player now.",
                            null, null,
                            "OK" to cannotMoveRunnable,
                        )
                    }
                }
                popup.setCancelable(false)
            }
        } else {
            if (
                !BoardData.canEnterHouseWithoutCutting
                && activity.data.isCoinJumpingTheHouse(coin, activity.diceResult)
            ) {
                // The flag is set before the isFinishing check, so it stays set even when no
                // dialog is shown.
                activity.cannotEnterPopupShown = true

                if (!activity.isFinishing) {
                    val popup = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), activity.app.theme_2)
                    popup.show()

                    // Continue still publishes this coin through the same handler, so the warning
                    // does not block the move.
                    popup.setDialog(
                        "Cannot Enter",
                        "Please note, you cannot enter house without cutting your opponent's coins at least once.",
                        null, null,
                        "Continue" to PublishCoinChoiceAction(this, coin),
                        "Cancel" to CoinsChosenNoOpAction,
                    )
                    popup.setCancelable(false)
                }
            } else {
                activity.screen?.hideCoinIndicators()

                // sync message: 1~<player color>~<message id>~<coin index>
                activity.publishString("1~${player.color.value}~${activity.syncMessageId}~${coin.index}")

                // The sync message goes out before the local move is applied; for example, color
                // value 2, message id 7 and coin index 3 send "1~2~7~3".
                activity.data.coinChosen(coin.index, activity.diceResult)
            }
        }
    }
}
