package com.sylanix.apps.ludoorg

import org.json.JSONObject

/**
 * Only a null publish response is acted on, by reporting an HTTP failure; any other response is
 * ignored.
 */
internal class ExecuteHttpResponseCheck(
    private val activity: SocketGameActivity) : (JSONObject?) -> Unit {

    override fun invoke(jsonObject: JSONObject?) {
        if(jsonObject == null) {
            log("Sync / Async messaging publishing http response null, trying to reconnect")

            activity.httpFailure()
        }
    }
}
