package com.sylanix.apps.ludoorg

/** Represent who is controlling a player. */
enum class PlayerType(val type: Int) {
    /** The current player is a human player. */
    Player(0),
    /** It is the system player, shown as "Android". */
    System(1),
    /** No player. */
    None(2);

    companion object {
        /**
         * Returns null for any number outside 0 to 2.
         */
        infix fun of(type: Int) = PlayerType.values().firstOrNull { it.type == type }
    }

    /**
     * System shows as "Android", not its enum name.
     */
    override fun toString() = when (this) {
        Player -> "Player"
        System -> "Android"
        None -> "None"
    }
}
