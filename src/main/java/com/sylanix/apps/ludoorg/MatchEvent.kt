/*
 * Names the kinds of event a match can raise, as plain constants.
 */
package com.sylanix.apps.ludoorg

enum class MatchEvent {
    MatchStart,
    PlayerWon,
    GameOver,
    Random,
    PlayerAsyncEvent,
    Disconnection,
    OppoRetiringCoins,
    RetiringOppoCoins,
    KeepQuiet,
    DiceRoll,
    CoinMovement
}
