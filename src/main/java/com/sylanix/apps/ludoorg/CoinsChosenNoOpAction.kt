/*
 * A do-nothing callback, shared as a single instance.
 */
package com.sylanix.apps.ludoorg

internal object CoinsChosenNoOpAction: () -> Unit {
    override fun invoke() {}
}
