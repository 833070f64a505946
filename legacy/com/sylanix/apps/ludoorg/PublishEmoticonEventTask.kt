/*
 * Publishes an emoticon with the player's id and color index. Null replies count toward
 * reconnection as in the other publish tasks, and a reply may restart the inactivity countdown.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData
import org.json.JSONObject

internal class PublishEmoticonEventTask(
    private val activity: PusherMatchActivity,
    private val player  : PlayerData,
    private val emoticon: Emoticon
) : Runnable {

    override fun run() {
        activity.manager!!.publishEmoticonEvent(JSONObject().apply {
            put("playerId", player.id)
            put("playerIndex", player.color.type)
            put("emotion", emoticon.value)
        }) {
            if(it == null) // if no response then count the failure and handle reconnection if required
                activity.apply { if(++totalTimeAsyncMessagesFailed >= 3) {
                    totalTimeAsyncMessagesFailed = 0 // reset the count
                    handleSelfPlayerReconnecting(cPlayer.color, count)
                }}
            else if(activity.status.isPlaying() && activity.mode.isPrivateMatch() && activity.isDevicePlayerTurn)
                activity.kickCounter(30) // handle inactivity
        }
    }
}
