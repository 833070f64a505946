/*
 * Callback the board uses to report that a whole batch of coin moves has finished.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.math.Rectangle
import com.sylanix.apps.ludoorg.game.data.CoinData

interface GameBoardListener {

  fun coinMoveCompleted(coinData: CoinData, bounds: Rectangle)
}
