/*
 * Callback for when an animated emoji finishes its timed playback.
 */
package com.sylanix.apps.ludoorg.game.actors

interface GameAnimatedEmojiListener {
    fun animationComplete(animatedEmoji: GameAnimatedEmoji)
}
