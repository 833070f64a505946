package com.sylanix.apps.ludoorg.data

import org.json.JSONObject

/**
 * The promoted apps of the server's ads.json; hasUpdated is set once a download has filled apps.
 */
class AdsData {

    var version = 0
    var hasUpdated = false
    val apps = mutableListOf<App>()

    fun addApp(json: JSONObject) {
        apps.add(App(json.optString("appId"), json.optString("icon"), json.optString("title"),
            json.optString("desc"), json.optString("rating"), json.optString("size"), json.optString("downloads")))
    }

    class App(
        val appId: String,
        val icon: String,
        val title: String,
        val desc: String,
        val rating: String,
        val size: String,
        val downloads: String
    )
}
