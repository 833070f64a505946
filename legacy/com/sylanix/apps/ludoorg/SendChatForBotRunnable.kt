/*
 * Delivers a bot's delayed chat message. It clears the chat status that SendChatForBotTask showed,
 * counts the message on the bot and shows it locally. In a connected public match it also
 * publishes the message to the colours of participating players other than the bot and the device
 * player.
 */
package com.sylanix.apps.ludoorg

class SendChatForBotRunnable(
    private val task: SendChatForBotTask,
    private val sendChatStatus: SendChatStatusCallback
) : Runnable {

    override fun run() {
        sendChatStatus.invoke(false)

        task.bot.totalTimesChatMessageSent += 1

        task.activity.updateOnlineChatMessage(task.bot, false, task.message)

        if (task.activity.mode.isPublicMatch) {
            if (task.activity.manager.connected) {
                task.activity.publishChatMessage(
                    task.bot,
                    task.activity.data.players
                        .filter { it.onlineStatus.isParticipating }
                        .filter { it != task.bot }
                        .filter { it != task.activity.data.get(task.activity.devicePlayer) }
                        .map { it.color },
                    task.message
                )
            }
        }
    }
}
