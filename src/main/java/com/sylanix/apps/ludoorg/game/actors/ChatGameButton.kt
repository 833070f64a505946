/*
 * Chat button that draws an unread-message badge over its top-right area. chatArrived raises a
 * count that chatSeen clears, and draw selects the texture matching that count.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class ChatGameButton(bounds : Rectangle) : GameButton("btn_chat", bounds) {

    /**
     * Badge textures for counts 1 to 9; slot chatCount - 1 is drawn.
     */
    private val chatTextures: Array<TextureRegion> = Array(9){ i -> ImageLoader.getTexture("chatText${i+1}")}
    private var chatCount : Int = 0
    /**
     * Badge rectangle, separate from the button bounds passed to GameButton.
     */
    private var bounds : Rectangle = Rectangle()

    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        super.setBounds(x, y, width, height)
        // Square badge half the button width, e.g. a 100x80 button at (0,0) gets a 50x50 badge at
        // (60, 52.8).
        bounds.setSize(0.5f * width, 0.5f * width)
        bounds.setPosition(x + 0.60f * width, y + 0.66f * height)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        if (chatCount > 0) {
            batch?.draw(chatTextures[chatCount - 1], bounds.x, bounds.y, bounds.width, bounds.height)
        }
    }

    fun chatArrived() {
        // The count stops at 9, so the texture index never goes past the last slot.
        chatCount = when {
            (chatCount >= 8) -> 9
            else -> chatCount + 1
        }
    }

    fun chatSeen() {
        chatCount = 0
    }
}
