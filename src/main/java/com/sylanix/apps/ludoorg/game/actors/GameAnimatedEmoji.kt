/*
 * Scene2d actor that shows an emoji in two modes. After launch it draws one static frame until
 * prepare is called. After prepare it plays a looping frame animation, timed by the frame delta,
 * and notifies the listener once the elapsed time passes the total duration.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class GameAnimatedEmoji(private val listener : GameAnimatedEmojiListener) : Actor() {

    private var isLaunching = false
    private var launchFrame : TextureRegion? = null

    private var stateTime: Float = 0f
    private var totalDuration: Float = 0f
    private var frameAnimation: Animation<TextureAtlas.AtlasRegion>? = null

    fun launch(emoji: Emoji) {
        launchFrame = ImageLoader.getEmojisTexture(emoji.getTexture())
        isLaunching = true
    }

    fun prepare(emoji: Emoji) {
        isLaunching = false

        stateTime = 0f
        // The third value of the frame data is used as the total play time, measured against
        // stateTime in seconds.
        val (textureName, duration, frames) = emoji.getFrame()
        frameAnimation = Animation(duration,
            ImageLoader.getEmojisTextures(textureName),
            Animation.PlayMode.LOOP)
        totalDuration = frames
    }

    fun setSize(size: Float) {
        setSize(size, size)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {

        if (isLaunching && launchFrame != null) {
            launchFrame?.let { batch?.draw(it, x, y, width, height) }
            return
        }

        // This check runs on every draw, so animationComplete keeps firing each frame until
        // prepare resets stateTime or the actor stops being drawn. Drawn before prepare, the
        // duration is 0 and completion fires on the second draw.
        if (stateTime > totalDuration) {
            listener.animationComplete(this@GameAnimatedEmoji)
            return
        }

        // The clock advances before the frame is picked, so the first drawn frame is already one
        // delta in.
        stateTime += Gdx.graphics.deltaTime
        frameAnimation?.getKeyFrame(stateTime)?.let { textureRegion ->
            batch?.draw(textureRegion, x, y, width, height)
        }
    }

}
