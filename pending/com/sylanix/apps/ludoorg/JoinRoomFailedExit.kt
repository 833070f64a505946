package com.sylanix.apps.ludoorg

internal class JoinRoomFailedExit(
    private val host: ServerGameActivity
) : () -> Unit {

    /**
     * Leaves through joinRoomExit, the same path as a normal exit.
     */
    override fun invoke() {
        host.joinRoomExit(host)
    }
}
