package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the edit avatar popup
 */
internal object AskForEditAvatarPopup11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
