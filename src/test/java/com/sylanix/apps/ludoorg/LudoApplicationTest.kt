/*
 * Robolectric tests of how LudoApplication keeps state in storage. The first test saves a board in
 * mid-match and its last step, wipes the in-memory game data, and reloads it through
 * loadGameSettings. The second feeds dice throws into StatsData's counters, then checks that
 * saving the offline history twice adds them only once and writes them to the
 * "sylanix.ludonew.pref" preferences. The third stores two lounge opponents and reads them back
 * through a fresh NotifPlayers. Every test works on the one application instance from
 * RuntimeEnvironment, so what one call stores the next call in that test can read.
 */
package com.sylanix.apps.ludoorg

import android.content.Context
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.NotifPlayers
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.game.data.CoinType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The offline game a start offers to resume, and the dice history StatsActivity shows.
 */
@RunWith(RobolectricTestRunner::class)
class LudoApplicationTest {

    /**
     * The cast throws at construction if the Robolectric application is not a LudoApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as LudoApplication

    @Test
    fun lastPlayedStepAndBoardComeBack() {
        // The board starts from a fresh match and then gets distinct values (Green coin 1 at 12,
        // Blue coin 0 at 5, Blue's cut flag set), so the reload can be told apart from the
        // defaults.
        app.gameData.prepareForNewMatch()
        app.gameData[CoinType.Green].coins[1].position = 12
        app.gameData[CoinType.Blue].coins[0].position = 5
        app.gameData[CoinType.Blue].hasCutOpponentCoinOnce = true
        // The step, the dice value 6 and the 12 come back together as a Triple, and the turn's
        // colour comes back separately.
        app.saveLastPlayed(Action.ChooseCoin, 6, 12, CoinType.Blue)

        // Both in-memory stores are cleared first, so each assertion after loadGameSettings can
        // pass only on data read back from storage.
        app.gameData.reset()
        app.gameData.resetPlayerData()
        app.loadGameSettings()

        assertEquals(Triple(Action.ChooseCoin, 6, 12), app.loadLastPlayed())
        assertEquals(CoinType.Blue, app.loadLastPlayedCurrentTurn())
        assertEquals(12, app.gameData[CoinType.Green].coins[1].position)
        assertEquals(5, app.gameData[CoinType.Blue].coins[0].position)
        assertTrue(app.gameData[CoinType.Blue].hasCutOpponentCoinOnce)
        // Blue's seat type is checked as System after the reload, although this test never sets it
        // itself.
        assertEquals(PlayerType.System, app.gameData[CoinType.Blue].type)
        assertTrue(app.gameData.isLastPlayedGamePending())
    }

    @Test
    fun diceThrowsAreAddedToTheirHistoryOnceAndKept() {
        // The counters may already hold saved throws from earlier tests, so the arrays are copied
        // as a baseline and later checked as baseline plus the new throws.
        StatsData.clearStats()
        val offlineYou = StatsData.diceCountOfflineYou.copyOf()
        val onlineYou = StatsData.diceCountOnlineYou.copyOf()
        // Counts are indexed by face minus one, so the two sixes land at index 5 and the three at
        // index 2.
        StatsData.countDiceResult(6, isDevicePlayer = true, isOnline = false)
        StatsData.countDiceResult(6, isDevicePlayer = true, isOnline = false)
        StatsData.countDiceResult(3, isDevicePlayer = false, isOnline = false)
        // This online throw is never saved online, so the online array must still equal its
        // baseline.
        StatsData.countDiceResult(1, isDevicePlayer = true, isOnline = true)

        app.saveDiceOutcomesOfflineStatsData()
        // The second save has no new throws, so face 6 rises by 2, not 4.
        app.saveDiceOutcomesOfflineStatsData()

        assertEquals(offlineYou[5] + 2, StatsData.diceCountOfflineYou[5])
        assertEquals(1, StatsData.diceCountOfflineAnd[2])
        assertArrayEquals(onlineYou, StatsData.diceCountOnlineYou)
        // The stored value is the whole array joined with commas.
        val saved = app.getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE).getString("diceCountOfflineYou", "")
        assertEquals(StatsData.diceCountOfflineYou.joinToString(","), saved)

        // A new match drops the throws not saved yet.
        StatsData.clearStats()
        // clearStats has dropped the unsaved online throw of face 1, so saving online now leaves
        // the array at its baseline.
        app.saveDiceOutcomesOnlineStatsData()
        assertArrayEquals(onlineYou, StatsData.diceCountOnlineYou)
    }

    @Test
    fun theLastOpponentWithoutAvatarOrFlagIsReadBackAtTheNextStart() {
        // Olga has an avatar and a flag and Omar has neither, so the two kinds of entry can be
        // compared after reading them back.
        app.addNotificationOpponentPlayer(LoungePlayer(false).apply { id = "o1"; name = "Olga"; avatarURL = "a1"; flagURL = "f1" })
        app.addNotificationOpponentPlayer(LoungePlayer(false).apply { id = "o2"; name = "Omar" })

        // as LudoApplication.onCreate reads them
        val saved = app.getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE)
        // The four preference strings are parallel lists that loadOpponentPlayers splits into the
        // name, avatar and flag lists.
        val next = NotifPlayers()
        next.loadOpponentPlayers(saved.getString("oppoIDs", ""), saved.getString("oppoNames", ""),
            saved.getString("oppoAvatars", ""), saved.getString("oppoFlags", ""))
        // takeLast(2) is used because earlier entries may still be in the stored lists.
        assertEquals(listOf("Olga", "Omar"), next.oppoNames.takeLast(2))
        // An opponent without an avatar reads back as an empty entry, so the lists stay aligned by
        // index.
        assertEquals(listOf("a1", ""), next.oppoAvatars.takeLast(2))
    }
}
