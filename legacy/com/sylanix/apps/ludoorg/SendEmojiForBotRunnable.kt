/*
 * Shows a bot's delayed emoji to the other participating players and, in a connected public match,
 * publishes it to them as well. When the emoji files are missing, it asks to download them instead
 * and nothing is shown or sent.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.BoardData

class SendEmojiForBotRunnable(
    private val task: SendEmojiForBotTask
) : Runnable {

    override fun run() {
        if (BoardData.emojiFilesExist) {
            val players = task.activity.data.players
                .filter { it.onlineStatus.isParticipating }
                .filter { it != task.bot }
            task.activity.screen?.showEmoji(task.emoji, task.bot, players)

            if (task.activity.mode.isPublicMatch) {
                if (task.activity.manager.connected) {
                    task.activity.publishEmojiEvent(task.bot, task.emoji, players)
                }
            }
        } else {
            task.activity.askToDownloadEmojis()
        }
    }
}
