// Stand-in for com.google.android.gms.games.LeaderboardsClient of Google Play Games (not served by any
// registry). Submitted scores are kept in memory for the life of the process, one best score per player
// and leaderboard; pages are read from them in rank order (highest score first).
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {

    private static final Map<String, Map<String, LeaderboardScore.Entry>> BOARDS = new HashMap<>();

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BOARDS) {
            Map<String, LeaderboardScore.Entry> board = BOARDS.get(leaderboardId);
            if (board == null) BOARDS.put(leaderboardId, board = new LinkedHashMap<>());
            LeaderboardScore.Entry old = board.get(player.getPlayerId());
            // Only a higher score replaces the player's entry, so every board ranks the highest
            // score first, whatever order Play Games would set for that leaderboard.
            if (old == null || old.score < score) board.put(player.getPlayerId(), new LeaderboardScore.Entry(player, score));
        }
    }

    /**
     * The time span and collection are ignored here, as in loadTopScores along with forceReload,
     * so every score submitted in this process counts, whereas Play Games filters by them.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        for (LeaderboardScore score : ranked(leaderboardId, Integer.MAX_VALUE))
            if (score.getScoreHolder().getPlayerId().equals(player.getPlayerId()))
                return Tasks.forResult(new AnnotatedData<>(score));
        return Tasks.forResult(new AnnotatedData<>(null));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, ranked(leaderboardId, maxResults)))));
    }

    /** The buffer grows by the next page (pageDirection 0 = next, as the app passes it). */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        // pageDirection is never read, so even a request for the previous page grows the buffer by
        // the next page.
        buffer.set(ranked(buffer.getLeaderboardId(), buffer.getCount() + maxResults));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(buffer)));
    }

    private static List<LeaderboardScore> ranked(String leaderboardId, int max) {
        List<LeaderboardScore.Entry> entries;
        synchronized (BOARDS) {
            Map<String, LeaderboardScore.Entry> board = BOARDS.get(leaderboardId);
            entries = board == null ? new ArrayList<>() : new ArrayList<>(board.values());
        }
        entries.sort((a, b) -> Long.compare(b.score, a.score));
        List<LeaderboardScore> scores = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < max; i++)
            scores.add(new LeaderboardScore(entries.get(i), i + 1));
        return scores;
    }

    public static class LeaderboardScores {

        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
