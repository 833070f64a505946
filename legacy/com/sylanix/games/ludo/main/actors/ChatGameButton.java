/*
 * Extends a game button with a chat-count badge. Each chatArrived call raises a count capped at
 * nine and chatSeen clears it. Whenever the count is positive, draw overlays the matching numbered
 * texture in a smaller rectangle offset toward the button's top right.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class ChatGameButton extends GameButton {

    private final TextureRegion[] chatCountTextures;
    private int chatCount;

    private final Rectangle chatBounds;

    public ChatGameButton(TextureRegion btnTexture) {
        super(btnTexture);

        chatCountTextures = new TextureRegion[9];

        // Textures chatText1 to chatText9 fill indices 0 to 8, so index count-1 shows the current
        // count.
        for(int i=0;i<9;i++){
            chatCountTextures[i] = ImageLoader.getTexture("chatText"+(i+1));
        }

        chatCount = 0;

        chatBounds = new Rectangle();
    }

    public void chatArrived(){
        chatCount++;
        // The cap keeps the count within the nine loaded textures, so a tenth chat still shows 9.
        if(chatCount > 9){
            chatCount = 9;
        }
    }

    public void chatSeen(){
        chatCount = 0;
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        super.setBounds(x, y, width, height);

        // The badge is square and half the button width, so height does not affect its size; e.g.
        // a 100x100 button at (0,0) gets a 50x50 badge at (60,66).
        chatBounds.setSize(width * 0.5f, width * 0.5f);
        chatBounds.setPosition(x + width * 0.6f, y + height * 0.66f);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        if(chatCount > 0) {
            batch.draw(chatCountTextures[chatCount - 1], chatBounds.getX(), chatBounds.getY(), chatBounds.getWidth(), chatBounds.getHeight());
        }
    }

}
