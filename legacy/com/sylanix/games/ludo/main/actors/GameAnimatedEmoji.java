/*
 * Actor that shows an emoji for an emotion code from 0 to 17 in one of two modes. prepare builds a
 * looping frame animation and a play length for the code, resets timing and stores a listener.
 * draw then advances the animation by the frame delta until that length has passed, after which it
 * calls the listener's animationComplete. launch switches to drawing a single static frame for the
 * same set of codes, and prepare switches back. Codes outside 0 to 17 leave the previous frame,
 * animation and duration in place.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.utils.ImageLoader;

public class GameAnimatedEmoji extends Actor {

    /**
     * Stored by prepare; draw calls it once the animation time has run out.
     */
    private IAnimatedEmojiListener listener;
    private Animation frameAnimation;
    private TextureRegion launchFrame;
    /**
     * True after launch and false after prepare; while true, draw shows launchFrame and stateTime
     * does not advance.
     */
    private boolean isLaunching;
    /**
     * Seconds the looping animation plays before completion is reported, set per code in prepare.
     */
    private float totalDuration;
    /**
     * Seconds of animation played since prepare, advanced in draw.
     */
    private float stateTime;

    /**
     * Loads the static frame for the code from the emojis textures and puts draw into static mode;
     * a code with no case keeps whatever launchFrame was set before.
     */
    public void launch(int emotionCode){
        switch(emotionCode){
            case 0:
                launchFrame = ImageLoader.getEmojisTexture("ic_thinking");
                break;
            case 1:
                launchFrame = ImageLoader.getEmojisTexture("ic_cool");
                break;
            case 2:
                launchFrame = ImageLoader.getEmojisTexture("ic_cry");
                break;
            case 3:
                launchFrame = ImageLoader.getEmojisTexture("ic_fury");
                break;
            case 4:
                launchFrame = ImageLoader.getEmojisTexture("ic_quite");
                break;
            case 5:
                launchFrame = ImageLoader.getEmojisTexture("ic_angry");
                break;
            case 6:
                launchFrame = ImageLoader.getEmojisTexture("ic_laugh");
                break;
            case 7:
                launchFrame = ImageLoader.getEmojisTexture("ic_sad");
                break;
            case 8:
                launchFrame = ImageLoader.getEmojisTexture("ic_happy");
                break;
            case 9:
                launchFrame = ImageLoader.getEmojisTexture("ic_coin");
                break;
            case 10:
                launchFrame = ImageLoader.getEmojisTexture("ic_bomb");
                break;
            case 11:
                launchFrame = ImageLoader.getEmojisTexture("ic_punching_hand");
                break;
            case 12:
                launchFrame = ImageLoader.getEmojisTexture("ic_cross_finger");
                break;
            case 13:
                launchFrame = ImageLoader.getEmojisTexture("ic_victory");
                break;
            case 14:
                launchFrame = ImageLoader.getEmojisTexture("ic_thumbsup");
                break;
            case 15:
                launchFrame = ImageLoader.getEmojisTexture("ic_hand_shake");
                break;
            case 16:
                launchFrame = ImageLoader.getEmojisTexture("ic_claps");
                break;
            case 17:
                launchFrame = ImageLoader.getEmojisTexture("ic_byebye");
                break;
        }
        isLaunching = true;
    }

    /**
     * Resets stateTime and static mode so a reused actor replays from the start. Each code gets a
     * frame time of 0.1, 0.2 or 0.25 s and a totalDuration written as a product; e.g. code 2 gives
     * 5*0.1*9 = 4.5 s. Because the play mode is LOOP, totalDuration, not the number of frames,
     * decides when playback ends.
     */
    public void prepare(int emotionCode,IAnimatedEmojiListener listener){
        this.listener = listener;
        isLaunching = false;
        stateTime = 0;
        switch (emotionCode){
            case 0:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("thinking"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*5;
                break;
            case 1:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("cool"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*6;
                break;
            case 2:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("cry"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*9;
                break;
            case 3:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("fury"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*10;
                break;
            case 4:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("quite"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*3;
                break;
            case 5:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("angry"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*6;
                break;
            case 6:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("laugh"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*6;
                break;
            case 7:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("sad"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*6;
                break;
            case 8:
                frameAnimation = new Animation(0.2f,ImageLoader.getEmojisTextures("happy"),
                        Animation.PlayMode.LOOP);
                // Uses 0.2 s frames, so 5*0.2*6 = 6 s.
                totalDuration = 5*0.2f*6;
                break;
            case 9:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("coin"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*6;
                break;
            case 10:
                frameAnimation = new Animation(0.25f,ImageLoader.getEmojisTextures("bomb"),
                        Animation.PlayMode.LOOP);
                // Uses 0.25 s frames with a leading factor of 1, so 1*0.25*12 = 3 s.
                totalDuration = 1*0.25f*12;
                break;
            case 11:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("punching_hand"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*12;
                break;
            case 12:
                frameAnimation = new Animation(0.25f,ImageLoader.getEmojisTextures("cross_finger"),
                        Animation.PlayMode.LOOP);
                // Uses 0.25 s frames, so 5*0.25*2 = 2.5 s.
                totalDuration = 5*0.25f*2;
                break;
            case 13:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("victory"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*5;
                break;
            case 14:
                frameAnimation = new Animation(0.25f,ImageLoader.getEmojisTextures("thumbs_up"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.25f*2;
                break;
            case 15:
                frameAnimation = new Animation(0.25f,ImageLoader.getEmojisTextures("hand_shake"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.25f*6;
                break;
            case 16:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("claps"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*8;
                break;
            case 17:
                frameAnimation = new Animation(0.1f,ImageLoader.getEmojisTextures("byebye"),
                        Animation.PlayMode.LOOP);
                totalDuration = 5*0.1f*5;
                break;
        }
    }

    /**
     * Square overload that gives width and height the same value.
     */
    public void setSize(float size){
        setSize(size,size);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // Static mode draws launchFrame at the actor's bounds on every frame, with no timing.
        if(isLaunching){
            batch.draw(launchFrame,getX(),getY(),getWidth(),getHeight());
        } else {
            // stateTime grows before the key frame is sampled, so the first frame shown is at one
            // delta rather than zero. Because the test uses <=, the last frame drawn can fall up
            // to one delta past totalDuration.
            if(stateTime <= totalDuration) {
                stateTime += Gdx.graphics.getDeltaTime();
                batch.draw(frameAnimation.getKeyFrame(stateTime), getX(), getY(), getWidth(),
                        getHeight());
            } else {
                // Reached on each draw once time has run out. Nothing is drawn here, and the
                // listener is called again on every later draw until prepare or launch changes the
                // state.
                listener.animationComplete(this);
            }

        }
    }
}
