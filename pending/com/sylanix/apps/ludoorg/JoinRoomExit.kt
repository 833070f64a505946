package com.sylanix.apps.ludoorg

internal class JoinRoomExit(
    private val host: ServerGameActivity
) : () -> Unit {

    /**
     * Leaves through joinRoomExit, the same path as a failed join.
     */
    override fun invoke() {
        host.joinRoomExit(host)
    }
}
