/*
 * Draws a coin face chosen by player colour and emotion. The constructor builds a texture name
 * from both enums and fetches the region once through ImageLoader, and draw stretches that region
 * over the actor's bounds. The emotion is kept so callers can read it back.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class GameEmoticon extends Actor {


    private final Emotion emotion;
    private final TextureRegion textureRegion;


    public GameEmoticon(Emotion emotion, GameData.CoinType coinType) {
        this.emotion = emotion;

        // The name is built as coin_ plus the colour plus an emotion suffix, so RED with HAPPY
        // gives coin_red_happy.
        String diceName = "coin_";

        //Identifying coin type
        switch (coinType) {
            case RED:
                diceName += "red";
                break;
            case GREEN:
                diceName += "green";
                break;
            case BLUE:
                diceName += "blue";
                break;
            case YELLOW:
                diceName += "yellow";
                break;
        }

        //setting emotion
        switch (emotion) {
            case ANGRY:
                diceName += "_angry";
                break;
            case BAD:
                diceName += "_bad";
                break;
            case HAPPY:
                diceName += "_happy";
                break;
            // NORMAL adds no suffix, so a green normal coin uses the plain coin_green texture.
            case NORMAL:
                diceName = "" + diceName;
                break;
            case SAD:
                diceName += "_sad";
                break;
        }

        textureRegion = ImageLoader.getTexture(diceName);
    }

    public Emotion getEmotion() {
        return emotion;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(textureRegion, getX(), getY(), getWidth(), getHeight());
    }


    /**
     * Represents the type of emotions
     */
    public enum Emotion {
        ANGRY(0),
        BAD(1),
        HAPPY(2),
        SAD(3),
        NORMAL(4);

        /**
         * Fixed number for each emotion, from 0 for ANGRY to 4 for NORMAL, returned by getValue.
         */
        private final int value;


        Emotion(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
