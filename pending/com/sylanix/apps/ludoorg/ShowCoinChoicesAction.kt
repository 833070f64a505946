package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.CoinData

/**
 * Show the coin choices to user for choosing one coin to move
 */
private class ShowCoinChoicesAction(
    private val choices: MutableList<CoinData>,
    private val dialog: CustomDialog,
    private val owner: CoinsChosenHandler
): () -> Unit {
    override fun invoke() {
        // This shows the choices with true, as on the device player's turn, so the user can pick
        // one.
        owner.activity.screen?.showCoinIndicators(
            owner.activity.cPlayer,
            choices,
            true
        )
    }
}
