/*
 * Sets a bot's delayed emoticon on the screen, and publishes the emoticon event only in a public
 * match with a connected manager.
 */
package com.sylanix.apps.ludoorg

class SendEmoticonForBotRunnable(
    private val task: SendEmoticonForBotTask
) : Runnable {

    override fun run() {
        task.activity.screen?.setEmoticon(task.bot, task.emoticon)

        if (task.activity.mode.isPublicMatch) {
            if (task.activity.manager.connected) {
                task.activity.publishEmoticonEvent(task.bot, task.emoticon)
            }
        }
    }
}
