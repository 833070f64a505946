/*
 * Draws a circle that marks whose turn it is, sized to 30% of the board in each direction and
 * centred 20.48% in from the active player's corner. With a timer, clockTicked steps through 17
 * countdown images and clockTimedOut falls back to the plain white circle.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class PlayerTurn extends Actor {


    private TextureRegion circleRegion;
    /**
     * Filled only when the constructor gets withTimer true; indices 0 to 16 map to circle0 to
     * circle16.
     */
    private TextureRegion[] timerCircles;
    private final TextureRegion whiteCircle;
    private final float boardWidth,boardHeight;


    public PlayerTurn(float parentWidth, float parentHeight, boolean withTimer) {

        whiteCircle = ImageLoader.getTexture("circle");

        if(withTimer){
            timerCircles = new TextureRegion[17];
            for (int i = 0; i < 17; i++) {
                 timerCircles[i] = ImageLoader.getTexture("circle" + i);
            }

            circleRegion = timerCircles[0];
        } else {
            circleRegion = whiteCircle;
        }

        boardWidth = parentWidth;
        boardHeight = parentHeight;

        final float turnWidth = 0.30f * boardWidth;
        final float turnHeight = 0.30f * boardHeight;
        this.setSize(turnWidth, turnHeight);
        // Starts over the green corner: on a 1000 by 1000 board the circle is 300 wide and its
        // left edge sits at 204.8 minus 150, which is 54.8.
        setPosition((boardWidth * 0.2048f) - getWidth()*0.5f, (boardHeight - (boardHeight * 0.2048f)) - getHeight()*0.5f);

    }

    public void setTurn(GameData.CoinType coinType, boolean shouldAnimate) {

        if(shouldAnimate){
            circleRegion = timerCircles[0];
        } else {
            circleRegion = whiteCircle;
        }

        // Green and yellow take the left corners and red and blue the right ones. Red and green
        // sit at the higher Y, since their offset is measured down from boardHeight.
        switch (coinType){
            case RED:
                setPosition((boardWidth - (boardWidth * 0.2048f)) - getWidth()*0.5f, (boardHeight - (boardHeight * 0.2048f)) - getHeight()*0.5f);
                break;
            case GREEN:
                setPosition((boardWidth * 0.2048f) - getWidth()*0.5f, (boardHeight - (boardHeight * 0.2048f)) - getHeight()*0.5f);
                break;
            case BLUE:
                setPosition((boardWidth - (boardWidth * 0.2048f)) - getWidth()*0.5f, (boardHeight * 0.2048f) - getHeight()*0.5f);
                break;
            case YELLOW:
                setPosition((boardWidth * 0.2048f) - getWidth()*0.5f, (boardHeight * 0.2048f) - getHeight()*0.5f);
                break;
        }
    }

    public void clockTicked(int timeLeft) {
        // With 16 seconds left it shows image 0, and with 0 left it shows image 16. Times outside
        // 0 to 16 leave the current image in place.
        int indexToShow = 16 - timeLeft;
        if(indexToShow >= 0 && indexToShow <= 16){
            circleRegion = timerCircles[indexToShow];
        }
    }

    public void clockTimedOut() {
        circleRegion = whiteCircle;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(circleRegion, getX(), getY(), getWidth(), getHeight());
    }
}
