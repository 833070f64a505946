/*
 * An image actor with short press feedback: touched enlarges it by 24 percent around its centre.
 * Once act has added up more than 0.15 seconds, draw restores the saved bounds.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.util.ImageLoader

open class GameButton(textureName: String, bounds: Rectangle): Actor() {

  var region: TextureRegion = ImageLoader.getTexture(textureName)
  private var orgBounds: Rectangle = bounds
  private var duration = 0f
  private var isTouched = false

  init {
    setDimension(bounds)
  }

  private fun setDimension(dimen: Rectangle) {
    setSize(dimen.width, dimen.height)
    setPosition(dimen.x, dimen.y)
  }

  /**
   * Calls while already enlarged are ignored, so orgBounds always holds the unpressed size.
   */
  fun touched() {
    if (!isTouched) {
      isTouched = true
      orgBounds = Rectangle(x, y, width, height)
      val d = width * 1.24f
      setSize(d, d)
      // Shifts by 12 percent of the width on both axes. For example, a 100 x 100 button becomes
      // 124 x 124 and moves 12 left and down, which keeps a square button centred.
      setPosition(x - orgBounds.width * 0.12f, y - orgBounds.width * 0.12f)
      duration = 0f
    }
  }

  private fun nullifyTouch() {
    setDimension(orgBounds)
    isTouched = false
  }

  override fun act(delta: Float) {
    super.act(delta)
    duration += delta
  }

  override fun draw(batch: Batch?, parentAlpha: Float) {
    batch?.draw(region, x, y, width, height)

    // The size is restored during drawing, so the button stays enlarged until it is drawn after
    // the delay.
    if (isTouched && duration > 0.15f) {
      nullifyTouch()
    }
  }
}
