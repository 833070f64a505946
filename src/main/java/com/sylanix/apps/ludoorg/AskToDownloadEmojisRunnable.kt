/*
 * Offers the emoji pack download after an opponent's emoji arrives; Download starts it through the
 * activity and Cancel only closes the dialog.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog

internal class AskToDownloadEmojisRunnable(

    private val activity: GameActivity

): Runnable {


    override fun run() {
        // Skipped while a download is already running, so more incoming emojis do not stack
        // prompts during it.
        if (!activity.isEmojiDownloadInProgress &&
            !activity.isFinishing)
        {
            val theme = activity.app.theme_2
            val dialog = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), theme)
            dialog.show()
            dialog.setDialog(
                "Download Emojis Pack",
                "Your opponent has sent an emoji, you need to download our emoji pack to view them.",
                null, null,
                Pair("Download") {
                    activity.startEmojisDownload()
                },
                Pair("Cancel", {}),
                null, null)
        }
    }

}
