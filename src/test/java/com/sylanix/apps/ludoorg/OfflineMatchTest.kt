/*
 * Robolectric tests that play offline matches end to end. They drive GameSettingsActivity as a
 * user does, by setting seats and tapping Play, then build OfflineGameActivity from the intent it
 * started. The main looper is then advanced in steps so the game's frames and timers run.
 * openSettings builds the settings screen for a SCREEN_TYPE, press clicks and then idles for a
 * second, and seat presses a seat button until the wanted type shows. startMatch seats Green and
 * Blue and returns the game's controller, and playUntil idles in 100 ms steps until a condition
 * holds or the time runs out. The tests cover saving and resuming a match, touches on the dice
 * through reflection into the screen, saved settings, the help and stats screens, and the two-seat
 * minimum; tests that change BoardData reset it in finally.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.badlogic.gdx.Gdx
import com.sylanix.apps.ludoorg.data.PartStatsData
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The offline match as a user starts it: GameSettingsActivity (SCREEN_TYPE 0), seats, Play, then
 * OfflineGameActivity on the libGDX backend stand-in, whose frames run on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMatchTest {

    /**
     * The application is read again on each access.
     */
    private val app: LudoApplication get() = RuntimeEnvironment.getApplication() as LudoApplication
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * The default is the Offline type; the resume test passes LastPlayed instead. setup() takes
     * the activity through create, start and resume.
     */
    private fun openSettings(screenType: Int = GameSettingsActivity.Types.Offline.type): GameSettingsActivity =
        Robolectric.buildActivity(GameSettingsActivity::class.java,
                Intent(app, GameSettingsActivity::class.java).putExtra("SCREEN_TYPE", screenType)).setup().get()

    /** Presses a button the way a user does: the press animation, then its handler. */
    private fun press(activity: GameSettingsActivity, id: Int) {
        activity.findViewById<android.view.View>(id)!!.performClick()
        // One second of looper time lets the press animation and the delayed handler finish before
        // the next press.
        looper.idleFor(Duration.ofSeconds(1))
    }

    private val seatButtons = mapOf(CoinType.Green to R.id.btn_player_green, CoinType.Red to R.id.btn_player_red,
            CoinType.Blue to R.id.btn_player_blue, CoinType.Yellow to R.id.btn_player_yellow)

    /** A seat button cycles None -> Player -> Android (System) -> None. */
    private fun seat(settings: GameSettingsActivity, color: CoinType, type: PlayerType) {
        // The cycle has four states, so at most three presses reach any of them from any start,
        // and the presses stop once the type matches. For example, from None to System: Player,
        // then System, and the third press is skipped.
        repeat(3) { if (app.gameData[color].type != type) press(settings, seatButtons.getValue(color)) }
        assertEquals(type, app.gameData[color].type)
    }

    /** Green and Blue seats set to Android (or to players), the others to None, then Play. */
    private fun startMatch(seated: PlayerType = PlayerType.System): ActivityController<OfflineGameActivity> {
        val settings = openSettings()
        seat(settings, CoinType.Green, seated)
        seat(settings, CoinType.Red, PlayerType.None)
        seat(settings, CoinType.Blue, seated)
        seat(settings, CoinType.Yellow, PlayerType.None)
        press(settings, R.id.btn_play)
        // This pops the intent that Play launched; it carries the extras the game reads, so it is
        // used as is to build the game.
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(OfflineGameActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(OfflineGameActivity::class.java, started).setup()
    }

    private fun playUntil(maxSeconds: Long, done: () -> Boolean) {
        // Each unit is a 100 ms idle, so 60 seconds gives 600 steps. Running out is silent, and
        // the caller asserts afterwards.
        var left = maxSeconds * 10
        while (!done() && left-- > 0) looper.idleFor(Duration.ofMillis(100))
    }

    @Test
    fun botsOnlyMatchIsSavedEachStepAndPlayedToGameOver() {
        // Wins are compared against their value before the match, since the count may already be
        // above zero.
        val winsBefore = app.playerWins
        startMatch()

        // Waits until some seat has a coin on the board, so steps have already been played and
        // saved.
        playUntil(60) { app.gameData.players.any { it.coinsOnBoard } }
        assertTrue("the running match is pending", app.lastPlayedGamePending)
        // The saved step matches the one being played, so the match saves as it goes.
        assertEquals("the step being played is saved", app.gameData.currentAction, app.loadLastPlayed().first)
        assertEquals(app.gameData.whoIsTurn, app.loadLastPlayedCurrentTurn())

        // Bots play alone, so up to an hour of looper time is given to reach game over.
        playUntil(3600) { app.gameData.isGameOver }
        assertTrue("the match reached game over", app.gameData.isGameOver)
        // Two more seconds let the game-over handling finish before the pending flag and the wins
        // are checked.
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse("a finished match is no longer pending", app.lastPlayedGamePending)
        assertEquals("a completed match counts one win", winsBefore + 1, app.playerWins)
        assertTrue("the match's dice are in the offline stats",
                StatsData.diceCountOfflineYou.sum() + StatsData.diceCountOfflineAnd.sum() > 0)
    }

    /** Pass-and-play: both seats are players, and each rolls by touching the board's dice. */
    @Test
    fun passAndPlaySeatsRollByTouchingTheDice() {
        PartStatsData.clearStats()
        val match = startMatch(PlayerType.Player).get()
        val screen = match.screen!!
        // gameDice is a private field, read through reflection to find where the dice is drawn.
        val diceField = screen.javaClass.getDeclaredField("gameDice").apply { isAccessible = true }
        fun rolled(color: CoinType) = PartStatsData.diceCounts[color.value].sum()
        var touches = 0
        // Touches repeat, at most 40 times, until both seated colours have a roll counted.
        while ((rolled(CoinType.Green) == 0 || rolled(CoinType.Blue) == 0) && touches++ < 40) {
            looper.idleFor(Duration.ofSeconds(3))
            // When a choice of coins is waiting, the first coin is taken so play moves on to the
            // next roll.
            match.coinChoices?.let { match.coinsChosen(match.cPlayer, listOf(it.first())) }
            val dice = diceField.get(screen) as com.badlogic.gdx.scenes.scene2d.Actor
            val x = (dice.x + dice.width / 2).toInt()
            // Touch y counts down from the top while actor y counts up from the bottom, hence
            // height minus the actor's centre: with a height of 800 and a 50-high dice at y 100,
            // the touch lands at 675.
            val y = (screen.height - dice.y - dice.height / 2).toInt()
            // The touch goes through postRunnable so it runs with the game's frames on the looper.
            Gdx.app.postRunnable {
                Gdx.input.inputProcessor.touchDown(x, y, 0, 0)
                Gdx.input.inputProcessor.touchUp(x, y, 0, 0)
            }
        }
        assertTrue("Green rolled by touch", rolled(CoinType.Green) > 0)
        assertTrue("Blue rolled by touch", rolled(CoinType.Blue) > 0)
        assertEquals("Red has no seat", 0, rolled(CoinType.Red))
    }

    @Test
    fun savedMatchIsResumedFromItsLastStep() {
        val match = startMatch()
        // Waits until at least two colours have a coin moved forward, so the saved board differs
        // from the starting one.
        playUntil(600) { app.gameData.players.count { p -> p.coins.any { it.position > 0 } } >= 2 }
        val (action, dice, _) = app.loadLastPlayed()
        val turn = app.loadLastPlayedCurrentTurn()
        val positions = app.gameData.players.map { p -> p.coins.map { it.position } }
        // The game is destroyed so the resume can only use what was saved.
        match.pause().stop().destroy()

        // The launch screen's "Pending Offline Game" answer: GameSettings with SCREEN_TYPE 2.
        app.gameData.resetPlayerData()
        val settings = openSettings(GameSettingsActivity.Types.LastPlayed.type)
        val resume = shadowOf(settings).nextStartedActivity
        assertEquals(OfflineGameActivity::class.java.name, resume.component!!.className)
        // Opened with LastPlayed, settings starts the game at once with SCREEN_TYPE 1.
        assertEquals(1, resume.getIntExtra("SCREEN_TYPE", -1))
        // resetPlayerData cleared memory beforehand, so equal positions show that the board was
        // read from storage.
        assertEquals("the saved board is loaded back", positions, app.gameData.players.map { p -> p.coins.map { it.position } })

        val resumed = Robolectric.buildActivity(OfflineGameActivity::class.java, resume).setup().get()
        // The saved step starts 0.5 s after the board is ready, before the Android seat acts on it.
        looper.idleFor(Duration.ofMillis(600))
        assertEquals("the saved turn", turn, app.gameData.whoIsTurn)
        assertEquals("the saved step", action, app.gameData.currentAction)
        assertEquals("the saved dice", dice, resumed.diceResult)
        // Waits up to 30 s for the resumed match to move a coin.
        playUntil(30) { app.gameData.players.map { p -> p.coins.map { it.position } } != positions }
        assertTrue("the resumed match goes on", app.gameData.players.map { p -> p.coins.map { it.position } } != positions)
    }

    /** GameSettings choices are saved, shown again on the next start and read by the match. */
    /** With real dice the tapped face is the roll; a second tap while it is played rolls nothing more. */
    @Test
    fun aSecondRealDiceTapDuringTheRollRollsNothing() {
        // finally resets BoardData, so real dice do not carry into other tests even if this one
        // fails.
        try {
            BoardData.isRealDice = true
            PartStatsData.clearStats()
            val match = startMatch(PlayerType.Player).get()
            val screen = match.screen!!
            looper.idleFor(Duration.ofSeconds(3))
            // realDices is private and read through reflection; element 2 is tapped, and the
            // assertion below expects face 3.
            val dice = (screen.javaClass.getDeclaredField("realDices").apply { isAccessible = true }.get(screen) as Array<*>)[2]
                as com.badlogic.gdx.scenes.scene2d.Actor
            val x = (dice.x + dice.width / 2).toInt()
            val y = (screen.height - dice.y - dice.height / 2).toInt()
            Gdx.app.postRunnable {
                // Both taps run in one runnable, so the second arrives while the first roll is
                // still being played.
                repeat(2) {
                    Gdx.input.inputProcessor.touchDown(x, y, 0, 0)
                    Gdx.input.inputProcessor.touchUp(x, y, 0, 0)
                }
            }
            looper.idleFor(Duration.ofSeconds(5))
            // one roll, of face 3, of all seats
            assertEquals(listOf(0, 0, 1, 0, 0, 0), List(6) { face -> PartStatsData.diceCounts.sumOf { it[face] } })
        } finally {
            // Restores BoardData to its defaults for the next tests.
            BoardData.reset()
        }
    }

    @Test
    fun chosenSettingsAreSavedForTheNextStartAndReadByTheMatch() {
        try {
            val settings = openSettings()
            // Selects the real-dice radio button.
            settings.findViewById<android.widget.RadioButton>(R.id.radio_btn_real_dice).performClick()
            press(settings, R.id.btn_player_three) // the order Green, Red, Blue, Yellow: Blue starts
            BoardData.reset() // a new process starts from the defaults
            // A newly opened screen still shows real dice checked, so the choice was saved, not
            // just kept in BoardData.
            assertTrue(openSettings().findViewById<android.widget.RadioButton>(R.id.radio_btn_real_dice).isChecked)

            PartStatsData.clearStats()
            startMatch()
            // Waits up to 10 s for the first counted roll.
            playUntil(10) { PartStatsData.diceCounts.any { it.sum() > 0 } }
            // Exactly one roll, by Blue, and none by Green shows that Blue started.
            assertEquals("Blue rolls first", 1, PartStatsData.diceCounts[CoinType.Blue.value].sum())
            assertEquals(0, PartStatsData.diceCounts[CoinType.Green.value].sum())
            // The match has read real dice back from the saved settings.
            assertTrue(BoardData.isRealDice)
        } finally {
            BoardData.reset()
        }
    }

    @Test
    fun helpButtonOpensHelpAtItsEntry() {
        val settings = openSettings()
        press(settings, R.id.btn_help_barrier)
        val help = shadowOf(settings).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        // The barrier help button opens HelpActivity at index 1.
        assertEquals(1, help.getIntExtra("SELECTED_HELP_INDEX", -1))
    }

    /** The board's stats button shows the running match's dice faces per colour. */
    @Test
    fun statsButtonShowsTheMatchDicePerColour() {
        val match = startMatch().get()
        // Waits until both bot seats have a coin on the board, so each has rolled before the
        // dialog is read.
        playUntil(120) { app.gameData.players.count { it.coinsOnBoard } >= 2 }
        // Calls the board's stats handler directly, without a touch.
        match.statsButtonPressed()
        looper.idleFor(Duration.ofMillis(100))
        val dialog = ShadowDialog.getLatestDialog()
        // Reads the dialog's counts through views named dice_<face>_count_<suffix>, one per face
        // and colour letter.
        fun column(suffix: String) = (1..6).map { face ->
            val id = app.resources.getIdentifier("dice_${face}_count_$suffix", "id", app.packageName)
            dialog.findViewById<android.widget.TextView>(id).text.toString().toInt()
        }
        assertTrue("Green, an Android seat, rolled", column("g").sum() > 0)
        assertTrue("Blue, an Android seat, rolled", column("b").sum() > 0)
        assertEquals("Red has no seat", 0, column("r").sum())
        assertEquals("Yellow has no seat", 0, column("y").sum())
    }

    /** A first start plays at once: Green, the player, against Blue, Android. */
    @Test
    fun firstStartPlaysAtOnceAgainstAndroid() {
        val settings = openSettings()
        // Play is pressed without touching any seat, so the default seats are used.
        press(settings, R.id.btn_play)
        assertEquals(OfflineGameActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // The expected types follow CoinType.values() order: Green, Red, Blue, Yellow.
        assertEquals(listOf(PlayerType.Player, PlayerType.None, PlayerType.System, PlayerType.None),
                CoinType.values().map { app.gameData[it].type })
    }

    @Test
    fun playRefusesFewerThanTwoSeats() {
        val settings = openSettings()
        seat(settings, CoinType.Green, PlayerType.System)
        seat(settings, CoinType.Red, PlayerType.None)
        seat(settings, CoinType.Blue, PlayerType.None)
        seat(settings, CoinType.Yellow, PlayerType.None)
        press(settings, R.id.btn_play)
        // With one seat, Play starts no activity and shows a dialog instead.
        assertNull(shadowOf(settings).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Please choose minimum two players / android to play.",
                dialog.findViewById<android.widget.TextView>(R.id.message_txt)!!.text.toString())
    }
}
