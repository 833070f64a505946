package com.sylanix.apps.ludoorg.data;

/**
 * The type Player score.
 */
public class PlayerScore {

    public final String name;
    public final long wins;
    public final long rank;
    public final String avatar;

    public PlayerScore(String name, long wins, long rank, String avatar) {
        this.name = name;
        this.wins = wins;
        this.rank = rank;
        this.avatar = avatar;
    }
}
