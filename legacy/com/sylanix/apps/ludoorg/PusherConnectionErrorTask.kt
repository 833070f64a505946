/*
 * On a connection error, closes open dialogs and shows an internet error message whose dismissal
 * exits through handleUserExit.
 */
package com.sylanix.apps.ludoorg

internal class PusherConnectionErrorTask(private val activity: PusherMatchActivity) : Runnable {

    override fun run() {
        activity.dismissDialogs()
        showMessageDialog(activity,
            "Internet Error",
            "Sorry, we are not able to reach the server. Please ensure proper internet connection and try again.",
            activity.app.theme_2, false,
        ) { activity.handleUserExit() }
    }
}
