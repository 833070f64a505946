/*
 * Reads the server's reply to a join-room request and sets up the activity for it. A null reply
 * ends the session, and a low expiry schedules another joinRoom. Otherwise the room, type, shifts,
 * bot trigger times and a SocketManager are stored, and the lounge is either filled with bots or
 * the manager connects.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.util.SocketManager

class JoinRoomResponseHandler(
    private val activity: SocketGameActivity
) : (org.json.JSONObject?) -> Unit {

    override fun invoke(res: org.json.JSONObject?) {
        if (res != null) {
            activity.publicMatchRoomExpiry = res.getInt("expiry")
            // An expiry below 4 retries the join instead. For example, an expiry of 2 runs
            // joinRoom again after (2 + 1) * 3000 = 9000 ms.
            if (activity.publicMatchRoomExpiry < 4) {
                activity.lounge?.setTitle("Reconnecting..")
                activity.handler.postDelayed({
                    activity.joinRoom()
                }, (activity.publicMatchRoomExpiry + 1) * 3000L)
            } else {
                activity.roomNo = res.getInt("room")
                // A missing type field reads as 0, and a number that of() cannot map also falls
                // back to Type0.
                activity.type = SocketGameActivity.PublicMatchType.of(
                    if (res.has("type")) res.getInt("type") else 0
                ) ?: SocketGameActivity.PublicMatchType.Type0

                log("Public Match Type: ${activity.type}")

                activity.publicMatchShifts = res.getInt("shifts")

                val triggers = res.getJSONArray("triggers")
                // The triggers array needs at least two entries, or getInt throws a JSONException.
                activity.publicMatchBot1TriggerTime = triggers.getInt(0)
                activity.publicMatchBot2TriggerTime = triggers.getInt(1)

                // The manager is built before the branch below, so the connect call at the end
                // finds it set.
                activity.manager = SocketManager(
                    activity,
                    activity,
                    activity.data,
                    res.getString("servant"),
                )

                activity.loungeSelfPlayerJoined()
                activity.lounge?.display(
                    "Connected..", "Please be patient as we are looking for your opponents."
                )

                // Type0 marks the match as bots and never connects the manager here.
                if (activity.type == SocketGameActivity.PublicMatchType.Type0) {
                    activity.match = SocketGameActivity.Match.Bots
                    val waitTimeDuration = if (activity.totalPlayersRequired == 2) {
                        random(40, 49) // 40 to 49
                    } else {
                        random(70, 79)
                    }
                    activity.kickCounter(waitTimeDuration)
                    val wannaBePlayers = res.getJSONArray("players")
                    activity.joinLounge(wannaBePlayers.objectList(), randomLong(1500, 3000))
                } else {
                    // connect to the assigned socket server
                    activity.publicMatchBotRawObjects.addAll(res.getJSONArray("players").objectList())
                    activity.manager?.connect(activity.roomNo, false, activity.totalPlayersRequired, true)
                }
            }
        } else {
            activity.joinRoomServerError()
        }
    }
}
