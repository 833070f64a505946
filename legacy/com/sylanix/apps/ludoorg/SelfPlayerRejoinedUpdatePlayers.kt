/*
 * Applies the newest fetched sync message after a rejoin. It takes the message's host when the
 * index maps to a colour and marks playing bots online again. It then copies each playing seat's
 * lives from the message, drops seats left with none and shows the lives of the rest. A null
 * message changes nothing.
 */
package com.sylanix.apps.ludoorg

import android.util.Log
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.game.data.CoinType

class SelfPlayerRejoinedUpdatePlayers(
    private val outer: PusherMatchActivity
) : (SyncMessage?) -> Unit {

    override fun invoke(latestMsg: SyncMessage?) {
        if (latestMsg != null) {
            val newHost = CoinType.grbyOf(latestMsg.hostPlayerIndex)
            if (newHost != null) {
                outer.hostPlayer = newHost
                Log.d("WHILOGS", "Switching host as player rejoined")
                Log.d("WHILOGS", "Switching host to ${outer.hostPlayer}")
            }

            // Set all bots online
            outer.data.players.forEach {
                if (it.onlineStatus.isPlaying && it.onlineType.isBotPlayer) {
                    it.setOnlineStatus(true, outer.isHosting(), it.onlineStatus)
                }
            }

            // Seats 0 to 3 index the lives array in CoinType.grbyOf order, and the !! throws if
            // any of these does not map.
            for (i in 0 until 4) {
                val playerData = outer.data.get(CoinType.grbyOf(i)!!)
                if (playerData.onlineStatus.isPlaying) {
                    playerData.totalLivesLeft = latestMsg.lives[i]
                    if (playerData.totalLivesLeft == 0) {
                        outer.playerDropped(playerData)
                    } else {
                        outer.screen?.setPlayerLives(playerData, playerData.totalLivesLeft)
                    }
                }
            }
        }
    }
}
