package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.AppConstants
import org.json.JSONObject

/**
 * The device's own player as the player server knows it. An empty mdbId means no player is
 * registered. LudoApplication saves and loads it.
 */
object DOPlayer {

    var mdbId = ""
    var objectID = ""
    var playerName = ""
    var countryID = -1
    /** The avatar number on the server, 1-based. */
    var profileID = -1
    /** The Facebook profile id of a Facebook player, else empty. */
    var profileURI = ""
    var gpgsID = ""
    var totalWins = 0
    var rank = -1
    var type = 0
    var isIOS = false

    /**
     * The Facebook picture when fbAvatar is set and the player has a Facebook profile, else the
     * server avatar of profileID; null when the player has neither.
     */
    fun getAvatarImageURI(fbAvatar: Boolean): String? =
        when {
            fbAvatar && profileURI.isNotEmpty() -> prepareFBProfileURL(profileURI)
            profileID > 0 -> AppConstants.GameAssetsURL + "avatars/$profileID.png"
            profileURI.isNotEmpty() -> prepareFBProfileURL(profileURI)
            else -> null
        }

    fun prepareFBProfileURL(id: String) = "https://graph.facebook.com/$id/picture?type=large"

    /**
     * The player object of the server's addplayer, findfbplayer and findgpgsplayer answers.
     * Absent keys keep their empty values.
     */
    fun setJSON(json: JSONObject) {
        mdbId = json.optString("mdb_id", json.optString("_id", ""))
        objectID = json.optString("object_id", mdbId)
        playerName = json.optString("name", "")
        countryID = json.optInt("country", -1)
        profileID = json.optInt("profile", -1)
        profileURI = json.optString("profile_uri", "")
        gpgsID = json.optString("gpgs_id", "")
        totalWins = json.optInt("wins", 0)
        rank = json.optInt("rank", -1)
        type = json.optInt("profile_type", json.optInt("type", 0))
        isIOS = json.optBoolean("is_ios", false)
    }

    fun toJSON(): JSONObject = JSONObject()
        .put("mdb_id", mdbId)
        .put("object_id", objectID)
        .put("name", playerName)
        .put("country", countryID)
        .put("profile", profileID)
        .put("profile_uri", profileURI)
        .put("gpgs_id", gpgsID)
        .put("wins", totalWins)
        .put("rank", rank)
        .put("profile_type", type)
        .put("is_ios", isIOS)

    fun empty() = setJSON(JSONObject())
}
