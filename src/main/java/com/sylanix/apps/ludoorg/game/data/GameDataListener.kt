/*
 * Callbacks that report turns, coin choices and moves, captures, special events such as barriers
 * and three magic throws in a row, a win and the end of the game.
 */
package com.sylanix.apps.ludoorg.game.data

interface GameDataListener {
    // game play
    fun rollDice(whoIsTurn: CoinType, hasTurnChanged: Boolean)
    fun retireCoin(position: Int, player: CoinType, opponentCoins: List<CoinData>)
    fun chooseCoin(player: CoinType, coins: List<CoinData>)
    fun coinUpdated(player: CoinType, coinData: CoinData, id: Array<Int>, allCoins: List<CoinData>? = null)

    // Game events
    fun playerThrownMagicNo3TimesConsec(player: CoinType)
    fun hittingBarrier(player: CoinType)
    fun gameOver(isGameCompleted: Boolean)

    // Game status
    fun playerWon(player: CoinType)

    // Acknowledgement needed
    fun gameEventAcknowledged()


}
