package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData

/**
 * Publish the coin chosen by the user to the other players
 * and move it on this device
 */
private class PublishCoinChoiceAction(
    private val owner: CoinsChosenHandler,
    private val coin: CoinData
): () -> Unit {
    override fun invoke() {
        owner.activity.screen?.hideCoinIndicators()
        // Fields are joined with '~': 1, player colour type, sync message id, coin index. This is
        // sent before the local move.
        owner.activity.publishString("1~${owner.player.color.type}~${owner.activity.syncMessageId}~${coin.index}")
        owner.activity.data.coinChosen(coin.index, owner.activity.diceResult)
    }
}
