/*
 * Callbacks from GamePlayer: one for each animated step, and one when a whole coin move finishes.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.math.Rectangle
import com.sylanix.apps.ludoorg.game.data.CoinData

interface GamePlayerListener {
    fun playerCoinMoved(coinData: CoinData, bounds: Rectangle, hasWon: Boolean)
    fun playerCoinStepped()
}
