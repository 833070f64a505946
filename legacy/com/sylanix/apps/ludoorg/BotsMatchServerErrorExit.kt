package com.sylanix.apps.ludoorg

/**
 * Marks the game over, then exits, after a bots-match server error.
 */
internal class BotsMatchServerErrorExit(private val activity: SocketGameActivity) : () -> Unit {
    override fun invoke() {
        activity.status = SocketGameActivity.Status.GameOver
        activity.handleUserExit()
    }
}
