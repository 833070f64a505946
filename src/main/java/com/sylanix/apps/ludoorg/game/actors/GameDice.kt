/*
 * Animates a dice roll as a scene2d actor. touch or rollDice sets up the roll state. act then
 * advances it each tick: it steps through a strip of face frames and slides the actor diagonally
 * inside boardRect, bouncing off the edges. draw renders the current frame. setDice and rollDice
 * count 5 frames per face when isFaster is set and 3 otherwise, while touch always counts 3. The
 * wait between frame switches grows until it reaches a cap, so the roll slows before it stops, and
 * a GameDiceListener hears when it starts and ends.
 */
package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.DiceMoveStates
import com.sylanix.apps.ludoorg.DiceTouchStates
import com.sylanix.apps.ludoorg.game.data.CoinType
import kotlin.random.Random

open class GameDice(
    protected var listener: GameDiceListener? = null,
    color: CoinType = CoinType.Green,
    protected var sizeRatio: Float = 0f,
    protected var boardRect: Rectangle = Rectangle.tmp,
    private val isFaster: Boolean = false
) : Actor() {

    /// Animation Details
    private var isDiceRolling = false
    /**
     * Time gathered since the last frame switch. It is reset to zero on each switch, so time left
     * over is dropped rather than carried forward.
     */
    private var lastDelta: Float = 0.0f
    /**
     * Current wait between frame switches. A roll starts it at 0.01 s, and act raises it by 0.005
     * per switch until it reaches totalDurationBetweenFrames.
     */
    private var durationBetweenFrames: Float = 0.0f
    private var totalDurationBetweenFrames: Float = 0.0f
    /**
     * Switches done so far in this roll. The roll ends once this reaches
     * totalTimesOfFrameSwitching.
     */
    private var frameSwitchingIndex: Int = 0
    private var totalTimesOfFrameSwitching: Int = 0

    /// Details about Travel Path
    protected var yStep: Float = 0.0f
    /**
     * Movement per switch in world units along each axis. It is always used as a magnitude;
     * moveStatus decides whether it is added or subtracted.
     */
    protected var xStep: Float = 0.0f

    /// Data Holders
    protected var diceResult: Int = 0
    /**
     * Index into skins of the frame that draw shows. act wraps it back to 0 once it passes the
     * last frame.
     */
    protected var frameIndex: Int = 0

    /// Status Keepers
    var touchStatus: DiceTouchStates = DiceTouchStates.NotTouched
    /**
     * The diagonal the dice is travelling on. act reverses the X or Y half when the actor reaches
     * a board edge.
     */
    protected var moveStatus: DiceMoveStates = DiceMoveStates.XIncYInc

    /**
     * One skin strip per color, indexed by CoinType.value, so this order must match those values.
     */
    protected open var skinsSet: Array<Array<TextureRegion>> = arrayOf(
        CoinType.Green.getDiceSkins(isFaster),
        CoinType.Red.getDiceSkins(isFaster),
        CoinType.Blue.getDiceSkins(isFaster),
        CoinType.Yellow.getDiceSkins(isFaster)
    )
    protected var skins: Array<TextureRegion> = skinsSet[color.value]

    /**
     * Starts a roll with random speed. Both steps are drawn from 0.05 to 0.1, the frame interval
     * eases from 0.01 to 0.05 s, and the direction follows the swipe from startPoint toward
     * endPoint.
     */
    fun touch(diceResult: Int, startPoint: Vector2, endPoint: Vector2) {
        isDiceRolling = true
        totalDurationBetweenFrames = .05f
        durationBetweenFrames = 0.01f
        this.diceResult = diceResult
        frameSwitchingIndex = 0
        lastDelta = 0f
        xStep = MathUtils.random(0.05f, 0.1f)
        yStep = MathUtils.random(0.05f, 0.1f)

        /// Start from the face of the result
        frameIndex = (diceResult - 1) * 3

        /// Step back a random number of faces
        val loopingVal = (3..6).random(Random)
        // Stepping back loopingVal faces and then switching loopingVal * 3 frames forward lands on
        // the result's first frame. For example, with an 18-frame strip, result 2 and loopingVal 4
        // go 3, 0, 15, 12, 9, and then 9 + 12 wraps to 3.
        for (i in loopingVal downTo 1) {
            /// Decrement Frame Index
            frameIndex -= 3

            // frameIndex is a multiple of 3 here, so the only negative value it can reach is -3.
            // Setting 15 puts it one face before 0 on an 18-frame strip.
            if (frameIndex < 0) {
                frameIndex = 15
            }
        }

        totalTimesOfFrameSwitching = loopingVal * 3

        // The dice heads the way the swipe went, and equal coordinates count as decreasing. For
        // example, start (100, 50) and end (40, 80) give XDecYInc.
        if (startPoint.x >= endPoint.x) {
            /// Player on Right
            moveStatus = if (startPoint.y >= endPoint.y) {
                /// Player in Top
                DiceMoveStates.XDecYDec
            } else {
                /// Player in Bottom
                DiceMoveStates.XDecYInc
            }
        } else {
            /// Player on Left
            moveStatus = if (startPoint.y >= endPoint.y) {
                /// Player in Top
                DiceMoveStates.XIncYDec
            } else {
                /// Player in Bottom
                DiceMoveStates.XIncYInc
            }
        }
        // This is called after all roll state is set, so the listener runs with the roll already
        // active.
        listener?.diceRollingStarted()
    }

    /**
     * The caller fixes the steps, the cap on the frame interval, and how many full passes through
     * the strip run before the roll lands on diceResult.
     */
    fun rollDice(
        diceResult: Int,
        timesOfLoopingOfSixFaces: Int,
        duration: Float,
        xStep: Float,
        yStep: Float,
        startPoint: Vector2,
        endPoint: Vector2
    ) {
        this.isDiceRolling = true
        this.totalDurationBetweenFrames = duration
        this.durationBetweenFrames = 0.01f
        this.diceResult = diceResult
        this.frameSwitchingIndex = 0
        this.lastDelta = 0f
        this.xStep = xStep
        this.yStep = yStep
        // This simplifies to size - frameIndex + loops * size + (diceResult - 1) * framesPerFace, so
        // starting from the current frame the roll ends on the result's first frame. E.g. size 18,
        // frameIndex 6, one loop, result 4: 18 - 5 + 18 - 1 + 9 = 39, and 6 + 39 = 45, which wraps to 9.
        this.totalTimesOfFrameSwitching =
            skins.size - (frameIndex - 1) + (timesOfLoopingOfSixFaces * skins.size) - 1 + ((diceResult - 1) * if (isFaster) 5 else 3)

        // Uses the same direction rule as touch.
        if (startPoint.x >= endPoint.x) {
            /// Player on Right
            this.moveStatus = if (startPoint.y >= endPoint.y) {
                /// Player in Top
                DiceMoveStates.XDecYDec
            } else {
                /// Player in Bottom
                DiceMoveStates.XDecYInc
            }
        } else {
            /// Player on Left
            this.moveStatus = if (startPoint.y >= endPoint.y) {
                /// Player in Top
                DiceMoveStates.XIncYDec
            } else {
                /// Player in Bottom
                DiceMoveStates.XIncYInc
            }
        }

        listener?.diceRollingStarted()

    }

    /**
     * Swaps only the strip and keeps frameIndex, so that index must be valid in the new strip. The
     * size updates on the next setDice or frame switch.
     */
    fun setColor(color: CoinType) {
        skins = skinsSet[color.value]
    }

    /**
     * Shows the first frame of face diceNo and sizes the actor to that region times sizeRatio.
     * diceNo must keep the index inside skins; for example, 6 gives frame 25 when isFaster is set
     * and 15 otherwise.
     */
    fun setDice(diceNo: Int) {
        frameIndex = (diceNo - 1) * if (isFaster) {
            5
        } else {
            3
        }

        skins[frameIndex].let {
            this.width = it.regionWidth * sizeRatio
            this.height = it.regionHeight * sizeRatio
        }
    }

    fun setTouched(touched: Boolean) {
        touchStatus = if (touched) {
            DiceTouchStates.Touched
        } else {
            DiceTouchStates.NotTouched
        }
    }

    /**
     * Ends a roll early and shows face 1, without calling diceRollingFinished. It does nothing if
     * no roll is running.
     */
    fun stopDiceRolling() {
        if (isDiceRolling) {
            isDiceRolling = false
            setDice(1)
        }
    }

    /**
     * Each frame switch runs in a fixed order. It counts the switch, stops and reports once the
     * count is reached, advances one frame and resizes to it, slows the interval, and finally
     * moves and bounces.
     */
    override fun act(delta: Float) {
        super.act(delta)
        if (isDiceRolling) {
            lastDelta += delta
            if (lastDelta >= durationBetweenFrames) {
                lastDelta = 0f
                frameSwitchingIndex++
                if (frameSwitchingIndex >= totalTimesOfFrameSwitching) {
                    // The listener runs before this tick's frame advance and move, which still
                    // happen after the roll is marked finished.
                    isDiceRolling = false
                    listener?.diceRollingFinished(diceResult)
                }

                /// Increment the Frame Index By One
                frameIndex += 1
                if (frameIndex >= skins.size) {
                    frameIndex = 0
                }

                skins[frameIndex].let {
                    width = it.regionWidth * sizeRatio
                    height = it.regionHeight * sizeRatio
                }

                // Slows the roll. Starting from 0.01 with a 0.05 cap, it reaches the cap after
                // about 8 switches.
                if (durationBetweenFrames < totalDurationBetweenFrames) durationBetweenFrames += 0.005f

                // Each branch moves by the steps, clamps to any edge crossed, and reverses that
                // axis. A corner reverses both; for example, XIncYInc past the right and top edges
                // becomes XDecYDec.
                when (moveStatus) {
                    DiceMoveStates.XIncYInc -> {
                        /// X Increasing, Y Increasing
                        x += xStep
                        y += yStep

                        // The right and top checks add width or height, because x and y are the
                        // actor's lower-left corner.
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
                    DiceMoveStates.XIncYDec -> {
                        /// X Increasing, Y Decreasing
                        x += xStep
                        y -= yStep

                        if (x + this.width >= boardRect.x + boardRect.width) {
                            x = boardRect.x + boardRect.width - this.width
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
                    DiceMoveStates.XDecYInc -> {
                        /// X Decreasing, Y Increasing
                        x -= xStep
                        y += yStep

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
                    DiceMoveStates.XDecYDec -> {
                        /// X Decreasing, Y Decreasing
                        x -= xStep
                        y -= yStep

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
                }
            }
        }
    }

    /**
     * Draws the current frame stretched to the actor's bounds.
     */
    override fun draw(batch: Batch?, parentAlpha: Float) {
        batch?.draw(skins[frameIndex], this.x, this.y, this.width, this.height)
    }

    /**
     * Hook for a tween-driven roll. It does nothing here and is overridden by GameDiceNew.
     */
    open fun rollDiceNew(duration: Float, distanceX: Float, distanceY: Float, diceResult: Int) {}

}
