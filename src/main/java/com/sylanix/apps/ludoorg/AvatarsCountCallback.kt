package com.sylanix.apps.ludoorg

import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback to store the number of avatars received from the server
 */
internal class AvatarsCountCallback(private val activity: LaunchActivity): (Boolean, Int, JSONObject?, JSONArray?) -> Unit {
    override fun invoke(
        success: Boolean,
        statusCode: Int,
        json: JSONObject?,
        jArray: JSONArray?
    ) {
        // The count stays unchanged unless the response is a 200 with a body.
        if(success && statusCode == 200 && json != null)
            activity.app.totalAvatarsCount = json.getInt("count")
    }
}
