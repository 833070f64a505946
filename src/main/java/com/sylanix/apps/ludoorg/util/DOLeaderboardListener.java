/*
 * Delivers a fetched leaderboard as a JSONObject, or signals that the fetch failed.
 */
package com.sylanix.apps.ludoorg.util;

import org.json.JSONObject;

public interface DOLeaderboardListener {

    void leaderboardFetched(JSONObject leaderBoard);
    void leaderboardFetchFailed();
    
}
