package com.sylanix.apps.ludoorg.game.data

/**
 * A reduced variant of GameDataListener in which coinUpdated and gameOver carry no arguments.
 */
interface GameDataShortListener {
    fun rollDice(player: CoinType, hasTurnChanged: Boolean)
    fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>)
    fun chooseCoin(player: CoinType, coins: List<CoinData>)
    fun coinUpdated()
    fun gameOver()
}
