/*
 * Shows a message dialog with the given title and text; its callback exits the match, and nothing
 * is shown if the activity is finishing.
 */
package com.sylanix.apps.ludoorg

class InformUserAndCloseRunnable(private val activity: PusherMatchActivity, private val title: String, private val message: String) : Runnable {
    override fun run() {
        if (!activity.isFinishing) {
            showMessageDialog(activity, title, message, activity.app.theme_2, false) {
                activity.processExit()
            }
        }
    }
}
