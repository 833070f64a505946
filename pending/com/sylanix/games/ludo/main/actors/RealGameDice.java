package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;

/**
 * Dice actor whose skin follows the color of the player whose turn it is.
 */
public class RealGameDice extends Actor {

    private TextureRegion currentDiceSkin;
    private final TextureRegion greenDiceSkin, redDiceSkin, blueDiceSkin, yellowDiceSkin;

    public RealGameDice(TextureRegion greenDiceSkin, TextureRegion redDiceSkin, TextureRegion blueDiceSkin, TextureRegion yellowDiceSkin) {
        this.greenDiceSkin = greenDiceSkin;
        this.redDiceSkin = redDiceSkin;
        this.blueDiceSkin = blueDiceSkin;
        this.yellowDiceSkin = yellowDiceSkin;
    }

    /**
     * Must be called before the first draw, because currentDiceSkin has no value until then.
     */
    public void setCurrentDiceSkin(final GameData.CoinType coinType) {

        switch (coinType){
            case GREEN:
                currentDiceSkin = greenDiceSkin;
                break;
            case RED:
                currentDiceSkin = redDiceSkin;
                break;
            case BLUE:
                currentDiceSkin = blueDiceSkin;
                break;
            case YELLOW:
                currentDiceSkin = yellowDiceSkin;
                break;
        }

    }

    /**
     * Checks against the actor's unrotated, unscaled bounds, with edges inclusive; the touch point
     * must be in the parent's coordinates, the same space as getX and getY.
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
