// Stand-in for com.google.android.gms.games.leaderboard.LeaderboardVariant of Google Play Games (not
// served by any registry): the time span and collection the app asks for (values as in the Play Games API).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
