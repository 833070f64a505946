package com.sylanix.apps.ludoorg

/**
 * Wait action for a bots match: closes dialogs, reopens the lounge titled Reconnecting, then
 * rejoins the room.
 */
internal class BotsMatchWaitForPlayers(
    private val activity: SocketGameActivity) : () -> Unit {

    override fun invoke() {
        activity.dismissDialogs()
        activity.prepareLounge()
        activity.lounge?.title = "Reconnecting"
        activity.joinRoom()
    }
}
