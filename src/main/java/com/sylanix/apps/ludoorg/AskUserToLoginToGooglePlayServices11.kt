package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the Google Play Services login dialog
 */
internal object AskUserToLoginToGooglePlayServices11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
