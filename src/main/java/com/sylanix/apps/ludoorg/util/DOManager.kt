/*
 * Wraps the game server's endpoints. Each method builds a URL from the server_url string resource
 * plus a path, posts or gets JSON through HTTPManager, and reduces the reply to one handler call.
 * A reply counts only when the request succeeded, returned status 200 and carried a JSON object;
 * otherwise the handler gets a failure value (false, null or -1). Player lookup and creation share
 * fetchPlayer, which hands the returned player to DOPlayer.setJSON before reporting true, and
 * saveScore and saveGPGSId read their ids from DOPlayer.
 */
package com.sylanix.apps.ludoorg.util

import android.content.Context
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.arguments
import com.sylanix.apps.ludoorg.data.DOPlayer
import org.json.JSONArray
import org.json.JSONObject

class DOManager(val context: Context) {

    /**
     * On any failed, non-200 or object-less reply the handler gets null availability and -1 for
     * wins, rank and online, so callers should test availability for null before using the
     * numbers.
     */
    fun checkInPlayer(jsonObject: JSONObject, handler:(available: Boolean?, wins: Int, rank: Int, online: Int) -> Unit) {
        HTTPManager.postJSON(context, context.getString(R.string.server_url) + "ludo-t/checkin", jsonObject) { success, statusCode, jsonObj, jsonArrObj ->
            if (success && statusCode == 200 && jsonObj != null) {
                // getBoolean and getInt throw JSONException when a key is absent or not
                // convertible, so a 200 reply missing any of these four fields never reaches the
                // handler.
                val availability = jsonObj.getBoolean("available")
                val wins = jsonObj.getInt("wins")
                val rank = jsonObj.getInt("rank")
                val onlinePlayers = jsonObj.getInt("online")
                handler(availability, wins, rank, onlinePlayers)
            } else {
                handler(null, -1, -1, -1)
            }
        }
    }

    fun saveScore(score: Int) {
        // The score is sent under the "wins" key, and the empty handler discards the outcome.
        val jsonObj = arguments(JSONObject(), mapOf("mdb_id" to DOPlayer.mdbId, "wins" to score))
        editPlayer(jsonObj) {}
    }

    fun saveGPGSId() {
        val jsonObj = arguments(JSONObject(), mapOf("mdb_id" to DOPlayer.mdbId, "gpgs_id" to DOPlayer.gpgsID))
        editPlayer(jsonObj) {}
    }

    /**
     * Success only requires a 200 reply with a JSON object body; the body's contents are not
     * inspected.
     */
    fun editPlayer(jsonObject: JSONObject, handler: (Boolean) -> Unit) {
        HTTPManager.postJSON(context, context.getString(R.string.server_url) + "ludo-t/editplayer", jsonObject) { success, statusCode, jsonObj, jsonArrObj ->
            if (success && statusCode == 200 && jsonObj != null)
                handler(true)
            else
                handler(false)
        }
    }

    fun saveNewPlayer(jsonObject: JSONObject, handler:(Boolean) -> Unit) {
        fetchPlayer("addplayer", jsonObject, handler)
    }

    fun findFBPlayer(jsonObject: JSONObject, handler:(Boolean) -> Unit) {
        fetchPlayer("findfbplayer", jsonObject, handler)
    }

    fun findGPGSPlayer(gpgsId: String, handler: (Boolean) -> Unit) {
        val jsonObj = JSONObject()
        jsonObj.put("gpgs_id", gpgsId)
        fetchPlayer("findgpgsplayer", jsonObj, handler)
    }

    /**
     * type becomes the last path segment, e.g. "findgpgsplayer" posts to server_url +
     * "ludo-t/findgpgsplayer".
     */
    private fun fetchPlayer(type: String, jsonObject: JSONObject, handler:(Boolean) -> Unit) {
        HTTPManager.postJSON(context, context.getString(R.string.server_url) + "ludo-t/$type", jsonObject) { success, statusCode, jsonObj, jsonArrObj ->
            if (success && statusCode == 200 && jsonObj != null)
                // A JSON null or other non-object "player" value counts as not found, while a
                // missing key makes get throw.
                if (jsonObj.get("player") is JSONObject) {
                    DOPlayer.setJSON(jsonObj.getJSONObject("player"))
                    handler(true)
                }
                else
                    handler(false)
            else
                handler(false)
        }
    }

    fun getLivePlayers(handler: (JSONArray?) -> Unit) {
        HTTPManager.getJSON(context, context.getString(R.string.server_url) + "ludo-t/notification") { success, statusCode, jsonObj, _ ->
            if (success && statusCode == 200 && jsonObj != null) {
                // The has check means a reply without "players" yields null rather than an
                // exception.
                if (jsonObj.has("players")) {
                    handler(jsonObj.getJSONArray("players"))
                }
                else
                    handler(null)
            }
            else
                handler(null)
        }
    }

    fun fetchLeaderboard(handler: (JSONObject?) -> Unit) {
        // This path is under "ludo/" rather than "ludo-t/", and the whole object is passed on
        // unparsed.
        HTTPManager.getJSON(context, context.getString(R.string.server_url) + "ludo/leaderboard/leaderboard.json") { success, statusCode, jsonObj, _ ->
            if (success && statusCode == 200 && jsonObj != null) {
                handler(jsonObj)
            }
            else
                handler(null)
        }
    }

    fun fetchOnlinePlayerCount(handler: (Int?) -> Unit) {
        HTTPManager.getJSON(context, context.getString(R.string.server_url) + "ludo-t/onlineplayers") { success, statusCode, jsonObj, _ ->
            if (success && statusCode == 200 && jsonObj != null) {
                handler(jsonObj.getInt("count"))
            }
            else
                handler(null)
        }
    }

}
