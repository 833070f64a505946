package com.sylanix.apps.ludoorg

/** Represent the type of the player joined in the match. */
enum class MatchPlayerType(val value: Int) {
    /** The player is a human player playing the match. */
    Player(0),
    Bot(1),
    Auto(2);

    companion object {
        /**
         * Returns null when no type has the given value, e.g. 3.
         */
        infix fun of(value: Int) = MatchPlayerType.values().firstOrNull { it.value == value };
    }
}
