package com.sylanix.apps.ludoorg

/**
 * On HTTP failure, offers to continue the match against Android through the offline-match prompt.
 */
internal class HttpFailureOfflinePrompt(private val activity: SocketGameActivity) : () -> Unit {
    override fun invoke() {
        activity.askForOfflineMatch(
            title = "Network Problem",
            message = "Sorry, we are unable to join the match, do you want to continue the match with Android?",
        )
    }
}
