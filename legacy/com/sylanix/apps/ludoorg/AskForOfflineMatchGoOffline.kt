/*
 * Switches a running match to offline play against Android: it sets match and status, drops its
 * own socket, then hands each connected opponent to Android before the game data goes offline.
 */
package com.sylanix.apps.ludoorg

internal class AskForOfflineMatchGoOffline(
    private val activity: SocketGameActivity) : () -> Unit {

    override fun invoke() {
        activity.match = SocketGameActivity.Match.Offline
        activity.status = SocketGameActivity.Status.GameRunning
        activity.selfDisconnectSocket()

        activity.screen?.offline()

        for(player in activity.connectedOpponents) {
            player.setOnlineStatus(
                online = true,
                android = true,
                status = OnlinePlayerStatus.Playing,
                connected = true
            )

            activity.screen?.displayAndroidAvatar(player.color)
        }

        activity.data.offline()
        activity.data.kickAction()

        // Online participants are redisplayed as reconnected, with 0 passed as the second
        // argument.
        for (playerData in activity.data.players.filter { it.isParticipatingOnline }) {
            activity.screen?.playerReconnected(playerData, 0)
        }
    }
}
