/*
 * Starts downloading the emoji pack zip from the server's emoji path and wires the downloader's
 * callbacks back to the activity. Progress is reported rounded up to the next 20% step. Completion
 * and failure both clear the in-progress flag that this run sets.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.util.ZipFileDownloader
import com.sylanix.apps.ludoorg.util.ZipFileDownloaderListener

internal class StartEmojisDownloadRunnable(

    private val activity: GameActivity

): Runnable {


    override fun run() {
        val version = "v1"
        val downloader = ZipFileDownloader(
            activity,
            "emoji$version" + ".zip",
            "data",
            1600000,
            object :
                ZipFileDownloaderListener() {
                // progress is reported to the activity in 20% steps
                override fun zipFileDownloading(
                    downloadedPercent: Int) {
                    // The ranges overlap at their ends and the first match wins, so 0 reports 20,
                    // 20 reports 20 and 35 reports 40; values below 0 or above 100 report nothing.
                    if (0 <= downloadedPercent
                            && 20 >= downloadedPercent)
                    {
                        activity.emojisDownloading(20)
                    }
                    else if (20 <= downloadedPercent
                            && 40 >= downloadedPercent)
                    {
                        activity.emojisDownloading(40)
                    }
                    else if (40 <= downloadedPercent
                            && 60 >= downloadedPercent)
                    {
                        activity.emojisDownloading(60)
                    }
                    else if (60 <= downloadedPercent
                            && 80 >= downloadedPercent)
                    {
                        activity.emojisDownloading(80)
                    }
                    else if (80 <= downloadedPercent
                            && 100 >= downloadedPercent)
                    {
                        activity.emojisDownloading(100)
                    }
                }

                // The activity is told about completion before the in-progress flag is cleared,
                // and the failure handler keeps the same order.
                override fun zipFileDownloadCompleted() {
                    activity.emojisDownloaded()
                    activity.isEmojiDownloadInProgress = false
                }

                override fun zipFileFailed() {
                    activity.emojiDownloadFailed()
                    activity.isEmojiDownloadInProgress = false
                }
            })

        val url = activity.getString(R.string.server_url) + "ludo/emojis/emojiv1.zip"
        downloader.execute(url)
        // The flag is set only after execute is called, and the completion and failure handlers
        // are what set it back to false.
        activity.isEmojiDownloadInProgress = true
    }

}
