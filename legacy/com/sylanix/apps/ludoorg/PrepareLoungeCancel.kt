/*
 * Cancels lounge preparation by dropping the socket, dismissing the lounge and then handling user
 * exit.
 */
package com.sylanix.apps.ludoorg

class PrepareLoungeCancel(private val activity: SocketGameActivity) : () -> Unit {

    override fun invoke() {
        activity.selfDisconnectSocket()
        activity.lounge?.dismiss()
        activity.handleUserExit()
    }
}
