package com.sylanix.apps.ludoorg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.User;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.DOPlayer;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.PusherHttpListener;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a private room match. The host draws a room number and starts the match, and guests
 * join with that number. Moves are exchanged as numbered sync messages over a Pusher presence
 * channel and replayed into the LibGDX game one at a time.
 */
public class PrivateActivity extends AndroidApplication implements IGameListener,
		PusherManagerListener, PusherHttpListener, IChatPopup, ILoungePopup
{
	// Firebase Analytics for Analysis
	private FirebaseAnalytics mFirebaseAnalytics;


	// The root ludo game from LibGDX
	private LudoGame ludoGame;

	// This is the local variable of the Ludo Application class
	private LudoApplication ludoApp;

	// Manager for handling Pusher operations
	private PusherManager manager;

	// Show Ad on click of back button
	private InterstitialAd interstitialAd;


	// Width and Height ratio of our screen dimension, helps in converting generic dimension values to mobile specific values
	private float widthRatio, heightRatio;

	// Indicates at any point of time which player has the turn to roll dice / move coin
	private MatchPlayer currentPlayer;

	// Just to capture current player object
	private MatchPlayer selfMatchPlayer;

	// A collection of the match players
	private List<MatchPlayer> matchPlayers;

	// Collection of inbound and outbound messages for reordering
	private List<JSONObject> inboundSyncMessagesQueue, outboundMessageQueue;

	// Room no, Total players and synchronisers
	private int totalPlayers, syncMessageId;
	/**
	 * These values go under "messageType" on queued inbound messages and pick the replay branch in
	 * executeSyncMessage. They are separate from the 1 to 5 "type" codes read by
	 * executeOutboundMessagesQueue.
	 */
	private static final int SYNC_MESSAGE_THROW_DICE = 0;
	private static final int SYNC_MESSAGE_CHOOSE_COIN = 1;
	private static final int SYNC_MESSAGE_RETIRE_COIN = 2;
	/**
	 * isSyncMessageGettingExecuted blocks further replays until the game reports the current move
	 * finished. isCoinRetireExecuted marks a retire that came from a replayed message, so
	 * coinIsRetired releases the block only for those.
	 */
	private boolean isSyncMessageGettingExecuted, isCoinRetireExecuted, hasInterstitialAdShown;

	// Stats related data
	private PartStatsData statsPartData;
	/**
	 * Number of players who have won so far in this match. At 0 the next win is the first, and
	 * that win counts the match as played.
	 */
	private int statsTotalPlayersWon;
	/**
	 * Cleared after every dice throw and set after each save, so repeated pause, back and game
	 * over events write dice stats only when something new was counted.
	 */
	private boolean hasDiceStatsDataSaved;
	private StatsPopup statsPopup;

	// Player idleness checking mechanism
	private CustomPopup alertPopup;
	/**
	 * Created on the thread running onCreate, so the idleness callback runs on the main thread.
	 */
	private Handler playerIdlenessHandler;
	private Runnable playerIdlenessMonitor;

	// private room setup information
	private LoungePopup loungePopup;
	/**
	 * Six digits when hosting. When joining it is whatever the intent carried, or 0 if absent. It
	 * also names the presence channel.
	 */
	private int roomNo;
	private boolean asHost;

	// Rejoining handling mechanism
	private String lastRejoinedPlayerId;
	/**
	 * Only the most recent rejoiner is kept, and the drop grace check compares against this single
	 * id.
	 */
	private CustomPopup rejoiningPopup;
	/**
	 * isSelfInitiatedDisconnection lets pusherClientDisconnected tell our own disconnect from a
	 * lost connection. That callback clears it once it has seen it.
	 */
	private boolean isRejoiningInprogress, isSelfInitiatedDisconnection;


	// All our popups
	private CustomPopup coinCutPopup;
	private CustomPopup selfPlayerDropPopup;
	private CustomPopup lastOpponentDropPopup;
	private CustomPopup whichCoinPopup;
	private CustomPopup cannotEnterPopup;
	private CustomPopup cannotMovePopup;


	// All our chat related data
	private ChatPopup chatPopup;
	private List<ChatData> chatMessages;
	/**
	 * One flag per opponent, in the order the opponents appear in matchPlayers.
	 */
	private ArrayList<Boolean> chattingPlayerIndices;
	/**
	 * Set when the signing certificate does not match. While it is true, onResume finishes the
	 * activity.
	 */
	private boolean hasNotCleared;

	// Game data is saved in this before the match gets over so that the moves after the game over gets reverted
	private ShorterGameData duplicateGameData;

	/**
	 * Order matters here. Window features go before super.onCreate, game data is reset before
	 * LudoGame is built from it, and the snapshot for copyDuplicateData is taken before any player
	 * is seated.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		// Set up the window before invoking our super method
		setActivityWindow();
		// requestWindowFeature must run before any content is set, so setActivityWindow comes
		// first.
		super.onCreate(savedInstanceState);

		// Initialise the firebase analytics for our game
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Get the ludo application object instance
		ludoApp = (LudoApplication) getApplication();

		// Reset the game data
		ludoApp.resetGameDataForOnlineMatches();

		// Get the total players that should get joined for this match
		Intent intent = getIntent();
		// This count includes the self player. When hosting, the match starts by itself once
		// matchPlayers reaches it.
		totalPlayers = intent.getIntExtra("totalPlayers", 4);

		// Submit our event to firebase server
		sendFirebaseEvent("private_match");

		// Default is joining
		asHost = intent.getBooleanExtra("asHost", false);
		// libGDX MathUtils.random(int, int) includes both bounds, so a hosted room number is
		// always six digits, from 100000 to 999999.
		if (asHost) {

			// We are making room no up to 6 digits
			roomNo = MathUtils.random(100000, 999999);
		} else {

			// Room no must have been passed
			roomNo = intent.getIntExtra("roomNo", 0);
		}

		// Create a new LibGDX engine for our Ludo Board
		ludoGame = new LudoGame(ludoApp.gameData, true, this);
		ludoGame.displayMetrics = getResources().getDisplayMetrics();
		ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();
		ludoGame.showPlatform = true;

		// Check for avatars setting
		if (ludoApp.getAvatarsPreference()) {

			// Enable avatars, if user wants
			ludoGame.enableAvatars();
		}

		// Populate our self match player with our own details
		selfMatchPlayer = new MatchPlayer(true);
		selfMatchPlayer.isIOS = false;
		selfMatchPlayer.setObject(ludoApp.selfDOPlayer);

		// Instantiate the match players list
		matchPlayers = new ArrayList<>();
		// The self player is always at index 0. Lounge slot 0 relies on this, and startMatch gives
		// index 0 green, so a host always plays green and moves first.
		matchPlayers.add(selfMatchPlayer);

		// Queues for the inbound and outbound messages
		inboundSyncMessagesQueue = new ArrayList<>();
		outboundMessageQueue = new ArrayList<>();

		// Duplicate the default game data with current data
		duplicateGameData = ludoGame.data.getDuplicateData();

		// Stats related initialisation
		statsTotalPlayersWon = 0;
		statsPartData = new PartStatsData();
		hasDiceStatsDataSaved = false;

		// Create empty messages collection before opening the chat popup
		chatMessages = new ArrayList<>();
		// Created this early so chat arriving in the lounge can be queued. Opponent names are
		// filled in only when the match starts.
		chatPopup = new ChatPopup(PrivateActivity.this, PrivateActivity.this, chatMessages, false);
		chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{

				// Dismiss the chat popup
				chatPopup.dismiss();
			}
		});

		// Initialise the Pusher Manager to handle Pusher API events
		manager = new PusherManager(PrivateActivity.this.getContext(), ludoApp.selfDOPlayer, this);
		// HTTP results arrive at the pusherHTTP* methods below, which do nothing.
		manager.setHttpListener(PrivateActivity.this);

		// Create a relative layout view
		RelativeLayout layout = new RelativeLayout(this);
		// The game view is added first so the banner added in createAdView is drawn over it.
		layout.addView(initializeForView(ludoGame));

		// Build and create our banner at the bottom of the game view
		createAdView(layout);

		// Create a interstitial Ad, so that we can use it later
		createInterstitial();

		// Attach our layout
		setContentView(layout);


		// Load the current player leader board score
		if(ludoApp.googleSignInAccount != null) {

			// Load GPGS score
			loadCurrentPlayerLeaderBoardScore();
		}


		// Instantiate our player idleness timer handling mechanism
		playerIdlenessHandler = new Handler();
		// Fires 90 seconds after the last kickTimer, unless turnOffTimer or another kickTimer
		// removes it first.
		playerIdlenessMonitor = new Runnable() {
			@Override
			public void run() {

				// The current player has been idle
				playerTimedOut();
			}
		};

		// Simple anti-cracking technique
		String strCertificateSHA1 = ludoApp.getSHA1Certificate();
		// Compared with equals, so the format and case must match exactly what getSHA1Certificate
		// returns.
		String strRightSHA1 = "FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19";

		// if the app is not signed with the right certificate, user will be redirected to play store
		if(!strCertificateSHA1.equals(strRightSHA1)) {

			// The certificate has been mismatched
			hasNotCleared = true;

			// Report the mismatch to analytics
			sendFirebaseEvent("wrong_certificate");

			// Process by sending the user to Play Store
			Intent playStore = new Intent(Intent.ACTION_VIEW);
			// This opens the store listing. The activity itself closes on its next onResume.
			playStore.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
			startActivity(playStore);
		}
	}

	@Override
	protected void onResume() {

		// If anything illegal happened, close the app
		super.onResume();
		// Checked on every resume, including the first one after onCreate, so a mismatch closes
		// the activity right away.
		if (hasNotCleared == true) {

			// Due to some misuse, the application gets closed
			finish();
		}
	}

	/**
	 * Any exception from normal dispatch is swallowed and the event is reported as handled, so it
	 * never propagates out of this method.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Swallow any exception thrown while dispatching the key event
		try {

			// Normal behaviour
			return super.dispatchKeyEvent(event);
		} catch (Exception ignored) {
		}

		// Treat the event as handled
		return true;
	}

	/**
	 * Logs a SELECT_CONTENT event whose content type names the screen or action.
	 */
	private void sendFirebaseEvent(String contentType) {

		// Send the corresponding analysis event
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	/**
	 * Fullscreen with no title bar. This must run before any content view is set.
	 */
	private void setActivityWindow() {

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Mark the window to show the content in Full screen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Clear the flag that forces the window out of full screen
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Bottom banner spanning the full width, with a transparent background so the board shows
	 * behind it.
	 */
	private void createAdView(RelativeLayout layout) {

		// Instantiate the layout params and instruct last part to stick at bottom and right side
		RelativeLayout.LayoutParams relativeParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// Initialise Ads
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

		// Create a default bottom ad view
		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);

		// Build the ad request
		AdRequest adRequest;

		// Load the ad request and add the ad view to layout
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		layout.addView(adView, relativeParams);

		// Set the ad view to transparent
		adView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Loaded once up front so it can be shown at once when the user leaves or the game ends.
	 */
	private void createInterstitial() {

		// Initialise the interstitial ad
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");

		// Build the ad request
		AdRequest adRequest;

		// Load the ad with standard requirement
		adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// Add event listener to respond to various events of the interstitial ads
		interstitialAd.setAdListener(new AdListener() {
			// Closing the ad finishes the activity only while the game is still on. After game
			// over the activity stays open.
			@Override
			public void onAdClosed() {

				// only if the game is not over, close the activity once the ad is closed
				if (!ludoGame.isGameOver()) {

					// Finish the Android Native activity
					finish();
				}
			}
		});
	}

	/**
	 * Restarts the 90 second idleness deadline for currentPlayer. When called on the UI thread,
	 * runOnUiThread in turnOffTimer runs the removal at once, before the new callback is posted.
	 */
	private void kickTimer() {

		// Offline this inner timer
		turnOffTimer();

		// If there is no response from the current player for 90 seconds, need to declare as disconnected
		playerIdlenessHandler.postDelayed(playerIdlenessMonitor, 60000 + 30000);
	}

	/**
	 * Cancels any pending idleness callback. If none is posted, it does nothing.
	 */
	private void turnOffTimer() {

		// Check for safety
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// remove any event scheduled earlier in idleness handling mechanism
				playerIdlenessHandler.removeCallbacks(playerIdlenessMonitor);
			}
		});
	}

	/**
	 * The player holding the turn when the timer fired is dropped. If that is the self player, the
	 * user is told and the activity closes; an opponent is reported to the game as disconnected.
	 * Nothing happens once the game is over or the activity is finishing.
	 */
	private void playerTimedOut() {

		// Handle the time out on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// only if this happens in the middle of the game and the activity is not finishing
				if (!ludoGame.isGameOver() && !PrivateActivity.this.isFinishing()) {

					// Know which player needs to be eliminated
					currentPlayer.isDisconnected = true;
					// isDisconnected is set before the branch, so either way chat stops addressing
					// this player.
					if (currentPlayer.isSelfPlayer) {

						// We have no choice, close down the application
						String title = "You are disconnected";
						String message = "As you are idle for a moment during your turn, you are forced out from the challenge.";
						informUserAndClose(title, message);
					} else {

						// Inform the game about the disconnected opponent
						ludoGame.opponentPlayerGotDisconnected(currentPlayer.coinType.getValue());
					}
				}
			}
		});
	}

	/**
	 * Stats are saved here because the activity may be killed while in the background.
	 */
	@Override
	protected void onPause() {

		// Save stats of the game data
		saveDiceOutcomesStatsData();
		super.onPause();
	}

	/**
	 * Back closes the topmost popup first. Only with no popup open does it exit (after game over)
	 * or hand the press to the game to show its exit popup.
	 */
	@Override
	public void onBackPressed() {

		// Save stats of the game data
		saveDiceOutcomesStatsData();

		// Check whether the chat popup is in showing state and need to hide it in this event
		if (chatPopup != null && chatPopup.isShowing()) {

			// Hide the chat popup and reset it
			chatPopup.dismiss();
		} else if (statsPopup != null && statsPopup.isShowing()) {

			// Hide the stats dialog
			statsPopup.dismiss();
			// Dropped so the next press of the stats button builds a new StatsPopup with current
			// data.
			statsPopup = null;
		} else if (ludoGame.isGameOver()) {

			// Handle the user back click
			handleUserExit();
		} else {

			// Invoke exit popup
			ludoGame.backPressedByUser();
		}
	}

	/**
	 * Runs on the UI thread because handleUserExit may show an ad and finish the activity.
	 */
	@Override
	public void exitPressed() {

		// Exit on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Save stats of the game data and leave
				saveDiceOutcomesStatsData();
				handleUserExit();
			}
		});
	}

	/**
	 * The user is marked as rated as soon as the store opens, whether or not a rating is left.
	 */
	@Override
	public void ratingButtonPressed() {

		// Submit our event to firebase server
		sendFirebaseEvent("game_screen_rating");

		// Send the user to the Play Store page of this app
		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(rateIntent);

		// Remember that the user has rated
		ludoApp.setUserRated();
	}

	@Override
	public void showChatDialog() {

		// Show the chat popup on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatPopup.show();
			}
		});
	}

	/**
	 * Closing the chat relabels every stored message as older, so reopening it does not show stale
	 * "Just now" times.
	 */
	@Override
	public void chatCloseButtonPressed(ChatPopup dialog) {

		// Hide the chat popup box
		dialog.dismiss();

		// Update the chat data things
		for(ChatData chatData: chatMessages) {

			// Mark the messages as older ones
			chatData.time = "Few mins ago";
		}
	}

	/**
	 * The message is stored locally first, then sent only to ticked opponents who are still
	 * connected. With an empty checkStates list it stays local.
	 */
	@Override
	public void chatMessageSent(ArrayList<Boolean> checkStates, String message, int selfPlayerIndex) {

		// Total times chat message sent usage
		selfMatchPlayer.totalTimesMessagesSent++;

		// Mark which players are going to be the part of this chat communication
		chattingPlayerIndices = checkStates;

		// persist the message in our chat collection of messages
		ChatData chatData = new ChatData(ludoApp.selfDOPlayer.playerName, message, "Just now", ludoApp.selfDOPlayer.getAvatarImageURI(ludoApp.getLastSetDOAvatarType()), true);
		// Queued locally even when nobody receives it.
		queueChatMessage(chatData);

		// Publish the message only when there are recipients
		if (chattingPlayerIndices.size() > 0) {

			// Reset the idleness from being a chat sender
			if (currentPlayer.isSelfPlayer) {

				// Kick the timer to accommodate some more time
				kickTimer();
			}

			// make sure to run the request on UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Keep the message in a proper format, "..." is to make user understand the message is getting truncated
					try {

						// We should publish the chat message to all assigned recipients
						JSONObject messageInfo = new JSONObject();
						String sendableMessage = message;
						// Long messages are cut to 512 characters plus "...", so the body is at
						// most 515 characters before the "name: " prefix is added.
						if (message.length() > 512) {
							sendableMessage = message.substring(0, 512) + "...";
						}

						// Create a message structured like 'sender: blah blah blah'
						sendableMessage = ludoApp.selfDOPlayer.playerName + ": " + sendableMessage;
						// The receiver strips everything up to the first colon, which removes this
						// name prefix on arrival.
						messageInfo.put("message", sendableMessage);
						messageInfo.put("playerId", ludoApp.selfDOPlayer.objectID);

						// Build our player indices to determine the recipients of the message
						JSONArray recipients = new JSONArray();
						MatchPlayer opponentMatchPlayer;

						// Filter all players from self player
						List<MatchPlayer> opponentMatchPlayers = new ArrayList<>();
						// Opponents are taken in matchPlayers order, and index i of checkStates
						// refers to the i-th of them. The opponent order given to chatPopup.init
						// must therefore follow the same order.
						for (MatchPlayer matchPlayer : matchPlayers) {
							if (!matchPlayer.isSelfPlayer) {

								// This is not the self player
								opponentMatchPlayers.add(matchPlayer);
							}
						}

						// Collect only the assigned players from the players list
						for (int i = 0; i < chattingPlayerIndices.size(); i++) {

							// Check the recipient flag state
							if (chattingPlayerIndices.get(i)) {

								// Add the recipients list
								opponentMatchPlayer = opponentMatchPlayers.get(i);

								// Only if recipient is still in the match
								if (!opponentMatchPlayer.isDisconnected) {

									// This player is still in play
									recipients.put(opponentMatchPlayer.id);
								}
							}
						}

						// Add a JSON tag name for assigned recipients
						messageInfo.put("recipients", recipients);

						// Keep publishing the event to Pusher server
						if (manager.hasConnected()) {

							// Publish the message directly
							manager.publishChatEvent(messageInfo);
						} else {

							// Add the message to queue for later publishing
							messageInfo.put("type", 4);
							outboundMessageQueue.add(messageInfo);
						}
					} catch (JSONException e) {

						// We are unable to build the JSON message properly
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Leaving the lounge ends the activity through the same path as any other exit.
	 */
	@Override
	public void loungeCloseButtonPressed(LoungePopup dialog) {

		// User just returns to homepage
		dialog.dismiss();
		handleUserExit();
	}

	/**
	 * Only the bare room number is shared, as plain text.
	 */
	@Override
	public void loungeShareRoomNo() {

		// Run this operation on main app thread to facilitate the current Android Activity instance to pick the new intent
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Invoke the system Share functionality to handover the room no to friends
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Private Match - Room No");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(roomNo));
				startActivity(Intent.createChooser(sharingIntent, "Ludo Classic Online"));
			}
		});
	}

	/**
	 * The host may start with fewer than totalPlayers; startMatch seats whoever has joined.
	 */
	@Override
	public void loungeStartMatchPressed(LoungePopup dialog) {

		// User just start the match irrespective of joined players
		startPrivateHostMatch();
	}

	/**
	 * The opponent whose turn it is becomes currentPlayer and gets a fresh 90 second window. The
	 * same applies to the two opponent callbacks below.
	 */
	@Override
	public void opponentToRollDice(GameData.CoinType coinType) {

		// Derive the player and start player's timer
		currentPlayer = getMatchPlayer(coinType);

		// Start or reset the timer for this player
		kickTimer();
	}

	@Override
	public void opponentToChooseCoin(GameData.CoinType coinType, List<Integer> legalIndices, int[] coinIndices) {

		// Derive the player and start the timer
		currentPlayer = getMatchPlayer(coinType);

		// Start or reset the timer for this player
		kickTimer();
	}

	@Override
	public void opponentToRetireCoin(GameData.CoinType coinType, GameData.CoinType killedCoinType) {

		// Derive the player and start the timer
		currentPlayer = getMatchPlayer(coinType);

		// Start or reset the timer for this player
		kickTimer();
	}

	/**
	 * Our own turns are timed the same way. If the timer fires on our turn, playerTimedOut closes
	 * the activity.
	 */
	@Override
	public void selfPlayerToRollDice() {

		// Make self player as current player
		currentPlayer = selfMatchPlayer;

		// Start or reset the timer for this player
		kickTimer();
	}

	@Override
	public void selfPlayerToChooseCoin() {

		// Make self player as current player
		currentPlayer = selfMatchPlayer;

		// Start or reset the timer for this player
		kickTimer();
	}

	@Override
	public void selfPlayerToCutCoin() {

		// Make self player as current player
		currentPlayer = selfMatchPlayer;

		// Start or reset the timer for this player
		kickTimer();
	}

	/**
	 * Skipped silently when not signed in to Google Play Games.
	 */
	@Override
	public void magicNo3TimesThrown() {

        // Avoid null condition for Google Play Sign in
        if(ludoApp.googleSignInAccount != null) {

            // Set the achievement for user throwing 3 times magic number
            Games.getAchievementsClient(this, ludoApp.googleSignInAccount)
                    .unlock(getString(R.string.achievement_magic_magnet));
        }
	}

	@Override
	public void playerDecidesOnCoinCut(boolean choice) {

		// Unlock the set of achievements for this user in relation with his decision
		ludoApp.unlockAchievementsForCoinCut(choice);
	}

	/**
	 * The popup cannot be cancelled, so one of its buttons always answers the game. Close and No
	 * resume the game; Yes exits.
	 */
	@Override
	public void showExitPopup() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ExitPopup exitPopup = new ExitPopup(PrivateActivity.this);
				exitPopup.setCancelable(false);
				exitPopup.show();

				// handle the various button functionalities of the exit popup dialog
				exitPopup.setCloseButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// close this running dialog box and revert the state to un-paused, so that we continue with the same game
						exitPopup.dismiss();

						// We are going to continue the game, so mark false against the exit popup
						ludoGame.popupExitPressed(false);
					}
				});
				exitPopup.setYesButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// hide the dialog and leave the game
						exitPopup.dismiss();

						// Close the game
						ludoGame.popupExitPressed(true);
					}
				});
				exitPopup.setNoButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitPopup.dismiss();

						// Resume the game
						ludoGame.popupExitPressed(false);
					}
				});

				// Wire up the promo apps buttons
				exitPopup.setPromoAppButton(0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Redirect to play store for this promoting app
						promoAppPressed(0);
					}
				});
				exitPopup.setPromoAppButton(1, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Redirect to play store for this promoting app
						promoAppPressed(1);
					}
				});
				exitPopup.setPromoAppButton(2, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Redirect to play store for this promoting app
						promoAppPressed(2);
					}
				});
				exitPopup.setPromoAppButton(3, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Redirect to play store for this promoting app
						promoAppPressed(3);
					}
				});
			}
		});
	}

	/**
	 * Not cancellable, so the game always receives a yes or no answer.
	 */
	@Override
	public void showCoinCutPopup() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the two button popup
				coinCutPopup = new CustomPopup(PrivateActivity.this, 2);
				coinCutPopup.setCancelable(false);
				coinCutPopup.setTitle("Coin Cut");
				coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
				coinCutPopup.show();

				// Set the yes button
				coinCutPopup.setPopupButton(0, "Yes", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// close this running dialog box
						coinCutPopup.dismiss();

						// and declare the decision
						ludoGame.popupCoinCutPressed(true);
					}
				});

				// Set the no button
				coinCutPopup.setPopupButton(1, "No", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// hide the dialog
						coinCutPopup.dismiss();

						// and declare the decision
						ludoGame.popupCoinCutPressed(false);
					}
				});
			}
		});
	}

	/**
	 * The score is read before the message is set, so the text can promise the win. At 33 or more
	 * the win is saved right away, counting notifiedAndroidPlayers.
	 */
	@Override
	public void showLastOpponentDropPopup(int notifiedAndroidPlayers) {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the two button popup
				lastOpponentDropPopup = new CustomPopup(PrivateActivity.this, 2);
				lastOpponentDropPopup.setCancelable(false);
				lastOpponentDropPopup.setTitle("Opponent Dropped");

				// Get the score of this player
				selfMatchPlayer.score = ludoGame.getPlayerScore(selfMatchPlayer.coinType);
				if (selfMatchPlayer.score >= 33) {

					// the player is given the winning score, save it and mention it in the dialog box
					savePlayerScore(notifiedAndroidPlayers);
					lastOpponentDropPopup.setMessage("All your opponents got dropped from match, You will be given the winning score. \nDo you want to continue the same match with Android?");
				} else {

					// we might win, depending on Androids' moves
					lastOpponentDropPopup.setMessage("All your opponents got dropped from match. \nDo you want to continue the same match with Android?");
				}
				lastOpponentDropPopup.show();

				// Set the continue button
				lastOpponentDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
					// Both buttons stop the idleness timer, because no online opponent is left to
					// time.
					@Override
					public void onClick(View v) {

						// Turn off the timer as well
						turnOffTimer();

						// close this running dialog box
						lastOpponentDropPopup.dismiss();

						// and declare the decision
						ludoGame.popupLastOpponentDropPressed(true);
					}
				});

				// Set the exit button
				lastOpponentDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Turn off the timer as well
						turnOffTimer();

						// hide the dialog
						lastOpponentDropPopup.dismiss();

						// and declare the decision
						ludoGame.popupLastOpponentDropPressed(false);
					}
				});
			}
		});
	}

	/**
	 * Offered when our own connection dropped. The game decides what Continue and Exit do.
	 */
	@Override
	public void showSelfPlayerDropPopup() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the two button popup
				selfPlayerDropPopup = new CustomPopup(PrivateActivity.this, 2);
				selfPlayerDropPopup.setCancelable(false);
				selfPlayerDropPopup.setTitle("Internet Problem");
				selfPlayerDropPopup.setMessage("You are dropped from the match. Do you want to continue the same match with Android?");
				selfPlayerDropPopup.show();

				// Set the continue button
				selfPlayerDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// close this running dialog box
						selfPlayerDropPopup.dismiss();

						// and declare the decision
						ludoGame.popupSelfPlayerDropPressed(true);
					}
				});

				// Set the exit button
				selfPlayerDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// hide the dialog
						selfPlayerDropPopup.dismiss();

						// and declare the decision
						ludoGame.popupSelfPlayerDropPressed(false);
					}
				});
			}
		});
	}

	/**
	 * The game receives true for place 1 and false for place 53.
	 */
	@Override
	public void showWhichCoinPopup() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the two button popup
				whichCoinPopup = new CustomPopup(PrivateActivity.this, 2);
				whichCoinPopup.setCancelable(false);
				whichCoinPopup.setTitle("Which coin?");
				whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
				whichCoinPopup.show();

				// Set the place 1 button
				whichCoinPopup.setPopupButton(0, "Place 1", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// close this running dialog box
						whichCoinPopup.dismiss();

						// and declare the decision
						ludoGame.popupWhichCoinPressed(true);
					}
				});

				// Set the place 53 button
				whichCoinPopup.setPopupButton(1, "Place 53", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// hide the dialog
						whichCoinPopup.dismiss();

						// and declare the decision
						ludoGame.popupWhichCoinPressed(false);
					}
				});
			}
		});
	}

	@Override
	public void showCannotMoveCoinPopup() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the single button popup
				cannotMovePopup = new CustomPopup(PrivateActivity.this, 1);
				cannotMovePopup.setCancelable(false);
				cannotMovePopup.setTitle("Cannot Move");
				cannotMovePopup.setMessage("You cannot move the selected coin, choose some other coin please.");
				cannotMovePopup.show();

				// Set the OK button
				cannotMovePopup.setPopupButton(0, "OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// close this running dialog box
						cannotMovePopup.dismiss();

						// and declare the decision
						ludoGame.popupCannotMoveCoinPressed();
					}
				});
			}
		});
	}

	/**
	 * With options, Continue sends true and Cancel sends false. Without options, the single OK
	 * button sends true.
	 */
	@Override
	public void showCannotEnterPopup(boolean hasOptions) {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Create an instance of the two button popup
				cannotEnterPopup = new CustomPopup(PrivateActivity.this, 2);
				cannotEnterPopup.setCancelable(false);
				cannotEnterPopup.setTitle("Cannot Enter");
				cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");
				cannotEnterPopup.show();

				// Set the buttons based on the available options
				if (hasOptions) {

					// setup the button accordingly
					cannotEnterPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// hide the dialog
							cannotEnterPopup.dismiss();

							// declare the choice
							ludoGame.popupCannotEnterPressed(true);
						}
					});

					// Set the cancel button
					cannotEnterPopup.setPopupButton(1, "Cancel", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// hide the dialog
							cannotEnterPopup.dismiss();

							// declare the choice
							ludoGame.popupCannotEnterPressed(false);
						}
					});
				} else {

					// Set the OK button
					cannotEnterPopup.setPopupButton(0, "OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// hide the dialog
							cannotEnterPopup.dismiss();

							// declare the choice
							ludoGame.popupCannotEnterPressed(true);
						}
					});
				}
			}
		});
	}

	/**
	 * Acts only on a reconnection. It flushes queued outbound messages, then asks the server for
	 * sync messages after syncMessageId so missed moves fill the inbound queue.
	 */
	@Override
	public void pusherClientConnected() {

		// All actions related with dialog should run in main activity
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRejoiningInprogress) {

					// Dismiss the rejoining popup as we have now got accessible
					if (rejoiningPopup != null && rejoiningPopup.isShowing()) {

						// We are online, now
						rejoiningPopup.dismiss();
					}

					// Check whether we have messages queued in outbound queue and if so, send them to server
					if (outboundMessageQueue.size() > 0) {

						// We have messages in queue, execute it now
						executeOutboundMessagesQueue();
					}

					// We have been disconnected for some time and needs to fetch any missing sync messages
					manager.fetchCacheMessages(roomNo, syncMessageId);
					// Cleared here, which lets rejoinPusherChannel attempt another join if the
					// link drops again later.
					isRejoiningInprogress = false;
				}
			}
		});
	}

	/**
	 * Not run on the UI thread. It only sets the flag that pusherClientConnected and
	 * rejoinPusherChannel read.
	 */
	@Override
	public void pusherClientReconnecting() {

		// We are having unstable internet connection, mark that a rejoin is in progress
		isRejoiningInprogress = true;
	}

	/**
	 * A disconnect we caused ourselves is absorbed once. Otherwise, in the lounge the user is told
	 * and sent home, mid-game a 60 second reconnection loop starts, and after game over nothing
	 * happens.
	 */
	@Override
	public void pusherClientDisconnected() {

		// Check if we are in the middle of a game and decide for a reconnection
		if (isSelfInitiatedDisconnection) {

			// We cleanly disconnected our pusher channel
			isSelfInitiatedDisconnection = false;
		} else {

			// Let's try to reconnect the match, when we are in the middle of the game or in a room that it is going to start
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loungePopup.isShowing()) {

						// Inform the user that we have issue with our internet connectivity and take him back to home screen
						String title = "Internet Error";
						String message = "Sorry, we are not able to reach the server. Please ensure proper internet connection and try again.";

						// Run same kind of procedure to enforce user to see the message
						alertUser(false, title, message, new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// Close the lounge popup
								loungePopup.dismiss();
								handleUserExit();
							}
						});
					} else {

						// Problem happened from the Pusher end
						if (!ludoGame.isGameOver()) {

							// attempt to rejoin to Pusher channel
							isRejoiningInprogress = false;

							// Inform the user and start the rejoining attempts
							String title = "Sloppy Internet Connection";
							String message = "We are having trouble connecting to the match. Please ensure proper internet connection in your device.";
							// The in-progress flag is reset just before this, so the loop's first
							// rejoin attempt, on the third tick, is not blocked.
							informUserForReconnection(title, message);
							rejoinPusherChannel(0);
						}
					}
				}
			});
		}
	}

	/**
	 * Shown when the room cannot be joined. The user must acknowledge it and then leaves.
	 */
	@Override
	public void pusherAuthFailed() {

		// Run the operation on main UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Inform the user and exit
				String title = "Error";
				String message = "Either the match is already started or not available at all. Please try again with proper room no.";

				// Run same kind of procedure to enforce user to see the message
				alertUser(false, title, message, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Close the lounge popup
						loungePopup.dismiss();
						handleUserExit();
					}
				});
			}
		});
	}

	@Override
	public void pusherConnectionError() {

		// Run the operation on main UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Inform the user and exit
				String title = "Error";
				String message = "Sorry, we are not able to reach the server. Please try again after sometime.";

				// Run same kind of procedure to enforce user to see the message
				alertUser(false, title, message, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Close the lounge popup
						loungePopup.dismiss();
						handleUserExit();
					}
				});
			}
		});
	}

	/**
	 * Self always takes lounge slot 0. A guest then adds the members already in the channel;
	 * players who join later arrive through pusherOpponentSubscribed.
	 */
	@Override
	public void pusherPresenceSelfSubscribed(final PresenceChannel channel) {

		// We have subscribed to the presence channel
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Add self player to lounge popup
				loungePopup.playerJoined(0, ludoApp.selfDOPlayer.playerName, ludoApp.selfDOPlayer.getAvatarImageURI(ludoApp.getLastSetDOAvatarType()), ludoApp.selfDOPlayer.getFlagImageURI(), "wins: " + ludoApp.selfDOPlayer.totalWins);

				// As a guest, add the players already present in the channel
				if (!asHost) {
					addChannelPlayers(channel);
				}
			}
		});
	}

	/**
	 * A join while the lounge is showing seats the opponent. A join after the lounge has closed is
	 * treated as a rejoin and cancels that player's pending drop.
	 */
	@Override
	public void pusherOpponentSubscribed(final String roomNo, final User user) {

		// An opponent has joined the room
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Check when user has joined the room
				if (loungePopup.isShowing()) {

					// User is still in lounge, so proceed with early joining
					addOpponentToMatch(user);
				} else {

					// The opponent has rejoined during the match
					lastRejoinedPlayerId = user.getId();
				}
			}
		});
	}

	/**
	 * In the lounge a leaving player is removed at once. Mid-game the drop waits 15 seconds and is
	 * skipped if the same user rejoined in the meantime. After game over the leave is ignored.
	 */
	@Override
	public void pusherOpponentUnsubscribed(final String channelName, final User user) {

		// An opponent has left the room
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Initially, this is same as the exit scenario
				if (loungePopup.isShowing()) {

					// User is still in lounge, so drop him from the lounge
					MatchPlayer matchPlayer = getMatchPlayer(user.getId());
					// The index is read before remove, because removal shifts later players down.
					loungePopup.playerDropped(matchPlayers.indexOf(matchPlayer));

					// Remove the player reference
					matchPlayers.remove(matchPlayer);
				} else {

					// User once started playing may still rejoin, so allow him 15 seconds time to do so
					if (!ludoGame.isGameOver()) {

						// Wait for 15 seconds for user to come back
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								// Check whether same user recently rejoined
								if (lastRejoinedPlayerId == null || !lastRejoinedPlayerId.equals(user.getId())) {

									// We can proceed with dropping the player
									matchPlayerDropped(user);
								}
							}
						}, 15000);
					}
				}
			}
		});
	}

	/**
	 * The host has already started the match in startPrivateHostMatch, so only guests act on this
	 * event. The colour ids come from the host's seating.
	 */
	@Override
	public void pusherMatchStartReceived(final JSONObject object) {

		// We are about to start the match, react to it
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Whether time to start the match
				try {

					// Only guests start the match on this event
					if (!asHost) {

						// Start the match
						startPrivateGuestMatch(object.getString("greenPlayerId"), object.getString("redPlayerId"), object.getString("bluePlayerId"), object.getString("yellowPlayerId"));
					}
				} catch (JSONException e) {

					// Unable to get the player ids
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * An opponent's move stops the idleness timer until the game asks for the next turn. The move
	 * goes through the ordered inbound queue rather than straight to the game.
	 */
	@Override
	public void pusherDiceThrownReceived(final JSONObject object) {

		// An opponent has thrown the dice
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// We have obtained dice thrown event and resetting the idle timer
				turnOffTimer();
				newSyncMessageReceived(SYNC_MESSAGE_THROW_DICE, object);
			}
		});
	}

	@Override
	public void pusherCoinChosenReceived(final JSONObject object) {

		// An opponent has chosen a coin
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// We have obtained coin choose event and resetting the idle timer
				turnOffTimer();
				newSyncMessageReceived(SYNC_MESSAGE_CHOOSE_COIN, object);
			}
		});
	}

	@Override
	public void pusherCoinRetiredReceived(final JSONObject object) {

		// An opponent has retired a coin
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// We have obtained coin retire event and resetting the idle timer
				turnOffTimer();
				newSyncMessageReceived(SYNC_MESSAGE_RETIRE_COIN, object);
			}
		});
	}

	/**
	 * Only messages that list our objectID in "recipients" are kept. Messages from senders not in
	 * matchPlayers are ignored.
	 */
	@Override
	public void pusherChatDataReceived(final JSONObject object) {

		// A chat message has arrived
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Strip the sender prefix from the message
					String message = object.getString("message");
					int index = message.indexOf(":");
					// Removes the "name: " prefix added by the sender. The text is left whole when
					// there is no colon, when the colon is the first character, or when nothing
					// follows it.
					if (index > 0 && (index + 1) < message.length()) {

						// Get the substring out of this
						message = message.substring(index + 1).trim();
					}

					// Check whether I am one of the recipients
					boolean hasUserMessageParticipation = false;
					JSONArray recipientsJsonArray = object.getJSONArray("recipients");
					for (int i = 0; i < recipientsJsonArray.length(); i++) {
						if (ludoApp.selfDOPlayer.objectID.equals(recipientsJsonArray.getString(i))) {

							// I am part of the chat room
							hasUserMessageParticipation = true;
							break;
						}
					}

					// This message is targeted at me
					if (hasUserMessageParticipation) {

						// Fetch the senders information
						MatchPlayer matchPlayer = getMatchPlayer(object.getString("playerId"));
						if (matchPlayer != null) {

							// only if the chat popup is not showing
							if (!chatPopup.isShowing()) {

								// if chat dialog is not open, show the incoming message on UI while in play
								ludoGame.newMessageHasCome(matchPlayer.coinType, message);
							}

							// Keep the message in repository now
							ChatData chatData = new ChatData(matchPlayer.name, message, "Just now", matchPlayer.avatarURI, false);
							queueChatMessage(chatData);

							// Reset the idleness from being a chat receiver
							if (matchPlayer == currentPlayer) {

								// Restart the idleness timer
								kickTimer();
							}
						}
					}
				} catch (JSONException e) {

					// Issue with JSON message
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A chat or emoticon from the player whose turn it is counts as activity and restarts the
	 * timer.
	 */
	@Override
	public void pusherEmoticonReceived(final JSONObject object) {

		// A user has chosen an emotion to send
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Display the chosen emotion on the board
					ludoGame.emoticonsChosen(object.getInt("playerIndex"), object.getInt("emotion"));

					// Reset the idleness from being a emotion sender
					MatchPlayer matchPlayer = getMatchPlayer(object.getString("playerId"));
					if (matchPlayer != null && matchPlayer == currentPlayer) {

						// Restart the idleness timer
						kickTimer();
					}
				} catch (JSONException e) {

					// Issue with JSON message
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs only after the board reports its dimensions, so the lounge and the channel join wait
	 * for the game to be ready.
	 */
	private void gameBoardIsPrepared() {

		// if it comes to this stage, decide lounge behaviour based on the players count
		loungePopup = new LoungePopup(this, PrivateActivity.this, totalPlayers != 2);
		loungePopup.setCancelable(false);
		loungePopup.show();

		// Customize the lounge popup
		loungePopup.setLoungeTitle("Room No: " + roomNo);
		loungePopup.setLoungeMessage("Please ensure your friends are joining the private match with the given room no.");
		loungePopup.showShareButton();
		loungePopup.showButton("SHARE ROOM NO");

		// Join private channel, if you are in the private match
		joinPrivateChannel(false);
	}

	/**
	 * Pusher presence channels need the "presence-" prefix, and every player in a room joins the
	 * same channel name.
	 */
	private void joinPrivateChannel(boolean isRejoin) {

		// Join the presence channel
		manager.subscribe2PresenceChannel("presence-" + roomNo, asHost, isRejoin);
		manager.bindPresenceEvents();
	}

	/**
	 * Rebuilds matchPlayers in green, red, blue, yellow order from the host's ids, leaving out any
	 * player whose id matches no colour. Opponents for the chat popup are taken in colour order,
	 * after the rebuild.
	 */
	private void startPrivateGuestMatch(String greenPlayerId, String redPlayerId, String bluePlayerId, String yellowPlayerId) {
		MatchPlayer greenPlayer = null, redPlayer = null, bluePlayer = null, yellowPlayer = null, anyMatchPlayer = null, another = null, others = null;

		// Find the players of each colour
		for (MatchPlayer matchPlayer : matchPlayers) {
			// A null or unmatched id leaves that colour empty.
			if (greenPlayerId != null && matchPlayer.id.equals(greenPlayerId)) {
				greenPlayer = matchPlayer;
			}
			if (redPlayerId != null && matchPlayer.id.equals(redPlayerId)) {
				redPlayer = matchPlayer;
			}
			if (bluePlayerId != null && matchPlayer.id.equals(bluePlayerId)) {
				bluePlayer = matchPlayer;
			}
			if (yellowPlayerId != null && matchPlayer.id.equals(yellowPlayerId)) {
				yellowPlayer = matchPlayer;
			}
		}

		// Clear and have them in the collection in a correct format
		matchPlayers.clear();
		if (greenPlayer != null) {
			matchPlayers.add(greenPlayer);
		}
		if (redPlayer != null) {
			matchPlayers.add(redPlayer);
		}
		if (bluePlayer != null) {
			matchPlayers.add(bluePlayer);
		}
		if (yellowPlayer != null) {
			matchPlayers.add(yellowPlayer);
		}

		// Find the opponents in colour order, the same order chat recipients are read in
		for (MatchPlayer matchPlayer : matchPlayers) {
			if (!matchPlayer.isSelfPlayer) {
				if (anyMatchPlayer == null) {

					// First opponent
					anyMatchPlayer = matchPlayer;
				} else if (another == null) {

					// Second opponent
					another = matchPlayer;
				} else if (others == null) {

					// Third opponent
					others = matchPlayer;
				}
			}
		}

		// Close the lounge
		loungePopup.dismiss();

		// Arrange the coins of the players
		handleJoinedMatchPlayer(greenPlayer, GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
		handleJoinedMatchPlayer(redPlayer, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
		handleJoinedMatchPlayer(bluePlayer, GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
		handleJoinedMatchPlayer(yellowPlayer, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

		// based on number of the players, initialise the chat popup
		switch (matchPlayers.size()) {
			case 2:

				// Initialise the chat popup with one player
				chatPopup.init(anyMatchPlayer.name, anyMatchPlayer.coinType.getValue(), "", -1, "", -1);
				break;
			case 3:

				// Initialise the chat popup with two players
				chatPopup.init(anyMatchPlayer.name, anyMatchPlayer.coinType.getValue(), another.name, another.coinType.getValue(), "", -1);
				break;
			case 4:

				// Initialise the chat popup with three players
				chatPopup.init(anyMatchPlayer.name, anyMatchPlayer.coinType.getValue(), another.name, another.coinType.getValue(), others.name, others.coinType.getValue());
				break;
		}


		// Set the starter
		currentPlayer = greenPlayer;

		// This is a online match
		ludoGame.isOnlineMatch = true;

		// Start the match at GDX
		ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
		// Green always moves first, as on the host.
		ludoGame.allPlayersJoined();
	}

	/**
	 * Seats the players locally first, so the colour data holds the ids that are then published to
	 * the guests.
	 */
	private void startPrivateHostMatch() {

		// Start our hosted match
		startMatch();

		// Send an event to other players that the match has started
		manager.publishStartMatchEvent(matchPlayers.size(), ludoApp.gameData.greenPlayerData.id, ludoApp.gameData.redPlayerData.id, ludoApp.gameData.bluePlayerData.id, ludoApp.gameData.yellowPlayerData.id);
	}

	/**
	 * Colours follow join order. Two players take green and blue, three take green, red and blue,
	 * and four take all colours. The chat popup gets the opponents in join order with self
	 * skipped.
	 */
	private void startMatch() {

		// Close the lounge
		loungePopup.dismiss();

		// Get the count of the players who have joined
		MatchPlayer bluePlayer = null;
		// A count outside 2 to 4 seats nobody and leaves the chat popup uninitialised.
		int playersJoined = matchPlayers.size();
		switch (playersJoined) {
			case 2:

				// Assign green and blue to the two players
				handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
				handleJoinedMatchPlayer(null, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
				handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

				// Initialise the chat popup with the opponent's name in it
				MatchPlayer anyPlayer = matchPlayers.get(0);
				if (anyPlayer.isSelfPlayer) {

					// the opponent is the other player
					anyPlayer = matchPlayers.get(1);
				}
				chatPopup.init(anyPlayer.name, anyPlayer.coinType.getValue(), "", -1, "", -1);
				break;
			case 3:

				// Assign green, red and blue to the three players
				handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
				handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

				// Initialise the chat popup with two opponents' names in it
				MatchPlayer hanyPlayer = matchPlayers.get(0);
				if (hanyPlayer.isSelfPlayer) {

					// self player is not an opponent
					hanyPlayer = null;
				}
				MatchPlayer iMatchPlayer = matchPlayers.get(1);
				if (!iMatchPlayer.isSelfPlayer) {
					if (hanyPlayer == null) {

						// This is the first opponent
						hanyPlayer = iMatchPlayer;
					} else {

						// This is the second opponent
						bluePlayer = iMatchPlayer;
					}
				}
				iMatchPlayer = matchPlayers.get(2);
				if (!iMatchPlayer.isSelfPlayer) {
					if (hanyPlayer == null) {

						// This is the first opponent
						hanyPlayer = iMatchPlayer;
					} else {

						// This is the second opponent
						bluePlayer = iMatchPlayer;
					}
				}
				chatPopup.init(hanyPlayer.name, hanyPlayer.coinType.getValue(), bluePlayer.name, bluePlayer.coinType.getValue(), "", -1);
				break;
			case 4:

				// Assign all four colours to the four players
				handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
				handleJoinedMatchPlayer(matchPlayers.get(3), GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

				// Initialise the chat popup with three opponents' names in it
				MatchPlayer kMatchPlayer = matchPlayers.get(0);
				if (kMatchPlayer.isSelfPlayer) {

					// self player is not an opponent
					kMatchPlayer = null;
				}
				MatchPlayer tMatchPlayer = matchPlayers.get(1);
				if (!matchPlayers.get(1).isSelfPlayer) {
					if (kMatchPlayer == null) {

						// This is the first opponent
						kMatchPlayer = tMatchPlayer;
						tMatchPlayer = null;
					}
				} else {

					// self player is not an opponent
					tMatchPlayer = null;
				}
				MatchPlayer zMatchPlayer = matchPlayers.get(2);
				if (!zMatchPlayer.isSelfPlayer) {
					if (kMatchPlayer == null) {

						// This is the first opponent
						kMatchPlayer = zMatchPlayer;
					} else if (tMatchPlayer == null) {

						// This is the second opponent
						tMatchPlayer = zMatchPlayer;
					} else {

						// This is the third opponent
						bluePlayer = zMatchPlayer;
					}
				}
				MatchPlayer aMatchPlayer = matchPlayers.get(3);
				if (!aMatchPlayer.isSelfPlayer) {
					if (kMatchPlayer == null) {

						// This is the first opponent
						kMatchPlayer = aMatchPlayer;
					} else if (tMatchPlayer == null) {

						// This is the second opponent
						tMatchPlayer = aMatchPlayer;
					} else {

						// This is the third opponent
						bluePlayer = aMatchPlayer;
					}
				}
				chatPopup.init(kMatchPlayer.name, kMatchPlayer.coinType.getValue(), tMatchPlayer.name, tMatchPlayer.coinType.getValue(), bluePlayer.name, bluePlayer.coinType.getValue());
				break;
		}

		// Set the starter
		currentPlayer = matchPlayers.get(0);

		// This is a online match
		ludoGame.isOnlineMatch = true;

		// Start the match at GDX
		ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
		ludoGame.allPlayersJoined();
	}

	/**
	 * Copies the player onto that colour's PlayerData, and a null player marks the colour as not
	 * playing. Each colour makes exactly one addAvatar call, empty or not, in the callers' green,
	 * red, blue, yellow order.
	 */
	private void handleJoinedMatchPlayer(MatchPlayer matchPlayer, GameData.CoinType coinType, PlayerData data) {
		if (matchPlayer != null) {

			// This is normal player
			matchPlayer.coinType = coinType;

			// Update the player information
			data.id = matchPlayer.id;
			data.isIOS = matchPlayer.isIOS;
			data.setData(matchPlayer.name, GameData.PlayerType.PLAYER, matchPlayer.isSelfPlayer ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT, matchPlayer.avatarURI);

			// Store the player avatar information
			ludoGame.addAvatar(matchPlayer.avatarURI, ludoApp.getFlagImageURI(matchPlayer.country));
		} else {

			// No player for this colour
			data.setData("", GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
			ludoGame.addAvatar(null, null);
		}
	}

	private void playerJoined(final MatchPlayer matchPlayer) {
		// Run on main app thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Show the player details in the lounge
				loungePopup.playerJoined(matchPlayers.size() - 1, matchPlayer.name, matchPlayer.avatarURI, AppConstants.FLAG_URL_KADAL_PURA + matchPlayer.country + ".png", "wins: " + matchPlayer.totalWins);
			}
		});
	}

	/**
	 * Skips our own entry, which is already at index 0.
	 */
	private void addChannelPlayers(PresenceChannel channel) {
		for (User user : channel.getUsers()) {
			if (!user.getId().equals(ludoApp.selfDOPlayer.objectID)) {
				addOpponentToMatch(user);
			}
		}
	}

	/**
	 * The lounge slot is the player's index in matchPlayers. When hosting, reaching totalPlayers
	 * starts the match at once; below that, the host gets a start button.
	 */
	private void addOpponentToMatch(User user) {
		// create a new player and get added to channel
		MatchPlayer opponent = new MatchPlayer(false);
		opponent.setUserInfo(user.getId(), user.getInfo());
		matchPlayers.add(opponent);

		// Show the new player in the lounge
		loungePopup.playerJoined(matchPlayers.size() - 1, opponent.name, opponent.avatarURI, AppConstants.FLAG_URL_KADAL_PURA + opponent.country + ".png", "wins: " + opponent.totalWins);

		// Check whether you are supposed to start the match
		if (asHost) {

			// Alterations on lounge popup
			if (matchPlayers.size() == totalPlayers) {

				// All players have joined, so start the match
				startPrivateHostMatch();
			} else {

				// Allow host to start match at his wish
				loungePopup.showButtons("START MATCH", "SHARE ROOM NO");
			}
		}
	}

	/**
	 * Every move by any player takes the next id from one shared counter. Ids at or below
	 * syncMessageId were already applied and are dropped. The rest are kept sorted by id: scanning
	 * from the end, a message goes right after the last smaller id, so queue [5, 7] plus 6 gives
	 * [5, 6, 7]. With no smaller id it goes first.
	 */
	private void newSyncMessageReceived(int messageType, JSONObject message) {
		try {

			// Get the message id
			int messageId = message.getInt("messageId");
			if (messageId > syncMessageId) {

				// Remember the type of this message
				message.put("messageType", messageType);

				// keep it in our collection in sorted order
				int index = 0;
				// A duplicate of an id still in the queue is ignored.
				for (int i = inboundSyncMessagesQueue.size() - 1; i >= 0; i--) {
					if (messageId == inboundSyncMessagesQueue.get(i).getInt("messageId")) {

						// Already queued
						return;
					}
					if (messageId > inboundSyncMessagesQueue.get(i).getInt("messageId")) {

						// Insert right after this message
						index = i + 1;
						break;
					}
				}

				// We have found the suitable position for the message
				inboundSyncMessagesQueue.add(index, message);

				// Try executing the next queued sync message
				executeSyncMessage();
			}
		} catch (JSONException e) {

			// Issue with JSON object
			e.printStackTrace();
		}
	}

	/**
	 * Sends the messages queued while offline, chosen by their integer "type": 1 dice, 2 coin
	 * select, 3 retire, 4 chat, 5 emoticon. Other values are skipped, and a JSONException on one
	 * entry abandons the remaining entries. Entries stay in outboundMessageQueue after sending.
	 */
	private void executeOutboundMessagesQueue() {
		try {

			// Publish the messages which got queued during the network problem
			JSONObject outboundMessage;
			for (int i = 0; i < outboundMessageQueue.size(); i++) {

				// Dequeue now
				outboundMessage = outboundMessageQueue.get(i);
				switch (outboundMessage.getInt("type")) {
					case 1:

						// Dequeue the throwing dice data
						manager.publishDiceThrownEvent(roomNo, outboundMessage);
						break;
					case 2:

						// Dequeue the choosing of the coin event
						manager.publishCoinSelectEvent(roomNo, outboundMessage);
						break;
					case 3:

						// Dequeue the retiring of the coin from board
						manager.publishCoinRetireEvent(roomNo, outboundMessage);
						break;
					case 4:

						// Dequeue the chat message
						manager.publishChatEvent(outboundMessage);
						break;
					case 5:

						// Dequeue the emoticons choice notification
						manager.publishEmoticonEvent(outboundMessage);
						break;
				}
			}
		} catch (JSONException e) {

			// Issue with JSON object parsing
			e.printStackTrace();
		}
	}

	/**
	 * Applies at most one inbound move at a time, strictly in id order. A gap leaves the queue
	 * waiting: with syncMessageId 4 and head 6, nothing runs until 5 arrives. The busy flag is
	 * cleared by diceIsThrown, coinIsMoved or coinIsRetired for opponents, and each of them calls
	 * back here.
	 */
	private void executeSyncMessage() {

		// Another sync message is still being executed
		if (isSyncMessageGettingExecuted) {

			// Wait for it to complete
			return;
		}

		// Check whether we have sync message in our queue
		if (inboundSyncMessagesQueue.size() == 0) {

			// No sync messages, exit from here
			return;
		}

		// Get the first message and make sure it is the next one in order
		try {

			// The first message in the queue
			JSONObject message = inboundSyncMessagesQueue.get(0);
			if (message.getInt("messageId") == syncMessageId + 1) {

				// We are ready to get executed
				isSyncMessageGettingExecuted = true;
				// syncMessageId advances here, so our own next move is numbered after this one.
				inboundSyncMessagesQueue.remove(0);

				// Move on to this message id
				syncMessageId++;

				// Sync message can be throwing dice or choose a coin from the board or retire coin from board
				switch (message.getInt("messageType")) {
					// Coordinates arrive in the shared scale and are divided back into this
					// screen's scale (see screenDimensionsSet).
					case SYNC_MESSAGE_THROW_DICE:

						// Execute the throwing dice event on LibGDX
						ludoGame.diceIsThrown(message.getInt("diceResult"), (float) message.getDouble("startPointX") / widthRatio, (float) message.getDouble("startPointY") / heightRatio, (float) message.getDouble("endPointX") / widthRatio, (float) message.getDouble("endPointY") / heightRatio);
						break;
					case SYNC_MESSAGE_CHOOSE_COIN:

						// Ask coins to get moved in LibGDX
						ludoGame.coinIsChosen(message.getInt("position"));
						break;
					// The flag is set before retireCoin, so coinIsRetired can tell this replay
					// from a local retire.
					case SYNC_MESSAGE_RETIRE_COIN:

						// Notify coin retire event to LibGDX
						isCoinRetireExecuted = true;
						ludoGame.retireCoin(message.getBoolean("hasCut"));
						break;
				}
			}
		} catch (JSONException e) {

			// Issue with JSON object
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first match, or null when nobody holds that colour.
	 */
	private MatchPlayer getMatchPlayer(GameData.CoinType coinType) {

		// Get the match player having the said coin type
		for (MatchPlayer matchPlayer : matchPlayers) {

			// Check for this coin color type equality
			if (matchPlayer.coinType == coinType) {
				return matchPlayer;
			}
		}

		// No such player
		return null;
	}

	/**
	 * Returns null for unknown ids.
	 */
	private MatchPlayer getMatchPlayer(String playerId) {

		// Iterate and check whether any player with same id
		for (MatchPlayer matchPlayer : matchPlayers) {

			// we got him
			if (matchPlayer.id.equals(playerId)) {
				return matchPlayer;
			}
		}

		// No such player
		return null;
	}

	/**
	 * Disconnects before showing the message, so no further moves arrive while it is up. OK leaves
	 * through the ad path.
	 */
	private void informUserAndClose(String title, String message) {

		// Disconnect our pusher service for now
		turnOffTimerAndDisconnect();

		// Display the message to user
		alertUser(false, title, message, new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Leave the activity
				handleInterstitialAdBeforeExit();
			}
		});
	}

	/**
	 * Nothing is shown once the activity is finishing. The callback runs before the popup is
	 * dismissed.
	 */
	private void alertUser(boolean isCancelable, String title, String message, final View.OnClickListener clickListener) {
		if (this != null && !this.isFinishing()) {

			// Create an instance of the single button popup
			alertPopup = new CustomPopup(this, 1);
			alertPopup.setCancelable(isCancelable);
			alertPopup.setTitle(title);
			alertPopup.setMessage(message);
			alertPopup.show();

			// Set the OK button
			alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Check for null condition
					if (clickListener != null) {

						// Pass the click to the callback
						clickListener.onClick(v);
					}

					// close this running dialog box
					alertPopup.dismiss();
				}
			});

			// On cancel, just close the popup
			alertPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					// Just close me
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Chat is hidden rather than dismissed, so it keeps its state, while stats is dismissed. A
	 * popup with no buttons that cannot be cancelled shows the countdown.
	 */
	private void informUserForReconnection(String title, String message) {

		// Check whether the chat popup is in showing state and need to hide it in this event
		if (chatPopup != null && chatPopup.isShowing()) {

			// Hide the chat popup
			chatPopup.hide();
		} else if (statsPopup != null && statsPopup.isShowing()) {

			// Hide the stats dialog
			statsPopup.dismiss();
		}

		// Don't show anything when activity is getting finished
		if (!this.isFinishing()) {

			// Display the waiting message to user
			rejoiningPopup = new CustomPopup(this, 0);
			rejoiningPopup.show();
			rejoiningPopup.setCancelable(false);
			rejoiningPopup.setTitleText(title);
			rejoiningPopup.setMessageText(message);
		}
	}

	/**
	 * Called once per second, counting up to 60 ticks, and the loop stops as soon as the manager
	 * reports connected. On every third tick, if the device is online and no join is pending, it
	 * rejoins the channel. At 60 ticks the user is told and the activity closes.
	 */
	private void rejoinPusherChannel(final int totalAttempts) {

		// We allow 60 seconds of attempts
		if (totalAttempts >= 60) {

			// Stop the rejoining popup
			if (rejoiningPopup != null && rejoiningPopup.isShowing()) {

				// Hide the rejoining popup
				rejoiningPopup.dismiss();
			}

			// We are not capable of re-connecting our match, inform the user and close
			informUserAndClose("Match Disconnected!..", "Sorry, all our attempts to reconnect to the match got failed due to internet problem.");
		} else {

			// Update the rejoining popup if visible
			if (rejoiningPopup != null && rejoiningPopup.isShowing()) {

				// Seconds left for reconnecting
				int secondsTicked = 60 - totalAttempts;
				// Shows the seconds left: tick 0 shows 60 and tick 59 shows 1.
				rejoiningPopup.setMessageText("Attempting to reconnect - " + secondsTicked + " secs");
			}

			// Check again after 1 second delay
			final int newTotalAttempts = totalAttempts + 1;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Once connected, no further tick is scheduled and pusherClientConnected takes
					// over.
					if (!manager.hasConnected()) {

						// Every third attempt, rejoin the channel if the device is online
						if (newTotalAttempts % 3 == 0 && LudoApplication.isDeviceOnline(PrivateActivity.this) && !isRejoiningInprogress) {

							// Mark the rejoin in progress
							isRejoiningInprogress = true;
							joinPrivateChannel(true);
						}

						// Continue with the next attempt
						rejoinPusherChannel(newTotalAttempts);
					}
				}
			}, 1000);
		}
	}

	/**
	 * Applied only to a known player. A self drop goes to handleSelfPlayerDisconnection. An
	 * opponent drop is reported to the game, and when at most one connected player remains,
	 * counting self, the channel is closed.
	 */
	private void matchPlayerDropped(User user) {

		// Process the players who exited or got disconnected from the match
		MatchPlayer matchPlayer = getMatchPlayer(user.getId());
		if (matchPlayer == null) {

			// Unable to find this player, so skip
			return;
		}

		// Mark he is not in play state
		matchPlayer.isDisconnected = true;

		// Check for self player
		if (matchPlayer.isSelfPlayer) {

			// self player dropped, do the needful
			handleSelfPlayerDisconnection();
			return;
		}

		// Inform the game about the disconnected opponent
		ludoGame.opponentPlayerGotDisconnected(matchPlayer.coinType.getValue());

		// Count number of players who are still online at play
		int playersOnline = 0;
		for (MatchPlayer player : matchPlayers) {
			if (!player.isDisconnected) {

				// This player is still here
				playersOnline++;
			}
		}
		if (playersOnline <= 1) {

			// Turn off the timer and disconnect the pusher
			turnOffTimerAndDisconnect();
		} else {

			// notify about the disconnection
			queueChatMessage(new ChatData(matchPlayer.name, "DISCONNECTED", "Just now", matchPlayer.avatarURI, false));
		}
	}

	/**
	 * The disconnect runs whatever the game state.
	 */
	private void handleSelfPlayerDisconnection() {

		// Only while the game is still on
		if (!ludoGame.isGameOver()) {

			// Notify about disconnection to LibGDX
			ludoGame.selfPlayerGotDisconnected();
		}

		// Cleanup some resources
		turnOffTimerAndDisconnect();
	}

	private void handleUserExit() {

		// Turn off our game timer
		turnOffTimerAndDisconnect();

		// Show interstitial ad if possible and leave
		handleInterstitialAdBeforeExit();
	}

	/**
	 * The flag is set before disconnect, so the resulting pusherClientDisconnected callback is
	 * treated as ours.
	 */
	private void turnOffTimerAndDisconnect() {

		// Turn off the timer and disconnect the pusher channel
		turnOffTimer();

		// We are turning off ourself
		isSelfInitiatedDisconnection = true;
		manager.disconnect();
	}

	/**
	 * The ad is marked shown only if it was loaded. Otherwise nothing happens and the activity
	 * stays.
	 */
	private void showInterstitialAd() {

		// All Interstitial stuff should run in main application thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Interstitial ad instance should be there to get rightly loaded
				if (interstitialAd != null && interstitialAd.isLoaded()) {

					// Show the ad
					interstitialAd.show();
					hasInterstitialAdShown = true;
				}
			}
		});
	}

	/**
	 * A second exit after the ad was shown finishes directly. Otherwise the player data is
	 * restored first, then either the ad shows (its close listener finishes the activity while the
	 * game is on) or the activity finishes now.
	 */
	private void handleInterstitialAdBeforeExit() {

		// Check whether interstitial Ad is loaded and if it is loaded, show the ad
		if (hasInterstitialAdShown) {

			// Finish the game
			finish();
		} else {

			// Copy duplicate data to the corresponding data node
			copyDuplicateData();

			// Show the ad based on the conditions
			if (interstitialAd != null && interstitialAd.isLoaded()) {

				// Interstitial should get shown at this moment
				interstitialAd.show();
				hasInterstitialAdShown = true;
			} else {

				// No ad to show, just leave
				finish();
			}
		}
	}

	/**
	 * Restores each colour's name, status and type from the snapshot taken in onCreate and resets
	 * its coins. The id and isIOS set during seating stay as they are.
	 */
	private void copyDuplicateData() {

		// Restore the players data from the duplicate
		ludoApp.gameData.bluePlayerData.name = duplicateGameData.bluePlayerName;
		ludoApp.gameData.bluePlayerData.status = duplicateGameData.bluePlayerStatus;
		ludoApp.gameData.bluePlayerData.type = duplicateGameData.bluePlayerType;
		ludoApp.gameData.bluePlayerData.resetCoinIndices();

		ludoApp.gameData.greenPlayerData.name = duplicateGameData.greenPlayerName;
		ludoApp.gameData.greenPlayerData.status = duplicateGameData.greenPlayerStatus;
		ludoApp.gameData.greenPlayerData.type = duplicateGameData.greenPlayerType;
		ludoApp.gameData.greenPlayerData.resetCoinIndices();

		ludoApp.gameData.redPlayerData.name = duplicateGameData.redPlayerName;
		ludoApp.gameData.redPlayerData.status = duplicateGameData.redPlayerStatus;
		ludoApp.gameData.redPlayerData.type = duplicateGameData.redPlayerType;
		ludoApp.gameData.redPlayerData.resetCoinIndices();

		ludoApp.gameData.yellowPlayerData.name = duplicateGameData.yellowPlayerName;
		ludoApp.gameData.yellowPlayerData.status = duplicateGameData.yellowPlayerStatus;
		ludoApp.gameData.yellowPlayerData.type = duplicateGameData.yellowPlayerType;
		ludoApp.gameData.yellowPlayerData.resetCoinIndices();
	}

	/**
	 * Writes once per batch of new dice counts (see hasDiceStatsDataSaved).
	 */
	public void saveDiceOutcomesStatsData() {
		if (!hasDiceStatsDataSaved) {

			// Save the stats information into persistent store
			ludoApp.saveDiceOutcomesOnlineStatsData();

			// Mark as saved
			hasDiceStatsDataSaved = true;
		}
	}

	private void handleShowStats() {

		// Create stats popup based on the stats data of this match
		statsPartData.isOnlineMatch = ludoGame.isOnlineMatch;
		statsPopup = new StatsPopup(PrivateActivity.this, statsPartData);
		statsPopup.show();
	}

	@Override
	public void statsButtonPressed() {

		// Submit our event to firebase server
		sendFirebaseEvent("game_screen_stats");

		PrivateActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleShowStats();
			}
		});
	}

	/**
	 * Order: the wins total first, then the local and server player record, then the leaderboard.
	 */
	private void savePlayerScore(int notifiedAndroidPlayers) {

		// Add to the total wins
		ludoApp.addTotalWinsData(notifiedAndroidPlayers);

		// Save the self player
		saveSelfPlayer();

		// Set the leader board data
		ludoApp.setGPGSScore();
	}

	/**
	 * The server edit is passed no callback, so its result is not handled here.
	 */
	private void saveSelfPlayer() {

		// Save the player on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Set local variable
					ludoApp.setTotalWins(ludoApp.getTotalWins());

					// Save the application data
					ludoApp.saveDOPlayer();

					// Build the update with the total wins
					JSONObject parameter = new JSONObject();
					parameter.put("playerId", ludoApp.selfDOPlayer.objectID);
					parameter.put("wins", ludoApp.getTotalWins());

					// Local save has happened, now patch the server
					DOManager manager = new DOManager(PrivateActivity.this);
					manager.editPlayer(parameter, null);
				} catch (JSONException e) {

					// Unable to edit the player DO store
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The all-time public leaderboard score replaces the local win count. The long score is cast
	 * to int, so a value above Integer.MAX_VALUE would wrap.
	 */
	private void loadCurrentPlayerLeaderBoardScore() {

		// Load the current player's all time leaderboard score and use it as total wins
		Games.getPlayersClient(this, ludoApp.googleSignInAccount).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
			@Override
			public void onSuccess(Player player) {

				// Load the leaderboard score of this player
				Games.getLeaderboardsClient(PrivateActivity.this, ludoApp.googleSignInAccount).loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_main), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
					@Override
					public void onSuccess(AnnotatedData<LeaderboardScore> score) {

						// If null no data
						if (score != null) {
							LeaderboardScore leaderboardScore = score.get();
							if (leaderboardScore != null) {

								// Get the raw score
								long rawScore = leaderboardScore.getRawScore();

								// Use it as total wins
								ludoApp.setTotalWins((int) rawScore);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Each index from 0 to 3 logs its own event before opening the store.
	 */
	private void promoAppPressed(final int appNo) {

		// take App redirection on main UI thread
		PrivateActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Navigate to the Play Store page of the promoted app
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				switch (appNo) {
					case 0:

						// Redirect the user to Solitaire Play Store page
						sendFirebaseEvent("exit_more_apps_solitaire");
						ludoApp.sendRedirectDataToSolitaireServer(PrivateActivity.this);
						webIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.kcg.solitaire"));
						break;
					case 1:

						// Redirect the user to Snakes and Ladder free Play Store page
						sendFirebaseEvent("exit_more_apps_snl");
						webIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
						break;
					case 2:

						// Redirect the user to NOKIA Snakes Play Store page
						sendFirebaseEvent("exit_more_apps_nokia");
						webIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
						break;
					case 3:

						// Redirect the user to Space age Play Store page
						sendFirebaseEvent("exit_more_apps_space");
						webIntent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
						break;
				}

				// Send the user to the corresponding page
				PrivateActivity.this.startActivity(webIntent);
			}
		});
	}

	/**
	 * Counts faces 1 to 6 for both the app totals and this match; any other value counts nothing.
	 * An opponent's throw is a replayed sync message, so its completion releases the queue for the
	 * next one.
	 */
	@Override
	public void diceIsThrown(int diceResult, boolean isSelfPlayer) {

		// Count the dice outcome for the stats
		if (isSelfPlayer) {
			switch (diceResult) {
				case 1:
					ludoApp.statsData.diceCountOnlineYou1++;
					statsPartData.diceCountYou1++;
					break;
				case 2:
					ludoApp.statsData.diceCountOnlineYou2++;
					statsPartData.diceCountYou2++;
					break;
				case 3:
					ludoApp.statsData.diceCountOnlineYou3++;
					statsPartData.diceCountYou3++;
					break;
				case 4:
					ludoApp.statsData.diceCountOnlineYou4++;
					statsPartData.diceCountYou4++;
					break;
				case 5:
					ludoApp.statsData.diceCountOnlineYou5++;
					statsPartData.diceCountYou5++;
					break;
				case 6:
					ludoApp.statsData.diceCountOnlineYou6++;
					statsPartData.diceCountYou6++;
					break;
			}
		} else {
			switch (diceResult) {
				case 1:
					ludoApp.statsData.diceCountOnlineOppo1++;
					statsPartData.diceCountOppo1++;
					break;
				case 2:
					ludoApp.statsData.diceCountOnlineOppo2++;
					statsPartData.diceCountOppo2++;
					break;
				case 3:
					ludoApp.statsData.diceCountOnlineOppo3++;
					statsPartData.diceCountOppo3++;
					break;
				case 4:
					ludoApp.statsData.diceCountOnlineOppo4++;
					statsPartData.diceCountOppo4++;
					break;
				case 5:
					ludoApp.statsData.diceCountOnlineOppo5++;
					statsPartData.diceCountOppo5++;
					break;
				case 6:
					ludoApp.statsData.diceCountOnlineOppo6++;
					statsPartData.diceCountOppo6++;
					break;
			}

			// The opponent's dice throw is done, move on to the next sync message
			isSyncMessageGettingExecuted = false;
			executeSyncMessage();
		}
		// Any throw, self or opponent, marks the stats as unsaved.
		hasDiceStatsDataSaved = false;
	}

	/**
	 * Only a retire started by executeSyncMessage releases the queue.
	 */
	@Override
	public void coinIsRetired(boolean isSelfPlayer, GameData.CoinType coinType) {

		// The opponent's coin retire is done, move on to the next sync message
		if (!isSelfPlayer && isCoinRetireExecuted) {
			isCoinRetireExecuted = false;
			isSyncMessageGettingExecuted = false;
			executeSyncMessage();
		}
	}

	@Override
	public void coinIsMoved(boolean isSelfPlayer) {

		// The opponent's coin move is done, move on to the next sync message
		if (!isSelfPlayer) {
			isSyncMessageGettingExecuted = false;
			executeSyncMessage();
		}
	}

	/**
	 * Stores 100 divided by each given ratio. Outgoing coordinates are multiplied by it and
	 * incoming ones divided by it, so both ends meet on a shared scale. With a given ratio of 2
	 * the stored value is 50, a local x of 1.2 goes out as 60, and a receiver whose stored value
	 * is 100 places it at 0.6.
	 */
	@Override
	public void screenDimensionsSet(float widthRatio, float heightRatio) {

		// Ratios between the generic dimension and the LibGDX screen dimension
		this.widthRatio = 100.0f / widthRatio;
		this.heightRatio = 100.0f / heightRatio;

		// Notify that our board is ready
		PrivateActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Procedure to be executed on UI thread
				gameBoardIsPrepared();
			}
		});
	}

	/**
	 * Disconnects first so no more moves arrive, then restores player data, saves stats and
	 * results, and finally tries the ad. The activity stays open after this ad closes.
	 */
	@Override
	public void gameOver(GameData gameData) {

		// Kill the timer and disconnect our pusher
		turnOffTimerAndDisconnect();

		// Restore the duplicated state to game data, as we don't want to pass the confused state to next screen
		copyDuplicateData();

		// Save stats of the game data
		saveDiceOutcomesStatsData();

		// Save the game over data
		ludoApp.saveGameOverData(0);

		// Give a shot of Interstitial ad view
		showInterstitialAd();
	}

	@Override
	public void scoreUpdated(GameData gameData) {
	}

	@Override
	public void onlinePlayerSelfHasWon(int notifiedAndroidPlayers) {

		// Mark the self player as won
		selfMatchPlayer.hasPlayerWon = true;

		// Save the player score
		savePlayerScore(notifiedAndroidPlayers);
	}

	/**
	 * The first win counts the match and the winner's colour. Our own placement, 1st to 3rd, is
	 * counted from how many had won before; a 4th place is not counted.
	 */
	@Override
	public void playerHasWon(GameData.CoinType coinType, boolean isAutoWin, boolean isSelfPlayer) {

		// Save the stats information whenever a player wins
		saveDiceOutcomesStatsData();

		// Mark the player as won
		MatchPlayer myPlayer = getMatchPlayer(coinType);
		if (myPlayer != null) {
			myPlayer.hasPlayerWon = true;

			// Show the winning in the chat
			ChatData chatData = new ChatData(myPlayer.name, "Won!..", "Just now", myPlayer.avatarURI, isSelfPlayer);
			queueChatMessage(chatData);
		}

		// If this is for the first time
		if (statsTotalPlayersWon == 0) {

			// indicate coin color related wins
			switch (coinType) {
				case RED:
					ludoApp.statsData.totalOnlineMatchesWonRed++;
					break;
				case BLUE:
					ludoApp.statsData.totalOnlineMatchesWonBlue++;
					break;
				case GREEN:
					ludoApp.statsData.totalOnlineMatchesWonGreen++;
					break;
				case YELLOW:
					ludoApp.statsData.totalOnlineMatchesWonYellow++;
					break;
			}

			// Count the match as played
			ludoApp.statsData.totalOnlineMatchesPlayed++;

			// Save the match winning stats data to file
			ludoApp.saveMatchWinningStatsData();
		}

		// If self player has won
		if (isSelfPlayer) {

			// Save position based stats
			if (statsTotalPlayersWon == 0) {
				ludoApp.statsData.totalOnlineMatchesWon1++;
			} else if (statsTotalPlayersWon == 1) {
				ludoApp.statsData.totalOnlineMatchesWon2++;
			} else if (statsTotalPlayersWon == 2) {
				ludoApp.statsData.totalOnlineMatchesWon3++;
			}
			ludoApp.saveCoinWinningStatsData();
		}
		statsTotalPlayersWon++;
	}

	/**
	 * Our own emoticon resets the timer only on our turn. It is sent without a messageId, outside
	 * the sync order.
	 */
	@Override
	public void onlineEventEmoticonsChosen(int playerAngleIndex, int emoticonPosition) {

		// Sending an emoticon counts as activity
		if (currentPlayer.isSelfPlayer) {

			// Reset the idleness timer
			kickTimer();
		}

		// Publish the emoticon event
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Create a JSON object with the emotion values
					JSONObject object = new JSONObject();
					object.put("playerIndex", playerAngleIndex);
					object.put("emotion", emoticonPosition);

					// send emoticon event to Pusher server
					if (manager.hasConnected()) {

						// Publish this message
						manager.publishEmoticonEvent(object);
					} else {

						// Tag the message so the queue knows how to send it later
						object.put("type", 5);

						// Queue it in outbound queue
						outboundMessageQueue.add(object);
					}
				} catch (JSONException e) {

					// Unable to construct JSON
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The onlineEvent* methods number our own moves from the shared counter before sending, so
	 * receivers replay them in order. While offline the moves go to outboundMessageQueue.
	 */
	@Override
	public void onlineEventRetireCoin(final boolean hasCut, final GameData.CoinType coinColor) {

		// Publish the coin retire event
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Send the coin retire information to Pusher Server
					JSONObject object = new JSONObject();
					// Prefix increment: the message takes the next id and the counter stays on it.
					// After applying message 7, for example, our retire goes out as 8.
					object.put("messageId", ++syncMessageId);
					object.put("room", roomNo);
					object.put("hasCut", hasCut);

					// send retiring coin event to Pusher server
					if (manager.hasConnected()) {

						// Publish this message
						manager.publishCoinRetireEvent(roomNo, object);
					} else {

						// Tag the message so the queue knows how to send it later
						object.put("type", 3);

						// We were unable to publish the message, queue it in outbound queue
						outboundMessageQueue.add(object);
					}

					// Restart the idleness timer
					kickTimer();
				} catch (JSONException e) {

					// Unable to construct JSON
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onlineEventCoinIsChosen(final int position) {

		// We have got a position from user who tapped on the board
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Send the coin movement information to Pusher Server
					JSONObject object = new JSONObject();
					object.put("messageId", ++syncMessageId);
					object.put("room", roomNo);
					object.put("position", position);

					// send selecting a coin event to Pusher server
					if (manager.hasConnected()) {

						// Publish this message
						manager.publishCoinSelectEvent(roomNo, object);
					} else {

						// Tag the message so the queue knows how to send it later
						object.put("type", 2);

						// We were unable to publish the message, queue it in outbound queue
						outboundMessageQueue.add(object);
					}

					// Restart the idleness timer
					kickTimer();
				} catch (JSONException e) {

					// Unable to construct JSON
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onlineEventDiceIsThrown(final int result, final float startX, final float startY, final float endX, final float endY) {

		// Broadcast the dice throw to the other players
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// Craft a JSON object to send to Pusher server
					JSONObject object = new JSONObject();
					object.put("messageId", ++syncMessageId);
					object.put("room", roomNo);
					object.put("diceResult", result);

					// Update startX and startY coordinates as they are in LibGDX's dimension, convert them to generic dimensions
					object.put("startPointX", startX * widthRatio);
					// Converted to the shared scale before sending (see screenDimensionsSet).
					object.put("startPointY", startY * heightRatio);

					// Update endX and endY coordinates as they are in LibGDX's dimension, convert them to generic dimensions
					object.put("endPointX", endX * widthRatio);
					object.put("endPointY", endY * heightRatio);

					// Send the throw dice event to Pusher server
					if (manager.hasConnected()) {

						// Publish this message
						manager.publishDiceThrownEvent(roomNo, object);
					} else {

						// Tag the message so the queue knows how to send it later
						object.put("type", 1);

						// We were unable to publish the message, queue it in outbound queue
						outboundMessageQueue.add(object);
					}

					// Restart the idleness timer
					kickTimer();
				} catch (JSONException e) {

					// Unable to construct JSON
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Moves to the UI thread before touching the popup.
	 */
	private void queueChatMessage(final ChatData chatData) {

		// Add the message to the chat popup on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatPopup.queue(chatData);
			}
		});
	}

	@Override
	public void pusherHTTPFail(boolean requestFlag) {
	}

	@Override
	public void pusherHTTPSuccess(boolean requestFlag, int requestType, JSONArray response) {
	}

	@Override
	public void pusherHTTPSuccess(boolean requestFlag, int requestType, JSONObject response) {
	}

	// The match player is represented using this class, used in local to update DO backend
	class MatchPlayer {

		// Self and host flags
		boolean isSelfPlayer, isHostingMatch;

		// Mood and winning information of the match player
		boolean isInAngryMood = false, hasSentFirstMessage = false, hasPlayerWon = false;

		boolean isDisconnected, isDiceTouchGuy, isIOS;
		int totalTimesDiceThrown, timesDiceThrownWithNoCoinMove, totalTimesMessagesSent;
		String id, name;
		int country, internal, profileId;
		String profileURI, avatarURI;

		// Total wins and score of the player
		int totalWins;
		public float score;
		GameData.CoinType coinType;
		GameEmoticon.Emotion emotion = GameEmoticon.Emotion.NORMAL;

		/**
		 * isDiceTouchGuy is true one time in five, because MathUtils.random(0, 4) includes both
		 * ends.
		 */
		MatchPlayer(boolean isSelfPlayer) {

			// Construct an empty match player
			this.isSelfPlayer = isSelfPlayer;
			this.totalTimesDiceThrown = 0;
			this.totalTimesMessagesSent = 0;
			this.timesDiceThrownWithNoCoinMove = 0;
			this.score = 0;
			this.isDiceTouchGuy = MathUtils.random(0, 4) == 0;
			this.avatarURI = "";
		}

		public void setObject(DOPlayer doPlayer) {

			// populate objects from the DO Player object
			id = doPlayer.objectID;
			name = doPlayer.playerName;
			country = doPlayer.countryID;
			profileId = doPlayer.profileID;
			profileURI = doPlayer.profileURI;
			totalWins = doPlayer.totalWins;
			internal = 0;
			setAvatarURI();
		}

		/**
		 * userInfo is the member's JSON info from the presence channel, and "isHost" is optional.
		 * A parse error leaves all later fields unset.
		 */
		void setUserInfo(String userId, String userInfo) {
			try {

				// Create a JSONObject out of the text information
				JSONObject jsonObject = new JSONObject(userInfo);
				id = userId;
				name = jsonObject.getString("playerName");
				country = jsonObject.getInt("countryID");
				profileId = jsonObject.getInt("profileID");
				profileURI = jsonObject.getString("profileURI");
				totalWins = jsonObject.getInt("totalWins");
				isIOS = jsonObject.getBoolean("isIOS");
				if (jsonObject.has("isHost")) {

					// This is host related information
					isHostingMatch = jsonObject.getBoolean("isHost");
				}
				setAvatarURI();
			} catch (JSONException e) {

				// Issue with JSON data
				e.printStackTrace();
			}
		}

		/**
		 * Reads the backend field names, which differ from those read in setUserInfo.
		 */
		public void setObject(JSONObject doPlayer) {
			try {

				// populate objects from the DO Player object
				id = doPlayer.getString("_id");
				name = doPlayer.getString("name");
				country = doPlayer.getInt("country");
				profileId = doPlayer.getInt("profile");
				profileURI = doPlayer.getString("profileUri");
				totalWins = doPlayer.getInt("wins");
				internal = doPlayer.getInt("type");
				isIOS = doPlayer.getBoolean("isIOS");
				setAvatarURI();
			} catch (JSONException e) {

				// Ignore with a warning
				e.printStackTrace();
			}
		}

		/**
		 * A profileId above 0 picks a built-in avatar. Zero or below uses profileURI.
		 */
		private void setAvatarURI() {

			// Update the avatar URI of this player
			if (profileId > 0) {

				// A built-in avatar has been chosen
				avatarURI = ludoApp.getAvatarImageURI(profileId);
			} else {

				// We are going along with Facebook avatar
				avatarURI = ludoApp.getFacebookProfileImageURI(profileURI);
			}
		}
	}
}
