package com.sylanix.apps.ludoorg

/** Represent the status of the player playing the current match. */
enum class PlayerStatus(val status: Int) {
    /** The current player is the player connected to this device and currently playing. */
    Self(0),
    /** The current player is the player not connected to this device and currently playing. */
    Opponent(1),
    /** The current player is the player who won the match. */
    Won(2),
    /** The current player is not playing in the match. */
    NotPlaying(3);

    companion object {
        /**
         * Returns null for any number outside 0 to 3.
         */
        infix fun of(status: Int) = values().firstOrNull { it.status == status }
    }

    /**
     * Display text: NotPlaying shows with a space, so it differs from name.
     */
    override fun toString() = when (this) {
        Self -> "Self"
        Opponent -> "Opponent"
        Won -> "Won"
        NotPlaying -> "Not Playing"
    }
}
