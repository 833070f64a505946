// Stand-in for com.google.android.gms.games.Player of Google Play Games (not served by any registry):
// the signed-in player, taken from the GoogleSignInAccount it was signed in with.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {

    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    Player(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    static Player of(GoogleSignInAccount account) {
        return new Player(account.getId(), account.getDisplayName(),
                account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }
}
