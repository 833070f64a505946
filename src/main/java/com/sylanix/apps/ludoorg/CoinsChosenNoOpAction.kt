package com.sylanix.apps.ludoorg

/**
 * A shared do-nothing () -> Unit; as an object, one instance serves every use.
 */
private object CoinsChosenNoOpAction: () -> Unit {
    override fun invoke() {}
}
