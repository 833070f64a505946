/*
 * Shows five life markers for one player, placed from the board size and the player's colour, each
 * in either the player's life texture or the shared lost texture. setConnecting starts a blink
 * loop driven by act, and setConnected ends it and shows a fixed count through setLifes and
 * lifeLost. The sprites hold board coordinates of their own, so draw ignores the actor's position
 * and size.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class PlayerLife extends Actor {

    /**
     * Sprites one to five run left to right, and every update swaps their region instead of
     * creating new sprites.
     */
    private final Sprite life1Sprite, life2Sprite, life3Sprite, life4Sprite, life5Sprite;
    private TextureRegion textureLife;
    private final TextureRegion textureLifeLost;

    /**
     * True between setConnecting and setConnected; while it is set, act cycles the lit marker.
     */
    private boolean isConnecting;
    /**
     * Seconds accumulated since the last blink step.
     */
    private float lastDelta = 0;
    /**
     * Which marker, 0 to 4, lights on the next blink step.
     */
    private int currentBlinkIndex = 0;

    public PlayerLife(float boardWidth, float boardHeight, GameData.CoinType playerCoinType) {

        //Identifying player type
        switch (playerCoinType) {
            case RED:
                textureLife = ImageLoader.getTexture("lifeRed");
                break;
            case GREEN:
                textureLife = ImageLoader.getTexture("lifeGreen");
                break;
            case BLUE:
                textureLife = ImageLoader.getTexture("lifeBlue");
                break;
            case YELLOW:
                textureLife = ImageLoader.getTexture("lifeYellow");
                break;
        }

        textureLifeLost = ImageLoader.getTexture("lifeLost");

        // Markers are square, 3% of the board width, with a gap of 15% of that width.
        final float lifeWidth = 0.03f * boardWidth;
        final float lifeHeight = lifeWidth;

        final float spaceBetweenLifes = 0.15f * lifeWidth;

        float lifeStartX = 0;
        float lifeStartY = 0;

        // Red and blue rows sit on the right and green and yellow on the left. Red and green sit
        // at 61.5% of the board height and blue and yellow at 36%. Start X is pulled back two
        // marker steps so the third marker's left edge lands on the anchor: on a board 1000 wide,
        // RED starts at 795 minus 69, which is 726, and its markers sit at 726, 760.5, 795, 829.5
        // and 864.
        switch (playerCoinType) {
            case RED:
                lifeStartX = boardWidth * 0.795f - (lifeWidth + spaceBetweenLifes) * 2;
                lifeStartY = boardHeight * 0.615f;
                break;
            case GREEN:
                lifeStartX = boardWidth * 0.195f - (lifeWidth + spaceBetweenLifes) * 2;
                lifeStartY = boardHeight * 0.615f;
                break;
            case BLUE:
                lifeStartX = boardWidth * 0.795f - (lifeWidth + spaceBetweenLifes) * 2;
                lifeStartY = boardHeight * 0.360f;
                break;
            case YELLOW:
                lifeStartX = boardWidth * 0.195f - (lifeWidth + spaceBetweenLifes) * 2;
                lifeStartY = boardHeight * 0.360f;
                break;
        }

        life1Sprite = new Sprite(textureLife);
        life1Sprite.setSize(lifeWidth, lifeHeight);
        life1Sprite.setPosition(lifeStartX, lifeStartY);

        life2Sprite = new Sprite(textureLife);
        life2Sprite.setSize(lifeWidth, lifeHeight);
        life2Sprite.setPosition(life1Sprite.getX() + lifeWidth + spaceBetweenLifes, lifeStartY);

        life3Sprite = new Sprite(textureLife);
        life3Sprite.setSize(lifeWidth, lifeHeight);
        life3Sprite.setPosition(life2Sprite.getX() + lifeWidth + spaceBetweenLifes, lifeStartY);

        life4Sprite = new Sprite(textureLife);
        life4Sprite.setSize(lifeWidth, lifeHeight);
        life4Sprite.setPosition(life3Sprite.getX() + lifeWidth + spaceBetweenLifes, lifeStartY);

        life5Sprite = new Sprite(textureLife);
        life5Sprite.setSize(lifeWidth, lifeHeight);
        life5Sprite.setPosition(life4Sprite.getX() + lifeWidth + spaceBetweenLifes, lifeStartY);
    }

    public void allLifesLost() {

        life5Sprite.setRegion(textureLifeLost);
        life4Sprite.setRegion(textureLifeLost);
        life3Sprite.setRegion(textureLifeLost);
        life2Sprite.setRegion(textureLifeLost);
        life1Sprite.setRegion(textureLifeLost);
    }

    /**
     * Resets all five markers to the live texture first, so markers greyed earlier come back
     * before lifeLost greys the tail again.
     */
    private void setLifes(int currentNumberOfLifes) {

        life5Sprite.setRegion(textureLife);
        life4Sprite.setRegion(textureLife);
        life3Sprite.setRegion(textureLife);
        life2Sprite.setRegion(textureLife);
        life1Sprite.setRegion(textureLife);

        //Marking the lifes beyond the current count as lost
        lifeLost(currentNumberOfLifes);
    }

    /**
     * The argument acts as the number of markers kept lit from the left. A value n from 0 to 4
     * greys markers n+1 to 5 and leaves the others as they are, so 2 greys markers 3, 4 and 5. Any
     * other value, including 5 or a negative number, changes nothing.
     */
    public void lifeLost(int numberOfLifesLost) {

        switch (numberOfLifesLost) {
            case 0:
                life5Sprite.setRegion(textureLifeLost);
                life4Sprite.setRegion(textureLifeLost);
                life3Sprite.setRegion(textureLifeLost);
                life2Sprite.setRegion(textureLifeLost);
                life1Sprite.setRegion(textureLifeLost);
                break;
            case 1:
                life5Sprite.setRegion(textureLifeLost);
                life4Sprite.setRegion(textureLifeLost);
                life3Sprite.setRegion(textureLifeLost);
                life2Sprite.setRegion(textureLifeLost);
                break;
            case 2:
                life5Sprite.setRegion(textureLifeLost);
                life4Sprite.setRegion(textureLifeLost);
                life3Sprite.setRegion(textureLifeLost);
                break;
            case 3:
                life5Sprite.setRegion(textureLifeLost);
                life4Sprite.setRegion(textureLifeLost);
                break;
            case 4:
                life5Sprite.setRegion(textureLifeLost);
                break;
        }
    }

    public void setConnecting() {
        isConnecting = true;
        lastDelta = 0;
        currentBlinkIndex = 0;
        allLifesLost();
    }

    /**
     * Ignored unless a connect blink is running, so repeated calls don't reset the markers. The
     * count goes to setLifes, which treats it as the number of markers to keep lit.
     */
    public void setConnected(int numberOfLifesLost) {

        if (isConnecting) {
            isConnecting = false;
            lastDelta = 0;
            setLifes(numberOfLifesLost);
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (isConnecting) {
            lastDelta += delta;
            // Every 0.2 s of accumulated delta, all markers go grey and only the one at
            // currentBlinkIndex lights, stepping through markers 1 to 5 and then wrapping back to
            // 1.
            if (lastDelta >= 0.2f) {

                allLifesLost();

                switch (currentBlinkIndex) {
                    case 0:
                        life1Sprite.setRegion(textureLife);
                        break;
                    case 1:
                        life2Sprite.setRegion(textureLife);
                        break;
                    case 2:
                        life3Sprite.setRegion(textureLife);
                        break;
                    case 3:
                        life4Sprite.setRegion(textureLife);
                        break;
                    case 4:
                        life5Sprite.setRegion(textureLife);
                        break;
                }

                currentBlinkIndex += 1;

                if (currentBlinkIndex > 4) {
                    currentBlinkIndex = 0;
                }

                // Any time beyond 0.2 s is dropped, so a long frame still gives only one step.
                lastDelta = 0;
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        life1Sprite.draw(batch, parentAlpha);
        life2Sprite.draw(batch, parentAlpha);
        life3Sprite.draw(batch, parentAlpha);
        life4Sprite.draw(batch, parentAlpha);
        life5Sprite.draw(batch, parentAlpha);
    }

}
