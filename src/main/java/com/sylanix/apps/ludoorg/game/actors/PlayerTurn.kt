/*
 * Draws the turn marker, a circle 30% of the board in size, centred on the home corner of the
 * player whose turn it is. Online matches show a 17-frame countdown image; offline matches show a
 * plain white circle. After offline is called the marker stays white for all later turns, while
 * clockTimedOut whitens it only until the next setTurn.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.util.ImageLoader

class PlayerTurn(private val boardWidth: Float, private val boardHeight: Float) : Actor() {

    private val whiteCircle : TextureRegion
    private val timerCircles: Array<TextureRegion>
    private var circleRegion : TextureRegion
    private var hasTurnedToOffline = true

    init {
        // Online mode is decided once, from BoardData at construction.
        hasTurnedToOffline = !BoardData.isOnlineMatch
        whiteCircle = ImageLoader.getTexture("circle")
        timerCircles = Array(17, { index -> ImageLoader.getTexture("circle$index") })
        circleRegion = if (BoardData.isOnlineMatch) timerCircles[0] else whiteCircle

        setSize(boardWidth * 0.3f, boardHeight * 0.3f)
        // This is Green's corner, the top-left, which is where the marker starts. For a 1000 by
        // 1000 board it is 300 wide at x = 54.8.
        setPosition(boardWidth * 0.2048f - width * 0.5f,  boardHeight - boardHeight * 0.2048f - height * 0.5f)
    }

    fun setTurn(color: CoinType) {
        when (color) {
            CoinType.Green -> {
                setPosition(boardWidth * 0.2048f - width * 0.5f,  boardHeight - boardHeight * 0.2048f - height * 0.5f)
            }
            CoinType.Yellow -> {
                setPosition(boardWidth * 0.2048f - width * 0.5f,  boardHeight * 0.2048f - height * 0.5f)
            }
            CoinType.Red -> {
                setPosition(boardWidth - boardWidth * 0.2048f - width * 0.5f,  boardHeight - boardHeight * 0.2048f - height * 0.5f)
            }
            CoinType.Blue -> {
                setPosition(boardWidth - boardWidth * 0.2048f - width * 0.5f,  boardHeight * 0.2048f - height * 0.5f)
            }
        }

        // Each new turn restarts the countdown at frame 0 unless the marker has gone offline.
        circleRegion = if (hasTurnedToOffline) whiteCircle else timerCircles[0]
    }

    fun clockTicked(secsLeft: Int) {
        // With 16 seconds left frame 0 shows, and with 0 left frame 16 shows; values outside that
        // range leave the frame unchanged.
        val index = 16 - secsLeft
        if (index >= 0 && index < 17) {
            circleRegion = timerCircles[index]
        }
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        batch?.draw(circleRegion, x, y, width, height)
    }

    fun clockTimedOut() {
        circleRegion = whiteCircle
    }

    fun offline() {
        circleRegion = whiteCircle
        hasTurnedToOffline = true
    }
}
