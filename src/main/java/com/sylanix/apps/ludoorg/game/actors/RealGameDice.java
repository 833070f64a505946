/*
 * Draws a fixed dice face in one of four player colours, which can be changed at any time, and
 * reports whether a point falls on the dice.
 */
package com.sylanix.apps.ludoorg.game.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.apps.ludoorg.game.data.CoinType;

public class RealGameDice extends Actor {

    private TextureRegion currentDiceSkin;
    private final TextureRegion greenDiceSkin, redDiceSkin, blueDiceSkin, yellowDiceSkin;

    /**
     * A dice that always shows face (1 to 6), in the colour given.
     */
    public RealGameDice(int face, CoinType color) {
        // All four coloured skins for the same face are fetched up front, so setColor only swaps a
        // reference.
        this.greenDiceSkin = CoinType.Green.getDiceSkin(face);
        this.redDiceSkin = CoinType.Red.getDiceSkin(face);
        this.blueDiceSkin = CoinType.Blue.getDiceSkin(face);
        this.yellowDiceSkin = CoinType.Yellow.getDiceSkin(face);
        setColor(color);
    }

    public void setColor(final CoinType coinType) {

        // Each colour only picks one of the skins the constructor loaded; nothing is fetched here.
        switch (coinType){
            case Green:
                currentDiceSkin = greenDiceSkin;
                break;
            case Red:
                currentDiceSkin = redDiceSkin;
                break;
            case Blue:
                currentDiceSkin = blueDiceSkin;
                break;
            case Yellow:
                currentDiceSkin = yellowDiceSkin;
                break;
        }

    }

    /**
     * The test includes the edges and expects the point in the same coordinate space as the
     * actor's X and Y. A dice with zero size still matches its exact corner point.
     */
    public boolean isTouched(float touchX, float touchY) {

        boolean touched = false;
        if(touchX >= getX() && touchX <= getX()+getWidth()){
            if(touchY >= getY() && touchY <= getY()+getHeight()){
                touched = true;
            }
        }

        return touched;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(currentDiceSkin,getX(),getY(),getWidth(),getHeight());
    }
}
