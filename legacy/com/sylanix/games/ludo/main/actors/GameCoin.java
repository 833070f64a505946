/*
 * Holds one board coin as a scene2d actor that keeps a fixed index and colour type and draws its
 * swappable skin stretched over the actor's bounds.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sylanix.games.ludo.main.data.GameData;

public class GameCoin extends Actor {

	private TextureRegion skin;
	final private int index;
	private final GameData.CoinType coinType;


	public GameCoin(TextureRegion skin, int index, GameData.CoinType coinType) {
		this.skin = skin;
		this.index = index;
		this.coinType = coinType;
	}
	public GameData.CoinType getCoinType() {
		return coinType;
	}

	public void setSkin(TextureRegion skin){
		this.skin = skin;
	}

	public TextureRegion getSkin(){
		return skin;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void draw(final Batch batch, final float parentAlpha) {
		batch.draw(skin, getX(), getY(), getWidth(), getHeight());
	}
}
