/*
 * Sends the bots join-room event and retitles the lounge when rejoining. A non-null reply marks
 * the room joined, and null reports a server problem and closes.
 */
package com.sylanix.apps.ludoorg

class JoinRoomTask(private val activity: PusherMatchActivity, private val isRejoining: Boolean): Runnable {
    override fun run() {
        if (isRejoining) activity.loungeDialog.setTitle("Reconnecting..")
        activity.manager.sendBotsEvents(PusherMatchEvent.BotsJoinRoom) {
            if (it != null) activity.roomJoined()
            else activity.informUserAndClose("Server Problem", "Sorry, we are not able to connect to the game server. Please ensure proper network connection and try again.")
        }
    }
}
