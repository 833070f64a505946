/*
 * Lets the tween engine move a GameEmoji sideways: getValues exposes only x, and setValues keeps
 * the current y.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GameEmoji;

public class EmojiAccessor implements TweenAccessor<GameEmoji> {

	@Override
	public int getValues(GameEmoji target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getX();
		return 1;
	}

	@Override
	public void setValues(GameEmoji target, int tweenType, float[] newValues) {
		// Passing getY() back keeps the vertical position fixed while x is interpolated.
		target.setPosition(newValues[0], target.getY());
	}
}
