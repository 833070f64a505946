/*
 * Ends the session after a failed join by marking the game over, closing dialogs and exiting.
 */
package com.sylanix.apps.ludoorg

class JoinRoomServerError(
    private val activity: SocketGameActivity
) : () -> Unit {

    override fun invoke() {
        activity.status = SocketGameActivity.Status.GameOver
        activity.dismissDialogs()
        activity.handleUserExit()
    }
}
