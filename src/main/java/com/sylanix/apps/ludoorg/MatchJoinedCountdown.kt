/*
 * Tick callback that shows the remaining lounge countdown and, once it runs out, switches the
 * lounge to a starting message.
 */
package com.sylanix.apps.ludoorg

internal class MatchJoinedCountdown(
    private val expiry: Int,
    private val host: ServerGameActivity
) : (Long) -> Unit {

    override fun invoke(time: Long) {
        // Remaining count is expiry minus elapsed time: expiry 10 and time 7 shows 3, while a time
        // of 10 or more switches to Starting.
        val counter = expiry - time.toInt()
        if (counter < 1) {
            host.lounge?.setTitle("Starting")
            host.lounge?.setMessage(
                "The required opponents have joined the match, please wait for a moment to start the match.."
            )
        } else {
            host.lounge?.setCounter(counter)
        }
    }
}
