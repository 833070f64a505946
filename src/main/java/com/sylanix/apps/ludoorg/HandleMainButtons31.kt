package com.sylanix.apps.ludoorg

/**
 * Callback to handle private match click
 */
internal class HandleMainButtons31(private val activity: LaunchActivity) : () -> Unit {
    override fun invoke() {
        activity.userWantsPrivateMatch()
    }
}
