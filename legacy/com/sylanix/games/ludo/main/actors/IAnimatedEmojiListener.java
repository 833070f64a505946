/*
 * Callback with one method, handing back the GameAnimatedEmoji that completed.
 */
package com.sylanix.games.ludo.main.actors;

public interface IAnimatedEmojiListener {

    void animationComplete(final GameAnimatedEmoji animatedEmoji);
}
