package com.sylanix.apps.ludoorg

internal class StartMatchAction(private val activity: ServerGameActivity): () -> Unit {

    override fun invoke() {
        // With a null manager nothing is published, yet the lounge still updates.
        activity.manager?.publishStartMatch()
        activity.updateLoungeSetStarting(activity)
    }

}
