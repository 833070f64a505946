/*
 * Draws a looping chat-bubble animation at a fixed board origin for its color, with a new frame
 * every 0.15 s. Time advances inside draw using the global frame delta. The loop therefore only
 * progresses while the bubble is on stage, and it resumes from the same phase the next time it is
 * shown.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.util.BoardFactory
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class PlayerChatBubble(val color: CoinType) : Actor() {

    private val animation: Animation<TextureAtlas.AtlasRegion>
    private var stateTime: Float = 0.toFloat()
    var chatSize = 0f
        set(value) {
            field = value
            setSize(value, value)
        }

    init {
        animation = Animation<TextureAtlas.AtlasRegion>(0.15f, ImageLoader.getTextures(color.chatBubbleTexture), Animation.PlayMode.LOOP)

        val chatOrigin = BoardFactory.getChatBubbleOrigin(color)
        setPosition(chatOrigin.x, chatOrigin.y)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        stateTime += Gdx.graphics.deltaTime

        batch?.draw(animation.getKeyFrame(stateTime), x, y, width, height)
    }
}
