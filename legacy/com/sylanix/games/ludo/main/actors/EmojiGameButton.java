/*
 * Game button that overlays one of six download-progress textures chosen from a percentage. The
 * constructor loads emojiDownload0 to emojiDownload5 and setPercentage maps the value to one of
 * them. draw paints it over the base button at the button's full bounds unless the percentage is
 * negative.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class EmojiGameButton extends GameButton {

    private final TextureRegion[] percDownloadTextures;
    private TextureRegion percDownloadTexture;
    private int percentage;


    public EmojiGameButton(TextureRegion btnTexture,int percentage) {
        super(btnTexture);
        this.percentage = percentage;
        percDownloadTextures = new TextureRegion[6];
        for(int i=0;i<percDownloadTextures.length;i++){
            percDownloadTextures[i] = ImageLoader.getTexture("emojiDownload"+i);
        }
        setPercentage(percentage);
    }

    /**
     * Buckets of twenty: below 20 picks index 0, 20 to 39 index 1, up to 80 to 99 index 4, and 100
     * or more index 5; e.g. 45 lands on index 2. Negative values also pick index 0, but draw then
     * skips the overlay.
     */
    public void setPercentage(int percent){
        this.percentage = percent;
        if(percentage < 20){
            percDownloadTexture = percDownloadTextures[0];
        } else if(percentage < 40){
            percDownloadTexture = percDownloadTextures[1];
        } else if(percentage < 60){
            percDownloadTexture = percDownloadTextures[2];
        } else if(percentage < 80){
            percDownloadTexture = percDownloadTextures[3];
        } else if(percentage < 100){
            percDownloadTexture = percDownloadTextures[4];
        } else {
            percDownloadTexture = percDownloadTextures[5];
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        // A negative percentage hides the progress overlay entirely while the base button still
        // draws.
        if(percentage >= 0) {
            batch.draw(percDownloadTexture, getX(), getY(), getWidth(), getHeight());
        }

    }


}
