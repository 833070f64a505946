/*
 * Animates a rolling dice as a libGDX actor. rollDice works out how many frame switches to make
 * and the step per frame. Each act call then advances the skin frame, moves the actor diagonally,
 * bounces it off the board edges and, once the count is reached, calls the IBoardListener's
 * diceIsRolled. The delay between frames grows each frame, so the roll slows down. setDiceSkins
 * must run before setCurrentDiceSkin, since the four colour arrays start unset.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.IBoardListener;

public class GameDice extends Actor {


    /**
     * Current diagonal direction; act flips the axis whose edge was hit and keeps the other.
     */
    DiceMoveStates moveStatus;
    TextureRegion[] redDiceSkins;
    TextureRegion[] blueDiceSkins;
    TextureRegion[] greenDiceSkins;
    TextureRegion[] yellowDiceSkins;
    /**
     * Frames currently drawn, indexed by frameIndex; the constructor's array is replaced by a
     * colour set in setCurrentDiceSkin.
     */
    TextureRegion[] diceSkins;

    /**
     * Multiplies a region's pixel size to get the actor's width and height in act.
     */
    final float sizeRatio;
    /**
     * Bounce limits: bottom at y, top at y + height, right at x + width; the left limit used in
     * act is x = 0.
     */
    final Rectangle boardRect;
    short diceResult;
    float xStep;
    float yStep;
    /**
     * Number of frame switches a roll makes, computed in rollDice; frameSwitchingIndex counts up
     * to it.
     */
    private short totalTimesOfFrameSwtiching;
    private short frameSwitchingIndex;
    /**
     * Starts as DICE_NOT_TOUCHED; this class never reads it, it is state for callers.
     */
    public DiceTouchStates touchStatus;
    final IBoardListener gameListener;
    private boolean isDiceRolling;
    /**
     * Seconds gathered since the last frame switch, compared against durationBetweenFrames.
     */
    private float lastDelta;
    /**
     * Upper limit the frame delay grows toward during a roll.
     */
    private float totalDurationBetweenFrames;
    private float durationBetweenFrames;

    /**
     * Index into diceSkins of the frame draw shows; setDice uses three frames per face.
     */
    private short frameIndex;

    public GameDice(final IBoardListener gameListener, final TextureRegion[] diceSkins, final float sizeRatio, final Rectangle boardRect) {
        this.gameListener = gameListener;
        this.diceSkins = diceSkins;
        this.sizeRatio = sizeRatio;

        this.boardRect = boardRect;
        touchStatus = DiceTouchStates.DICE_NOT_TOUCHED;
        frameIndex = 0;
    }

    public void setDiceSkins(final TextureRegion[] redDiceSkins, final TextureRegion[] blueDiceSkins, final TextureRegion[] greenDiceSkins, final TextureRegion[] yellowDiceSkins) {
        this.blueDiceSkins = blueDiceSkins;
        this.greenDiceSkins = greenDiceSkins;
        this.redDiceSkins = redDiceSkins;
        this.yellowDiceSkins = yellowDiceSkins;
    }

    /**
     * A coin type with no case here keeps the previously chosen array.
     */
    public void setCurrentDiceSkin(final GameData.CoinType coinType) {
        switch (coinType) {
            case RED:
                diceSkins = redDiceSkins;
                break;
            case BLUE:
                diceSkins = blueDiceSkins;
                break;
            case GREEN:
                diceSkins = greenDiceSkins;
                break;
            case YELLOW:
                diceSkins = yellowDiceSkins;
                break;
        }
    }

    /**
     * Starts a roll. The frame count makes the animation run numberOfTimesRolled full passes
     * through the frames, then stop near the face for diceResult. The move state and steps seed
     * the bounce in act.
     */
    public void rollDice(final short diceResult, final short numberOfTimesRolled, final float durationBetweenTwoFrames, final float xStep, final float yStep, final DiceMoveStates status) {
        isDiceRolling = true;
        totalDurationBetweenFrames = durationBetweenTwoFrames;
        // The first frames switch every 0.01 s; act lengthens this toward
        // durationBetweenTwoFrames.
        durationBetweenFrames = 0.01f;
        this.diceResult = diceResult;
        // With 18 frames, 2 passes, frameIndex 0 and result 4: 2*18 + (18 - (0 - 1)) + 3*3 - 1 =
        // 36 + 19 + 9 - 1 = 63 switches.
        totalTimesOfFrameSwtiching = (short) (numberOfTimesRolled * diceSkins.length + (diceSkins.length - (frameIndex - 1)) + (diceResult - 1) * 3 - 1);
        frameSwitchingIndex = 0;
        lastDelta = 0;
        this.xStep = xStep;
        this.yStep = yStep;
        moveStatus = status;
    }

    public void rollDiceNew(float durationBetweenTwoFrames, float xDirectionFactor, float yDirectionFactor, short diceResult){
    }

    /**
     * Maps a face value to its first frame, for example 4 → 9. A result outside the array, such as
     * 9 with only 6 frames or any value below 1, falls back to frame 0.
     */
    public void setDice(final int value) {
        frameIndex = (short) ((value - 1) * 3);
        if (frameIndex < 0 || frameIndex >= diceSkins.length)
            frameIndex = 0;

    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        batch.draw(diceSkins[frameIndex], getX(), getY(), getWidth(), getHeight());
    }


    /**
     * Bounds are inclusive and use the same coordinate space as the actor's position.
     */
    public boolean isTouched(final float x, final float y) {
        return x >= getX() && x <= getX() + getWidth() && y >= getY() && y <= getY() + getHeight();
    }

    /**
     * Ends any roll at once, without calling the listener, and shows face 1 (frame 0).
     */
    public void stopDiceRolling() {
        isDiceRolling = false;
        setDice(1);
    }

    /**
     * At most one frame switch happens per call, however much time has passed, so a long frame
     * does not skip frames.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (isDiceRolling) {
            lastDelta += delta;
            if (lastDelta >= durationBetweenFrames) {
                frameSwitchingIndex++;
                // When the count is reached the listener is told first. This same call still
                // advances the frame and moves the dice once more.
                if (frameSwitchingIndex >= totalTimesOfFrameSwtiching) {
                    isDiceRolling = false;
                    gameListener.diceIsRolled();
                }
                frameIndex++;
                if (frameIndex >= diceSkins.length)
                    frameIndex = 0;
                // The size is recomputed from each region, so frames of different pixel sizes keep
                // the same scale.
                setWidth(diceSkins[frameIndex].getRegionWidth() * sizeRatio);
                setHeight(diceSkins[frameIndex].getRegionHeight() * sizeRatio);
                lastDelta = 0;
                // The delay grows by 0.005 s per switch: from 0.01 it reaches 0.05 after about 8
                // switches, then stays at that limit.
                if (durationBetweenFrames < totalDurationBetweenFrames) {
                    durationBetweenFrames += 0.005f;
                }

                // The actor moves by the signed steps, is clamped to any edge it crosses, and the
                // matching axis reverses. Hitting a corner reverses both axes.
                switch (moveStatus) {
                    case X_DECREASE_Y_DECREASE:

                        setX(getX() - xStep);
                        setY(getY() - yStep);

                        // For example, moving left and down past x = 0 while still above the
                        // bottom clamps x to 0 and turns to X_INCREASE_Y_DECREASE.
                        if (getX() <= 0) {
                            setX(0);
                            if (getY() <= boardRect.y) {
                                setY(boardRect.y);
                                moveStatus = DiceMoveStates.X_INCREASE_Y_INCREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_INCREASE_Y_DECREASE;
                            }

                        } else {
                            if (getY() <= boardRect.y) {
                                setY(boardRect.y);
                                moveStatus = DiceMoveStates.X_DECREASE_Y_INCREASE;
                            } else
                                moveStatus = DiceMoveStates.X_DECREASE_Y_DECREASE;
                        }

                        break;
                    case X_DECREASE_Y_INCREASE:
                        setX(getX() - xStep);
                        setY(getY() + yStep);

                        if (getX() <= 0) {
                            setX(0);

                            // The top check uses the actor's top edge, so the dice is clamped to
                            // lie fully inside the board.
                            if (getY() + getHeight() >= boardRect.y + boardRect.height) {
                                setY(boardRect.y + boardRect.height - getHeight());
                                moveStatus = DiceMoveStates.X_INCREASE_Y_DECREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_INCREASE_Y_INCREASE;
                            }

                        } else {
                            if (getY() + getHeight() >= boardRect.y + boardRect.height) {
                                setY(boardRect.y + boardRect.height - getHeight());
                                moveStatus = DiceMoveStates.X_DECREASE_Y_DECREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_DECREASE_Y_INCREASE;
                            }

                        }

                        break;
                    case X_INCREASE_Y_DECREASE:
                        setX(getX() + xStep);
                        setY(getY() - yStep);

                        // The right check uses the actor's right edge, placing it flush with
                        // boardRect's right side.
                        if (getX() + getWidth() >= boardRect.x + boardRect.width) {
                            setX(boardRect.x + boardRect.width - getWidth());

                            if (getY() <= boardRect.y) {
                                setY(boardRect.y);
                                moveStatus = DiceMoveStates.X_DECREASE_Y_INCREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_DECREASE_Y_DECREASE;
                            }

                        } else {
                            if (getY() <= boardRect.y) {
                                setY(boardRect.y);
                                moveStatus = DiceMoveStates.X_INCREASE_Y_INCREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_INCREASE_Y_DECREASE;
                            }

                        }

                        break;
                    case X_INCREASE_Y_INCREASE:
                        setX(getX() + xStep);
                        setY(getY() + yStep);

                        if (getX() + getWidth() >= boardRect.x + boardRect.width) {
                            setX(boardRect.x + boardRect.width - getWidth());

                            if (getY() + getHeight() >= boardRect.y + boardRect.height) {
                                setY(boardRect.y + boardRect.height - getHeight());
                                moveStatus = DiceMoveStates.X_DECREASE_Y_DECREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_DECREASE_Y_INCREASE;
                            }

                        } else {
                            if (getY() + getHeight() >= boardRect.y + boardRect.height) {
                                setY(boardRect.y + boardRect.height - getHeight());
                                moveStatus = DiceMoveStates.X_INCREASE_Y_DECREASE;
                            } else {
                                moveStatus = DiceMoveStates.X_INCREASE_Y_INCREASE;
                            }

                        }

                        break;
                }

            }
        }
    }


    public enum DiceTouchStates {
        DICE_NOT_TOUCHED,
        DICE_TOUCHED
    }

    /**
     * Each constant gives the sign applied to xStep and yStep in act; the steps themselves are
     * used as given.
     */
    public enum DiceMoveStates {
        X_INCREASE_Y_INCREASE,
        X_DECREASE_Y_INCREASE,
        X_INCREASE_Y_DECREASE,
        X_DECREASE_Y_DECREASE
    }
}
