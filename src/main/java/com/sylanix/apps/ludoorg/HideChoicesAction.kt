package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.CustomDialog

/**
 * Hide the coin choices from the screen and let the game know
 * that the cannot-move popup has been shown
 */
internal class HideChoicesAction(
    private val dialog: CustomDialog,
    private val owner: CoinChosenHandler
): () -> Unit {
    override fun invoke() {
        owner.activity.screen?.hideCoinIndicators()
        // The indicators are hidden first, then the game data is told about the popup along with
        // the current dice result.
        owner.activity.data.cannotMovePopupShown(owner.activity.diceResult)
    }
}
