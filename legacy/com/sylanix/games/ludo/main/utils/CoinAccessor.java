/*
 * Lets the tween engine slide a GameCoin across the board: getValues gives its current x and y,
 * and setValues places the coin at each interpolated point.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GameCoin;

public class CoinAccessor implements TweenAccessor<GameCoin> {

	@Override
	public int getValues(GameCoin target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getX();
		returnValues[1] = target.getY();
		// Both axes are tweened together whatever tweenType is passed.
		return 2;
	}

	@Override
	public void setValues(GameCoin target, int tweenType, float[] newValues) {
		target.setPosition(newValues[0], newValues[1]);
	}
}
