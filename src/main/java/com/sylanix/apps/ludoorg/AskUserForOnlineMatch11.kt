package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the online match dialog
 */
internal object AskUserForOnlineMatch11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
