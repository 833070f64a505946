/*
 * Forwards every invoke call straight to the wrapped share handler, adding nothing.
 */
package com.sylanix.apps.ludoorg

class LoungeShareHandlerTwo(private val shareHandler: () -> Unit): () -> Unit {
    override fun invoke() {
        shareHandler.invoke()
    }
}
