/*
 * Exposes a popup's scale to the tween engine as one value: the x scale is read back, and each new
 * value sets both axes whatever the tween type.
 */
package com.sylanix.games.ludo.main.utils;

import aurelienribon.tweenengine.TweenAccessor;

import com.sylanix.games.ludo.main.actors.GamePopupWindow;

public class PopupAccessor implements TweenAccessor<GamePopupWindow> {

	@Override
	public int getValues(GamePopupWindow target, int tweenType, float[] returnValues) {
		returnValues[0] = target.getScaleX();
		return 1;
	}

	@Override
	public void setValues(GamePopupWindow target, int tweenType, float[] newValues) {
		target.setScale(newValues[0]);
	}
}
