package com.sylanix.apps.ludoorg

/**
 * Marks the game over, then exits through the activity's user-exit handling.
 */
internal class InformUserAndExit(private val activity: SocketGameActivity) : () -> Unit {
    override fun invoke() {
        activity.status = SocketGameActivity.Status.GameOver
        activity.handleUserExit()
    }
}
