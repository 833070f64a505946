/*
 * Offers the emoji pack download on request unless the activity is finishing; Download starts it
 * through the activity and Cancel only closes the dialog.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog

internal class DownloadEmojisRunnable(

    private val activity: GameActivity

): Runnable {


    override fun run() {
        // Unlike the prompt shown when an emoji arrives, this one does not check whether a
        // download is already running.
        if (!activity.isFinishing) {
            val theme = activity.app.theme_2
            val dialog = CustomDialog(activity, DialogCustomBinding.inflate(activity.layoutInflater), theme)
            dialog.show()
            dialog.setDialog(
                "Download Emojis Pack",
                "This will download the emoji pack for you to send and receive from your opponents",
                null, null,
                Pair("Download") {
                    activity.startEmojisDownload()
                },
                Pair("Cancel", {}),
                null, null
            )
        }
    }

}
