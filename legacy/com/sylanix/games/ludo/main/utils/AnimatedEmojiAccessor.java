/*
 * Lets the Universal Tween Engine animate a GameAnimatedEmoji's position: getValues supplies the
 * current x and y as the tween's start, and setValues writes each interpolated pair back.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GameAnimatedEmoji;

public class AnimatedEmojiAccessor implements TweenAccessor<GameAnimatedEmoji> {

	@Override
	public int getValues(GameAnimatedEmoji target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getX();
		returnValues[1] = target.getY();
		// Returning 2 tells the engine to interpolate two slots; tweenType is ignored, so every
		// tween moves both axes.
		return 2;
	}

	@Override
	public void setValues(GameAnimatedEmoji target, int tweenType, float[] newValues) {
		target.setPosition(newValues[0], newValues[1]);
	}
}
