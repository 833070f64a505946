// Stand-in for com.google.android.gms.games.AchievementsClient of Google Play Games (not served by any
// registry). Unlocked achievements are kept in memory per player for the life of the process; the
// achievements intent names the Play Games screen, which no installed app answers here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {

    private static final Map<String, Set<String>> UNLOCKED = new HashMap<>();

    private final Player player;

    AchievementsClient(Player player) {
        this.player = player;
    }

    public void unlock(String achievementId) {
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(player.getPlayerId());
            if (ids == null) UNLOCKED.put(player.getPlayerId(), ids = new HashSet<>());
            ids.add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(player.getPlayerId());
            intent.putExtra("unlocked", ids == null ? new String[0] : ids.toArray(new String[0]));
        }
        return Tasks.forResult(intent);
    }
}
