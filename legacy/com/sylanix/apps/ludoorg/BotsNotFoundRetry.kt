/*
 * Schedules a non-cancelable "players not found" dialog after a random delay from randomLong(6000,
 * 12000) milliseconds, offering to keep waiting or leave the match.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.CustomDialog

class BotsNotFoundRetry(private val activity: PusherMatchActivity) : Runnable {
    override fun run() {
        activity.handler.postDelayed({
            // The delayed block may run after the activity has started closing, so the dialog is
            // skipped in that case.
            if (!activity.isFinishing) {
                val cd = CustomDialog(activity, activity.app.theme_2)
                cd.setCancelable(false)
                cd.show()

                cd.setDialog(
                    "Sorry, players not found",
                    "Please wait some more time for the players to join.",
                    null,
                    null,
                    Pair(
                        "Wait"
                    ) {
                        // Wait stops the counter and dismisses open dialogs before the lounge is
                        // shown again.
                        activity.stopCounter()
                        activity.dismissDialogs()
                        activity.showLounge()
                    },
                    Pair(
                        "Cancel"
                    ) { activity.processExit() })
            }
        }, randomLong(6000, 12000))
    }
}
