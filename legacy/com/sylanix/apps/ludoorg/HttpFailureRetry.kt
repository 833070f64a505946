/*
 * Catches up after an HTTP failure: stops the counter, closes dialogs and runs one automatic move
 * per ten units of remaining, charging a life for each move made on the device player's turn.
 * Losing the last life offers offline play; otherwise the counter restarts at 30 and the screen
 * refreshes.
 */
package com.sylanix.apps.ludoorg

internal class HttpFailureRetry(
    private val activity: SocketGameActivity) : (Int) -> Unit {

    override fun invoke(remaining: Int) {
        activity.stopCounter()
        activity.dismissDialogs()

        // Integer division: remaining 25 gives 2 runs, 9 gives 0.
        var times = remaining / 10

        log("Auto Execution with $remaining and $times")

        var hasAnyPlayerOutOfLives = false

        if(times > 0) {
            activity.screen?.hideCoinIndicators()
        } else if(activity.cPlayer.onlineType.isBotPlayer) {
            times = 1
        }

        for(i in 0 until times) {
            if(!activity.status.isOver) {
                if(activity.isDevicePlayerTurn) {
                    activity.cPlayer.totalLivesLeft -= 1

                    if(activity.cPlayer.totalLivesLeft <= 0) {
                        hasAnyPlayerOutOfLives = true
                        break
                    }
                }

                // Only the last run gets true as the second argument.
                activity.run(null, i == (times - 1))
            } else {
                hasAnyPlayerOutOfLives = false
                break
            }
        }

        if(hasAnyPlayerOutOfLives) {
            activity.data.botListener = null
            activity.screen?.playerLifeLost(activity.cPlayer, 0)

            activity.askForOfflineMatch(
                title = "Lost all lives",
                message = "You have lost all the lives, do you want to continue the match with Android or exit?",
            )
        } else {
            if(!activity.status.isOver) {
                activity.kickCounter(currentTimer = 30)
            }

            activity.screen?.refresh(activity.diceResult)
        }
    }
}
