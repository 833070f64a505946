/*
 * Singleton no-argument callback whose invoke has no effect when called.
 */
package com.sylanix.apps.ludoorg

object PrepareLoungeNoOp : () -> Unit {

    override fun invoke() {
        // No operation
    }
}
