package com.sylanix.apps.ludoorg

/**
 * Callback to handle private match click
 */
internal class PrivateMatchCallback(private val activity: LaunchActivity) : () -> Unit {
    override fun invoke() {
        activity.userWantsPrivateMatch()
    }
}
