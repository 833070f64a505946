/*
 * Reacts to an opponent joining the presence channel by branching on the activity's status and
 * mode. In the lounge, the opponent is added to the lounge players. In a private match only the
 * host, the first lounge player whose id matches the local player, acts. It either publishes the
 * start event once the lounge is full or offers a START button. In a public four-player match,
 * bots are added according to the match type, and the match starts when the lounge reaches the
 * required size. Once the match has started, a known returning player is handed to
 * opponentSubscribed.
 */
package com.sylanix.apps.ludoorg

import com.pusher.client.channel.User
import com.sylanix.apps.ludoorg.data.DOPlayer
import kotlin.Pair

internal class PusherOpponentSubscribedTask(
        internal val activity : PusherMatchActivity,
        private val opponent : User
) : Runnable {

    override fun run() {
        when (activity.status) {
            PusherMatchActivity.Status.Lounge -> {
                when (activity.mode) {
                    PusherMatchActivity.Mode.Private -> {
                        activity.loungePlayerJoined(activity.loungePlayers.size, user = opponent)
                        // The local player counts as host only when they sit first in the lounge,
                        // so every other client skips this block.
                        if(activity.loungePlayers[0].id == DOPlayer.objectID) {
                            if(activity.loungePlayers.size == activity.totalPlayersRequired) {
                                activity.publishMatchStartEvent()
                            }
                            else {
                                // Button 0 gets a START action wrapping this task, letting the
                                // host begin before the required number of players has joined.
                                activity.loungeDialog.setButton(0, Pair("START", PusherOpponentSubscribedStart(this)))
                            }
                        }
                    }

                    PusherMatchActivity.Mode.Public -> {
                        val startPublishTimer = PusherOpponentSubscribedPublishStart(this)
                        activity.loungePlayerJoined(activity.loungePlayers.size, user = opponent)
                        if (activity.totalPlayersRequired == 4) {
                            when(activity.type) {
                                PusherMatchActivity.Type.Type1 -> {
                                    // Add more bots
                                    when (activity.loungePlayers.size) {
                                        // Type1 fills the lounge to four. With two players two
                                        // bots are added, with three one bot is added, and at four
                                        // nothing is added.
                                        2 -> {
                                            activity.addNewBotToLounge()
                                            activity.addNewBotToLounge()
                                        }

                                        3 -> activity.addNewBotToLounge()
                                    }
                                }

                                PusherMatchActivity.Type.Type2 -> {
                                    // Bots are added depending on how many humans have joined
                                    val humans = activity.loungePlayers.count { !it.isBot }
                                    // Type2 example: three humans in a lounge of three add one
                                    // bot, and two humans start the publish timer only once four
                                    // are seated. Any other human count does nothing here.
                                    if(humans != 2) {
                                        if(humans == 3 && activity.loungePlayers.size == 3) activity.addNewBotToLounge()
                                    } else if(activity.loungePlayers.size == 4) {
                                        startPublishTimer.start()
                                    }
                                }
                                PusherMatchActivity.Type.Type3 -> {
                                    if(activity.loungePlayers.size == 4) startPublishTimer.start()
                                }

                                else -> {}
                            }
                        }
                        // Checked after any bots were added above, so those bots count toward the
                        // required size.
                        if (activity.totalPlayersRequired == activity.loungePlayers.size) {
                            activity.startPublicMatch()
                        }
                    }

                    else -> {}
                }
            }

            PusherMatchActivity.Status.Started -> {
                // An id missing from data yields null and is ignored.
                activity.data.get(opponent.id)?.let { activity.opponentSubscribed(it) }
            }

            else -> {}
        }
    }
}
