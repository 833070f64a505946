/*
 * Test version of the game screen. Each frame it runs the normal game loop, then polls the
 * keyboard and injects the same events that online play would deliver, so remote players can be
 * simulated by key chords. Some chords depend on the popupStatus and gameStatus inherited from the
 * parent class, so dice throws and coin choices fire only while waiting for that opponent. The
 * shortcuts cover disconnects, emoticons, the all-joined signal, dice results and coin choices.
 */
package com.sylanix.games.ludo.main.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.game.LudoGame;

import java.util.ArrayList;
import java.util.List;

public class OnlineTestGameScreen extends GameScreen {

	public OnlineTestGameScreen(LudoGame ludoGame) {
		super(ludoGame);
	}
	
	@Override
	protected void gameLoop(float deltaTime) {

		// The normal update runs first, so the shortcuts act on the status values it leaves for
		// this frame.
		super.gameLoop(deltaTime);

		onlineTestGameLoop(deltaTime);
	}
	
	// Keyboard shortcuts that simulate online events for testing
	private void onlineTestGameLoop(float deltaTime) {

		// Y or N answers the cut prompt for a remote opponent; isKeyPressed fires on every frame
		// the key is held, not just once.
		switch (popupStatus) {
			case POPUP_SHOWING_ONLINE_OPPONENT: {
				if (popupType == PopupTypes.COIN_CUT) {
					if (Gdx.input.isKeyPressed(Keys.Y))
						onlineEventRetireCoin(true);
					else if (Gdx.input.isKeyPressed(Keys.N))
						onlineEventRetireCoin(false);
				}
				break;
			}
			default:
				break;
		}

		// S alone and O+C both trigger the self-disconnect event; isKeyJustPressed fires once per
		// press.
		if (Gdx.input.isKeyJustPressed(Keys.S)){
			onlineEventSelfGotDisconnected();
		}

		// With O held, B, R, G and Y disconnect opponent index 3, 2, 1 and 0 respectively.
		if (Gdx.input.isKeyPressed(Keys.O)){
			if (Gdx.input.isKeyJustPressed(Keys.C)){
				onlineEventSelfGotDisconnected();
			} else if (Gdx.input.isKeyJustPressed(Keys.B)){
				onlineEventOpponentGotDisconnected(3);
			} else if (Gdx.input.isKeyJustPressed(Keys.R)){
				onlineEventOpponentGotDisconnected(2);
			} else if (Gdx.input.isKeyJustPressed(Keys.G)){
				onlineEventOpponentGotDisconnected(1);
			} else if (Gdx.input.isKeyJustPressed(Keys.Y)){
				onlineEventOpponentGotDisconnected(0);
			}
		}

		// E+C plus 1..5 picks a local emoticon by enum order, so Emotion needs at least five
		// values; E with B, R, G or Y plus 1..5 delivers emoticon value 0..4 from player index 3,
		// 2, 1 or 0.
		if (Gdx.input.isKeyPressed(Keys.E)){
			if (Gdx.input.isKeyPressed(Keys.C)){
				if (Gdx.input.isKeyJustPressed(Keys.NUM_1)){
					emoticonSelected(GameEmoticon.Emotion.values()[0]);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_2)){
					emoticonSelected(GameEmoticon.Emotion.values()[1]);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_3)){
					emoticonSelected(GameEmoticon.Emotion.values()[2]);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_4)){
					emoticonSelected(GameEmoticon.Emotion.values()[3]);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_5)){
					emoticonSelected(GameEmoticon.Emotion.values()[4]);
				}
			} else if (Gdx.input.isKeyPressed(Keys.B)){
				if (Gdx.input.isKeyJustPressed(Keys.NUM_1)){
					onlineEventEmoticonsChoosen(3, 0);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_2)){
					onlineEventEmoticonsChoosen(3, 1);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_3)){
					onlineEventEmoticonsChoosen(3, 2);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_4)){
					onlineEventEmoticonsChoosen(3, 3);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_5)){
					onlineEventEmoticonsChoosen(3, 4);
				}
			} else if (Gdx.input.isKeyPressed(Keys.R)){
				if (Gdx.input.isKeyJustPressed(Keys.NUM_1)){
					onlineEventEmoticonsChoosen(2, 0);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_2)){
					onlineEventEmoticonsChoosen(2, 1);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_3)){
					onlineEventEmoticonsChoosen(2, 2);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_4)){
					onlineEventEmoticonsChoosen(2, 3);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_5)){
					onlineEventEmoticonsChoosen(2, 4);
				}
			} else if (Gdx.input.isKeyPressed(Keys.G)){
				if (Gdx.input.isKeyJustPressed(Keys.NUM_1)){
					onlineEventEmoticonsChoosen(1, 0);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_2)){
					onlineEventEmoticonsChoosen(1, 1);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_3)){
					onlineEventEmoticonsChoosen(1, 2);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_4)){
					onlineEventEmoticonsChoosen(1, 3);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_5)){
					onlineEventEmoticonsChoosen(1, 4);
				}
			} else if (Gdx.input.isKeyPressed(Keys.Y)){
				if (Gdx.input.isKeyJustPressed(Keys.NUM_1)){
					onlineEventEmoticonsChoosen(0, 0);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_2)){
					onlineEventEmoticonsChoosen(0, 1);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_3)){
					onlineEventEmoticonsChoosen(0, 2);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_4)){
					onlineEventEmoticonsChoosen(0, 3);
				} else if (Gdx.input.isKeyJustPressed(Keys.NUM_5)){
					onlineEventEmoticonsChoosen(0, 4);
				}
			}
		}

		switch (gameStatus) {
			case GAME_START:
				// Fires the all-joined event on every frame that A is held while the status is
				// GAME_START.
				if (Gdx.input.isKeyPressed(Keys.A)){
					onlineEventAllPlayersJoined();
				}
				break;
			case WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE:
				// D plus a digit throws that face value with fixed touch and origin points. The
				// digit checks are separate ifs, so holding two digits sends two throws in one
				// frame, and holding the keys resends them every frame.
				if (Gdx.input.isKeyPressed(Keys.D)) {
					if (Gdx.input.isKeyPressed(Keys.NUM_1))
						onlineEventDiceIsThrown(1, 185, 636, 210, 690);
					if (Gdx.input.isKeyPressed(Keys.NUM_2))
						onlineEventDiceIsThrown(2, 185, 636, 210, 690);
					if (Gdx.input.isKeyPressed(Keys.NUM_3))
						onlineEventDiceIsThrown(3, 185, 636, 210, 690);
					if (Gdx.input.isKeyPressed(Keys.NUM_4))
						onlineEventDiceIsThrown(4, 185, 636, 210, 690);
					if (Gdx.input.isKeyPressed(Keys.NUM_5))
						onlineEventDiceIsThrown(5, 185, 636, 210, 690);
					if (Gdx.input.isKeyPressed(Keys.NUM_6))
						onlineEventDiceIsThrown(6, 185, 636, 210, 690);
				}
				break;
			case WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN:
				if (Gdx.input.isKeyPressed(Keys.D)) {
					// collect the current player's coin positions in descending order
					List<Integer> areaIndices = new ArrayList<Integer>();
					// Each position is pushed to the front, then one swap pass carries it right
					// past larger values, which keeps the list descending; positions 5, 12, 3 give
					// [5], then [12, 5], then [3, 12, 5], which becomes [12, 5, 3].
					for (int positionIndex : gameBoard.currentPlayer.data.positions) {
						areaIndices.add(0, positionIndex);
						for (int j = 1; j < areaIndices.size(); j++) {
							int leftPosie = j - 1;
							if (areaIndices.get(leftPosie) < areaIndices
									.get(j)) {
								int temp = areaIndices.get(leftPosie);
								areaIndices.set(leftPosie, areaIndices.get(j));
								areaIndices.set(j, temp);
							}
						}
					}

					// Keys 1..4 pick the highest to fourth-highest position and pass that position
					// value, not a slot in positions; key N needs at least N entries in the list.
					if (Gdx.input.isKeyPressed(Keys.NUM_1))
						onlineEventCoinIsChoosen(areaIndices.get(0));
					if (Gdx.input.isKeyPressed(Keys.NUM_2))
						onlineEventCoinIsChoosen(areaIndices.get(1));
					if (Gdx.input.isKeyPressed(Keys.NUM_3))
						onlineEventCoinIsChoosen(areaIndices.get(2));
					if (Gdx.input.isKeyPressed(Keys.NUM_4))
						onlineEventCoinIsChoosen(areaIndices.get(3));
				}
				break;
			default:
				break;

		}
	}
}
