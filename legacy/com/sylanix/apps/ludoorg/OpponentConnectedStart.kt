/*
 * When invoked, this callback asks the activity to publish the match-start event.
 */
package com.sylanix.apps.ludoorg

class OpponentConnectedStart(private val activity: SocketGameActivity) : () -> Unit {

    override fun invoke() {
        activity.publishMatchStartEvent()
    }
}
