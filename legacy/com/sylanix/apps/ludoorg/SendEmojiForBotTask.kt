/*
 * Schedules SendEmojiForBotRunnable on the activity handler after a random delay from startTime to
 * endTime. The runnable reads this task's fields.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

class SendEmojiForBotTask(
    val activity: PusherMatchActivity,
    val bot: PlayerData,
    val emoji: Emoji,
    val startTime: Int,
    val endTime: Int
) : Runnable {

    override fun run() {
        activity.handler.postDelayed(
            SendEmojiForBotRunnable(this),
            randomLong(startTime, endTime)
        )
    }

}
