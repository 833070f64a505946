package com.sylanix.apps.ludoorg

/**
 * Callback to handle the result of the player creation request
 */
internal class CreatePlayer112(private val activity: LaunchActivity): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if(success) {
            activity.handlePlayerCreationSuccessEvent()
        } else {
            // Failure always passes true, the same as CreatePlayer111 does.
            activity.handlePlayerCreationFailEvent(true)
        }
    }
}
