package com.sylanix.apps.ludoorg.data

import android.graphics.Color
import org.json.JSONObject

/**
 * A theme from the theme store. Id 0 is the built-in theme, whose files are the app's own
 * drawables; any other id has its files under filesDir/folderPath ("data/themes/<id>").
 * Colours are kept as the store's hex strings in json and parsed once here.
 */
class ThemeData(val json: JSONObject = JSONObject()) {

    val id: Int = json.optInt("id", 0)

    val folderPath: String = "data/themes/$id"

    val isDefault: Boolean
        get() = id == 0

    val coverTextColor = color("coverTextColor", "#3F1A00")
    val activityBgColor = color("activityBgColor", "#327472")
    val activityTextColor = color("activityTextColor", "#FFFFFF")
    val activitySubTextColor = color("activitySubTextColor", "#60DCD9")
    val popupTextColor = color("popupTextColor", "#0B2928")
    val buttonTextColor = color("buttonTextColor", "#FFFFFF")
    val buttonSelectTextColor = color("buttonSelectTextColor", "#FFC107")

    /**
     * An absent or unparsable value gives the default colour.
     */
    private fun color(key: String, default: String): Int =
        try {
            Color.parseColor(json.optString(key, default))
        } catch (e: IllegalArgumentException) {
            Color.parseColor(default)
        }
}
