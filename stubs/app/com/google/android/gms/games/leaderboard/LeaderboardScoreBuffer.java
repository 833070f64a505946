// Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer of Google Play Games
// (not served by any registry): the scores of a leaderboard loaded so far, page after page.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardScoreBuffer {

    private final String leaderboardId;
    private final List<LeaderboardScore> scores = new ArrayList<>();

    public LeaderboardScoreBuffer(String leaderboardId, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.scores.addAll(scores);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public void set(List<LeaderboardScore> scores) {
        this.scores.clear();
        this.scores.addAll(scores);
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }

    public void release() {
        scores.clear();
    }
}
