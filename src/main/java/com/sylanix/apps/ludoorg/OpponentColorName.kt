/*
 * Maps a coin color to the string form of its value.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinType

internal object OpponentColorName : Function1<CoinType, String> {
    override fun invoke(color: CoinType): String = color.value.toString()
}
