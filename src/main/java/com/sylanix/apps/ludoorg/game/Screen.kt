/*
 * Abstract base for game screens, built on the libGDX Screen interface. It declares the callbacks
 * a concrete screen must handle: clock ticks, dice rolls, coin moves, player connection and lives,
 * chat, emoji downloads and display, profile images and raw touch input. The standard lifecycle
 * hooks are left empty, so a subclass only has to implement the game callbacks. Touch methods and
 * update(dt) stand apart from render(delta), so whatever calls them decides when input and
 * per-frame updates happen.
 */
package com.sylanix.apps.ludoorg.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData

abstract class Screen() : com.badlogic.gdx.Screen {

    /**
     * Converts pixels to percent of the screen: with a 1080 pixel width the ratio is about 0.0926,
     * so pixel 540 becomes 50. Both ratios are read once when the screen is built and do not
     * change afterwards.
     */
    val widthRatio : Float = 100f / Gdx.graphics.width
    val heightRatio : Float = 100f / Gdx.graphics.height

    /**
     * Unlike the ratios, width and height read the current graphics size on every access.
     */
    val width : Float get() = Gdx.graphics.width.toFloat()
    val height : Float get() = Gdx.graphics.height.toFloat()

    abstract fun destroy()
    abstract fun init()

    abstract fun clockTicked(secsLeft : Int)
    abstract fun clockTimedOut()

    /**
     * The two points give where the dice throw begins and ends on screen.
     */
    abstract fun rollDice(diceResult : Int,
                          startPointX : Float,
                          startPointY : Float,
                          endPointX : Float,
                          endPointY : Float)

    abstract fun waitDiceRoll()

    abstract fun starCellsEnabled()

    abstract fun moveCoin(player : PlayerData, coin: CoinData, positions: Array<Int>)

    abstract fun refresh(diceResult : Int)

    abstract fun updateChatStatus(player : PlayerData, isChatting : Boolean)

    abstract fun startGame(devicePlayer : PlayerData, diceResult : Int)

    /**
     * Kotlin only allows this default on the abstract declaration, so overrides inherit it and
     * callers may omit onAppResumed.
     */
    abstract fun gameOver(isGameCompleted : Boolean, onAppResumed : Boolean = false)

    abstract fun appPaused()

    abstract fun appResumed(diceResult: Int, devicePlayer: PlayerData)

    abstract fun exitMatch()

    abstract fun offline()

    abstract fun playerConnecting(player: PlayerData)

    abstract fun playerDisconnected(player: PlayerData)

    abstract fun playerLifeLost(player: PlayerData, livesLeft: Int)

    abstract fun displayLog(log: String)

    abstract fun displayMessage(player: PlayerData, message: String)

    abstract fun chatMessage(player: PlayerData, message: String)

    abstract fun setEmoticon(player: PlayerData, emoticon: Emoticon)

    abstract fun showEmoji(emoji: Emoji, player: PlayerData, opponents: List<PlayerData>)

    abstract fun emojisDownloading(percentage : Int)

    abstract fun emojisDownloaded()

    abstract fun emojisLoaded()

    abstract fun preparePlayer(player: PlayerData)

    abstract fun showCoinIndicators(player: PlayerData, coins: List<CoinData>, canPlayerChoose: Boolean)

    abstract fun hideCoinIndicators()

    abstract fun playerReconnected(player: PlayerData, totalLives: Int)

    abstract fun retireCoins(coins: List<CoinData>)

    /**
     * As with gameOver, the default false comes from this declaration for every override.
     */
    abstract fun playerWon(player: PlayerData, onAppResumed : Boolean = false)

    abstract fun setPlayerLives(player: PlayerData, livesLeft: Int)

    abstract fun backPressedByUser()

    abstract fun displayFlag(color: CoinType, file : FileHandle)

    abstract fun displayAvatar(color: CoinType, file : FileHandle)

    abstract fun displayAndroidAvatar(color: CoinType)

    abstract fun prepareProfileImages()

    /**
     * Returns two coordinate pairs, the same shape as the start and end points rollDice takes.
     */
    abstract fun randomTouchPoints(): Pair<Pair<Float, Float>, Pair<Float, Float>>

    /**
     * These four methods follow the libGDX InputProcessor signatures, where the Boolean reports
     * whether the event was handled.
     */
    abstract fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean
    abstract fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean
    abstract fun touchMoved(x: Int, y: Int): Boolean
    abstract fun touchDragged(x: Int, y: Int, pointer: Int): Boolean

    abstract fun update(dt : Float)

    /**
     * Each lifecycle hook is left empty so subclasses override only the ones they need.
     */
    override fun show() {

    }

    override fun render(delta: Float) {

    }

    override fun resize(width: Int, height: Int) {

    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun hide() {
    }

    override fun dispose() {

    }
}
