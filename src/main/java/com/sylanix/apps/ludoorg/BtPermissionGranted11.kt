package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the dialog shown once bluetooth permission is granted
 */
internal object BtPermissionGranted11 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {

    }
}
