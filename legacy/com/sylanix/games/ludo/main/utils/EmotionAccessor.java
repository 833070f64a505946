/*
 * Lets the tween engine move a GameEmoticon sideways: getValues exposes only x, and setValues
 * re-reads y each step.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GameEmoticon;

public class EmotionAccessor implements TweenAccessor<GameEmoticon> {

	@Override
	public int getValues(GameEmoticon target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getX();
		return 1;
	}

	@Override
	public void setValues(GameEmoticon target, int tweenType, float[] newValues) {
		// Because y is re-read each step, any vertical change made elsewhere during the tween is
		// kept.
		target.setPosition(newValues[0],  target.getY());
	}
}
