/*
 * Classifies online players by whether they are human or bot and whether they run on this device.
 */
package com.sylanix.apps.ludoorg

enum class OnlinePlayerType {
    PlayerSelf, PlayerOpponent, BotSelf, BotOpponent;

    /**
     * Only PlayerSelf qualifies, so BotSelf is excluded.
     */
    val isSelfPlayer: Boolean
        get() = this == PlayerSelf
    val isSelfDevice: Boolean
        get() = this == PlayerSelf || this == BotSelf
    /**
     * True for PlayerOpponent and BotOpponent.
     */
    val isOpponentDevice: Boolean
        get() = !isSelfDevice
    val isBotPlayer: Boolean
        get() = this == BotSelf || this == BotOpponent
    val isPhysicalPlayer: Boolean
        get() = !isBotPlayer
}
