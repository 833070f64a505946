/*
 * A coin actor that draws its skin and centres itself on the board position given by its CoinData.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.CoinData

data class GameCoin(val data: CoinData, var skin: TextureRegion) : Actor() {


  override fun draw(batch: Batch?, parentAlpha: Float) {
    batch?.draw(skin, x, y, width, height)
  }

  fun place() {
    position(offset(data.boardPosition))
  }

  private fun position(origin: Vector2) {
    x = origin.x
    y = origin.y
  }

  /**
   * Changes the given vector in place and returns it. For example, a 40 x 40 coin at (200, 300)
   * gets (180, 280).
   */
  fun offset(origin: Vector2): Vector2 {
    origin.x -= width * 0.5f
    origin.y -= height * 0.5f
    return origin
  }

}
