/*
 * Shows a dialog where the local player picks which opponents get an emoji, then shows that emoji
 * on the game screen and passes the choice to the activity. Nothing happens with fewer than two
 * opponents or while the activity is finishing.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogEmojiBinding
import com.sylanix.apps.ludoorg.dialog.EmojiDialog
import com.sylanix.apps.ludoorg.game.data.PlayerData

internal class AskForOpponentsToSendEmojiRunnable(

    private val activity: GameActivity,
    private val opponents: List<PlayerData>,
    private val emoji: Emoji,
    private val player: PlayerData

): Runnable {


    override fun run() {
        if (opponents.size >= 2 && !activity.isFinishing) {
            val theme = activity.app.theme_2
            val emojiDialog = EmojiDialog(activity, DialogEmojiBinding.inflate(activity.layoutInflater), theme)
            emojiDialog.setCancelable(true)
            emojiDialog.show()
            // At most three opponents are offered: with exactly two the third slot is null, and
            // with three or more it is opponents[2].
            emojiDialog.setDialog(
                opponents[0],
                opponents[1],
                if (opponents.size == 2) null else opponents[2])
            {

                    selectedPlayers: List<PlayerData> ->

                activity.screen?.showEmoji(
                    emoji,
                    player,
                    selectedPlayers)

                activity.opponentsSelectedToSendEmoji(
                    emoji,
                    selectedPlayers)
                }
        }
    }

}
