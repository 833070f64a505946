/*
 * Rolls the dice along an eased path instead of fixed steps. rollDiceNew starts a Sine.OUT tween
 * of diceData from the origin toward the scaled distances. Each act turns the tween's change since
 * the previous tick into xStep and yStep, then moves the actor with the same edge-bouncing rules
 * as GameDice. Frames advance every 0.025 s, and the first tick with no movement ends the roll on
 * the result's first frame and notifies the listener. The parent is built with isFaster set, so
 * the skins count 5 frames per face.
 */
package com.sylanix.apps.ludoorg.game.actors

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenManager
import aurelienribon.tweenengine.equations.Sine

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.sylanix.apps.ludoorg.DiceMoveStates
import com.sylanix.apps.ludoorg.DiceTouchStates
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.util.VectorAccessor
import kotlin.math.abs

class GameDiceNew(
    listener: GameDiceListener,
    color: CoinType,
    sizeRatio: Float,
    boardRect: Rectangle
) : GameDice(listener, color, sizeRatio, boardRect, true) {

    /**
     * Tween.registerAccessor is static, so every instance repeats the same registration for
     * Vector2.
     */
    init {
        Tween.registerAccessor(Vector2::class.java, VectorAccessor())
    }

    private val tweenManager = TweenManager()
    /**
     * Cumulative offset produced by the tween. Only its change per tick is used.
     */
    private val diceData = Vector2()
    /**
     * diceData as it was before this tick's tween update.
     */
    private val lastDiceData = Vector2()
    /**
     * Time since the last frame switch. rollDiceNew does not reset it, so it carries over between
     * rolls.
     */
    private var lastDeltaForFrameSwitch: Float = 0.0f
    private var isRolling: Boolean = false

    /**
     * The sign of each distance picks the diagonal, with zero counting as decreasing. Its
     * magnitude times the screen size sets the total travel; for example, distanceX -0.2 on a
     * 1080-pixel-wide screen travels 216 along X, starting leftward.
     */
    override fun rollDiceNew(duration: Float, distanceX: Float, distanceY: Float, diceResult: Int) {

        this.diceResult = diceResult

        diceData.x = 0f
        diceData.y = 0f
        lastDiceData.x = 0f
        lastDiceData.y = 0f
        xStep = 0f
        yStep = 0f
        moveStatus = when {
            distanceX > 0f -> {
                when {
                    distanceY > 0f -> {
                        DiceMoveStates.XIncYInc
                    }
                    else -> {
                        DiceMoveStates.XIncYDec
                    }
                }
            }
            else -> {
                when {
                    distanceY > 0f -> {
                        DiceMoveStates.XDecYInc
                    }
                    else -> {
                        DiceMoveStates.XDecYDec
                    }
                }
            }
        }

        // VectorAccessor interprets tween type 0. duration is counted in the same units as the
        // delta passed to act.
        Tween.to(diceData, 0, duration)
            .target(abs(distanceX) * Gdx.graphics.width, abs(distanceY) * Gdx.graphics.height)
            .ease(Sine.OUT)
            .start(tweenManager)

        this.isRolling = true
        listener?.diceRollingStarted()
    }

    override fun act(delta: Float) {
        // super.act runs actions and the base roll, which stays idle unless touch or rollDice
        // started one.
        super.act(delta)
        if (isRolling) {
            lastDiceData.x = diceData.x
            lastDiceData.y = diceData.y
            tweenManager.update(delta)
            // The step is this tick's share of the eased path. It is large early and shrinks as
            // Sine.OUT settles.
            xStep = diceData.x - lastDiceData.x
            yStep = diceData.y - lastDiceData.y
            // Zero movement marks the end, which occurs once the tween is done. Zero distances, or
            // a zero delta, end the roll on that tick as well.
            if (xStep == 0.0f && yStep == 0.0f) {
                onTweenComplete()
            } else {

                lastDeltaForFrameSwitch += delta
                // Frames switch at a fixed pace here, unlike the slowing interval in GameDice.
                if (lastDeltaForFrameSwitch > .025f) {
                    lastDeltaForFrameSwitch = 0.0f
                    frameIndex += 1
                    if (frameIndex >= skins.size) {
                        frameIndex = 0
                    }
                    width = skins[frameIndex].regionWidth * sizeRatio
                    height = skins[frameIndex].regionHeight * sizeRatio
                }

                // Applies the same bounce rules as GameDice.act, using the tween step as the
                // distance.
                when (moveStatus) {
                    DiceMoveStates.XDecYDec -> {

                        x -= xStep.toFloat()
                        y -= yStep.toFloat()

                        if (x <= boardRect.x) {
                            x = boardRect.x
                            if (y <= boardRect.y) {
                                y = boardRect.y
                                moveStatus = DiceMoveStates.XIncYInc
                            } else {
                                moveStatus = DiceMoveStates.XIncYDec
                            }
                        } else if (y <= boardRect.y) {
                            y = boardRect.y
                            moveStatus = DiceMoveStates.XDecYInc
                        } else {
                            moveStatus = DiceMoveStates.XDecYDec
                        }
                    }
                    DiceMoveStates.XDecYInc -> {

                        x -= xStep.toFloat()
                        y += yStep.toFloat()

                        if (x <= boardRect.x) {
                            x = boardRect.x
                            if (y + height >= boardRect.y + boardRect.height) {
                                y = boardRect.y + boardRect.height - height
                                moveStatus = DiceMoveStates.XIncYDec
                            } else {
                                moveStatus = DiceMoveStates.XIncYInc
                            }
                        } else if (y + height >= boardRect.y + boardRect.height) {
                            y = boardRect.y + boardRect.height - height
                            moveStatus = DiceMoveStates.XDecYDec
                        } else {
                            moveStatus = DiceMoveStates.XDecYInc
                        }
                    }
                    DiceMoveStates.XIncYDec -> {

                        x += xStep.toFloat()
                        y -= yStep.toFloat()

                        if (x + width >= boardRect.x + boardRect.width) {
                            x = boardRect.x + boardRect.width - width
                            if (y <= boardRect.y) {
                                y = boardRect.y
                                moveStatus = DiceMoveStates.XDecYInc
                            } else {
                                moveStatus = DiceMoveStates.XDecYDec
                            }
                        } else if (y <= boardRect.y) {
                            y = boardRect.y
                            moveStatus = DiceMoveStates.XIncYInc
                        } else {
                            moveStatus = DiceMoveStates.XIncYDec
                        }
                    }
                    DiceMoveStates.XIncYInc -> {
                        x += xStep
                        y += yStep

                        if (x + this.width >= boardRect.x + boardRect.width) {
                            x = boardRect.x + boardRect.width - this.width
                            if (y + height >= boardRect.y + boardRect.height) {
                                y = boardRect.y + boardRect.height - height
                                moveStatus = DiceMoveStates.XDecYDec
                            } else {
                                moveStatus = DiceMoveStates.XDecYInc
                            }
                        } else if (y + height >= boardRect.y + boardRect.height) {
                            y = boardRect.y + boardRect.height - height
                            moveStatus = DiceMoveStates.XIncYDec
                        } else {
                            moveStatus = DiceMoveStates.XIncYInc
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Shows the result's first frame at 5 frames per face (result 3 shows frame 10), clears
     * touchStatus, and then notifies the listener.
     */
    private fun onTweenComplete() {
        this.isRolling = false
        this.touchStatus = DiceTouchStates.NotTouched

        frameIndex = (diceResult - 1) * 5
        width = skins[frameIndex].regionWidth * sizeRatio
        height = skins[frameIndex].regionHeight * sizeRatio

        listener?.diceRollingFinished(diceResult)

    }
}
