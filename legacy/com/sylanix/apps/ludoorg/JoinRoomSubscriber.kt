/*
 * Subscribes to the presence channel for the current room, so room 42 gives "presence-42", then
 * binds its events.
 */
package com.sylanix.apps.ludoorg

class JoinRoomSubscriber(private val activity: PusherMatchActivity): (Boolean) -> Unit {
    override fun invoke(isFailOver: Boolean) {
        activity.manager.subscribe2PresenceChannel("presence-" + activity.roomNo, isFailOver, activity.mode.isPublicMatch())
        activity.manager.bindPresenceEvents()
    }
}
