package com.sylanix.apps.ludoorg

/**
 * Callback to handle the result of the player creation request
 */
internal class NewPlayerSavedCallback(private val activity: LaunchActivity): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if(success) {
            activity.handlePlayerCreationSuccessEvent()
        } else {
            // Failure always passes true, the same as ExistingPlayerSavedCallback does.
            activity.handlePlayerCreationFailEvent(true)
        }
    }
}
