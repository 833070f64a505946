/*
 * Handles the server reply to joining a bots-match room. A non-empty players array goes to the
 * lounge after a random delay, and an empty one waits before asking whether to keep waiting. A
 * null reply, or one without players, shows a server error whose action exits.
 */
package com.sylanix.apps.ludoorg

import org.json.JSONObject

internal class BotsMatchRoomJoinedResponse(
    private val activity: SocketGameActivity) : (JSONObject?) -> Unit {

    override fun invoke(jsonObject: JSONObject?) {
        if(jsonObject != null && jsonObject.has("players")) {
            val players = jsonObject.getJSONArray("players")

            if(players.length() > 0) {
                activity.joinLounge(
                    list = players.objectList(),
                    delay = randomLong(1500, 3000)
                )
            } else {
                // postDelayed takes milliseconds, so the prompt appears 6 to 12 seconds later.
                activity.handler.postDelayed(
                    { showPlayersNotFound() },
                    randomLong(6000, 12000),
                )
            }
        } else {
            activity.showServerError(
                theme = activity.app.theme_2,
                operator = BotsMatchServerErrorExit(activity)
            )
        }
    }

    private fun showPlayersNotFound() {
        // Wait rejoins the room; Cancel ends the match and exits.
        askDialog(
            activity = activity,
            title = "Sorry, players not found",
            message = "Please wait some more time for the players to join.",
            theme = activity.app.theme_2,
            positiveButtonTitle = "Wait",
            negativeButtonTitle = "Cancel",
            positiveOperator = BotsMatchWaitForPlayers(activity),
            negativeOperator = BotsMatchWaitCancelExit(activity)
        )
    }
}
