/*
 * Shows a bot's chat status at once, then posts SendChatForBotRunnable after a random delay from
 * startTime to endTime. The same status callback is shared so the runnable can clear the status.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

class SendChatForBotTask(
    val activity: PusherMatchActivity,
    val bot: PlayerData,
    val message: String,
    val startTime: Int,
    val endTime: Int
) : Runnable {

    override fun run() {
        val sendChatStatus = SendChatStatusCallback(this)
        sendChatStatus.invoke(true)

        activity.handler.postDelayed(
            SendChatForBotRunnable(this, sendChatStatus),
            randomLong(startTime, endTime)
        )
    }
}
