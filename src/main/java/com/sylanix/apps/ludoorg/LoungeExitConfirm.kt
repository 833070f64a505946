/*
 * Confirmed lounge exit: disconnects online play and the room manager, dismisses the lounge,
 * cancels the counter, then exits.
 */
package com.sylanix.apps.ludoorg

internal class LoungeExitConfirm(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        host.disconnectOnline()
        host.manager?.disconnect()
        host.lounge?.dismiss()
        host.counter.cancel()
        host.handleUserExit()
    }
}
