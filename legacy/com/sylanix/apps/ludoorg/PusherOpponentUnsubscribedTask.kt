/*
 * Handles an opponent leaving the presence channel. In the lounge, the matching player is dropped.
 * In a private match the host's lounge dialog is then refreshed: with only the host left, the
 * START button is hidden and a waiting message is shown. With others still present, the START
 * button is set to publish the match start. After the match has started, only a player whose
 * status is Won is dropped, a Playing player is just logged, and every other status is ignored.
 */
package com.sylanix.apps.ludoorg

import android.util.Log
import com.pusher.client.channel.User
import com.sylanix.apps.ludoorg.data.DOPlayer
import kotlin.Pair

internal class PusherOpponentUnsubscribedTask(
        private val activity : PusherMatchActivity,
        private val opponent : User
) : Runnable {

    override fun run() {
        when (activity.status) {

            PusherMatchActivity.Status.Lounge -> {

                // Evaluated before the drop, so it reflects who hosted when the opponent left, and
                // the emptiness check guards index 0.
                val isMyselfHost = (activity.loungePlayers.isNotEmpty() && activity.loungePlayers[0].id == DOPlayer.objectID)
                // If no lounge player has the opponent's id, the lounge is left untouched.
                val player = activity.loungePlayers.firstOrNull { it.id == opponent.id }
                player?.let { activity.loungePlayerDropped(it) }

                if(activity.mode.isPrivateMatch) {
                    if(isMyselfHost && activity.loungePlayers.size == 1) {
                        activity.loungeDialog.hideButton(0)
                        activity.loungeDialog.setMessage("Waiting for the opponents to join the match.")
                    }

                    // Rechecked after the drop, so the host role is read from whichever player is
                    // now first.
                    if(activity.loungePlayers.isNotEmpty() && activity.loungePlayers[0].id == DOPlayer.objectID) {
                        if(activity.loungePlayers.size > 1) {
                            activity.loungeDialog.setMessage("You can wait for more players, or you can start the match.")
                            // This START action calls publishMatchStartEvent directly through a
                            // lambda instead of a task object.
                            activity.loungeDialog.setButton(0, Pair("START", {
                                activity.publishMatchStartEvent()
                            }))
                        }
                    }
                }
            }

            PusherMatchActivity.Status.Started -> {
                val dPlayer = activity.data.get(opponent.id)
                if(dPlayer != null) {

                    when (dPlayer.onlineStatus) {

                        // An unsubscribe for a player in any of these statuses is ignored.
                        OnlinePlayerStatus.None,
                        OnlinePlayerStatus.Joined,
                        OnlinePlayerStatus.Connecting,
                        OnlinePlayerStatus.Auto,
                        OnlinePlayerStatus.Disconnected -> {}

                        OnlinePlayerStatus.Playing -> {
                            Log.d("WHILOGS", "pusherOpponentUnsubscribed received for playing player [${dPlayer.color}]")
                        }

                        OnlinePlayerStatus.Won -> {
                            // Player disconnected after winning. Proceed with dropping
                            activity.playerDropped(dPlayer)
                        }
                    }
                }
            }

            else -> return
        }
    }
}
