/*
 * A shorter callback set: rollDice, retireCoin and chooseCoin take the same arguments as in the
 * full listener, while coinUpdated and gameOver take none.
 */
package com.sylanix.apps.ludoorg.game.data

interface GameDataShortListener {
    fun rollDice(whoIsTurn: CoinType, hasTurnChanged: Boolean)
    fun retireCoin(position: Int, player: CoinType, opponentCoins: List<CoinData>)
    fun chooseCoin(player: CoinType, coins: List<CoinData>)
    fun coinUpdated()
    fun gameOver()
}
