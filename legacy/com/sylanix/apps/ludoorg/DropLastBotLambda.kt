package com.sylanix.apps.ludoorg

internal class DropLastBotLambda(private val task: PusherOpponentSubscribedTask) : () -> Unit {

    override fun invoke() {
        // drop the last bot from the lounge
        task.activity.loungePlayers.lastOrNull { it.isBot() }
            ?.let { task.activity.loungePlayerDropped(it) }
    }
}
