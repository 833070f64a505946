/*
 * Draws one emoticon image for a coin color, stretched to the actor's bounds.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class GameEmoticon(val emoticon: Emoticon, color: CoinType) : Actor() {

    val texture: TextureRegion

    val coinColor = color

    init {

        val colorName = color.toString().lowercase()
        // The lookup key joins "coin_", the lowercased color string and emoticon.texture. The
        // texture is fetched once, at construction.
        texture = ImageLoader.getTexture("coin_${colorName}${emoticon.texture}")

    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        batch?.draw(texture, x, y, width, height)
    }
}
