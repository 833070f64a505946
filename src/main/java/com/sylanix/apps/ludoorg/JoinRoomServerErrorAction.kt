/*
 * Error-dialog action that sets the game-over state, closes open dialogs, then runs the host's
 * user-exit handling.
 */
package com.sylanix.apps.ludoorg

internal class JoinRoomServerErrorAction(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        host.changeState(ServerGameActivity.Status.GameOver)
        host.dismissDialogs()
        host.handleUserExit()
    }
}
