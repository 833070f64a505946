/*
 * Callback wrapper that simply invokes the share handler it was built with.
 */
package com.sylanix.apps.ludoorg

internal class ShareRelayFirst(
    private val shareHandler : () -> Unit
) : () -> Unit {

    override fun invoke() {
        shareHandler()
    }
}
