/*
 * Exercises GameData's turn rules with plain JUnit and no Android. The test class is the
 * GameDataListener, turning each callback into a string in events, so every assertion compares the
 * exact order of events. Rule switches live in BoardData. They are reset before each test and some
 * tests flip one on or off. start places coins, picks whose turn it is and begins the match. A
 * test then feeds a roll to diceRolled, and calls coinMoved where the activities would after
 * showing a move.
 */
package com.sylanix.apps.ludoorg.game

import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.CoinType.Blue
import com.sylanix.apps.ludoorg.game.data.CoinType.Green
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.GameDataListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The turn rules of GameData, PlayerData and CoinData for Green against Blue, as the game
 * activities drive them: a roll in, the listener's events out, and coinMoved once a move is shown.
 */
class GameRulesTest : GameDataListener {
    /**
     * JUnit 4 creates a new instance per test, so each test gets its own GameData; BoardData's
     * switches are reset in setUp instead.
     */
    private val data = GameData()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        BoardData.reset()
        BoardData.autoCoinChosenEnabled = true
        data.listener = this
        data.prepareForNewMatch()
        data.setWhosTurnNow()
    }

    private fun start(turn: CoinType, vararg positions: Pair<CoinType, IntArray>) {
        // Sets only the listed coins, by index. Coins not listed keep their earlier positions,
        // including those set by an earlier start in the same test.
        positions.forEach { (color, coins) -> coins.forEachIndexed { i, p -> data[color].coins[i].position = p } }
        data.whoIsTurn = turn
        data.startMatch()
        // Clearing after startMatch keeps only the events caused by the test's own rolls.
        events.clear()
    }

    @Test
    fun onlyTheMagicNumberLeavesHomeAndRollsAgain() {
        start(Green)
        // With every coin home a 3 moves nothing: the turn passes to Blue, so hasTurnChanged is
        // true. The 6 that follows is Blue's, so Blue's coin leaves home to cell 1 and Blue rolls
        // again with hasTurnChanged false.
        data.diceRolled(3)
        assertEquals(listOf("rollDice Blue true"), events)
        data.diceRolled(6)
        data.coinMoved()
        assertEquals(listOf("rollDice Blue true", "coinUpdated Blue 0 [1]", "rollDice Blue false"), events)
    }

    @Test
    fun landingOnAnOpponentCutsItUnlessItSitsOnAnEnabledStar() {
        // Blue 34 and Green 8 are the same cell, as are Blue 38 and Green 12 (a star cell).
        start(Blue, Blue to intArrayOf(30), Green to intArrayOf(8))
        // Blue 30 plus 4 lands on Blue 34, Green's cell 8. The cut is announced, then completed by
        // coinRetired, and Green's coin is back at 0. Blue keeps the turn.
        data.diceRolled(4)
        data.coinMoved()
        assertEquals("retireCoin 4 Blue [0]", events.last())
        data.coinRetired(true, 4, listOf(data[Green].coins[0]))
        data.coinMoved()
        assertEquals(0, data[Green].coins[0].position)
        assertEquals("rollDice Blue false", events.last())

        BoardData.starCellsEnabled = true
        start(Blue, Blue to intArrayOf(35), Green to intArrayOf(12))
        // Blue 35 plus 3 lands on Blue 38, Green's star cell 12. With stars enabled nothing is cut
        // and the turn passes to Green.
        data.diceRolled(3)
        data.coinMoved()
        assertEquals(listOf("coinUpdated Blue 0 [36, 37, 38]", "rollDice Green true"), events)
    }

    @Test
    fun withoutACutTheCoinGoesRoundInsteadOfIntoTheHouse() {
        BoardData.canEnterHouseWithoutCutting = false
        start(Green, Green to intArrayOf(51))
        // 51 plus 4 would be 55. Without a cut the coin goes round and ends on 3, which is 52
        // less, and is marked jumpingHouse.
        data.diceRolled(4)
        assertEquals(3, data[Green].coins[0].position)
        assertTrue(data[Green].coins[0].jumpingHouse)

        data[Green].hasCutOpponentCoinOnce = true
        start(Green, Green to intArrayOf(51))
        // After a cut, the same roll enters the house cells 52 to 55.
        data.diceRolled(4)
        assertEquals("coinUpdated Green 0 [52, 53, 54, 55]", events.last())
    }

    @Test
    fun anOpponentsBarrierBlocksTheWay() {
        BoardData.areBarriersBeingAllowed = true
        // Two Blue coins on Blue 30, which is Green 4.
        start(Green, Green to intArrayOf(2), Blue to intArrayOf(30, 30))
        // Green 2 plus 3 would pass Green 4, where two Blue coins stand. The coin stays on 2 and
        // the turn goes to Blue.
        data.diceRolled(3)
        assertEquals(listOf("hittingBarrier Green", "rollDice Blue true"), events)
        assertEquals(2, data[Green].coins[0].position)
    }

    @Test
    fun theLastCoinHomeWinsAndEndsATwoPlayerGame() {
        start(Green, Green to intArrayOf(59, 59, 59, 57))
        // The last coin goes from 57 to 59, where the other three already are. The win and the end
        // of the two-player game follow in the same coinMoved.
        data.diceRolled(2)
        data.coinMoved()
        assertEquals(listOf("coinUpdated Green 3 [58, 59]", "playerWon Green", "gameOver true"), events)
        assertTrue(data.isGameOver)
    }

    /**
     * Each listener method appends one line. Arrays go through toList so they print as [a, b], as
     * the expected strings are written.
     */
    override fun rollDice(whoIsTurn: CoinType, hasTurnChanged: Boolean) { events += "rollDice $whoIsTurn $hasTurnChanged" }
    override fun retireCoin(position: Int, player: CoinType, opponentCoins: List<CoinData>) {
        events += "retireCoin $position $player ${opponentCoins.map { it.index }}"
    }
    override fun chooseCoin(player: CoinType, coins: List<CoinData>) { events += "chooseCoin $player" }
    override fun coinUpdated(player: CoinType, coinData: CoinData, id: Array<Int>, allCoins: List<CoinData>?) {
        events += "coinUpdated $player ${coinData.index} ${id.toList()}"
    }
    override fun playerThrownMagicNo3TimesConsec(player: CoinType) { events += "magicNo3Times $player" }
    override fun hittingBarrier(player: CoinType) { events += "hittingBarrier $player" }
    override fun gameOver(isGameCompleted: Boolean) { events += "gameOver $isGameCompleted" }
    override fun playerWon(player: CoinType) { events += "playerWon $player" }
    override fun gameEventAcknowledged() {}
}
