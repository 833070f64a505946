/*
 * Wraps another no-argument function and forwards each invocation to it unchanged.
 */
package com.sylanix.apps.ludoorg

class LoungeShareHandlerOne(private val shareHandler: () -> Unit): () -> Unit {
    override fun invoke() {
        shareHandler.invoke()
    }
}
