/*
 * Retry action: closes open dialogs, reopens the lounge titled Reconnecting, then asks for a new
 * room join.
 */
package com.sylanix.apps.ludoorg

internal class JoinRoomReconnecting(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        host.dismissDialogs()
        host.showLounge()
        host.lounge?.setTitle("Reconnecting")
        host.joinRoom()
    }
}
