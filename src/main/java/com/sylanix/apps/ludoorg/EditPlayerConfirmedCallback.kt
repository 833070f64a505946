package com.sylanix.apps.ludoorg

/**
 * Callback of the success dialog: saves the player and refreshes the cover
 */
internal class EditPlayerConfirmedCallback(private val activity: LaunchActivity) : () -> Unit {
    /**
     * Runs only when the user confirms the EditPlayerCallback success dialog.
     */
    override fun invoke() {
        activity.app.saveDOPlayer()
        activity.refreshCover()
    }
}
