/*
 * Shows a server error whose callback turns off the timer, disconnects, marks the match over and
 * handles user exit.
 */
package com.sylanix.apps.ludoorg

class NetworkErrorRunnable(private val activity: PusherMatchActivity) : Runnable {
    override fun run() {
        activity.showServerError(false, activity.app.theme_2) {
            activity.turnOffTimerAndDisconnect()
            activity.status = PusherMatchActivity.Status.Over
            activity.handleUserExit()
        }
    }
}
