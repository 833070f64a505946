/*
 * Runs one Ludo match as a libGDX application. create() builds a pixel-sized camera, loads the
 * theme graphics and, if present, the emoji art, creates the sprite batches, switches to the
 * screen registered as "GameScreen", and makes this object the input processor. After that, almost
 * every public method hands a platform callback straight to the current screen, such as a popup
 * answer, an online move, chat, clock, connection or emoji-download event, and skips it when no
 * screen is set. Per-frame updates, lifecycle calls and touch events reach the screen the same
 * way.
 */
package com.sylanix.games.ludo.main.game;

import android.util.DisplayMetrics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.sylanix.games.ludo.main.Game;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.IGameListener;
import com.sylanix.games.ludo.main.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LudoGame extends Game {

	/**
	 * Shared match state: create() reads the theme id from it and clears emojiFilesExist when the
	 * emoji art fails to load.
	 */
	public final GameData data;
	public String rootLocalPath;
	public final IGameListener gameListener;
	public boolean isOnlineMatch;

	/**
	 * Read only by allPlayersJoined, to decide whether avatars load as soon as everyone has
	 * joined.
	 */
	private boolean displayAvatars = false;
	/**
	 * Parallel lists: entry i of each belongs to the same avatar, because addAvatar always appends
	 * to both together.
	 */
	public List<String> avatarImageURLs, flagImageURLs;

	public boolean showPlatform = false;

	public DisplayMetrics displayMetrics;

	public LudoGame(GameData data, boolean isOnlineMatch, IGameListener gameListener){
		this.data = data;
		this.isOnlineMatch = isOnlineMatch;
		this.gameListener = gameListener;

		// Start empty so that addAvatar works even if enableAvatars is never called.
		avatarImageURLs = new ArrayList<>();
		flagImageURLs = new ArrayList<>();

	}

	@Override
	public void create() {
		super.create();

		// The viewport spans the full backbuffer in pixels and the camera sits at its centre, so
		// world (0,0) is the bottom-left pixel; a 1080x1920 display gives a camera position of
		// (540, 960).
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.position.set(Gdx.graphics.getWidth() * 0.5f, Gdx.graphics.getHeight() * 0.5f, 0);

		// load the game graphics
		ImageLoader.load(this.data.theme.id);

		// When the files are already flagged absent, emoji loading is not attempted at all.
		if (data.emojiFilesExist) {
			// mark the emoji files as missing if they could not be loaded
			if (ImageLoader.loadEmojis() == false){
				data.emojiFilesExist = false;
			}
		}

		spriteBatch = new SpriteBatch();
		spriteCache = new SpriteCache();
		
		// create the gamescreen
		super.setScreen("GameScreen");

		// route input events to this class
		Gdx.input.setInputProcessor(this);
		// Sent after the screen is set, so any callbacks the listener makes in response find a
		// non-null screen and are not dropped.
		this.gameListener.screenDimensionsSet(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	/**
	 * Turns avatar display on and starts both lists afresh, discarding entries added earlier, so
	 * call it before any addAvatar.
	 */
	public void enableAvatars(){
		displayAvatars = true;
		avatarImageURLs = new ArrayList<>();
		flagImageURLs = new ArrayList<>();
	}

	/**
	 * Grows both lists by exactly one entry, which keeps their indexes paired.
	 */
	public void addAvatar(String avatarImageURL, String flagTagName){
		avatarImageURLs.add(avatarImageURL);
		flagImageURLs.add(flagTagName);
	}

	/**
	 * Drives each frame by passing the seconds elapsed since the last frame to the screen's
	 * update; the base class render is not called.
	 */
	@Override
	public void render() {
		// Update the current screen, or clear to black if there is none
		if (screen != null) super.screen.update(Gdx.graphics.getDeltaTime());
		else {
			Gdx.gl.glClearColor(0, 0, 0, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
	}
	
	@Override
	public void dispose() {
		if (screen != null) super.screen.dispose();
	}
	
	@Override
	public void pause() {
		if (screen != null) super.screen.pause();
	}
	
	@Override
	public void resume() {
		if (screen != null) super.screen.resume();
	}
	
	@Override
	public void resize(int width, int height) {
		if (screen != null) super.screen.resize(width, height);
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Touches go to the screen when one exists, otherwise to the base class's default
		// handling.
		if (screen != null) return super.screen.touchDown(screenX, screenY, pointer, button);
		else return super.touchDown(screenX, screenY, pointer, button);
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (screen != null) return super.screen.touchUp(screenX, screenY, pointer, button);
		else return super.touchUp(screenX, screenY, pointer, button);
	}
	
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (screen != null) return super.screen.touchDragged(screenX, screenY, pointer);
		else return super.touchDragged(screenX, screenY, pointer);
	}
	
	/**
	 * Before a screen is set, both width and height report 0 rather than the backbuffer size.
	 */
	public float getWidth() {
		if (screen != null) return super.screen.getWidth();
		return 0;
	}
	
	public float getHeight() {
		if (screen != null) return super.screen.getHeight();
		return 0;
	}
	
	public void popupExitPressed(boolean yes) {
		if (screen != null) super.screen.popupExitPressed(yes);
	}
	
	public void popupCoinCutPressed(boolean yesCutOpponentCoin) {
		if (screen != null) super.screen.popupCoinCutPressed(yesCutOpponentCoin);
	}
	
	public void popupLastOpponentDropPressed(boolean yesDropOpponentCoin) {
		if (screen != null) super.screen.popupLastOpponentDropPressed(yesDropOpponentCoin);
	}
	
	public void popupSelfPlayerDropPressed(boolean yesDropSelfPlayerCoin) {
		if (screen != null) super.screen.popupSelfPlayerDropPressed(yesDropSelfPlayerCoin);
	}
	
	public void popupWhichCoinPressed(boolean yesValidCoinSelection) {
		if (screen != null) super.screen.popupWhichCoinPressed(yesValidCoinSelection);
	}
	
	public void popupCannotMoveCoinPressed() {
		if (screen != null) super.screen.popupCannotMoveCoinPressed();
	}

	public void popupCannotEnterPressed(boolean enter) {
		if (screen != null) super.screen.popupCannotEnterPressed(enter);
	}

	public void emoticonsChosen(int index, int value){
		if (screen != null) super.screen.onlineEventEmoticonsChoosen(index, value);
	}

	public void retireCoin(boolean yes){
		if (screen != null) super.screen.onlineEventRetireCoin(yes);
	}

	public void coinIsChosen(int index){
		if (screen != null) super.screen.onlineEventCoinIsChoosen(index);
	}

	/**
	 * Passes the face value and both points unchanged to the screen's online handler;
	 * autoDiceIsThrown below takes the same arguments but calls a different screen method.
	 */
	public void diceIsThrown(int faceValue, float touchX, float touchY, float fromX, float fromY){
		if (screen != null) super.screen.onlineEventDiceIsThrown(faceValue, touchX, touchY, fromX, fromY);
	}

	public void autoCoinRetired(boolean yes){
		if (screen != null) super.screen.autoCoinRetired(yes);
	}

	public void autoCoinIsChoosen(int index){
		if (screen != null) super.screen.autoCoinIsChoosen(index);
	}

	public void autoDiceIsThrown(int faceValue, float touchX, float touchY, float fromX, float fromY){
		if (screen != null) super.screen.autoDiceIsThrown(faceValue, touchX, touchY, fromX, fromY);
	}

	public void newMessageHasCome(GameData.CoinType playerType, String message) {
		if (screen != null) super.screen.popupNewMessage(playerType, message);
	}

	public void chatStatusHasCome(GameData.CoinType playerType, boolean enable) {
		if(screen != null) super.screen.updateChatStatus(playerType, enable);

	}

	public void emojiReceived(GameData.CoinType playerType, int emojiIndex){
		if (screen != null) super.screen.emojiReceived(playerType, emojiIndex);
	}

	public void opponentPlayerGotDisconnected(int playerIndex){
		if (screen != null) super.screen.onlineEventOpponentGotDisconnected(playerIndex);
	}

	public void selfPlayerGotDisconnected(){
		if (screen != null) super.screen.onlineEventSelfGotDisconnected();
	}

	/**
	 * Avatars load here only after enableAvatars was called; loadAvatars below does the same
	 * without that check.
	 */
	public void allPlayersJoined(){
		if (screen != null) {
			super.screen.onlineEventAllPlayersJoined();

			if (displayAvatars){
				super.screen.loadAvatars();
			}
		}
	}

	public void loadAvatars(){
		if (screen != null){
			super.screen.loadAvatars();
		}
	}


	public void backPressedByUser() {
		if (screen != null) super.screen.backPressedByUser();
	}

	/**
	 * With no screen, the match is reported as not over.
	 */
	public boolean isGameOver() {
		if (screen != null){
			return super.screen.isGameOver();
		}

		return false;
	}

	/**
	 * These board queries return the screen's answer directly with no null check, so they must
	 * only be called once create() has set a screen.
	 */
	public int isThereOpponentCoinsToCut(List<Integer> oppCoinsOnSamePos) {
		return super.screen.isThereOpponentCoinsToCut(oppCoinsOnSamePos);
	}

	public int isThereAnyCoinToLaunch(List<Integer> playerCoins) {
		return super.screen.isThereAnyCoinToLaunch(playerCoins);
	}

	public int isThereAnyCoinsInDanger(List<Integer> playerCoins) {
		return super.screen.isThereAnyCoinsInDanger(playerCoins);
	}
	
	public boolean isCoinSafeToMove(int playerCoinIndex) {
		return super.screen.isCoinSafeToMove(playerCoinIndex);
	}

	public boolean canChaseOpponentCoin(int opponentCoinIndex) {
		return super.screen.canChaseOpponentCoin(opponentCoinIndex);
	}
	
	public int getTrailingCoinIndex(List<Integer> playerCoins) {
		return super.screen.getTrailingCoinIndex(playerCoins);
	}

	public int isThereAnyCoinsToMoveToMountains(List<Integer> playerCoins) {
		return super.screen.isThereAnyCoinsToMoveToMountains(playerCoins);
	}

	public float getPlayerScore(GameData.CoinType playerType) {
		return super.screen.getPlayerScore(playerType);
	}

	public boolean canMoveCoinsForDiceResult(int diceResult) {
		return super.screen.canMoveCoinsForDiceResult(diceResult);
	}

	public boolean hasCurrentPlayerCoinsOnBoard(){
		return super.screen.hasCurrentPlayerCoinsOnBoard();
	}

	public void clockTicked(int value){
		if (screen != null) super.screen.clockTicked(value);
	}

	public void clockTimedOut(){
		if (screen != null) super.screen.clockTimedOut();
	}

	public void devicePaused() {
		if (screen != null) super.screen.devicePaused();
	}

	public void deviceResumed(HashMap playerIDMappings, int selfPlayerID, short deviceID, GameData.CoinType coinType) {
		if (screen != null) super.screen.deviceResumed(playerIDMappings, selfPlayerID, deviceID, coinType);
	}

	public void playerLifeLost(GameData.CoinType exitPlayerType, int currentTurnCoinType) {
		if (screen != null) super.screen.playerLifeLost(exitPlayerType, currentTurnCoinType);
	}

	public void setPlayerConnecting(GameData.CoinType coinType){
		if (screen != null) super.screen.setPlayerConnecting(coinType);
	}
	public void setPlayerConnected(GameData.CoinType coinType, int playerIndex){
		if (screen != null) super.screen.setPlayerConnected(coinType, playerIndex);
	}

	/**
	 * The one bridge that goes outward: it asks the platform listener to fetch emojis instead of
	 * notifying the screen.
	 */
	public void downloadEmoji() {
		this.gameListener.downloadEmojis();
	}

	public void emojiDownloadedSuccessfully(){
		if (screen != null) super.screen.emojisDownloaded();
	}

	public void emojiDownloading(int progressPercentage){
		if (screen != null) super.screen.emojisDownloading(progressPercentage);
	}

	/**
	 * A failed download reaches the screen as progress 0, through the same method that reports
	 * download progress.
	 */
	public void emojiDownloadFailed(){
		if (screen != null) super.screen.emojisDownloading(0);
	}

	public void opponentsSelectedForEmoji(List<String> opponents, int emojiIndex){
		if (screen != null) super.screen.opponentsSelectedForEmoji(opponents, emojiIndex);
	}

	public void enablePlatformIcon(GameData.CoinType playerType, boolean enable){
		if (screen != null) super.screen.enablePlatformIcon(playerType, enable);
	}
	public void displayMessage(String message) {
		if (screen != null) super.screen.displayMessage(message);
	}

}
