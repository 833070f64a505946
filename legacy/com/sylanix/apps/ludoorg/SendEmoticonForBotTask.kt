/*
 * Posts SendEmoticonForBotRunnable on the activity handler after a random delay between startTime
 * and endTime, which postDelayed counts in milliseconds.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

class SendEmoticonForBotTask(
    val activity: PusherMatchActivity,
    val bot: PlayerData,
    val emoticon: Emoticon,
    val startTime: Int,
    val endTime: Int
) : Runnable {

    override fun run() {
        activity.handler.postDelayed(
            SendEmoticonForBotRunnable(this),
            randomLong(startTime, endTime)
        )
    }

}
