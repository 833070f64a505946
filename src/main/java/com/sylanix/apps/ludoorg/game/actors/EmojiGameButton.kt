/*
 * Emoji button that overlays a download-progress image. Setting percentage picks one of six
 * textures by range, and draw paints it over the button.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class EmojiGameButton(bounds: Rectangle) : GameButton("btn_emoji", bounds) {

    private val percTextures: Array<TextureRegion> = Array(6) { i -> ImageLoader.getTexture("emojiDownload$i") }
    /**
     * The property initializer below skips the setter, so the starting texture is set directly
     * here.
     */
    private var percTexture: TextureRegion = percTextures[0]

    var percentage : Int = 0
        set(value) {
            // The ranges overlap at their edges, and the first match wins: 20 selects slot 0, 40
            // slot 1, 85 slot 4. Values of 99 and above, and negative ones, fall to slot 5.
            percTexture = when {

                ((value >= 0) && (value < 21)) -> {
                    percTextures[0]
                }

                ((20 <= value) && (value < 41)) -> {
                    percTextures[1]
                }

                ((40 <= value) && (value < 61)) -> {
                    percTextures[2]
                }

                ((60 <= value) && (value < 81)) -> {
                    percTextures[3]
                }

                ((80 <= value) && (value < 99)) -> {
                    percTextures[4]
                }

                else -> {
                    percTextures[5]
                }
            }

            field = value
        }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // A negative percentage hides the overlay even though a texture was chosen for it.
        if (percentage >= 0) batch?.draw(percTexture, x, y, width, height)
    }
}
