/*
 * Shows a dialog for the result of a player profile edit; only the success dialog carries a yes
 * listener, which saves the player and refreshes the cover.
 */
package com.sylanix.apps.ludoorg

/**
 * Callback to handle the network response to edit a player profile
 */
internal class EditPlayerCallback(private val activity: LaunchActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // On failure nothing is saved and the user must retry.
        if (success)
            activity.showMessageDialog(
                title = "Success",
                msg = "Your changes to the player profile has been updated successfully.",
                theme = activity.app.theme_2,
                yesListener = EditPlayerConfirmedCallback(activity)
            )
        else activity.showMessageDialog(
            title = "Network Problem",
            msg = "Sorry! We cannot save the changes, please try again with proper network connection.",
            theme = activity.app.theme_2,
        )
    }
}
