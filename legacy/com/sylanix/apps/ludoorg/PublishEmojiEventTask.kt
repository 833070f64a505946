/*
 * Sends an emoji to the given opponents by logging a Firebase custom event and then publishing
 * through the manager. The callback either counts a failure toward reconnection or, when a reply
 * arrives, may restart the inactivity countdown.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData
import org.json.JSONArray
import org.json.JSONObject

internal class PublishEmojiEventTask(
    private val activity: PusherMatchActivity,
    private val opponents: List<PlayerData>,
    private val emoji: Emoji,
    private val player: PlayerData,
) : Runnable {

    override fun run() {
        // prepare recipients list
        val reps = JSONArray().also { j -> opponents.forEach { j.put(it.id) } }

        // send firebase event
        activity.sendFirebaseCustomEvent("send_emoji", emoji.name)

        // send pusher event
        activity.manager!!.publishEmojiEvent(JSONObject().apply {
            put("playerId", player.id)
            put("emojiId", emoji.value)
            put("recipients", reps)
        }) {
            if(it == null) // if no-response then count the failure and handle reconnection if required
                activity.apply { if(++totalTimeAsyncMessagesFailed >= 3) {
                    totalTimeAsyncMessagesFailed = 0
                    handleSelfPlayerReconnecting(cPlayer.color, count)
                }}
            else if(activity.status.isPlaying() && activity.mode.isPrivateMatch() && activity.isDevicePlayerTurn)
                activity.kickCounter(30) // handle inactivity
        }
    }
}
