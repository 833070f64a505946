/*
 * Marks a coin with a pulsing indicator. The three-argument setGameCoin scales the indicator from
 * the coin's width, positions it and shows it. While visible, act cycles the small, medium and
 * large skins every 0.2 s, and hide clears the coin and hides it. Drawing and hit-testing both use
 * the current skin's region size times the scale, so the touchable area grows and shrinks with the
 * image.
 */
package com.sylanix.apps.ludoorg.game.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.sylanix.apps.ludoorg.game.util.ImageLoader;

public class GameCoinIndicator extends Actor {
	public GameCoin gameCoin;
	/**
	 * Zero until the three-argument setGameCoin runs, so the indicator draws at no size before
	 * that.
	 */
	private float scale = 0.0f;
	private float lastDelta = 0;
	final private TextureRegion smallSkin;
	final private TextureRegion mediumSkin;
	final private TextureRegion largeSkin;
	private TextureRegion currentSkin;
	private SkinType skinType;

	public GameCoinIndicator() {
		this.smallSkin = ImageLoader.getTexture("indicator_s");
		this.mediumSkin = ImageLoader.getTexture("indicator_m");
		this.largeSkin = ImageLoader.getTexture("indicator_l");
		this.skinType = SkinType.SMALL;
		currentSkin = smallSkin;
	}

	public void setGameCoin(final GameCoin gameCoin, final float offsetX, final float offsetY) {
		this.gameCoin = gameCoin;
		// The indicator is 1.15 times the coin's drawn width when its region matches the coin's
		// region width. For example, a coin 60 wide with a 120 px region gives scale 0.575, so a
		// 120 px indicator is drawn 69 wide.
		scale = gameCoin.getWidth() * 1.15f / gameCoin.getSkin().getRegionWidth();
		// A small shift of 0.5% of the coin width, for example 0.3 for a 60-wide coin, applied
		// before the caller's offsets.
		final float offset = gameCoin.getWidth() * 0.005f;
		setPosition(gameCoin.getX() - offset + offsetX, gameCoin.getY() - offset + offsetY, Align.center);
		setVisible(true);
	}

	/**
	 * Only replaces the coin reference; scale, position and visibility stay as they were.
	 */
	public void setGameCoin(final GameCoin gameCoin) {
		this.gameCoin = gameCoin;
	}

	public void hide() {
		gameCoin = null;
		setVisible(false);
	}

	public boolean isTouched(final float x, final float y) {
		float width = currentSkin.getRegionWidth() * scale;
		float height = currentSkin.getRegionHeight() * scale;
		// After hide clears the coin, touches are always rejected, even inside the bounds.
		return gameCoin != null && x >= getX() && x <= getX() + width && y >= getY() && y <= getY() + height;
	}

	@Override
	public void draw(final Batch batch, final float parentAlpha) {
		batch.draw(currentSkin, getX(), getY(), currentSkin.getRegionWidth() * scale, currentSkin.getRegionHeight() * scale);
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (isVisible()) {
			lastDelta += delta;
			// Once more than 0.2 s have gathered, the timer resets to zero and any extra time is
			// dropped. Time only gathers while visible.
			if (lastDelta > 0.2f) {
				switch (skinType) {
					case SMALL:
						skinType = SkinType.MEDIUM;
						currentSkin = mediumSkin;
						break;
					case MEDIUM:
						skinType = SkinType.LARGE;
						currentSkin = largeSkin;
						break;
					case LARGE:
						skinType = SkinType.SMALL;
						currentSkin = smallSkin;
						break;
				}
				lastDelta = 0;
			}
		}
	}

	private enum SkinType {
		SMALL,
		MEDIUM,
		LARGE
	}
}
