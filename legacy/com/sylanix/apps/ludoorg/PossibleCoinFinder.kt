/*
 * Among the given coins that the game data reports in danger, picks the one at the highest
 * position, or returns null when none are in danger.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData

class PossibleCoinFinder(private val coins: MutableList<CoinData>, private val activity: PusherMatchActivity): () -> CoinData? {
    override fun invoke(): CoinData? {
        val coinsInDanger = activity.data.getCoinsInDanger(coins)
        return if (coinsInDanger.isEmpty()) null
        else {
            var maxPositionIndex = 0
            var maxPosition = coinsInDanger[0].position
            for (i in 1..coinsInDanger.lastIndex) {
                val coin = coinsInDanger[i]
                // The strict comparison keeps the first coin on ties, so positions [5, 9, 9]
                // return index 1.
                if (maxPosition < coin.position) {
                    maxPositionIndex = i
                    maxPosition = coin.position
                }
            }
            coinsInDanger[maxPositionIndex]
        }
    }
}
