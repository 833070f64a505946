// Stand-in for com.google.android.gms.games.Games of Google Play Games (play-services-games), which no
// Maven registry serves. Only the members the app calls. Each client works on the account it is given;
// without a signed-in GoogleSignInAccount the app never reaches these calls.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(Player.of(account));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(Player.of(account));
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(Player.of(account));
    }
}
