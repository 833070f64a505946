/*
 * Shows or hides a bot's chat status on the activity, and publishes the same state only in a
 * public match with a connected manager.
 */
package com.sylanix.apps.ludoorg

class SendChatStatusCallback(
    private val task: SendChatForBotTask
) : (Boolean) -> Unit {

    override fun invoke(show: Boolean) {
        task.activity.updateChatStatus(task.bot, show)
        if (task.activity.mode.isPublicMatch) {
            if (task.activity.manager.connected) {
                task.activity.publishChatStatus(task.bot, show)
            }
        }
    }
}
