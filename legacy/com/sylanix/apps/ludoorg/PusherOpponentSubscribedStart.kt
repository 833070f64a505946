/*
 * A no-argument callback that asks the task's activity to publish the match-start event.
 */
package com.sylanix.apps.ludoorg

internal class PusherOpponentSubscribedStart(
        private val task: PusherOpponentSubscribedTask
) : () -> Unit {

    override fun invoke() {
        task.activity.publishMatchStartEvent()
    }
}
