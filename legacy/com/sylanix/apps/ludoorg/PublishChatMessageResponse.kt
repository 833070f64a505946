/*
 * Handles the JSON result of a chat publish: a null response counts toward a failure threshold,
 * and a non-null one during the device player's private-match turn calls kickCounter.
 */
package com.sylanix.apps.ludoorg

import org.json.JSONObject

internal class PublishChatMessageResponse(private val task: PublishChatMessageTask): (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        // A null response is the only failure signal here.
        if (response == null) {
            // Every third failed publish resets the count and treats the device player as
            // reconnecting.
            task.activity.totalTimeAsyncMessagesFailed ++
            if (task.activity.totalTimeAsyncMessagesFailed >= 3) {
                // Resetting to zero means each later reconnect needs three fresh failures.
                task.activity.totalTimeAsyncMessagesFailed = 0
                task.activity.handleSelfPlayerReconnecting(task.activity.cPlayer.color, task.activity.count)
            }
        } else if (task.activity.status.isPlaying() && task.activity.mode.isPrivateMatch() && task.activity.isDevicePlayerTurn()) {
            // Other non-null responses change nothing.
            task.activity.kickCounter(30)
        }
    }
}
