/*
 * Lets the tween engine animate a scene2d Actor's position: getValues copies x, y or both into the
 * engine's buffer, and setValues writes the interpolated values back in the same order for the
 * same type code from the companion.
 */
package com.sylanix.apps.ludoorg.game.util

import aurelienribon.tweenengine.TweenAccessor

import com.badlogic.gdx.scenes.scene2d.Actor

class ActorAccessor : TweenAccessor<Actor> {
    override fun setValues(actor: Actor?, type: Int, values: FloatArray?) {
        // A null actor or buffer, or an unknown type code, leaves the actor unchanged.
        if (actor != null && values != null) {
            when (type) {
                POS_XY -> {
                    actor.x = values[0]
                    actor.y = values[1]
                }
                POS_X -> {
                    actor.x = values[0]
                }
                POS_Y -> {
                    actor.y = values[0]
                }
            }
        }
    }

    /**
     * Returns how many slots were filled: 2 for POS_XY, 1 for POS_X or POS_Y, and -1 for any other
     * code.
     */
    override fun getValues(actor: Actor?, type: Int, values: FloatArray?): Int {
        return when (type) {
            POS_XY -> {
                values!![0] = actor!!.x
                values[1] = actor.y
                2
            }
            POS_X -> {
                values!![0] = actor!!.x
                1
            }
            POS_Y -> {
                values!![0] = actor!!.y
                1
            }
            else -> -1
        }
    }

    companion object {
        const val POS_XY = 0
        const val POS_X = 1
        const val POS_Y = 2
    }
}
