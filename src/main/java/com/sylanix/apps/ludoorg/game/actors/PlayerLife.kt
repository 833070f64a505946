/*
 * Shows five life icons in a row for one color, each swapped between a live texture and a lost
 * texture. lifeLost and setLives mark the first N icons as alive. setConnecting starts a loading
 * display in which act lights one icon at a time in a cycle. It lasts until setConnected ends it
 * and shows the given count. The sprites use absolute coordinates computed in init, not the
 * actor's own position.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class PlayerLife(boardSize: Rectangle, val color: CoinType) : Actor() {

    private val lifeLostTexture: TextureRegion
    private val lifeTexture: TextureRegion
    private val lifeSprites: Array<Sprite>
    private var isConnecting = false
    private var currentBlinkIndex = 0
    private var lastDelta = 0f

    init {
        lifeLostTexture = ImageLoader.getTexture("lifeLost")
        lifeTexture = ImageLoader.getTexture("life$color")
        lifeSprites = Array(5, { Sprite(lifeTexture) })

        val lifeSize = boardSize.width * 0.03f
        val spacing = lifeSize * 0.15f
        val firstLifePosition = color.playerLifeOrigin

        // The row is centred so the third icon sits at the origin. For a board 1000 wide, icons
        // are 30 units with 4.5 spacing, and an origin x of 0.5 gives icons at 431, 465.5, 500,
        // 534.5 and 569.
        val startX = firstLifePosition.x * boardSize.width - 2 * (lifeSize + spacing)
        val y = firstLifePosition.y * boardSize.height
        for (i in lifeSprites.indices) {
            val sprite = lifeSprites[i]
            sprite.setSize(lifeSize, lifeSize)
            sprite.setPosition(if (i == 0) startX else lifeSprites[i - 1].x + lifeSize + spacing, y)
        }
    }

    fun allLivesLost() {
        lifeSprites.forEach {
            it.setRegion(lifeLostTexture)
        }
    }

    fun setLives(totalLives: Int) {
        lifeLost(totalLives)
    }

    fun lifeLost(totalLivesLeft: Int) {
        for (i in lifeSprites.indices) {
            // A count of 0 or less shows every icon as lost, and 5 or more shows every icon alive.
            lifeSprites[i].setRegion(if (i < totalLivesLeft) lifeTexture else lifeLostTexture)
        }
    }

    fun setConnecting() {
        isConnecting = true
        lastDelta = 0f
        currentBlinkIndex = 0
        allLivesLost()
    }

    fun setConnected(totalLives: Int) {
        // This is ignored unless setConnecting was called first.
        if (isConnecting) {
            isConnecting = false
            lastDelta = 0f
            setLives(totalLives)
        }
    }

    override fun act(delta: Float) {
        super.act(delta)

        if (isConnecting) {
            lastDelta += delta
            // Every 0.2 s one icon lights in turn, cycling through indices 0 to 4. A single long
            // frame still advances only one icon.
            if (lastDelta > 0.2f) {
                allLivesLost()
                lifeSprites[currentBlinkIndex].setRegion(lifeTexture)

                currentBlinkIndex++
                if (currentBlinkIndex > 4) {
                    currentBlinkIndex = 0
                }

                lastDelta = 0f
            }
        }
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        if (batch != null) {
            lifeSprites.forEach {
                it.draw(batch, parentAlpha)
            }
        }
    }
}
