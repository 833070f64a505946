package com.sylanix.apps.ludoorg

/**
 * Forwards the remaining count to the rejoin dialog so it can update.
 */
internal class HttpFailureUpdateDialog(private val activity: SocketGameActivity) : (Int) -> Unit {
    override fun invoke(remaining: Int) {
        activity.updateRejoinDialog(remaining)
    }
}
