/*
 * Drives a dice roll with a Universal Tween Engine tween instead of a fixed frame count.
 * rollDiceNew tweens a Vector2 toward a target, with Sine.OUT easing, and sets the starting
 * diagonal direction. Each act turns the change in that vector into x and y steps, moves and
 * bounces the dice as GameDice does, and switches frames on a fixed 0.025 s timer. When an update
 * brings no movement, the roll ends: the face for diceResult is shown and the IBoardListener is
 * notified. This class keeps its own frameIndex, separate from the parent's private one, and draw
 * and setDice here use only this field.
 */
package com.sylanix.games.ludo.main.actors;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.IBoardListener;
import com.sylanix.games.ludo.main.utils.VectorAccessor;

public class GameDiceNew extends GameDice {

    /**
     * Separate from the parent's rolling flag; set by rollDiceNew and cleared in onTweenComplete.
     */
    private boolean isRolling = false;
    private int frameIndex;
    /**
     * Seconds since the last frame switch; frames change whenever it passes 0.025 s.
     */
    private float lastDeltaForFrameSwitch = 0;
    /**
     * Cumulative distance tweened so far; lastDiceData holds its value before the latest update,
     * and the difference is this frame's step.
     */
    private final Vector2 diceData = new Vector2();
    private final Vector2 lastDiceData = new Vector2();
	/**
	 * Owned by this dice and advanced only from act while a roll is running.
	 */
	private final TweenManager tweenManager = new TweenManager();

    public GameDiceNew(final IBoardListener gameListener, final TextureRegion[] diceSkins, final float sizeRatio, final Rectangle boardRect) {
        super(gameListener, diceSkins, sizeRatio, boardRect);
        // Registers the Vector2 accessor before rollDiceNew starts a tween on diceData.
        Tween.registerAccessor(Vector2.class, new VectorAccessor());

    }

    @Override
    public void setDiceSkins(final TextureRegion[] redDiceSkins, final TextureRegion[] blueDiceSkins, final TextureRegion[] greenDiceSkins, final TextureRegion[] yellowDiceSkins) {
        this.blueDiceSkins = blueDiceSkins;
        this.greenDiceSkins = greenDiceSkins;
        this.redDiceSkins = redDiceSkins;
        this.yellowDiceSkins = yellowDiceSkins;
    }

    @Override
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

    @Override
    public void rollDiceNew(float duration, float directionX, float directionY, short diceResult) {
        this.diceResult = diceResult;
        diceData.x = 0;
        diceData.y = 0;
        lastDiceData.x = 0;
        lastDiceData.y = 0;
        xStep = 0;
        yStep = 0;
        if (directionX > 0) {
            if (directionY > 0) {
                moveStatus = DiceMoveStates.X_INCREASE_Y_INCREASE;
            } else {
                moveStatus = DiceMoveStates.X_INCREASE_Y_DECREASE;
            }
        } else {
            if (directionY > 0) {
                moveStatus = DiceMoveStates.X_DECREASE_Y_INCREASE;
            } else {
                moveStatus = DiceMoveStates.X_DECREASE_Y_DECREASE;
            }
        }
        // The tween travels |direction| times the screen size, so directionX 0.5 on a 1080-wide
        // screen gives 540 px of horizontal travel before clamping. Sine.OUT makes the largest
        // steps come first.
        Tween.to(diceData, 0, duration).target(Math.abs(directionX) * Gdx.graphics.getWidth(), Math.abs(directionY) * Gdx.graphics.getHeight()).ease(Sine.OUT).start(tweenManager);
        isRolling = true;
    }

    @Override
    public void setDice(final int value) {
        // Same face-to-frame mapping as the parent, three frames per face, stored in this class's
        // own frameIndex.
        frameIndex = (short) ((value - 1) * 3);
        if (frameIndex < 0 || frameIndex >= diceSkins.length)
            frameIndex = 0;
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        batch.draw(diceSkins[frameIndex], getX(), getY(), getWidth(), getHeight());
    }


    public boolean isTouched(final float touchX, final float touchY) {
        return touchX >= getX() && touchX <= getX() + getWidth() && touchY >= getY() && touchY <= getY() + getHeight();
    }


    @Override
    public void act(float delta) {
        // The parent's act also runs, but its roll logic stays idle unless the parent's rollDice
        // was called.
        super.act(delta);
        if (isRolling) {
            // The value is copied before the update so the difference below is exactly this
            // frame's tween movement.
            lastDiceData.x = diceData.x;
            lastDiceData.y = diceData.y;
            tweenManager.update(delta);
            xStep = diceData.x - lastDiceData.x;
            yStep = diceData.y - lastDiceData.y;
            // No movement means the tween has reached its target, or both targets were zero. The
            // roll then ends before any move or frame switch.
            if (xStep == 0 && yStep == 0) {
                onTweenComplete();
                return;
            }

            lastDeltaForFrameSwitch += delta;
            // The frame rate is independent of speed, so the faces keep spinning while the
            // movement slows.
            if (lastDeltaForFrameSwitch > 0.025f) {
                lastDeltaForFrameSwitch = 0;
                frameIndex++;
                if (frameIndex >= diceSkins.length)
                    frameIndex = 0;
                setWidth(diceSkins[frameIndex].getRegionWidth() * sizeRatio);
                setHeight(diceSkins[frameIndex].getRegionHeight() * sizeRatio);
            }

            // The steps are never negative because the targets use absolute values, so the state
            // alone gives the direction. Edge handling matches GameDice.act.
            switch (moveStatus) {
                case X_DECREASE_Y_DECREASE:

                    setX(getX() - xStep);
                    setY(getY() - yStep);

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

    /**
     * Shows the result face at five frames per face, for example result 3 → frame 10. diceSkins
     * therefore needs at least (diceResult - 1) * 5 + 1 frames, which is 26 for a six.
     */
    private void onTweenComplete() {
        this.isRolling = false;
        touchStatus = DiceTouchStates.DICE_NOT_TOUCHED;
        frameIndex = (diceResult - 1) * 5;
        setWidth(diceSkins[frameIndex].getRegionWidth() * sizeRatio);
        setHeight(diceSkins[frameIndex].getRegionHeight() * sizeRatio);

        // The listener is called last, after the final face and size are set.
        gameListener.diceIsRolled();
    }
}
