/*
 * Callable that asks the subscribed task's activity to publish match start.
 */
package com.sylanix.apps.ludoorg

internal class PublishMatchStartLambda(private val task: PusherOpponentSubscribedTask) : () -> Unit {

    override fun invoke() = task.activity.publishMatchStartEvent()
}
