/*
 * Wraps a no-argument lambda as a function object that forwards each call to it.
 */
package com.sylanix.apps.ludoorg

internal class PrepareChatDialogHandler(

    private val handler: (() -> Unit)

): (() -> Unit)
{
    override fun invoke() {
        handler.invoke()
    }

}
