/*
 * On an auth failure, closes open dialogs and shows a room-unavailable message whose dismissal
 * exits through handleUserExit.
 */
package com.sylanix.apps.ludoorg

internal class PusherAuthFailedTask(private val activity: PusherMatchActivity) : Runnable {

    override fun run() {
        activity.dismissDialogs()
        showMessageDialog(activity,
            "Sorry",
            "Either the match is already started or not available at all. Please try again with proper room no.",
            activity.app.theme_2, false
        ) { activity.handleUserExit() }
    }
}
