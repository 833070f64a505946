package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.ImageLoader;

/**
 * Shows one emoji image. The image is chosen once, at construction.
 */
public class GameEmoji extends Actor {
    private TextureRegion emojiTexture;

    public GameEmoji(final GameData.Emoji emoji) {
        // Maps each emoji to a texture name given to ImageLoader. An Emoji value not listed leaves
        // emojiTexture null, and a null emoji throws.
        switch (emoji) {
            case ANGRY:
                emojiTexture = ImageLoader.getEmojisTexture("ic_angry");
                break;
            case BOMB:
                emojiTexture = ImageLoader.getEmojisTexture("ic_bomb");
                break;
            case BYE_BYE:
                emojiTexture = ImageLoader.getEmojisTexture("ic_byebye");
                break;
            case CLAPS:
                emojiTexture = ImageLoader.getEmojisTexture("ic_claps");
                break;
            case COIN:
                emojiTexture = ImageLoader.getEmojisTexture("ic_coin");
                break;
            case COOL:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cool");
                break;
            case CROSS_FINGERS:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cross_finger");
                break;
            case CRY:
                emojiTexture = ImageLoader.getEmojisTexture("ic_cry");
                break;
            case FURY:
                emojiTexture = ImageLoader.getEmojisTexture("ic_fury");
                break;
            case HAND_SHAKE:
                emojiTexture = ImageLoader.getEmojisTexture("ic_hand_shake");
                break;
            case HAPPY:
                emojiTexture = ImageLoader.getEmojisTexture("ic_happy");
                break;
            case LAUGH:
                emojiTexture = ImageLoader.getEmojisTexture("ic_laugh");
                break;
            case PUNCH:
                emojiTexture = ImageLoader.getEmojisTexture("ic_punching_hand");
                break;
            case QUITE:
                emojiTexture = ImageLoader.getEmojisTexture("ic_quite");
                break;
            case SAD:
                emojiTexture = ImageLoader.getEmojisTexture("ic_sad");
                break;
            case THINK:
                emojiTexture = ImageLoader.getEmojisTexture("ic_thinking");
                break;
            case THUMBS_UP:
                emojiTexture = ImageLoader.getEmojisTexture("ic_thumbsup");
                break;
            case VICTORY:
                // This last case has no break. Any case added after it must add one, or it will
                // fall through.
                emojiTexture = ImageLoader.getEmojisTexture("ic_victory");
        }
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        // Draws nothing while hidden. Width and height must be set for the image to show at a
        // visible size.
        if (isVisible())
            batch.draw(emojiTexture, getX(), getY(), getWidth(), getHeight());

    }
}
