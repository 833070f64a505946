/*
 * Runs a real LudoGame inside BoardActivity under Robolectric and checks, as an ordered list of
 * event strings, one green turn that begins with a six. BoardActivity carries both directions of
 * traffic. As ScreenListener it passes dice results and finished coin moves into GameData. As
 * GameDataListener it passes roll requests and coin updates back to the Screen it stored in
 * screenPrepared. The roll the screen shows is always the current value of nextDice, so the whole
 * scenario is fixed in advance. The test advances the main looper until two coin moves are
 * recorded, then compares the full event list and the coin's final position.
 */
package com.sylanix.apps.ludoorg.game

import android.os.Bundle
import android.os.Looper
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.sylanix.apps.ludoorg.Emoji
import com.sylanix.apps.ludoorg.Emoticon
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.GameDataListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.game.game.LudoGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A two-player board on the libGDX backend stand-in, wired the way the game activities wire it:
 * the screen's dice and coin events drive GameData, and GameData's turn events drive the screen.
 */
class BoardActivity : AndroidApplication(), ScreenListener, GameDataListener {
    /**
     * This GameData instance is shared: LudoGame receives it in onCreate, and every callback below
     * reads or advances it.
     */
    val data = GameData()
    /**
     * Stays null until screenPrepared, so screen?. calls made before that point do nothing.
     */
    var screen: Screen? = null
    /**
     * Holds callbacks in the order they arrive. The test compares the whole list, so any extra or
     * missing callback fails it.
     */
    val events = mutableListOf<String>()
    /**
     * The value the screen is told to roll. It starts at 6 so the first roll launches a coin, and
     * coinMoveCompleted sets it to 2 for every roll after the first move.
     */
    var nextDice = 6

    /**
     * BoardData is reached through its type rather than an instance, so resetting it first stops
     * state from another run leaking in. The listener is attached before the match is prepared and
     * the turn set, so callbacks those calls make reach this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BoardData.reset()
        data.listener = this
        data.prepareForNewMatch()
        data.setWhosTurnNow()
        setContentView(initializeForView(LudoGame(this, data)))
    }

    /**
     * Width and height are ignored. startMatch comes after startGame, and the first recorded roll
     * request, for Green, follows it.
     */
    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        this.screen = screen
        events += "screenPrepared"
        screen.startGame(data[CoinType.Green], 1)
        data.startMatch()
    }

    /**
     * hasTurnChanged is ignored. The screen is given nextDice and fixed start and end points, so
     * each roll's result is known beforehand.
     */
    override fun rollDice(whoIsTurn: CoinType, hasTurnChanged: Boolean) {
        events += "rollDice $whoIsTurn"
        screen?.rollDice(nextDice, 10f, 10f, 100f, 100f)
    }

    /**
     * Passes the shown result into GameData, which then decides which coin moves. No chooseCoin is
     * expected in this scenario.
     */
    override fun diceRollCompleted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean,
                                   startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        events += "diceRollCompleted ${player.color} $diceResult"
        data.diceRolled(diceResult)
    }

    /**
     * Forwards the data's new coin positions to the screen for animation. The screen reports back
     * through coinMoveCompleted.
     */
    override fun coinUpdated(player: CoinType, coinData: CoinData, id: Array<Int>, allCoins: List<CoinData>?) {
        screen?.moveCoin(data[player], coinData, id)
    }

    /**
     * nextDice is set before coinMoved, so any roll that coinMoved triggers already uses 2.
     */
    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        events += "coinMoveCompleted ${coin.player} ${coin.index} ${positions.toList()}"
        nextDice = 2
        data.coinMoved()
    }

    /**
     * Only recorded, and no coin is picked here. The expected trace contains no chooseCoin entry.
     */
    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        events += "chooseCoin $player"
    }

    /**
     * The remaining callbacks do nothing, because the scenario checks none of them.
     */
    override fun retireCoin(position: Int, player: CoinType, opponentCoins: List<CoinData>) {}
    override fun playerThrownMagicNo3TimesConsec(player: CoinType) {}
    override fun hittingBarrier(player: CoinType) {}
    override fun gameOver(isGameCompleted: Boolean) {}
    override fun playerWon(player: CoinType) {}
    override fun gameEventAcknowledged() {}
    override fun downloadEmojis() {}
    override fun emojiSelected(player: PlayerData, emoji: Emoji) {}
    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {}
    override fun chatButtonPressed() {}
    override fun exitButtonPressed() {}
    override fun ratingButtonPressed() {}
    override fun soundButtonPressed() {}
    override fun themeButtonPressed() {}
    override fun statsButtonPressed() {}
    override fun askForOpponentsToSendEmoji(emoji: Emoji, player: PlayerData, opponents: List<PlayerData>) {}
    override fun diceRollStarted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean,
                                 startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {}
    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {}
    override fun coinMoveStarted(player: PlayerData, coin: CoinData, positions: Array<Int>) {}
}

/**
 * Uses a plain android.app.Application, so the app's own Application class is not created for this
 * test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LudoGameTest {

    /**
     * Expected flow: a 6 moves coin 0 from home to position 1. Green then rolls again and gets 2,
     * which moves the coin through 2 to 3. After that the turn passes to Blue.
     */
    @Test
    fun sixLaunchesACoinThenTheSamePlayerMovesIt() {
        // setup() runs create through resume, so onCreate builds the game view before the loop
        // below.
        val activity = Robolectric.buildActivity(BoardActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs at most 200 steps of 100 ms looper time, 20 s in all, and stops advancing once two
        // moves are recorded. The final rollDice Blue must therefore arrive within the same step
        // as the second move.
        repeat(200) {
            if (activity.events.count { it.startsWith("coinMoveCompleted") } < 2) looper.idleFor(Duration.ofMillis(100))
        }

        assertEquals(
            listOf("screenPrepared", "rollDice Green", "diceRollCompleted Green 6", "coinMoveCompleted Green 0 [1]",
                "rollDice Green", "diceRollCompleted Green 2", "coinMoveCompleted Green 0 [2, 3]", "rollDice Blue"),
            activity.events)
        // 1 after the six, plus 2 from the second roll, gives 3.
        assertEquals(3, activity.data[CoinType.Green].coins[0].position)
        // Confirms the render loop actually drew frames while the looper was advanced.
        assertTrue(Gdx.graphics.frameId > 100)
    }
}
