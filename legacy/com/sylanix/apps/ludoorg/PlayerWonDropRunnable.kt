/*
 * Runnable that reports the given player as dropped to the match activity.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

class PlayerWonDropRunnable(private val player: PlayerData, private val activity: PusherMatchActivity) : Runnable {
    override fun run() = activity.playerDropped(player)
}
