package com.sylanix.apps.ludoorg

/**
 * No-op callback used by the bluetooth permission dialog
 */
internal object AskBluetoothPermission13 : () -> Unit {
    /**
     * Empty body, so invoking this callback has no side effects.
     */
    override fun invoke() {
    }
}
