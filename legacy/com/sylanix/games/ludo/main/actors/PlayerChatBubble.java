/*
 * Shows a looping chat-bubble animation whose frame set depends on the player's colour. The
 * animation clock lives in the actor and moves forward inside draw.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class PlayerChatBubble extends Actor {

    private float stateTime;
    private final Animation chatAnimation;

    public PlayerChatBubble(final GameData.CoinType playerCoinColor) {

        // Green and yellow players get the right-facing frames, and red and blue get the
        // left-facing ones. Each frame lasts 0.1 s.
        if (playerCoinColor == GameData.CoinType.GREEN || playerCoinColor == GameData.CoinType.YELLOW) {
            chatAnimation = new Animation(0.1f, ImageLoader.getTextures("chatBubbleRight"),
                    Animation.PlayMode.LOOP);
        } else {
            chatAnimation = new Animation(0.1f, ImageLoader.getTextures("chatBubbleLeft"),
                    Animation.PlayMode.LOOP);
        }

        stateTime = 0;
    }

    public void setSize(float size) {
        setSize(size, size);
    }


    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Time advances only while the actor is drawn, using the frame delta rather than act.
        stateTime += Gdx.graphics.getDeltaTime();

        TextureRegion currentFrame = chatAnimation.getKeyFrame(stateTime);
        batch.draw(currentFrame, getX(), getY(), getWidth(), getHeight());
    }
}
