/*
 * Once the signed-in player has loaded, requests that player's all-time public score on the main
 * leaderboard. It hands the result to FetchLeaderboardScoreResultListener, which updates the app's
 * win count. The loaded Player value itself is not used.
 */
package com.sylanix.apps.ludoorg

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player
import com.google.android.gms.games.leaderboard.LeaderboardVariant
import com.google.android.gms.tasks.OnSuccessListener

internal class FetchLeaderboardScoreSuccessListener(

    private val activity: GameActivity,
    private val account: GoogleSignInAccount

): OnSuccessListener<Player> {


    override fun onSuccess(data: Player?) {

        val client = Games
            .getLeaderboardsClient(
                activity,
                account)
        val task = client
            .loadCurrentPlayerLeaderboardScore(
                activity.getString(
                    R.string.leaderboard_main),
                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC)
        // Only success is handled, so a failed load leaves the stored wins as they were.
        task.addOnSuccessListener    (
            FetchLeaderboardScoreResultListener(
                activity))
    }

}
