/*
 * Stores the player's leaderboard score as the app's win count when a score load succeeds.
 */
package com.sylanix.apps.ludoorg

import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.leaderboard.LeaderboardScore
import com.google.android.gms.tasks.OnSuccessListener

internal class FetchLeaderboardScoreResultListener(

    private val activity: GameActivity

): OnSuccessListener<AnnotatedData<LeaderboardScore>> {


    override fun onSuccess(data: AnnotatedData<LeaderboardScore>?) {
        // The data is taken as non-null and throws otherwise; a null score leaves playerWins
        // unchanged, and rawScore is a Long narrowed to Int.
        val score = data!!.get()
        // the player's all-time leaderboard score is the number of wins
        if (score != null) {
            activity.app.playerWins = score.rawScore.toInt()
        }
    }

}
