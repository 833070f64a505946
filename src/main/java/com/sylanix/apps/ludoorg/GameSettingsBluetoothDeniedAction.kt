/*
 * A no-argument callback that finishes the given settings activity, closing that screen when it
 * runs.
 */
package com.sylanix.apps.ludoorg

// Bluetooth permission denied action
internal class GameSettingsBluetoothDeniedAction(private val activity: GameSettingsActivity): () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
