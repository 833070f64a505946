/*
 * Lets the tween engine animate a Vector2 as two values, x then y, whatever the tween type;
 * getValues reports 2 even when a null vector or buffer meant nothing was copied.
 */
package com.sylanix.apps.ludoorg.game.util

import aurelienribon.tweenengine.TweenAccessor

import com.badlogic.gdx.math.Vector2

class VectorAccessor : TweenAccessor<Vector2> {
    override fun setValues(vector: Vector2?, tweenType: Int, values: FloatArray?) {
        if (vector != null && values != null) {
            vector.set(values[0], values[1])
        }
    }

    override fun getValues(vector: Vector2?, tweenType: Int, values: FloatArray?): Int {
        if (vector != null && values != null) {
            values[0] = vector.x
            values[1] = vector.y
        }
        return 2
    }
}
