/*
 * Declares the callbacks a game uses to report turn flow (dice rolls, coin choices, moves,
 * retirements, wins), to request popups and dialogs, and to relay online events such as thrown
 * dice, chosen coins and emojis. Some callbacks carry isSelfPlayer to tell the local player's
 * actions from an opponent's, and isLastUpdate to mark the final call of a sequence.
 */
package com.sylanix.games.ludo.main.utils;

import com.sylanix.games.ludo.main.data.GameData;

import java.util.List;

public interface IGameListener {
	void exitPressed();

	void scoreUpdated(GameData gameData);

	void diceRollStarted(int value, boolean isSelfPlayer);

	void diceIsThrown(int value, boolean isSelfPlayer);

	void coinIsRetired(boolean isSelfPlayer, GameData.CoinType coinType);

	void coinMoveStarted(boolean isSelfPlayer, int index, int value);

	void coinIsMoved(boolean isSelfPlayer, boolean isLastUpdate, int coinIndex, int value);

	void opponentToRollDice(GameData.CoinType coinType, int diceNumber, int diceValue);

	/**
	 * validCoins arrives as a List of Integer, while the dice values come as a plain int array, so
	 * both shapes must be handled.
	 */
	void opponentToChooseCoin(GameData.CoinType coinType, List<Integer> validCoins, int[] diceValues);

	void opponentToRetireCoin(GameData.CoinType opponentCoinType, GameData.CoinType selfColor);

	void showExitPopup();

	void ratingButtonPressed();

	void magicNo3TimesThrown();

	void selfPlayerToChooseCoin(List<Integer> validCoins, int[] diceValues);

	void selfPlayerToRollDice();

	void selfPlayerToCutCoin();

	void playerHasWon(GameData.CoinType coinType, boolean isSelfPlayer, boolean isLastUpdate);

	void gameOver(GameData gameData);

	void statsButtonPressed();

	void screenDimensionsSet(float width, float height);

	void askForOpponentsToSendEmoji(int emojiId);

	void showChatDialog();

	void onlineEventEmojiChosen(int emojiId);

	void onlineEventCoinIsChosen(int coinIndex);

	void onlineEventRetireCoin(boolean isSelfPlayer, GameData.CoinType coinType);

	/**
	 * The start and end coordinates travel with the value, so a receiver has both the result and
	 * the path of the throw.
	 */
	void onlineEventDiceIsThrown(int diceValue, float startX, float startY, float endX, float endY);

	void onlineEventEmoticonsChosen(int coinIndex, int emojiId);

	void downloadEmojis();

	void showLastOpponentDropPopup(int index);

	void showSelfPlayerDropPopup();

	/**
	 * coinCut carries the player's yes or no answer, which showCoinCutPopup asks for.
	 */
	void playerDecidesOnCoinCut(boolean coinCut);

	void showCoinCutPopup();

	void onlinePlayerSelfHasWon(int index);

	void showWhichCoinPopup();

	/**
	 * singleOption lets the popup vary with whether the player has only one choice.
	 */
	void showCannotEnterPopup(boolean singleOption);

	void showCannotMoveCoinPopup();
}
