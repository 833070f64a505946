/*
 * Handles a dropped client connection. It marks the connection Disconnected and stops the counter,
 * then reacts according to the match state unless this device asked for the disconnect.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.PusherMatchActivity.PusherStatus.Disconnected
import com.sylanix.apps.ludoorg.PusherMatchActivity.Status.Lounge
import com.sylanix.apps.ludoorg.PusherMatchActivity.Status.Over
import com.sylanix.apps.ludoorg.PusherMatchActivity.Status.Started

internal class PusherClientDisconnectedTask(private val activity: PusherMatchActivity) : Runnable {

    override fun run() {
        // mark pusher as disconnected and stop the counter
        activity.pusherStatus = Disconnected
        activity.stopCounter()

        // check if self-disconnection is requested
        if(activity.isSelfInitiatedDisconnection)
            activity.isSelfInitiatedDisconnection = false // reset it
        else when (activity.status) {
            Lounge -> {
                activity.loungeDialog?.dismiss()
                showMessageDialog(activity,
                    "Internet Error",
                    "Sorry, we are not able to reach the server. Please ensure proper internet connection and try again.",
                    activity.app.theme_2, false,
                ) { activity.handleUserExit() }
                // The status becomes Over at once, and the exit waits for the dialog callback.
                activity.status = Over
            }
            // A started match is offered an offline continuation instead of exiting, and other
            // states get no message.
            Started -> activity.askForOfflineMatch(
                "Internet Error",
                "Sorry, we are not able to reach the server. Do you want to continue the match with Android or exit?"
            )
            else -> {}
        }
    }
}
