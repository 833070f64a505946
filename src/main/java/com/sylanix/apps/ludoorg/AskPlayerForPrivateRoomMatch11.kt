package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the private room match dialog
 */
internal object AskPlayerForPrivateRoomMatch11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
