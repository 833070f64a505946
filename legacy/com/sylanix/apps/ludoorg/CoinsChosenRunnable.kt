/*
 * Publishes the chosen coin for the current dice roll to the other players and applies the move
 * locally. When the candidate coins sit at different positions, a dialog first asks the user which
 * one to move. The coinChosen lambda is used both directly and by the dialog's button handlers.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.PlayerData

class CoinsChosenRunnable(
    private val activity: PusherMatchActivity,
    private val coins: MutableList<CoinData>,
    private val player: PlayerData
) : Runnable {
    override fun run() {
        activity.screen?.hideCoinIndicators()

        // Publishes a ChooseCoin sync message with the dice result and coin position, keeps it as
        // currentMessage, then moves the coin by index in the local game data.
        val coinChosen: (CoinData) -> Unit = {
            val syncMessage = SyncMessage(activity.syncMessageId, SyncAction.ChooseCoin)
            syncMessage.diceResult = activity.diceResult
            syncMessage.coinPosition = it.position
            activity.currentMessage = syncMessage
            activity.publishCurrentSyncMessage()
            activity.screen?.hideCoinIndicators()
            activity.data.coinChosen(it.index, activity.diceResult)
        }

        // coins sharing one position need no choice; otherwise ask the user
        var coinSelected = false
        // coinSelected means a choice is needed: positions [1, 1] leave it false, while [1, 53]
        // set it true.
        for (coin in coins) {
            if (coin.position != coins[0].position) coinSelected = true
        }

        if (!coinSelected) {
            // An empty list chooses nothing and simply returns.
            if (coins.isNotEmpty()) coinChosen(coins[0])
            return
        }

        if (activity.isFinishing) return
        else {
            val cd: CustomDialog = CustomDialog(activity, activity.app.theme_2)
            cd.show()

            cd.setDialog(
                "Which coin?",
                "Do you want to choose the coin at place 1 or 53?",
                null,
                null,
                Pair("Place 1", ChoosePlaceOneCoin(this, coinChosen)),
                Pair("Place 53", ChoosePlaceFiftyThreeCoin(this, coinChosen))
            )
            cd.setCancelable(false)
        }

    }
}
