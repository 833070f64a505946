/*
 * Replaces the ad data held on the activity's app with a successful server response, recording its
 * version and apps and then flagging the data as updated.
 */
package com.sylanix.apps.ludoorg

import org.json.JSONArray
import org.json.JSONObject

/**
 * Callback to handle Ads received from the server
 */
internal class AdsDownloadedCallback(private val activity: LaunchActivity) :
    (Boolean, Int, JSONObject?, JSONArray?) -> Unit {
    override fun invoke(
        success: Boolean,
        statusCode: Int,
        json: JSONObject?,
        jArray: JSONArray?,
    ) {
        if (success && statusCode == 200 && json != null) {
            activity.app.adData.version = json.getInt("version")
            // Cleared before adding so the list holds only this response's ads.
            activity.app.adData.apps.clear()
            val apps = json.getJSONArray("ads")
            for (i in 0 until apps.length())
                activity.app.adData.addApp(apps.getJSONObject(i))
            activity.app.adData.hasUpdated = true
        }
    }
}
