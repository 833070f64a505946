/*
 * Handles the result of a join-room request. A successful 200 reply with a players list does one
 * of two things: with players, it connects a ServerManager to the returned room; with an empty
 * list, it offers a retry prompt after a delay. Any other result shows a server error whose
 * handler exits the room flow.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.util.ServerManager
import org.json.JSONArray
import org.json.JSONObject

internal class JoinRoomResponse(
    private val host: ServerGameActivity
) : (Boolean, Int, JSONObject?, JSONArray?) -> Unit {

    override fun invoke(
        success: Boolean,
        code: Int,
        json: JSONObject?,
        array: JSONArray?
    ) {
        // All three conditions must hold; a non-200 code, a failure flag or a null body each lead
        // to the server-error branch.
        if (success && code == 200 && json != null) {
            val players = json.getJSONArray("players")!!.objectList()
            if (players.isEmpty()) {
                // The prompt waits randomLong(6000, 12000) milliseconds; Try Again runs
                // JoinRoomReconnecting and Cancel runs JoinRoomExit.
                host.handler.postDelayed({
                    askDialog(
                        host,
                        "Sorry, players not found",
                        "Please wait some more time for the players to join.",
                        host.app.theme_2,
                        "Try Again",
                        "Cancel",
                        JoinRoomReconnecting(host),
                        JoinRoomExit(host)
                    )
                }, randomLong(6000, 12000))
            } else {
                host.roomNo = json.getInt("room")
                host.manager = ServerManager(host, host, json.getString("servant"))
                // The required player count is the listed players plus one, so 3 listed players
                // gives 4.
                host.manager?.connect(host.roomNo, true, (players.size + 1), false)
                host.publicMatchData = json
            }
        } else {
            host.showServerError(theme = host.app.theme_2, handler = JoinRoomFailedExit(host))
        }
    }
}
