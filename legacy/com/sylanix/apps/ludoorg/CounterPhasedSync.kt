/*
 * Handles a sync reply for the current turn, first setting status back to running. A non-empty
 * array syncs the match from its last message. An empty one is treated as the current player
 * timing out, costing one life and then either dropping them or, on the hosting device, running
 * the auto action. A null array reports a server problem.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.Message

import org.json.JSONArray

internal class CounterPhasedSync(private val activity: SocketGameActivity) : (JSONArray?, Int) -> Unit {

    override fun invoke(jsonArray: JSONArray?, actionType: Int) {
        activity.status = SocketGameActivity.Status.GameRunning

        if(jsonArray != null) {
            val length = jsonArray.length()

            if(length > 0) {
                // Only the newest message is used; if it does not parse, nothing is synced.
                val message = Message.parseJSON(jsonArray.getJSONObject(length - 1))
                if(message != null) {
                    activity.syncMatch(message, actionType)
                }
            } else {
                // A bot's timeout is reported against the host player instead.
                activity.opponentTimedOut(if(activity.cPlayer.onlineType.isBotPlayer) {
                    activity.data.get(activity.hostPlayer)
                } else {
                    activity.cPlayer
                })

                activity.cPlayer.totalLivesLeft -= 1
                activity.screen?.playerLifeLost(activity.cPlayer, activity.cPlayer.totalLivesLeft)

                if(activity.cPlayer.totalLivesLeft <= 0) {
                    activity.opponentDropped(activity.cPlayer)
                } else if(activity.isDeviceHostingOnlineMatch) {
                    log("Opponent timed out and handling auto sync action..")
                    activity.timedOut = true
                    activity.handleAutoSyncAction()
                }
            }
        } else {
            activity.gameServerProblem()
        }
    }
}
