/*
 * Turns a callback that takes a Boolean into one that always executes its stored message on the
 * activity, whatever the flag.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.Message

internal class ExecuteMessageCallback(
    private val activity: ServerGameActivity,
    private val message: Message
): (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        activity.execute(message)
    }
}
