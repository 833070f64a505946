package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData

/**
 * Publish the coin chosen by the user to the other players
 * and move it on this device
 */
internal class PublishCoinChoiceAction(
    private val owner: CoinChosenHandler,
    private val coin: CoinData
): () -> Unit {
    override fun invoke() {
        owner.activity.screen?.hideCoinIndicators()
        // Fields are joined with '~': 1, player colour type, sync message id, coin index. This is
        // sent before the local move.
        owner.activity.publishString("1~${owner.player.color.value}~${owner.activity.syncMessageId}~${coin.index}")
        owner.activity.data.coinChosen(coin.index, owner.activity.diceResult)
    }
}
