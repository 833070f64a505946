package com.sylanix.apps.ludoorg.data

/**
 * The player's history shown by StatsActivity: dice faces (index face - 1) and match results,
 * offline and online. LudoApplication loads the totals at start and saves them.
 * Dice results of the running match are counted apart and added to the totals when the
 * application saves them, so saving often never counts a throw twice.
 */
object StatsData {

    val diceCountOfflineYou = Array(6) { 0 }
    val diceCountOfflineAnd = Array(6) { 0 }
    val diceCountOnlineYou = Array(6) { 0 }
    val diceCountOnlineOppo = Array(6) { 0 }

    var totalOfflineMatchesPlayed = 0
    var totalOfflineMatchesWon = 0
    var totalOfflineMatchesLost = 0
    var totalOfflineMatchesWonGreen = 0
    var totalOfflineMatchesWonRed = 0
    var totalOfflineMatchesWonBlue = 0
    var totalOfflineMatchesWonYellow = 0

    var totalOnlineMatchesPlayed = 0
    var totalOnlineMatchesWon1 = 0
    var totalOnlineMatchesWon2 = 0
    var totalOnlineMatchesWon3 = 0
    var totalOnlineMatchesWonGreen = 0
    var totalOnlineMatchesWonRed = 0
    var totalOnlineMatchesWonBlue = 0
    var totalOnlineMatchesWonYellow = 0

    /** Not yet saved throws, in the order of totals below. */
    private val matchCounts = Array(4) { Array(6) { 0 } }
    private val totals = arrayOf(diceCountOfflineYou, diceCountOfflineAnd, diceCountOnlineYou, diceCountOnlineOppo)

    fun countDiceResult(result: Int, isDevicePlayer: Boolean, isOnline: Boolean) {
        if (result !in 1..6) return
        val index = (if (isOnline) 2 else 0) + (if (isDevicePlayer) 0 else 1)
        matchCounts[index][result - 1] += 1
    }

    /**
     * Drops the throws not yet saved; a new match starts counting from zero.
     */
    fun clearStats() = matchCounts.forEach { it.fill(0) }

    /**
     * Adds the throws counted since the last call to the offline or online totals.
     */
    internal fun addMatchDiceCounts(isOnline: Boolean) {
        val from = if (isOnline) 2 else 0
        for (i in from..from + 1) {
            for (face in 0..5) totals[i][face] += matchCounts[i][face]
            matchCounts[i].fill(0)
        }
    }
}
