package com.sylanix.apps.ludoorg;
import android.os.Handler;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts a LudoGame and runs private, public and bot matches, receiving callbacks
 * from the game, the Pusher manager and the lounge, chat and emoji popups.
 */
public class PusherActivity extends AndroidApplication implements
		IGameListener, PusherManagerListener, ILoungePopup, IChatPopup,
		IEmojiPopup {

	private LudoApplication ludoApp;
	private LudoGame ludoGame;
	private PusherManager pusherManager;
	private MatchMode matchMode;
	private MatchStatus matchStatus;
	private int roomNo, totalPlayers;

	private boolean isHosting;
	private MatchPlayer currentMatchPlayer;

	private List<MatchPlayer> matchPlayers;

	private LoungePopup loungePopup;

	private CustomPopup rejoiningPopup, alertPopup;
	
	private String oppoObjectId;
	private int oppoCountryId;
	private boolean isTopPlayerMatch;
	private boolean isNewPlayerMatch;
	private List<JSONObject> botRawObjects;

	private boolean checkingNetwork;
	private boolean networkAvailable;
	private int lastEmojiIndex;

	private enum MatchPlayerStatus {
		PLAYING, CONNECTING, AUTO, DISCONNECTED, WON;
	}

	private enum MatchPlayerType {
		PLAYER_SELF, PLAYER_OPPONENT, BOT_SELF, BOT_OPPONENT;
	}

	private enum MatchMode {
		PRIVATE, PUBLIC, BOTS;
	}

	private enum MatchStatus {
		LOUNGE, STARTED, OVER;
	}
	
	/**
	 * Event ids 6, 7 and 8 map to their own endpoints, and any other id falls back to "rolldice".
	 * Being offline skips the request and goes straight to the reconnect flow.
	 */
	private void sendFallbackHttpEventForBots(final int pusherEventID) {
		if (!LudoApplication.isDeviceOnline(PusherActivity.this)) {
			handleSelfPlayerDisconnectionForBotsMatch();
			return;
		}
		String apiName = "";
		switch (pusherEventID) {
		case 6:
			apiName = "rolldice";
			break;
		case 7:
			apiName = "choosecoin";
			break;
		case 8:
			apiName = "retirecoin";
			break;
		default:
			apiName = "rolldice";
			break;
		}

		String fullURL = "http://203.0.113.10:8082/" + apiName;
		AsyncHttpClient client = new AsyncHttpClient();
		// Up to two retries before onFailure hands control to the reconnect flow.
		client.setMaxRetriesAndTimeout(2, 0);
		client.get(PusherActivity.this, fullURL, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// A reconnect popup may be up from an earlier failure, so a successful reply
				// closes it. The response body is ignored and an empty JSONObject is passed on.
				if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
					rejoiningPopup.dismiss();
				}
				pusherHTTPSuccess(pusherEventID, new JSONObject());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				handleSelfPlayerDisconnectionForBotsMatch();
			}

		});
	}
	
	/**
	 * Only one reconnect countdown may run at a time, so this returns if the popup is already
	 * showing.
	 */
	private void handleSelfPlayerDisconnectionForBotsMatch() {
		if (PusherActivity.this.isFinishing()) {
			return;
		}
		if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
			return;
		}
		PusherActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopCounter();
				rejoiningPopup = new CustomPopup(PusherActivity.this, 0, ludoApp.currentTheme);
				rejoiningPopup.show();
				rejoiningPopup.setCancelable(false);
				rejoiningPopup.setTitleText("Poor Internet Connection");
				rejoiningPopup.setMessageText("Attempting to reconnect - 60 secs");
				// Both flags are cleared before counting starts, so a result left over from an
				// earlier round cannot end this one at once.
				checkingNetwork = false;
				networkAvailable = false;
				attemptConnectingForBotsMatch(60, 0);
			}
		});
	}

	/**
	 * Makes one attempt per second, 1000 ms apart, until currentAttemp reaches totalAttemp. At
	 * that point the self player is marked disconnected, but only if the match has started.
	 */
	private void attemptConnectingForBotsMatch(final int totalAttemp, int currentAttemp) {
		if (isFinishing()) {
			return;
		}
		if (currentAttemp >= totalAttemp) {
			if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
				rejoiningPopup.dismiss();
			}
			if (matchStatus == MatchStatus.STARTED) {
				ludoGame.selfPlayerGotDisconnected();
			}
			turnOffTimerAndDisconnect();
		} else {
			// Keeps the turn counter stopped on every tick while the player is offline.
			stopCounter();
			// Shows the seconds left, for example 60 - 0 = 60 on the first tick, then 59, 58 and
			// so on.
			rejoiningPopup.setMessageText("Attempting to reconnect - "
					+ (totalAttemp - currentAttemp) + " secs");
			final int currentAttemp1 = currentAttemp + 1;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (networkAvailable) {
						checkingNetwork = false;
						networkAvailable = false;
						// The flags are reset before handing off, so a later disconnection starts
						// clean. The attempt count is passed on as the time spent offline.
						selfPlayerConnectedForBotsMatch(currentAttemp1);
					} else {
						// Checks the network on attempts 1, 6, 11 and so on. checkingNetwork stops
						// a new check from starting while one is still running.
						if (currentAttemp1 % 5 == 1) {
							if (!checkingNetwork) {
								checkNetwork();
							}
							attemptConnectingForBotsMatch(totalAttemp, currentAttemp1);
						} else {
							attemptConnectingForBotsMatch(totalAttemp, currentAttemp1);
						}
					}
				}
			}, 1000);
		}
	}

	private void selfPlayerConnectedForBotsMatch(int currentAttemp) {
		if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
			rejoiningPopup.dismiss();
		}
		
		// one turn is lost for every ten seconds spent offline
		int totalLossesCount = currentAttemp / 10;
		boolean lostAllLifes = false;
		// Example: reconnecting at attempt 25 gives 25 / 10 = 2 steps. A step costs a life only
		// when it is the self player's turn, and the loop stops once lives reach 0.
		for (int i = 0; i < totalLossesCount; i++) {
			if (currentMatchPlayer.isSelfPlayer()) {
				playerHasLostLife(currentMatchPlayer);
				if (currentMatchPlayer.totalLifesLeft <= 0) {
					lostAllLifes = true;
					break;
				}
			}
			executeNextStepSilently();
		}
		
		if (lostAllLifes) {
			stopCounter();
			informUserAndClose("Turns Lost", "Sorry, all your turns lost and you are disconnected from the match.");
		} else {
			refreshGameScreen();
			kickCounter(30);
		}
	}
	
	/**
	 * Branches are checked in priority order: top player, new player, country, then a specific
	 * opponent id, then the default. oppoCount is totalPlayers - 1, so a 4-player match asks for
	 * 3.
	 */
	private void pullBotsData() {
		try {
			JSONObject targetObject = new JSONObject();
			targetObject.put("oppoCount", totalPlayers - 1);
			if (isTopPlayerMatch) {
				targetObject.put("playerId", ludoApp.selfDOPlayer.objectID);
				targetObject.put("country", -1);
				targetObject.put("totalWins", -1);
				targetObject.put("winsAbove", 300);
				targetObject.put("type", 3);
				sendHttpEventForBots(5, 12, 0, 100, targetObject);
			} else if (isNewPlayerMatch) {
				targetObject.put("playerId", ludoApp.selfDOPlayer.objectID);
				targetObject.put("country", -1);
				targetObject.put("totalWins", 0);
				targetObject.put("winsAbove", -1);
				sendHttpEventForBots(5, 11, 0, 100, targetObject);
			} else if (oppoCountryId > -1){
				targetObject.put("playerId", ludoApp.selfDOPlayer.objectID);
				targetObject.put("country", oppoCountryId);
				targetObject.put("totalWins", -1);
				targetObject.put("winsAbove", -1);
				targetObject.put("type", 3);
				sendHttpEventForBots(5, 10, 0, 100, targetObject);
			} else if (oppoObjectId != null && oppoObjectId.length() > 0){
				targetObject.put("playerId", oppoObjectId);
				sendHttpEventForBots(5, 9, 0, 100, targetObject);
			} else {
				targetObject.put("playerId", ludoApp.selfDOPlayer.objectID);
				targetObject.put("country", -1);
				targetObject.put("totalWins", -1);
				targetObject.put("winsAbove", -1);
				targetObject.put("type", 3);
				sendHttpEventForBots(5, 8, 0, 100, targetObject);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	private void botsDataFetched(JSONObject resp) {
		try {
			JSONArray botsArray = resp.getJSONArray("players");
			// With no players returned, the user waits a random 6–12 s before being offered Wait
			// or Cancel.
			if (botsArray.length() == 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleEmptyBotsFetchEvent();
					}
				}, MathUtils.random(6000, 12000));
			} else {
				for (int i = 0; i < botsArray.length(); i ++){
					botRawObjects.add(botsArray.getJSONObject(i));
				}
				startBotsJoining(MathUtils.random(1500, 3000));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	private void handleEmptyBotsFetchEvent() {
		PusherActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (PusherActivity.this.isFinishing()) {
					return;
				}
				loungePopup.dismiss();
				alertPopup = new CustomPopup(PusherActivity.this, 2, ludoApp.currentTheme);
				alertPopup.setCancelable(false);
				alertPopup.setTitle("Sorry, players not found");
				alertPopup.setMessage("Please wait some more time for the players to join.");
				alertPopup.show();
				alertPopup.setPopupButton(0, "Wait", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertPopup.dismiss();
						// Wait restarts the whole lounge flow, which builds a new lounge popup and
						// fetches bots again.
						gameBoardIsPrepared();
					}
				});
				alertPopup.setPopupButton(1, "Cancel", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertPopup.dismiss();
						finish();
					}
				});
			}
		});
	}

	/**
	 * Joins one bot per tick, taking them in the order the server sent them, with 0.5–2 s between
	 * joins. The match starts once the queue is empty.
	 */
	private void startBotsJoining(int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(botRawObjects.size()>0){
					joinBot(botRawObjects.remove(0));
					startBotsJoining(MathUtils.random(500, 2000));
				} else {
					if (matchMode == MatchMode.PUBLIC) {
						startPublicMatch();
					} else {
						startBotsMatch();
					}
				}
			}
		}, delay);
	}
	
	private void joinBot(final JSONObject obj) {
		final MatchPlayer matchPlayer = new MatchPlayer(false);
		matchPlayer.type = MatchPlayerType.BOT_SELF;
		matchPlayer.setObject(obj);
		matchPlayer.setBotBehavior();
		// The bot must be added before botJoined, so that size() - 1 is the slot of this bot.
		matchPlayers.add(matchPlayer);
		botJoined(matchPlayer);
	}

	private void botJoined(final MatchPlayer matchPlayer) {
		PusherActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loungePopup.playerJoined(matchPlayers.size() -1,
						matchPlayer.name, matchPlayer.avatarURI,
						("http://assets.example/ludo/countries/"+(matchPlayer.country)+".png"), ("wins: "+matchPlayer.totalWins));
				if (matchMode != MatchMode.PRIVATE) {
					loungePopup.setLoungeTitle("Opponents Joining..");
				}
				loungePopup.setLoungeMessage("Your opponents are connecting to the room.");
			}
		});
	}

	private void sendEmoticonForBot(MatchPlayer matchPlayer,
			GameEmoticon.Emotion emoticonIndex) {
		sendEmoticonForBot(matchPlayer, emoticonIndex, 2000, 4000);
	}

	private void sendEmoticonForBot(final MatchPlayer botPlayer,
			final GameEmoticon.Emotion emoticon, final int timeDurationStart,
			final int timeDurationEnd) {
		// Bots that are not PLAYING send nothing.
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created on the UI thread, so the delayed display also runs on the
				// main looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// In BOTS mode the emoticon is shown only locally. Otherwise it is also
						// published to the other players.
						if (matchMode == MatchMode.BOTS) {
							// Bots Match, no need to publish
							showEmoticon(botPlayer.coinType.getValue(),
									emoticon.getValue());
						} else {
							showEmoticon(botPlayer.coinType.getValue(),
									emoticon.getValue());
							publishEmoticon(botPlayer.coinType.getValue(),
									emoticon.getValue());
						}
					}
				}, MathUtils.random(timeDurationStart, timeDurationEnd));
			}
		});
	}

	private void sendEmojiForBot(MatchPlayer matchPlayer, GameData.Emoji emoji) {
		sendEmojiForBot(matchPlayer, emoji, 2000, 4000);
	}

	// Private Methods - Send Emoji for Bots
	private void sendEmojiForBot(final MatchPlayer botPlayer, final GameData.Emoji emoji,
			final int timeDurationStart, final int timeDurationEnd) {
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		// Emojis are skipped entirely when the emoji files are absent.
		if (!ludoGame.data.emojiFilesExist) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ludoGame.emojiReceived(botPlayer.coinType,
								emoji.getValue());
						// Beyond the game's own display, the emoji is recorded, shown and
						// published only in PUBLIC mode.
						if (matchMode == MatchMode.PUBLIC) {
							lastEmojiIndex = emoji.getValue();
							if (matchMode == MatchMode.BOTS) {
								// Bots Match, no need to publish
								showEmoji(botPlayer, lastEmojiIndex);
							} else {
								// Not an Bots Match
								showEmoji(botPlayer, lastEmojiIndex);
								List<String> mChannels = new ArrayList<String>();
								for (MatchPlayer h : matchPlayers) {
									mChannels.add(h.id);
								}
								publishEmoji(botPlayer, lastEmojiIndex,
										mChannels);
							}
						}
					}
				}, MathUtils.random(timeDurationStart, timeDurationEnd));
			}
		});
	}

	private void sendChatForBot(MatchPlayer matchPlayer, String chatMessage) {
		sendChatForBot(matchPlayer, chatMessage, 2000, 4000);
	}

	private void sendChatForBot(final MatchPlayer botPlayer,
			final String chatMessage, final int timeDurationStart,
			final int timeDurationEnd) {
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The typing indicator stays on for the random delay and is turned off when the
				// message is queued.
				updateChatStatus(botPlayer, true);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateChatStatus(botPlayer, false);
						botPlayer.totalTimesChatMessageSent++;
						queueChatMessage(botPlayer, chatMessage);
						if (matchMode != MatchMode.BOTS) {
							List<String> mChannels = new ArrayList<String>();
							for (MatchPlayer playerInfo : matchPlayers) {
								// Only players still PLAYING receive the chat.
								if (playerInfo.status == MatchPlayerStatus.PLAYING) {
									mChannels.add(playerInfo.id);
								}
							}
							publishChatData(botPlayer, chatMessage, mChannels);
						}
					}
				}, MathUtils.random(timeDurationStart, timeDurationEnd));
			}
		});
	}

	private void gameBoardIsPrepared() {
		if (isFinishing()) {
			return;
		}
		// The online check comes before the lounge popup, so an offline device closes without
		// showing it.
		if (!LudoApplication.isDeviceOnline(PusherActivity.this)) {
			informUserAndClose("No Network",
					"Please ensure proper internet on your device and try again.");
			return;
		}
		loungePopup = new LoungePopup(this,this, totalPlayers, ludoApp.currentTheme);
		loungePopup.setCancelable(false);
		loungePopup.show();
		switch (matchMode) {
		case BOTS:
			loungePopup.setLoungeTitle("Connecting..");
			loungePopup.setLoungeMessage("Polling for online players.");
			joinBotsMatch();
			break;
		case PRIVATE:
			loungePopup.setLoungeTitle("Room No: " + roomNo);
			loungePopup.setLoungeMessage("Same Room No should be used.");
			loungePopup.showShareButton();
			loungePopup.showButton("SHARE ROOM NO");
			joinPresenceChannel();
			break;
		case PUBLIC:
			loungePopup.setLoungeTitle("Connecting..");
			loungePopup
					.setLoungeMessage("Please wait as we are connecting to our servers.");
			callRoomer(false);
			break;
		default:
			break;
		}
	}

	private void joinPresenceChannel() {
		// Every player who enters the same room number subscribes to the same presence channel.
		String actChannel = "presence-" + roomNo;
		pusherManager.subscribe(actChannel, isHosting,
				matchMode == MatchMode.PUBLIC);
		pusherManager.bindPresenceEvents();
	}

	private void joinBotsMatch() {
		setBotsMatch();
		// The counter is started before the bot request is sent.
		kickCounter(70);
		sendHttpEvent(4, 13, 50, 100, null);
	}

}
