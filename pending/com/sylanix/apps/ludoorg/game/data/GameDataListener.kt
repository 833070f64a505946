package com.sylanix.apps.ludoorg.game.data

interface GameDataListener {
    // game play
    fun rollDice(player: CoinType, hasTurnChanged: Boolean)
    fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>)
    fun chooseCoin(player: CoinType, coins: List<CoinData>)
    /**
     * positions lists the cells passed, in move order. retiredCoins defaults to null when the
     * caller passes none.
     */
    fun coinUpdated(player: CoinType, coin: CoinData, positions: Array<Int>, retiredCoins: List<CoinData>? = null)

    // Game events
    fun playerThrownMagicNo3TimesConsec(player: CoinType)
    fun hittingBarrier(player: CoinType)
    fun gameOver(isGameCompleted: Boolean)

    // Game status
    fun playerWon(player: CoinType)

    // Acknowledgement needed
    fun gameEventAcknowledged()


}
