/*
 * Turns a server leaderboard JSON reply into a list of PlayerScore entries and hands it to the
 * dialog, along with a separate "You" entry for the local player. A null reply instead shows a
 * no-network message on the settings activity.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.PlayerScore
import com.sylanix.apps.ludoorg.dialog.LeaderboardDialog
import org.json.JSONObject

// Leaderboard results
internal class GameSettingsLeaderboardResult(private val activity: GameSettingsActivity, private val dialog: LeaderboardDialog): (JSONObject?) -> Unit {
    override fun invoke(response: JSONObject?) {
        if (response != null) {
            val scores = mutableListOf<PlayerScore>()
            // Each element needs name, wins and rank, and org.json throws JSONException if the
            // "scores" array or any of those keys is missing or has the wrong type; nothing here
            // catches it.
            val leaderboards = response.getJSONArray("scores")
            for (index in 0 until leaderboards.length()) {
                val board = leaderboards.getJSONObject(index)
                val name = board.getString("name")
                val wins = board.getInt("wins").toLong()
                val rank = board.getInt("rank").toLong()
                // avatarURI is optional, and a missing one is stored as an empty string.
                val avatar = if (board.has("avatarURI")) board.getString("avatarURI") else ""
                scores.add(PlayerScore(name, wins, rank, avatar))
            }
            val avatar = DOPlayer.getAvatarImageURI(activity.app.lastSetDOAvatarType) ?: ""
            // The local entry takes its wins from the app's stored count and has a rank of -1,
            // because no server rank is read for it.
            dialog.setScores(PlayerScore("You", activity.app.playerWins.toLong(), -1, avatar), scores)
        } else {
            activity.showMessageDialog("No Network", "Not able to reach the server, please ensure proper network before you try again.", activity.currentTheme)
        }
    }
}
