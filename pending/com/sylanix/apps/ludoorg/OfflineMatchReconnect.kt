package com.sylanix.apps.ludoorg

/**
 * Switches the match to offline, drops the server link and marks connected opponents as
 * Android-driven avatars.
 */
internal class OfflineMatchReconnect(
    private val host: ServerGameActivity,
    private val postState: ServerGameActivity.Status
) : () -> Unit {

    override fun invoke() {
        host.match = ServerGameActivity.Match.Offline
        host.changeState(postState)
        host.manager?.disconnect()
        host.stopCounter()
        host.screen?.offline()
        host.getConnectedOpponents().forEach {
            it.setStatus(true, false, true)
            host.screen?.displayAndroidAvatar(it.color)
        }
        host.data.offline()
        host.data.kickAction()
        // Only Self and Opponent players are shown as reconnected.
        host.data.players.filter {
            it.status == PlayerStatus.Self || it.status == PlayerStatus.Opponent
        }.forEach {
            host.screen?.playerReconnected(it, 0)
        }
    }
}
