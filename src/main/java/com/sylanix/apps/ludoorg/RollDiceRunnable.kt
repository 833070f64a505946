/*
 * Starts the current player's turn by preparing the screen for that player and announcing whose
 * turn it is. It then branches three ways: the local device's player waits for a dice roll, an
 * offline opponent gets a simulated roll after a delay of 500 to 2000 ms, and an online opponent's
 * turn runs the pending sync queue.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.BoardData

internal class RollDiceRunnable(
    private val activity: BluetoothGameActivity,
) : Runnable {
    override fun run() {
        activity.screen?.preparePlayer(activity.cPlayer)

        activity.screen?.displayMessage(activity.cPlayer, "${activity.cPlayer.name} turn now..")

        if (activity.isDevicePlayerTurn) {
            activity.queueChatIfDialogShowing(
                activity.data[activity.devicePlayer],
                true,
                "YOUR TURN NOW!..",
            )

            activity.screen?.waitDiceRoll()
        } else {
            // Online, no local roll is made for another player; the queued sync messages are
            // executed instead.
            if (activity.isOfflineNow) {
                activity.handler.postDelayed(
                    {
                        activity.diceResult = random(1, 6)

                        // The throw spreads the dice across the screen. With the fling effect on,
                        // a multiplier of 0.2 on a 1000-pixel width gives an x range of -200 to
                        // 200. With it off, the range stays within ±10 pixels.
                        val pair = if (BoardData.isFlingEffectEnabled) {
                            random(-0.25f, 0.25f) to random(-0.25f, 0.25f)
                        } else {
                            random(-0.01f, 0.01f) to random(-0.01f, 0.01f)
                        }

                        val multiplierX = pair.first
                        val multiplierY = pair.second

                        activity.screen?.let { screen ->
                            screen.rollDice(
                                activity.diceResult,
                                -multiplierX * screen.width,
                                multiplierX * screen.width,
                                -multiplierY * screen.height,
                                multiplierY * screen.height,
                            )
                        }
                    },
                    randomLong(500L, 2000L),
                )
            } else {
                activity.executeSyncQueue()
            }
        }
    }
}
