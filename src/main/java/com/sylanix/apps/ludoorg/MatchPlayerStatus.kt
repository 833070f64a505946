/*
 * Maps integer match status codes to constants and derives the matching PlayerType and
 * PlayerStatus from them.
 */
package com.sylanix.apps.ludoorg

enum class MatchPlayerStatus(val value: Int) {
    NotJoined(-1), Playing(0), Won(1), Disconnected(2);

    companion object {
        /**
         * Returns null for unknown codes, e.g. 3.
         */
        infix fun of(value: Int) = MatchPlayerStatus.values().firstOrNull { it.value == value };
    }

    fun getPlayerType() = when (this) {
        NotJoined -> PlayerType.None;
        else -> PlayerType.Player
    }

    /**
     * Won still maps to Self or Opponent.
     */
    fun getPlayerStatus(isSelfPlayer: Boolean) = when (this) {
        NotJoined -> PlayerStatus.NotPlaying;
        else -> if (isSelfPlayer) PlayerStatus.Self else PlayerStatus.Opponent
    }
}
