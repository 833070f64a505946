package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the public room match dialog
 */
internal object AskPlayerForPublicRoomMatch11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
