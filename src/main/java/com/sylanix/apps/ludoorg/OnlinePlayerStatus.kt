/*
 * Gives an online player's status, each tied to an integer code from -1 to 5 that of maps back, or
 * to null when nothing matches.
 */
package com.sylanix.apps.ludoorg

enum class OnlinePlayerStatus(val value: Int = 0) {
    None(-1),
    Joined(0),
    Playing(1),
    Connecting(2),
    Auto(3),
    Disconnected(4),
    Won(5);

    val isParticipating: Boolean
        get() = this != None && this != Disconnected

    /**
     * Won still counts as participating but not as playing.
     */
    val isPlaying: Boolean
        get() = isParticipating && this != Won

    companion object {
        /**
         * Cached once so that each call to of does not build the new array that values() returns.
         */
        private val values = values()
        fun of(value: Int): OnlinePlayerStatus? {
            for (item in values) {
                if (item.value == value) return item
            }
            return null
        }
    }
}
