// Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScore of Google Play Games (not
// served by any registry): one player's score on a leaderboard and its rank there.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {

    private final Entry entry;
    private final long rank;

    public LeaderboardScore(Entry entry, long rank) {
        this.entry = entry;
        this.rank = rank;
    }

    public long getRawScore() {
        return entry.score;
    }

    public long getRank() {
        return rank;
    }

    public Player getScoreHolder() {
        return entry.player;
    }

    /** A submitted score, as the leaderboard keeps it. */
    public static final class Entry {
        public final Player player;
        public final long score;

        public Entry(Player player, long score) {
            this.player = player;
            this.score = score;
        }
    }
}
