package com.sylanix.apps.ludoorg

/**
 * Callback of the success dialog: saves the player and refreshes the cover
 */
internal class EditPlayer1111(private val activity: LaunchActivity) : () -> Unit {
    /**
     * Runs only when the user confirms the EditPlayer111 success dialog.
     */
    override fun invoke() {
        activity.app.saveDOPlayer()
        activity.refreshCover()
    }
}
