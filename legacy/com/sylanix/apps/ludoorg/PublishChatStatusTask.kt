/*
 * Publishes whether a player is chatting, counting null replies toward reconnection in the same
 * way as the other publish tasks.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData
import org.json.JSONObject

internal class PublishChatStatusTask(
    private val activity: PusherMatchActivity,
    private val player : PlayerData,
    private val chatting: Boolean
) : Runnable {

    override fun run() {
        activity.manager!!.publishChatStatusEvent(JSONObject().apply {
            put("playerId", player.id)
            put("status", chatting)
        }) {
            // When a null reply raises the shared counter to 3, it resets to 0 and reconnection
            // starts.
            if(it == null)
                activity.apply { if(++totalTimeAsyncMessagesFailed >= 3) {
                    totalTimeAsyncMessagesFailed = 0
                    handleSelfPlayerReconnecting(cPlayer.color, count)
                }}
        }
    }
}
