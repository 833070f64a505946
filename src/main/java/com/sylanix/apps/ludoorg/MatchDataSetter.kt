/*
 * Fills one player slot for a match by copying name, status, type and avatar URL onto the
 * PlayerData, and then calls resetCoins after those fields are set.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.PlayerData

internal object MatchDataSetter : Function5<PlayerData, String, PlayerType, PlayerStatus, String, Unit> {
    override fun invoke(
        data: PlayerData,
        name: String,
        type: PlayerType,
        status: PlayerStatus,
        url: String,
    ) {
        with(data) {
            this.name = name
            this.status = status
            this.type = type
            avatarURL = url
            resetCoins()
        }
    }
}
