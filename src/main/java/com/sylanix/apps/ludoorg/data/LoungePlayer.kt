package com.sylanix.apps.ludoorg.data

import com.sylanix.apps.ludoorg.AppConstants
import org.json.JSONObject

/**
 * A player shown in a lounge or a notification row: the device's own player, a server player
 * (setObject) or a bot.
 */
class LoungePlayer(val isBot: Boolean) {

    var id = ""
    var name = ""
    var avatarURL = ""
    var flagURL = ""
    var totalWins = 0

    fun setSelfDOPlayer() {
        id = DOPlayer.mdbId
        name = DOPlayer.playerName
        avatarURL = DOPlayer.getAvatarImageURI(true) ?: ""
        flagURL = flagURL(DOPlayer.countryID)
        totalWins = DOPlayer.totalWins
    }

    /**
     * A player of the server's lounge and notification lists: id, name, profile (avatar number),
     * profile_uri (Facebook id, may be empty), country and wins.
     */
    fun setObject(json: JSONObject) {
        id = json.optString("id", "")
        name = json.optString("name", "")
        val profileURI = json.optString("profile_uri", "")
        avatarURL = if (profileURI.isNotEmpty()) DOPlayer.prepareFBProfileURL(profileURI)
            else AppConstants.GameAssetsURL + "avatars/${json.optInt("profile", 1)}.png"
        flagURL = flagURL(json.optInt("country", -1))
        totalWins = json.optInt("wins", 0)
    }

    private fun flagURL(countryId: Int) = AppConstants.GameAssetsURL + "countries/$countryId.png"
}
