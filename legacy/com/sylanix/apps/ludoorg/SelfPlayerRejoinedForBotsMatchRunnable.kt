/*
 * Catches a rejoining device player up in a bots match by replaying missed turns locally. Each
 * pass costs the device player a life on their own turn, then feeds the current sync action to the
 * game data. Non-final passes hand in BotsMatchRejoinListener, which sets the action and dice for
 * the next pass. The last pass hands in null. Afterwards it either offers an offline match on
 * losing all lives, or restarts the kick counter, refreshes the screen and ends the game if the
 * listener flagged it.
 */
package com.sylanix.apps.ludoorg

import kotlin.jvm.internal.Ref

class SelfPlayerRejoinedForBotsMatchRunnable(
    val activity: PusherMatchActivity,
    private val attempts: Int
) : Runnable {

    override fun run() {
        activity.dismissDialogs()

        var lostAllLives = false
        // Held in a Ref so that the listener's gameOver callback can set it and the loop sees the
        // change.
        val gameOver = Ref.BooleanRef().apply {
            element = false
        }

        // Example: 25 attempts give 2 passes. 9 attempts give 0 passes, so nothing is replayed
        // unless the device player is a bot.
        var j = attempts / 10
        if (j > 0) {
            activity.screen?.hideCoinIndicators()
        } else {
            // A bot device player catches up a single turn
            if (activity.cPlayer.onlineType.isBotPlayer) {
                j = 1
            }
        }

        val botsMatchRejoinListener =
            BotsMatchRejoinListener(this, gameOver)

        for (i in 0 until j) {
            if (!gameOver.element) {
                if (activity.isDevicePlayerTurn()) {
                    activity.cPlayer.totalLivesLeft -= 1
                    // Stops replaying at once, so the remaining passes and the kick counter
                    // restart are skipped.
                    if (activity.cPlayer.totalLivesLeft <= 0) {
                        lostAllLives = true
                        break
                    }
                }

                when (activity.currentSyncAction) {
                    SyncAction.RollDice -> {
                        activity.data.diceRolled(
                            activity.diceResult,
                            if (i != j - 1) botsMatchRejoinListener else null
                        )
                    }
                    SyncAction.ChooseCoin -> {
                        val possibleCoin = activity.possibleCoin
                        // A null possibleCoin or coinChoices skips that action, but the pass is
                        // still counted.
                        if (possibleCoin != null) {
                            activity.data.coinChosen(
                                possibleCoin.index,
                                activity.diceResult,
                                if (i != j - 1) botsMatchRejoinListener else null
                            )
                        }
                    }
                    SyncAction.RetireCoin -> {
                        val coinChoices = activity.coinChoices
                        if (coinChoices != null) {
                            activity.data.coinRetired(
                                true,
                                activity.diceResult,
                                coinChoices,
                                if (i != j - 1) botsMatchRejoinListener else null
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
        }

        if (lostAllLives) {
            activity.turnOffTimerAndDisconnect()
            activity.askForOfflineMatch(
                "Lost all lives",
                "You have lost all the lives, do you want to continue the match with Android or exit?"
            )
        } else {
            activity.kickCounter(30)
            activity.screen?.refresh(activity.diceResult)

            if (gameOver.element) {
                activity.gameOver(true)
            }
        }
    }
}
