/*
 * After joining the room, asks the server for bot players: all of them when no opponent id is set,
 * otherwise just one. Each returned player JSON is stored in botRawObjects, and bots start joining
 * after a random delay between 1500 and 3000. An empty list calls handleBotsNotFound. A null reply
 * informs the user and closes.
 */
package com.sylanix.apps.ludoorg

internal class PusherRoomJoinedTask(private val activity : PusherMatchActivity) : Runnable {

    override fun run() {

        activity.manager.sendBotsEvents(when {
            activity.oppoObjectId.isNullOrBlank() -> PusherMatchEvent.BotsGetPlayers
            else -> PusherMatchEvent.BotsGetOnePlayer

        }, activity.prepareBotsMatchRequest(), { `object` ->
            when {
                `object` != null -> {
                    val players = `object`.getJSONArray("players")
                    if(players.length() > 0) {
                        for(i in 0 until players.length()) {
                            activity.botRawObjects.add(players.getJSONObject(i))
                        }

                        activity.startBotsJoining(randomLong(1500, 3000))

                    } else activity.handleBotsNotFound()
                }

                else -> activity.informUserAndClose("Server Problem", "Sorry, we are not able to connect to the game server. Please ensure proper network connection and try again.")
            }
        })
    }
}
