/*
 * Exit action that sets the game-over state before running the host's user-exit handling.
 */
package com.sylanix.apps.ludoorg

internal class ScreenPreparedExit(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        host.changeState(ServerGameActivity.Status.GameOver)
        host.handleUserExit()
    }
}
