package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.game.data.CoinData

/**
 * Show the coin choices to user for choosing one coin to move
 */
internal class ShowCoinChoicesAction(
    private val choices: List<CoinData>,
    private val dialog: CustomDialog,
    private val owner: CoinChosenHandler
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
