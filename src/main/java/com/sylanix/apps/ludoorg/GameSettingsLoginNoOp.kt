/*
 * A shared callback that does nothing, usable wherever a () -> Unit is required but no action is
 * wanted.
 */
package com.sylanix.apps.ludoorg

internal object GameSettingsLoginNoOp: () -> Unit {
    override fun invoke() {
        // NoOp
    }
}
