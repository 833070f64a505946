package com.sylanix.apps.ludoorg

/**
 * Callback that logs the chosen app and opens it in the Play Store
 */
internal class MoreAppsChosenCallback(private val activity: LaunchActivity) : (String) -> Unit {
    /**
     * The event name is the app id itself, logged before opening the store.
     */
    override fun invoke(appId: String) {
        activity.sendFirebaseEvent(appId)
        openPlayStore(activity, appId)
    }
}
