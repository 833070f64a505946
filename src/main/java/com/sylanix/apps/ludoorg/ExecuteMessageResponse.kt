/*
 * Callback that forwards a server JSON reply, which may be null, to the host activity together
 * with the message it answers.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.Message
import org.json.JSONObject

internal class ExecuteMessageResponse(
    private val host: ServerGameActivity,
    private val message: Message
) : (JSONObject?) -> Unit {

    override fun invoke(json: JSONObject?) {
        host.handleSocketMessageResponse(message, json)
    }
}
