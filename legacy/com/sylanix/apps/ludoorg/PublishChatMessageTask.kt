/*
 * Publishes a chat message through the activity's manager after letting the bot respond, and feeds
 * empty replies into the failure counter the publish tasks share on the activity.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import org.json.JSONArray
import org.json.JSONObject

internal class PublishChatMessageTask(
    internal val activity: PusherMatchActivity,
    private val player: PlayerData,
    private val message: String,
    private val recipients: List<CoinType>
) : Runnable {

    override fun run() {
        // respond to bot
        activity.respondToPlayerForBot()

        // publish
        activity.manager!!.publishChatEvent(JSONObject().apply {
            put("playerId", player.id)
            put("message", message)
            // Each recipient coin type becomes its player's id through activity.data.
            put("recipients", JSONArray().also { j -> recipients.forEach { j.put(activity.data[it]!!.id) } })
        }) {
            // count failures and handle reconnection after three of them
            if(it == null)
                // Example: a null reply moving the counter from 2 to 3 resets it to 0 and starts
                // reconnection for the current player's color.
                activity.apply { if(++totalTimeAsyncMessagesFailed >= 3) {
                    totalTimeAsyncMessagesFailed = 0
                    handleSelfPlayerReconnecting(cPlayer.color, count)
                }}
        }
    }
}
