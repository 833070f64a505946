/*
 * Lets the tween engine slide any scene2d Actor horizontally: only x is read and written, so the
 * actor's y never changes during the tween.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.scenes.scene2d.Actor;

public class DiceAccessor implements TweenAccessor<Actor> {

	@Override
	public int getValues(Actor target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getX();
		// A count of 1 means a tween target value needs just one number.
		return 1;
	}

	@Override
	public void setValues(Actor target, int tweenType, float[] newValues) {
		target.setX(newValues[0]);
	}
}
