/*
 * Displays one emoji image. The constructor maps the given Emoji constant to a texture loaded
 * through ImageLoader.getEmojisTexture, and draw stretches that texture over the actor's bounds.
 * Callers must set the actor's size and position, since draw uses them directly.
 */
package com.sylanix.apps.ludoorg.game.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.apps.ludoorg.Emoji;
import com.sylanix.apps.ludoorg.game.util.ImageLoader;

public class GameEmoji extends Actor {
    private TextureRegion emojiTexture;
    /**
     * Public and fixed, so callers can tell which emoji this actor shows.
     */
    public final Emoji emoji;

    public GameEmoji(final Emoji emoji) {
        this.emoji = emoji;
        // There is no default case, so an Emoji constant without a case here leaves emojiTexture
        // null.
        switch (emoji) {
            case Angry:
                emojiTexture = ImageLoader.getEmojisTexture("ic_angry");
                break;
            case Bomb:
                emojiTexture = ImageLoader.getEmojisTexture("ic_bomb");
                break;
            case ByeBye:
                emojiTexture = ImageLoader.getEmojisTexture("ic_byebye");
                break;
            case Claps:
                emojiTexture = ImageLoader.getEmojisTexture("ic_claps");
                break;
            case Coin:
                emojiTexture = ImageLoader.getEmojisTexture("ic_coin");
                break;
            case Cool:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cool");
                break;
            case CrossFingers:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cross_finger");
                break;
            case Cry:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cry");
                break;
            case Fury:
                emojiTexture = ImageLoader.getEmojisTexture("ic_fury");
                break;
            case HandShake:
                emojiTexture = ImageLoader.getEmojisTexture("ic_hand_shake");
                break;
            case Happy:
                emojiTexture = ImageLoader.getEmojisTexture("ic_happy");
                break;
            case Laugh:
                emojiTexture = ImageLoader.getEmojisTexture("ic_laugh");
                break;
            case Punch:
                emojiTexture = ImageLoader.getEmojisTexture("ic_punching_hand");
                break;
            case Quite:
                emojiTexture = ImageLoader.getEmojisTexture("ic_quite");
                break;
            case Sad:
                emojiTexture = ImageLoader.getEmojisTexture("ic_sad");
                break;
            case Think:
                emojiTexture = ImageLoader.getEmojisTexture("ic_thinking");
                break;
            case ThumbsUp:
                emojiTexture = ImageLoader.getEmojisTexture("ic_thumbsup");
                break;
            // The last case needs no break because the switch ends right after it.
            case Victory:
                emojiTexture = ImageLoader.getEmojisTexture("ic_victory");
        }
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        // Only draws when visible, and scales the texture to the actor's width and height rather
        // than its own pixel size.
        if (isVisible())
            batch.draw(emojiTexture, getX(), getY(), getWidth(), getHeight());

    }
}
