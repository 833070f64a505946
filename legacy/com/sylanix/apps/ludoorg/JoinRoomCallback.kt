/*
 * Handles the server reply to a room join request. On success it stores the room settings on the
 * activity, then either starts bot opponents joining or subscribes to the room's presence channel.
 * A room near expiry triggers a delayed rejoin. A failed reply retries the join, switching to bot
 * mode when a failover attempt fails.
 */
package com.sylanix.apps.ludoorg

import org.json.JSONArray
import org.json.JSONObject

class JoinRoomCallback(private val activity: PusherMatchActivity, private val subscribeToPusher: JoinRoomSubscriber, private val isFailOverAttempt: Boolean): (Boolean, Int, JSONObject?, JSONArray?) -> Unit {
    override fun invoke(success: Boolean, code: Int, data: JSONObject?, info: JSONArray?) {
        if (success && code == 200 && data != null) {
            activity.publicMatchRoomExpiry = data.getInt("expiry")
            // room is about to expire, so retry joining after a delay
            if (activity.publicMatchRoomExpiry < 4) {
                activity.loungeDialog.setTitle("Reconnecting..")
                activity.handler.postDelayed({
                    activity.joinRoom()
                }, ((activity.publicMatchRoomExpiry + 1) * 3000).toLong())
            } else {
                activity.roomNo = data.getInt("room")
                // A missing "type" key defaults to 0, and an unrecognised value falls back to
                // Type0.
                activity.type = PusherMatchActivity.Type.of(if (data.has("type")) data.getInt("type") else 0) ?: PusherMatchActivity.Type.Type0
                val players = data.getJSONArray("players")
                activity.publicMatchShifts = data.getInt("shifts")
                activity.publicMatchRoomExpiry = data.getInt("expiry")
                val triggers = data.getJSONArray("triggers")
                // At least two trigger times are expected; JSONArray.getInt throws a JSONException
                // for a missing index.
                activity.publicMatchBot1TriggerTime = triggers.getInt(0)
                activity.publicMatchBot2TriggerTime = triggers.getInt(1)
                // Type0 rooms are played against bots. The player list is kept as raw bot objects,
                // and bots begin joining after a delay from random(2000, 6000).
                if (activity.type == PusherMatchActivity.Type.Type0) {
                    activity.mode = PusherMatchActivity.Mode.Bots
                    activity.botRawObjects.clear()
                    for (i in 0 until players.length()) {
                        activity.botRawObjects.add(players.getJSONObject(i))
                    }
                    activity.loungeSelfPlayerJoined()
                    activity.loungeDialog.display("Connected..", "Please be patient as we are looking for your opponents.")
                    activity.startBotsJoining(random(2000, 6000))
                } else {
                    for (i in 0 until players.length()) {
                        activity.publicMatchBotRawObjects.add(players.getJSONObject(i))
                    }
                    subscribeToPusher(false)
                }
            }
        } else {
            if (isFailOverAttempt) {
                activity.mode = PusherMatchActivity.Mode.Bots
                activity.joinRoom(false, true)
            } else {
                activity.joinRoom(true)
            }
        }
    }
}
