/*
 * Lets the tween engine move a GameButton vertically: only y is read and written, while x stays
 * where it is.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GameButton;

public class GameButtonAccessor implements TweenAccessor<GameButton> {

	@Override
	public int getValues(GameButton target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getY();
		return 1;
	}

	@Override
	public void setValues(GameButton target, int tweenType, float[] newValues) {
		// Re-reading getX() each step keeps the horizontal position unchanged.
		target.setPosition(target.getX(), newValues[0]);
	}

}
