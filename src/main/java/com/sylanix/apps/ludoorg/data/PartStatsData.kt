package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.game.data.CoinType

/**
 * Dice faces thrown in the running match, per colour: diceCounts[color.value][face - 1].
 */
object PartStatsData {

    val diceCounts = Array(4) { Array(6) { 0 } }

    fun countDiceResult(color: CoinType, result: Int) {
        if (result in 1..6) diceCounts[color.value][result - 1] += 1
    }

    fun clearStats() = diceCounts.forEach { it.fill(0) }
}
