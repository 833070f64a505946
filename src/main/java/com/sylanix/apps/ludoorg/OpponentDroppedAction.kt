/*
 * Callback bound to one opponent that reports that opponent to the host as dropped when invoked.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

internal class OpponentDroppedAction(
    private val host: ServerGameActivity,
    private val opponent: PlayerData
) : (Boolean) -> Unit {

    override fun invoke(shouldSync: Boolean) {
        host.opponentDropped(opponent)
    }
}
