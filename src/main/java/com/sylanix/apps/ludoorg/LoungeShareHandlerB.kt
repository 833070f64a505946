/*
 * Forwards each invocation straight to the share callback passed in at construction.
 */
package com.sylanix.apps.ludoorg

class LoungeShareHandlerB(private val shareHandler: () -> Unit) : () -> Unit {

    override fun invoke() {
        shareHandler.invoke()
    }
}
