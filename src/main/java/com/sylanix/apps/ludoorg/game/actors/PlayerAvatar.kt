/*
 * Draws a player's avatar and, when enabled, a half-size platform icon overlapping one corner
 * chosen by color. The icon rectangle is recomputed only in setBounds. Placing the actor with
 * setPosition or setSize leaves the icon where it was, and before the first setBounds it is an
 * empty rectangle at the origin. setPlatformHidden ignores calls for other colors, so one call can
 * be sent to every avatar.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.CoinType

class PlayerAvatar(val color: CoinType, var avatarRegion: TextureRegion, var platformRegion: TextureRegion) : Actor() {

    private var showPlatformIcon = false
    private val platformIconBounds: Rectangle

    init {
        platformIconBounds = Rectangle()
    }

    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        super.setBounds(x, y, width, height)

        when (color) {
            CoinType.Blue -> {
                // The icon sticks out by 17% of the avatar's size: Blue at (0,0) with size 100
                // puts a 50-unit icon at (67,-17), in the lower right. Green goes to the upper
                // left, Red to the upper right and Yellow to the lower left.
                platformIconBounds.set(x + width * 0.67f,  y - height * 0.17f,  width * 0.5f,  height * 0.5f)
            }
            CoinType.Green -> {
                platformIconBounds.set(x - width * 0.17f,  y + height * 0.67f,  width * 0.5f,  height * 0.5f)
            }
            CoinType.Red -> {
                platformIconBounds.set(x + width * 0.67f,  y + height * 0.67f,  width * 0.5f,  height * 0.5f)
            }
            CoinType.Yellow -> {
                platformIconBounds.set(x - width * 0.17f,  y - height * 0.17f,  width * 0.5f,  height * 0.5f)
            }
        }
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        batch?.draw(avatarRegion, x, y, width, height)

        if (showPlatformIcon)  {
            batch?.draw(platformRegion, platformIconBounds.x, platformIconBounds.y, platformIconBounds.width, platformIconBounds.height)
        }
    }

    fun setPlatformHidden(color: CoinType, hidden: Boolean) {
        if (this.color == color) {
            showPlatformIcon = !hidden
        }
    }
}
