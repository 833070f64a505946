/*
 * Fills the leaderboard dialog from a server JSON response, turning each scores entry into a
 * PlayerScore and building the local player's own row from app state; a null response shows a
 * no-network dialog instead.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.PlayerScore
import com.sylanix.apps.ludoorg.dialog.LeaderboardDialog

import org.json.JSONObject

/**
 * Callback to fill up scores inside Leaderboard dialog
 */
internal class ShowLeaderboardScoresCallback(
    private val activity: LaunchActivity,
    private val dialog: LeaderboardDialog
) : (JSONObject?) -> Unit {
    override fun invoke(json: JSONObject?) {
        if (json != null) {
            val scores = ArrayList<PlayerScore>()
            // getJSONArray, getString and getInt throw JSONException when a key is missing.
            val scoresArray = json.getJSONArray("scores")
            val length = scoresArray.length()
            for (i in 0 until length) {
                val c = scoresArray.getJSONObject(i)
                val playerName = c.getString("name")
                val wins = c.getInt("wins").toLong()
                val rank = c.getInt("rank").toLong()
                // An entry without avatarURI gets an empty string.
                val uri =
                    if (c.has("avatarURI")) c.getString("avatarURI") else ""
                scores.add(PlayerScore(playerName, wins, rank, uri))
            }

            // A null avatar URI also becomes an empty string.
            val avatarURI = DOPlayer.getAvatarImageURI(activity.app.lastSetDOAvatarType) ?: ""
            // The local row is named You, with rank -1 and the app's win count.
            dialog.setScores(
                PlayerScore("You", activity.app.playerWins.toLong(),
                    -1L, avatarURI),
                scores
            )
        } else {
            activity.showMessageDialog(
                title = "No Network",
                msg = "Not able to reach the server, " +
                        "please ensure proper network before you try again.",
                theme = activity.app.theme_2
            )
        }
    }
}
