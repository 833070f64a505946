/*
 * Uses a player's color value, as a string, as its recipient id.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

internal object PlayerRecipientId : Function1<PlayerData, String> {
    override fun invoke(player: PlayerData) = player.color.value.toString()
}
