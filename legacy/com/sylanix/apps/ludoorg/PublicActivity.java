/*
 * Runs a public online Ludo match on Android. It hosts the libGDX LudoGame view under a banner ad,
 * fetches opponents through PusherManager requests and then plays the opponents' turns on the
 * device. The game reports events through IGameListener callbacks. An opponent turn sets
 * currentPlayer and httpMode and posts a delayed manager request. The shared pusherHTTPSuccess and
 * pusherHTTPFail handlers then act on whatever httpMode holds when the reply lands, rolling dice,
 * choosing coins or retiring coins with random, profile-driven choices. A 30-second idleness
 * timer, restarted by turn events, disconnects the turn owner; failed move requests fall back to a
 * plain HTTP GET and then a 60-second reconnect countdown. Scripted chat, emoticons and drops for
 * opponents run on handler delays, while statistics, total wins and leaderboard data go through
 * LudoApplication, and on exit the per-colour data in ludoApp.gameData is restored from
 * duplicateGameData.
 */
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.DOPlayer;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.PusherHttpListener;
import com.sylanix.apps.ludoorg.util.PusherManager;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides IGameListener for board events, it receives PusherManager replies and lounge and chat
 * popup callbacks. UI work started from these callbacks is wrapped in runOnUiThread, and delayed
 * work goes through the handler inherited from AndroidApplication or through
 * playerIdlenessHandler.
 */
public class PublicActivity extends AndroidApplication implements IGameListener, PusherHttpListener, ILoungePopup, IChatPopup {

	/**
	 * Board size reported by screenDimensionsSet. rollDiceForOpponentPlayers draws throw start and
	 * end points inside this area, so both values stay 0 until that callback has run.
	 */
	private float width, height;
	/**
	 * Taken from the intent with 4 as the default. The value 4 selects the four-seat lounge and
	 * the four-player branch of the opening dice delays, and the server is always asked for
	 * totalPlayers - 1 opponents.
	 */
	private int totalPlayers;
	private CustomPopup alertPopup;
	private LoungePopup loungePopup;
	private PartStatsData statsPartData;
	private ChatPopup chatPopup;
	/**
	 * Index of the user's last canned chat message, kept so respondToSelfPlayerChat can choose a
	 * matching reply after the chat request returns.
	 */
	private int lastChatMessageIndex;
	/**
	 * Per-opponent flags handed over by the chat popup. They are read by position against the
	 * opponents in matchPlayers order and counted to decide who may reply.
	 */
	private ArrayList<Boolean> chattingPlayerIndices;
	/**
	 * Opponent filters from the intent. fetchOpponentPlayers checks them after the top-player and
	 * new-player flags: it uses the country when it is above -1, and the object id only when it is
	 * non-empty.
	 */
	private String oppoObjectId;
	private int oppoCountryId;
	/**
	 * Set once an interstitial has been shown, so handleInterstitialAdBeforeExit finishes directly
	 * instead of trying to show another.
	 */
	private boolean hasInterstitialAdShown;
    private StatsPopup statsPopup;
    /**
     * Read by startOpponentsJoining; while it is false, queued opponents keep joining one at a
     * time.
     */
    private boolean hasMatchStarted;
    /**
     * Set when the signing certificate check in onCreate fails; onResume then finishes the
     * activity.
     */
    private boolean hasNotCleared;

	private LudoApplication ludoApp;
	private LudoGame ludoGame;
	/**
	 * Guards the chat request. It is false while a sendBotsEvents(15) call is pending, so messages
	 * sent in the meantime do not start another request. Each of the three listener outcomes sets
	 * it back to true.
	 */
	private boolean hasDORespondedForChat;
    /**
     * Per-colour name, status and type read in onCreate before startMatch writes player data.
     * copyDuplicateData writes them back into ludoApp.gameData.
     */
    private ShorterGameData duplicateGameData;
	private FirebaseAnalytics mFirebaseAnalytics;


	private PusherManager manager;
	/**
	 * selfMatchPlayer is the device user. currentPlayer is the owner of the current turn; each
	 * turn callback sets it, and the opponent move routines and playerTimedOut read it.
	 */
	private MatchPlayer selfMatchPlayer, currentPlayer;
	/**
	 * False until the first opponent roll after startMatch. That roll runs handleMatchStartEvent
	 * once, and later rolls go to deEmote instead.
	 */
	private boolean hasMatchStartHandled;
    /**
     * Holds the user first during the lounge, then is reordered by startMatch. After that, list
     * position decides the colour (index 0 is green) and the order in which chat flags map to
     * opponents.
     */
    private List<MatchPlayer> matchPlayers;
	/**
	 * Opponent JSON objects returned by the players fetch, taken from the front by
	 * startOpponentsJoining.
	 */
	private List<JSONObject> publicPlayerObjects;
	private List<ChatData> chatMessages;
	private InterstitialAd interstitialAd;
    /**
     * kickTimer reposts playerIdlenessMonitor 30 seconds ahead and turnOffTimer removes it. When
     * the monitor fires, playerTimedOut disconnects currentPlayer.
     */
    private Handler playerIdlenessHandler;
    private Runnable playerIdlenessMonitor;
	/**
	 * Count of players who have finished. playerHasWon uses it to tell a first win from a second
	 * or third place.
	 */
	private int statsTotalPlayersWon;
	/**
	 * Dirty flag for dice statistics. diceIsThrown clears it and saveDiceOutcomesStatsData writes
	 * only while it is false, so repeated saves without new throws do nothing.
	 */
	private boolean hasDiceStatsDataSaved;
	private boolean isNewPlayerMatch;
	private boolean isTopPlayerMatch;
	/**
	 * Single shared request mode. It is set before each manager request and read when the reply or
	 * failure arrives, and again when a delayed sendHttpEvent fires, so a newer mode replaces an
	 * older one for any reply still pending.
	 */
	private HTTPMode httpMode;
    /**
     * Movable coin indices and the full coin position array from the latest opponentToChooseCoin.
     * Positions are indexed by coin index, and chooseCoinsForOpponentPlayers passes the chosen
     * coin's position to the game.
     */
    private List<Integer> publicPlayerCoinIndices;
    private int[] publicPlayerCoinPositions;


    //  popups
    private CustomPopup lastOpponentDropPopup;
    private CustomPopup selfPlayerDropPopup;
    private CustomPopup coinCutPopup;
    private CustomPopup cannotEnterPopup;
    private CustomPopup cannotMovePopup;
    private CustomPopup whichCoinPopup;

    // dropping scenarios
	private CustomPopup rejoiningPopup;

	/**
	 * Selects how a manager reply is handled. SELF_JOIN and PLAYERS_FETCH build the lounge, the
	 * next three each drive one opponent action, and NONE makes replies do nothing.
	 */
	private enum HTTPMode
	{
		NONE,
		SELF_JOIN,
		PLAYERS_FETCH,
		ROLL_DICE,
		RETIRE_COIN,
		CHOOSE_COIN
    }


	/* ACTIVITY METHODS */

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		/* Make the activity full screen */
		setActivityWindow();

		// The window feature request in setActivityWindow must come before setContentView, which
		// runs near the end of this method.
		super.onCreate(savedInstanceState);

        this.hasMatchStarted = false;
		this.hasInterstitialAdShown = false;
		this.httpMode = HTTPMode.NONE;
		this.statsPopup = null;
		this.hasNotCleared = false;

		/* Get the main App and make sure the game data is cleared */
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.ludoApp = (LudoApplication) getApplication();
        this.ludoApp.resetGameDataForOnlineMatches();

		// Missing extras fall back to four players, no specific opponent, country -1 and both
		// flags false, which leads to the general opponent search (event 6).
		this.totalPlayers = getIntent().getIntExtra("totalPlayers", 4);
		this.oppoObjectId = getIntent().getStringExtra("objectId");
		this.oppoCountryId = getIntent().getIntExtra("countryId", -1);
		this.isNewPlayerMatch = getIntent().getBooleanExtra("newPlayers", false);
		this.isTopPlayerMatch = getIntent().getBooleanExtra("topPlayers", false);

        this.ludoGame = new LudoGame(this.ludoApp.gameData, true, this);
        this.ludoGame.displayMetrics = getResources().getDisplayMetrics();
		this.ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();

		/* Get whether avatars should be enabled */
		if(this.ludoApp.getAvatarsPreference())
            this.ludoGame.enableAvatars();

		// The user's seat is filled from the stored self DOPlayer and stays at index 0 of
		// matchPlayers until startMatch moves it.
		this.selfMatchPlayer = new MatchPlayer(true);
		this.selfMatchPlayer.isIOS = false;
		this.selfMatchPlayer.setObject(this.ludoApp.selfDOPlayer);

		this.matchPlayers = new ArrayList<>();
		this.matchPlayers.add(this.selfMatchPlayer);

		this.publicPlayerObjects = new ArrayList<>();

		// True means no chat request is pending.
		this.hasDORespondedForChat = true;

		this.duplicateGameData = this.ludoGame.data.getDuplicateData();
		this.statsTotalPlayersWon = 0;
		this.statsPartData = new PartStatsData();
		this.hasDiceStatsDataSaved = false;

		this.chatMessages = new ArrayList<>();
		this.chatPopup = new ChatPopup(this, this, this.chatMessages, true);
		this.chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				chatPopup.dismiss();
			}
		});

		// This activity is registered as the manager's HTTP listener; its pusherHTTPSuccess and
		// pusherHTTPFail decide what to do by switching on httpMode.
		this.manager = new PusherManager(getContext(), this.ludoApp.selfDOPlayer,  null);
		this.manager.setHttpListener(this);

		/* Initialize and attach the Game View, and add to the root */
		RelativeLayout layout = new RelativeLayout(this);
		// The game view is added first and the banner after it, so in the RelativeLayout the
		// banner is drawn over the bottom of the board.
		layout.addView(initializeForView(this.ludoGame));

		/* Create the advertisement view */
		createAdView(layout);

		/* Create Interstitial ads */
		createInterstitial();

		/* Set the root as the content view */
		setContentView(layout);

		/* Check the login status to load the score */
		if (this.ludoApp.googleSignInAccount != null) {
			// The leaderboard score is requested only when a Google account is signed in; when it
			// arrives it overwrites the locally held total wins.
			loadCurrentPlayerLeaderBoardScore();
		}

        /* Setup the handler */
        this.playerIdlenessHandler = new Handler();
        this.playerIdlenessMonitor = new Runnable() {
            @Override
            public void run() {
                playerTimedOut();
            }
        };


		/* Checks the signing certificate */
		if (!ludoApp.getSHA1Certificate().equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")) {
			// When the signing certificate fingerprint differs from the expected value, the
			// activity is flagged, an analytics event is logged and the store page is opened.
			// onResume then finishes the activity, starting with the first onResume after this
			// onCreate.
			this.hasNotCleared = true;
			sendFirebaseEvent("wrong_certificate");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
			startActivity(marketIntent);
		}

		// Logged for every public match opened, including one that failed the certificate check
		// just above.
		sendFirebaseEvent("public_match");

	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            return true;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		if(this.hasNotCleared) {
			finish();
		}
	}

	/**
	 * Every event is sent as SELECT_CONTENT with the given value as CONTENT_TYPE, so events are
	 * told apart by that value alone.
	 */
	private void sendFirebaseEvent(String eventValue) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventValue);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	/**
	 * Full screen without a title bar; onCreate calls this before super.onCreate.
	 */
	private void setActivityWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * The banner spans the layout width and is aligned to its bottom right, over the game view.
	 * The ad loads asynchronously, and the transparent background lets the board show through
	 * until an ad appears.
	 */
	private void createAdView(RelativeLayout layout) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.loadAd(new AdRequest.Builder().build());
		layout.addView(adView, params);
		adView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * One interstitial is requested when the activity is created. showInterstitialAd and
	 * handleInterstitialAdBeforeExit show it only once it has loaded.
	 */
	private void createInterstitial() {
		// Create and set interstitial ad unit ID
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
		// Create the ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Load the interstitial ad.
		interstitialAd.loadAd(adRequest);
		// Add the ad listener
		interstitialAd.setAdListener(new AdListener() {
			// Closing the ad finishes the activity unless the game is over. After gameOver the
			// board therefore stays open behind the closed ad.
			@Override
			public void onAdClosed() {
				if (ludoGame.isGameOver())
					;
				else
					finish();
			}
		});
	}

    /**
     * Restarts the 30-second idleness countdown. Removing the pending callback first keeps at most
     * one timeout queued, so timeouts from earlier turns never pile up.
     */
    private void kickTimer() {
        // turn off the timer
        this.playerIdlenessHandler.removeCallbacks(this.playerIdlenessMonitor);

        this.playerIdlenessHandler.postDelayed(this.playerIdlenessMonitor, 30 * 1000);
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the removal runs after any work
     * already queued there.
     */
    private void turnOffTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerIdlenessHandler.removeCallbacks(playerIdlenessMonitor);
            }
        });
    }

    /**
     * Nothing happens after game over, while the activity is finishing, or while the reconnect
     * popup is showing. Otherwise the turn owner is marked disconnected: the user gets an alert
     * and the match closes, while an opponent is removed through the game.
     */
    private void playerTimedOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ludoGame.isGameOver() || isFinishing()) {
                    // do nothing
                } else {
                    if(rejoiningPopup != null && rejoiningPopup.isShowing()) {
                        // show nothing
                    } else {
                        // get disconnected
                        currentPlayer.isDisconnected = true;

                        if (currentPlayer.isSelfPlayer) {
                            informUserAndClose("You are disconnected", "As you are idle for a moment during your turn, you are forced out from the match.");
                        } else {
                            ludoGame.opponentPlayerGotDisconnected(currentPlayer.coinType.getValue());
                        }
                    }
                }
            }
        });
    }

	@Override
	protected void onPause() {
		// Dice statistics are written on every pause; the dirty flag makes this a no-op when
		// nothing changed since the last save.
		saveDiceOutcomesStatsData();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back saves statistics first, then closes the chat popup or else the stats popup. Only
		// when neither is showing does it reach the match: after game over it exits, otherwise the
		// game handles the back press.
		saveDiceOutcomesStatsData();

		if(this.chatPopup != null && this.chatPopup.isShowing()) {
			this.chatPopup.dismiss();
		} else if(this.statsPopup != null && this.statsPopup.isShowing()) {
			this.statsPopup.dismiss();
			// The stats popup is rebuilt on each open, so the reference is dropped here.
			this.statsPopup = null;
		} else {
			if (this.ludoGame.isGameOver())
				handleUserExit();
			else
				ludoGame.backPressedByUser();
		}
	}

	/* PUSHER HTTP LISTENER METHODS */

	@Override
	public void pusherHTTPSuccess(boolean mode, int responseCode,JSONArray messageArray) {}

	/**
	 * Replies are handled on the UI thread. The message body is read only for PLAYERS_FETCH, which
	 * is why the fallback path can replay this method with an empty JSONObject.
	 */
	@Override
	public void pusherHTTPSuccess(boolean mode, int responseCode,final JSONObject message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (httpMode) {
				case SELF_JOIN:
					// A SELF_JOIN success puts the user into lounge slot 0 and starts the opponent
					// fetch at once, which switches httpMode to PLAYERS_FETCH.
					loungePopup.playerJoined(0, PublicActivity.this.ludoApp.selfDOPlayer.playerName, PublicActivity.this.ludoApp.selfDOPlayer.getAvatarImageURI(PublicActivity.this.ludoApp.getLastSetDOAvatarType()), PublicActivity.this.ludoApp.selfDOPlayer.getFlagImageURI(), "wins: " + PublicActivity.this.ludoApp.selfDOPlayer.totalWins);
					fetchOpponentPlayers();
					break;
				case PLAYERS_FETCH:
					opponentPlayerFetched(message);
					break;
				case ROLL_DICE:
					rollDiceForOpponentPlayers();
					break;
				case CHOOSE_COIN:
					chooseCoinsForOpponentPlayers();
					break;
				case RETIRE_COIN:
					retireCoinsForOpponenetPlayers();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Failures are also dispatched on the current httpMode. A failed fetch shows an alert whose OK
	 * button dismisses the lounge, and a failed move request goes to the fallback HTTP server;
	 * SELF_JOIN and NONE take no action.
	 */
	@Override
	public void pusherHTTPFail(boolean mode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (httpMode) {
					case PLAYERS_FETCH:
						alertUser(false, "Server Problem",
								"Sorry, we are not able to connect to the game server. "
	                            		+ "Please ensure proper network connection and try again.",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										loungePopup.dismiss();
									}
								});
						break;
					case ROLL_DICE:
					case CHOOSE_COIN:
                    case RETIRE_COIN:
                        sendToFallbackHTTPServer();
						break;
					default:
						break;
				}
			}
		});
	}

	/* LOCAL METHODS */

	@Override
	public void loungeCloseButtonPressed(LoungePopup loungePopup) {
		// Leaving the lounge stops the timer and takes the interstitial exit path.
		loungePopup.dismiss();
		handleUserExit();
	}

	@Override
	public void loungeStartMatchPressed(LoungePopup loungePopup) {}

	@Override
	public void loungeShareRoomNo() {}

	@Override
	public void chatCloseButtonPressed(ChatPopup chatPopup) {
		// Once the chat is closed, entries shown as "Just now" get a fixed relative label, so
		// reopening the chat does not present old messages as new.
		chatPopup.dismiss();
		// Reset all chat time depiction
		for (ChatData data : this.chatMessages)
			data.time = "Few mins ago";
	}

	@Override
	public void chatMessageSent(ArrayList<Boolean> chatWaitingStatuses, String lastSentMessage,int lastSentMessageIndex) {
		// This count feeds respondToSelfPlayerChat, which checks whether any opponent has ever
		// written once the user has sent more than three messages.
		this.selfMatchPlayer.totalTimesMessagesSent++;

		this.chattingPlayerIndices = chatWaitingStatuses;
		this.lastChatMessageIndex = lastSentMessageIndex;
		queueChatMessage(new ChatData(this.ludoApp.selfDOPlayer.playerName, lastSentMessage, "Just now", this.ludoApp.selfDOPlayer.getAvatarImageURI(this.ludoApp.getLastSetDOAvatarType()), true));
		// A reply is considered only when the popup reports at least one flag. Chatting during the
		// user's own turn restarts the idleness timer, so the time spent typing does not run down
		// the countdown.
		if (this.chattingPlayerIndices.size() > 0) {
			if (this.currentPlayer.isSelfPlayer)
				kickTimer();

			if (this.hasDORespondedForChat) {
				this.hasDORespondedForChat = false;
				JSONObject dataObject = new JSONObject();
				try {
					dataObject.put("name", this.ludoApp.selfDOPlayer.playerName);
					dataObject.put("messageIndex", lastSentMessageIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Event 15 carries the sender name and the message index. The reply body is not
				// read; it only triggers respondToSelfPlayerChat.
				this.manager.sendBotsEvents(15, dataObject,
						new PusherHttpListener() {

							@Override
							public void pusherHTTPSuccess(boolean mode,	int responseCode, JSONObject message) {
								respondToSelfPlayerChat();
								hasDORespondedForChat = true;
							}

							@Override
							public void pusherHTTPSuccess(boolean mode,int responseCode, JSONArray messageArray) {
								respondToSelfPlayerChat();
								hasDORespondedForChat = true;
							}

							@Override
							public void pusherHTTPFail(boolean mode) {
								// A chat failure is routed to the activity's failure handler,
								// which acts on whatever httpMode is current, for example by
								// calling the fallback server during ROLL_DICE.
								PublicActivity.this.pusherHTTPFail(mode);
								hasDORespondedForChat = true;
							}
						});
			}
		}
	}

	@Override
	public void showChatDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatPopup.show();
			}
		});

	}

	@Override
	public void exitPressed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Statistics are saved before leaving; then the timer stops and the ad-then-finish
				// path runs.
				saveDiceOutcomesStatsData();
				handleUserExit();
			}
		});
	}

	@Override
	public void ratingButtonPressed() {
		sendFirebaseEvent("game_screen_rating");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(marketIntent);
		// The rated flag is stored as soon as the store opens, whether or not a rating is left.
		this.ludoApp.setUserRated();
	}

	@Override
	public void statsButtonPressed() {
		sendFirebaseEvent("game_screen_stats");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleShowStats();
			}
		});
	}

	/**
	 * The board reports its size once it is laid out. That call opens the lounge and starts
	 * matchmaking, so no join request is sent before the board exists.
	 */
	@Override
	public void screenDimensionsSet(float width, float height) {
		this.width = width;
		this.height = height;

		// start
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gameBoardIsPrepared();
			}
		});
	}

	private void gameBoardIsPrepared() {
		// setCancelable(false) keeps back presses from closing the lounge. Passing totalPlayers ==
		// 4 selects the four-seat layout.
		this.loungePopup = new LoungePopup(this, this, totalPlayers == 4);
		this.loungePopup.setCancelable(false);
		this.loungePopup.show();

		this.loungePopup.setLoungeTitle("Public Match");
		this.loungePopup.setLoungeMessage("Please wait as we are matching the online players for a public match.");

		// This method runs again from the "Wait" button after an empty fetch, which opens a fresh
		// lounge and repeats the join.
		joinRoom();
	}

	private void joinRoom() {
		// After a random 1 to 2 second delay, httpMode becomes SELF_JOIN and event 11 is sent; the
		// reply arrives in pusherHTTPSuccess.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				httpMode = HTTPMode.SELF_JOIN;
				manager.sendBotsEvents(11, null);
			}
		}, MathUtils.random(1000, 2000));
	}

	/* HANDLE GAME EVENTS */

	@Override
	public void diceIsThrown(int diceValue, boolean isSelfPlayer) {
		// Faces 1 to 6 increment both the lifetime online counters in ludoApp.statsData and this
		// match's statsPartData, which the stats popup shows. Any other value changes no counter
		// but still marks the data dirty.
		if(isSelfPlayer) {
			switch (diceValue) {
				case 1: this.ludoApp.statsData.diceCountOnlineYou1++; this.statsPartData.diceCountYou1++; break;
				case 2: this.ludoApp.statsData.diceCountOnlineYou2++; this.statsPartData.diceCountYou2++; break;
				case 3: this.ludoApp.statsData.diceCountOnlineYou3++; this.statsPartData.diceCountYou3++; break;
				case 4: this.ludoApp.statsData.diceCountOnlineYou4++; this.statsPartData.diceCountYou4++; break;
				case 5: this.ludoApp.statsData.diceCountOnlineYou5++; this.statsPartData.diceCountYou5++; break;
				case 6: this.ludoApp.statsData.diceCountOnlineYou6++; this.statsPartData.diceCountYou6++; break;
				default:
					break;
			}
		} else {
			switch (diceValue) {
				case 1: this.ludoApp.statsData.diceCountOnlineOppo1++; this.statsPartData.diceCountOppo1++; break;
				case 2: this.ludoApp.statsData.diceCountOnlineOppo2++; this.statsPartData.diceCountOppo2++; break;
				case 3: this.ludoApp.statsData.diceCountOnlineOppo3++; this.statsPartData.diceCountOppo3++; break;
				case 4: this.ludoApp.statsData.diceCountOnlineOppo4++; this.statsPartData.diceCountOppo4++; break;
				case 5: this.ludoApp.statsData.diceCountOnlineOppo5++; this.statsPartData.diceCountOppo5++; break;
				case 6: this.ludoApp.statsData.diceCountOnlineOppo6++; this.statsPartData.diceCountOppo6++; break;
				default:
					break;
			}
		}

		this.hasDiceStatsDataSaved = false;
	}

	@Override
	public void gameOver(GameData data) {
		// The timer stops first, then player data is restored, statistics and game-over data are
		// saved, and the interstitial is offered last. Its close listener does not finish the
		// activity because the game is over.
		turnOffTimerAndDisconnect();
		copyDuplicateData();
		saveDiceOutcomesStatsData();
		this.ludoApp.saveGameOverData(0);
		showInterstitialAd();
	}

	@Override
	public void onlinePlayerSelfHasWon(int points) {
		// The points are added to the user's total wins and uploaded. Then, with a 1 in 6 chance,
		// a random active opponent congratulates the user with one of five canned messages.
		this.selfMatchPlayer.hasPlayerWon = true;
        savePlayerScore(points);


		int randomProbability = MathUtils.random(0, 5);
		if(randomProbability == 2) {
			// Returns null when no active opponent is left, in which case
			// sendChatMessageToSelfPlayer does nothing.
			MatchPlayer randomOpponentPlayer = getRandomOpponentMatchPlayer();
			randomProbability = MathUtils.random(0, 4);
			switch (randomProbability) {
				case 0:
					sendChatMessageToSelfPlayer(randomOpponentPlayer, 12, -1, -1);
					break;

				case 1:
					sendChatMessageToSelfPlayer(randomOpponentPlayer, 13, -1, -1);
					break;

				case 2:
					sendChatMessageToSelfPlayer(randomOpponentPlayer, 7, -1, -1);
					break;

				case 3:
					sendChatMessageToSelfPlayer(randomOpponentPlayer, 3, -1, -1);
					break;

				case 4:
					sendChatMessageToSelfPlayer(randomOpponentPlayer, 2, -1, -1);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void playerHasWon(GameData.CoinType coinType, boolean coinCut, boolean isThisInternal) {
		this.saveDiceOutcomesStatsData();
		// The winner is marked finished, so random chats, drops and replies no longer pick it, and
		// a "Won!.." chat entry is queued under its name.
		MatchPlayer matchPlayer = getMatchPlayer(coinType);
		if(matchPlayer != null) {
			matchPlayer.hasPlayerWon = true;
			queueChatMessage(new ChatData(matchPlayer.name, "Won!..", "Just now", matchPlayer.avatarURI, isThisInternal));
		}

		// Only the first finisher updates the per-colour win counts and the matches-played count,
		// because statsTotalPlayersWon is 0 only before anyone has won.
		if(this.statsTotalPlayersWon == 0) {
			// first player won
			switch(coinType) {
				case BLUE:this.ludoApp.statsData.totalOnlineMatchesWonBlue++; break;
				case GREEN:this.ludoApp.statsData.totalOnlineMatchesWonGreen++; break;
				case RED:this.ludoApp.statsData.totalOnlineMatchesWonRed++; break;
				case YELLOW:this.ludoApp.statsData.totalOnlineMatchesWonYellow++; break;
				default: break;
			}
			this.ludoApp.statsData.totalOnlineMatchesPlayed++;
			this.ludoApp.saveMatchWinningStatsData();
		}

		// isThisInternal is the same flag that marks the chat entry as the user's own. It selects
		// the place counter: with 0, 1 or 2 earlier finishers, first, second or third place goes
		// up. For example, with two finishers already, totalOnlineMatchesWon3 is increased.
		if(isThisInternal) {
			if(this.statsTotalPlayersWon == 0)
				this.ludoApp.statsData.totalOnlineMatchesWon1++;
			else if(this.statsTotalPlayersWon == 1)
				this.ludoApp.statsData.totalOnlineMatchesWon2++;
			else if(this.statsTotalPlayersWon == 2)
				this.ludoApp.statsData.totalOnlineMatchesWon3++;

			this.ludoApp.saveCoinWinningStatsData();
		}

		this.statsTotalPlayersWon++;
	}

	@Override
	public void onlineEventEmoticonsChosen(int coinType, int emoticonType) {
		// Any emoticon event restarts the idleness timer. Half the time a random active opponent
		// answers with a random emoticon after 1 to 3 seconds.
		kickTimer();
		boolean isShow = MathUtils.randomBoolean();
		if(isShow) {
			// get an opponent player
			MatchPlayer randomPlayer = getRandomOpponentMatchPlayer();
			if(randomPlayer != null) {
				changeEmoticonRandom(randomPlayer);
			}
		}
	}

	@Override
	public void opponentToRetireCoin(GameData.CoinType currentCoinType, GameData.CoinType cutCoinType) {
		// The retiring opponent becomes the turn owner and returns to its saved profile. If the
		// cut player is an opponent, it turns angry half the time, which forces its coin choices
		// onto the aggressive profile. The retire request goes out after 0.5 to 2 seconds.
		this.currentPlayer = getMatchPlayer(currentCoinType);
        kickTimer();
		this.currentPlayer.moveToNormalMood();

		MatchPlayer cutPlayer = getMatchPlayer(cutCoinType);
		if(!cutPlayer.isSelfPlayer) {
			boolean tobeAngry = MathUtils.randomBoolean();
			if(tobeAngry)
				cutPlayer.moveToAngryMood();
		}

		this.httpMode = HTTPMode.RETIRE_COIN;
		sendHttpEvent(500, 2000, null);
	}

	@Override
	public void opponentToChooseCoin(GameData.CoinType coinType, List<Integer> coinIndices, int[] coinPositions) {
		// Both lists are kept for chooseCoinsForOpponentPlayers, which runs when the CHOOSE_COIN
		// reply arrives after a 0.5 to 1 second delay plus network time.
		this.currentPlayer = getMatchPlayer(coinType);
		kickTimer();
        this.publicPlayerCoinIndices = coinIndices;
        this.publicPlayerCoinPositions = coinPositions;
        this.httpMode = HTTPMode.CHOOSE_COIN;
		sendHttpEvent(500, 1000, null);
	}

	@Override
	public void opponentToRollDice(GameData.CoinType coinType) {
		this.currentPlayer = getMatchPlayer(coinType);
        kickTimer();

		this.httpMode = HTTPMode.ROLL_DICE;
		// Each opponent's throw count sets the delay. In four-player matches its first three
		// throws wait 2-4 s, 1-2.5 s and 1-2 s; in smaller matches only the first waits 1-2.5 s.
		// Later throws use sendHttpEventOnProbableDelay.
		this.currentPlayer.totalTimesDiceThrown++;

		if (this.currentPlayer.totalTimesDiceThrown < 4) {
			if (this.totalPlayers == 4) {
				switch (this.currentPlayer.totalTimesDiceThrown) {
					case 1:sendHttpEvent(2000, 4000, null); break;
					case 2:sendHttpEvent(1000, 2500, null); break;
					case 3:sendHttpEvent(1000, 2000, null); break;
                    default:sendHttpEventOnProbableDelay(null); break;
				}
			}
			else {
				if (this.currentPlayer.totalTimesDiceThrown == 1)
					sendHttpEvent(1000, 2500, null);
				else
					sendHttpEventOnProbableDelay(null);
			}
		} else
            sendHttpEventOnProbableDelay(null);

		// handle the match start on the first opponent turn
		if (!this.hasMatchStartHandled) {
			// handleMatchStartEvent runs once, for the first opponent to roll after startMatch.
			// Later rolls only get a small chance, through deEmote, of resetting that player's
			// emoticon.
			handleMatchStartEvent(coinType);
		}
        else
            deEmote(coinType);

		// An opponent that has not chatted yet may speak at its 20th, 40th, 50th or 60th throw. At
		// 20 the draws are chained: 1 in 6 for message 0, else 1 in 10 for message 23, else 1 in
		// 13 for message 7. Throws 40, 50 and 60 give 1 in 10, 1 in 13 and 1 in 16 chances.
		if (!this.currentPlayer.hasSentFirstMessage) {
			int randomProbability = 0;
			if (this.currentPlayer.totalTimesDiceThrown == 20) {
				randomProbability = MathUtils.random(0, 5);
				if (randomProbability == 2) {
					sendChatMessageToSelfPlayer(this.currentPlayer, 0, -1,-1);
				}
                else
                {
                    randomProbability = MathUtils.random(0, 9);
                    if(randomProbability == 4)
                        sendChatMessageToSelfPlayer(this.currentPlayer, 23, -1,-1);
                    else
                    {
                        randomProbability = MathUtils.random(0, 12);
                        if(randomProbability == 6)
                            sendChatMessageToSelfPlayer(this.currentPlayer, 7, -1,-1);
                    }
                }

			} else if (this.currentPlayer.totalTimesDiceThrown == 40) {
				randomProbability = MathUtils.random(0, 9);
				if (randomProbability == 5) {
					sendChatMessageToSelfPlayer(this.currentPlayer, 14, -1,-1);
				}
			} else if (this.currentPlayer.totalTimesDiceThrown == 50) {
				randomProbability = MathUtils.random(0, 12);
				if (randomProbability == 5) {
					sendChatMessageToSelfPlayer(this.currentPlayer, 9, -1,-1);
				}
			}
			else if (this.currentPlayer.totalTimesDiceThrown == 60) {
				randomProbability = MathUtils.random(0, 15);
				if (randomProbability == 5) {
					sendChatMessageToSelfPlayer(this.currentPlayer, 8, -1,-1);
				}
			}
		}

		// check for force disconnection
		int randomProbability = MathUtils.random(0, 1000);
		// Regardless of scores, each opponent roll has a 1 in 1001 chance (both ends of
		// MathUtils.random are included) of dropping the roller at once, without the farewell chat
		// that disconnectOppoPlayer sends.
		if (randomProbability == 500) {
			this.currentPlayer.isDisconnected = true;
			this.ludoGame.opponentPlayerGotDisconnected(this.currentPlayer.coinType.getValue());
		}

	}

	@Override
	public void onlineEventRetireCoin(boolean coinCut, GameData.CoinType coinType) {
        kickTimer();
		// The arguments are copied into finals for the UI-thread Runnable; the timer restart
		// happens on the calling thread before that.
		final boolean isCoinCut = coinCut;
		final GameData.CoinType finalCoinType = coinType;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MatchPlayer matchPlayer = getMatchPlayer(finalCoinType);
				if (matchPlayer != null) {
				    boolean tobeAngry = MathUtils.randomBoolean();
					if(tobeAngry)
                        matchPlayer.moveToAngryMood();

					// The three draws are independent. Half the time the player turns angry. One
					// time in 5 it shows an emoticon after 2 to 8 seconds, angry or sad when a
					// coin was cut and happy otherwise. One time in 7 it sends a canned chat from
					// the list matching whether a coin was cut.
					int randomProbability = MathUtils.random(0, 4);
					// the player whose coin was cut may get angry or sad, otherwise happy
					if (randomProbability == 0) {
						GameEmoticon.Emotion emotionToGo;
						if (isCoinCut) {
                            boolean randomEmotion = MathUtils.randomBoolean();
                            if(randomEmotion)
                                emotionToGo = GameEmoticon.Emotion.ANGRY;
							else
							    emotionToGo = GameEmoticon.Emotion.SAD;
						} else {
							emotionToGo = GameEmoticon.Emotion.HAPPY;
						}
						changeEmoticon(matchPlayer, emotionToGo, 2000,8000);
					}

					randomProbability = MathUtils.random(0, 6);
					if (randomProbability == 3) {
						if (isCoinCut) {

							int messageIndex = MathUtils.random(0, 4);
							switch (messageIndex) {
								case 0:
									sendChatMessageToSelfPlayer(matchPlayer, 8, -1, -1);
									break;
								case 1:
                                    sendChatMessageToSelfPlayer(matchPlayer, 20, -1, -1);
                                    break;
								case 2:
									sendChatMessageToSelfPlayer(matchPlayer, 18, -1, -1);
									break;

								case 3:
									sendChatMessageToSelfPlayer(matchPlayer, 23, -1, -1);
									break;

                                case 4:
                                    sendChatMessageToSelfPlayer(matchPlayer, 14, -1, -1);
                                    break;

								default:
									break;
							}
						} else {
							int messageIndex = MathUtils.random(0, 5);
							switch (messageIndex) {
								case 0:
									sendChatMessageToSelfPlayer(matchPlayer, 4, 2, -1);
									break;
								case 1:
									sendChatMessageToSelfPlayer(matchPlayer, 2, -1, -1);
									break;
								case 2:
									sendChatMessageToSelfPlayer(matchPlayer, 7, 2, -1);
									break;
								case 3:
									sendChatMessageToSelfPlayer(matchPlayer, 7, -1, -1);
									break;

								case 4:
									sendChatMessageToSelfPlayer(matchPlayer, 13, -1, -1);
									break;

								case 5:
									sendChatMessageToSelfPlayer(matchPlayer, 22, 2, -1);
									break;

								default:
									break;
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onlineEventCoinIsChosen(int coinPosition) {
        // Only restarts the idleness timer; the chosen coin is handled by the game.
        kickTimer();
    }

	@Override
	public void coinIsMoved(boolean isInternal) {
		//do nothing
	}

	@Override
	public void coinIsRetired(boolean isInternal,GameData.CoinType targetPlayer) {
		//do nothing
	}

	@Override
	public void onlineEventDiceIsThrown(int diceValue, float startPointX,float startPointY, float endPointX, float endPointY) {
        // Each online dice throw restarts the timer and, with a 1 in 4 chance, runs the low-score
        // drop check.
        kickTimer();
		int randomProbability = MathUtils.random(0, 3);
		if (randomProbability == 2) {
			checkForPublicPlayerDisconnection();
		}
	}

	@Override
	public void selfPlayerToRollDice() {
		// The self-turn callbacks make the user the turn owner, so an idleness timeout disconnects
		// the user rather than an opponent.
		this.currentPlayer = this.selfMatchPlayer;
        kickTimer();
    }

	@Override
	public void selfPlayerToChooseCoin() {
		this.currentPlayer = this.selfMatchPlayer;
        kickTimer();
    }

	@Override
	public void selfPlayerToCutCoin() {
		this.currentPlayer = this.selfMatchPlayer;
        kickTimer();
    }

	@Override
	public void scoreUpdated(GameData gameData) {} // do nothing

	@Override
	public void playerDecidesOnCoinCut(boolean doCut) {
		this.ludoApp.unlockAchievementsForCoinCut(doCut);
	}

	@Override
	public void magicNo3TimesThrown() {
		// The achievement is unlocked only when a Google account is signed in; otherwise the event
		// changes nothing.
		if (this.ludoApp.googleSignInAccount != null) {
			Games.getAchievementsClient(this, this.ludoApp.googleSignInAccount)
					.unlock(getString(R.string.achievement_magic_magnet));
		}
	}

	/* POPUP METHODS */

	@Override
	public void showExitPopup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The exit popup cannot be cancelled. Close and No both report false to the game
				// and Yes reports true, while the four promo buttons open store pages and leave
				// the popup open.
				final ExitPopup exitPopup = new ExitPopup(PublicActivity.this);
				exitPopup.setCancelable(false);
				exitPopup.show();
				exitPopup.setCloseButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitPopup.dismiss();
						ludoGame.popupExitPressed(false);
					}
				});
				exitPopup.setYesButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitPopup.dismiss();
						ludoGame.popupExitPressed(true);
					}
				});
				exitPopup.setNoButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitPopup.dismiss();
						ludoGame.popupExitPressed(false);
					}
				});
				exitPopup.setPromoAppButton(0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoAppPressed(0);
					}
				});
				exitPopup.setPromoAppButton(1, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoAppPressed(1);
					}
				});
				exitPopup.setPromoAppButton(2, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoAppPressed(2);
					}
				});
				exitPopup.setPromoAppButton(3, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						promoAppPressed(3);
					}
				});
			}
		});
	}

	@Override
	public void showCoinCutPopup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Two-button popup whose answer goes to popupCoinCutPressed: true for Yes, false
				// for No.
				coinCutPopup = new CustomPopup(PublicActivity.this, 2);
				coinCutPopup.setCancelable(false);
				coinCutPopup.setTitle("Coin Cut");
				coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
				coinCutPopup.show();
				coinCutPopup.setPopupButton(0, "Yes", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						coinCutPopup.dismiss();
						ludoGame.popupCoinCutPressed(true);
					}
				});
				coinCutPopup.setPopupButton(1, "No", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						coinCutPopup.dismiss();
						ludoGame.popupCoinCutPressed(false);
					}
				});
			}
		});
	}

	@Override
	public void showLastOpponentDropPopup(final int totalDroppedPlayers) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastOpponentDropPopup = new CustomPopup(PublicActivity.this, 2);
				lastOpponentDropPopup.setCancelable(false);
				lastOpponentDropPopup.setTitle("Opponent Dropped");
				// The user's score is refreshed from the game first. At 33 or more,
				// totalDroppedPlayers is added to total wins through savePlayerScore before the
				// message shows; for example, a score of 40 with three dropped opponents adds 3.
				selfMatchPlayer.score = ludoGame.getPlayerScore(selfMatchPlayer.coinType);
				if (selfMatchPlayer.score >= 33) {
					savePlayerScore(totalDroppedPlayers);
					lastOpponentDropPopup.setMessage("All your opponents got dropped from match, You will be given the winning score. \nDo you want to continue the same match with Android?");
				} else {
					lastOpponentDropPopup.setMessage("All your opponents got dropped from match. \nDo you want to continue the same match with Android?");
				}
				lastOpponentDropPopup.show();
				lastOpponentDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both choices stop the idleness timer before passing the choice to the
						// game.
						turnOffTimer();
						lastOpponentDropPopup.dismiss();
						ludoGame.popupLastOpponentDropPressed(true);
					}
				});
				lastOpponentDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						turnOffTimer();
						lastOpponentDropPopup.dismiss();
						ludoGame.popupLastOpponentDropPressed(false);
					}
				});
			}
		});
	}

	@Override
	public void showSelfPlayerDropPopup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Continue passes true to popupSelfPlayerDropPressed and Exit passes false; the
				// message offers to continue the same match with Android.
				selfPlayerDropPopup = new CustomPopup(PublicActivity.this, 2);
				selfPlayerDropPopup.setCancelable(false);
				selfPlayerDropPopup.setTitle("Internet Problem");
				selfPlayerDropPopup.setMessage("You are dropped from the match. Do you want to continue the same match with Android?");
				selfPlayerDropPopup.show();
				selfPlayerDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selfPlayerDropPopup.dismiss();
						ludoGame.popupSelfPlayerDropPressed(true);
					}
				});
				selfPlayerDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selfPlayerDropPopup.dismiss();
						ludoGame.popupSelfPlayerDropPressed(false);
					}
				});
			}
		});
	}

	@Override
	public void showWhichCoinPopup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				whichCoinPopup = new CustomPopup(PublicActivity.this, 2);
				whichCoinPopup.setCancelable(false);
				whichCoinPopup.setTitle("Which coin?");
				whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
				whichCoinPopup.show();
				// Place 1 reports true and Place 53 reports false to popupWhichCoinPressed.
				whichCoinPopup.setPopupButton(0, "Place 1", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						whichCoinPopup.dismiss();
						ludoGame.popupWhichCoinPressed(true);
					}
				});
				whichCoinPopup.setPopupButton(1, "Place 53", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						whichCoinPopup.dismiss();
						ludoGame.popupWhichCoinPressed(false);
					}
				});
			}
		});
	}

	@Override
	public void showCannotMoveCoinPopup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Single-button notice; OK dismisses the popup and tells the game, and the message
				// asks the user to choose another coin.
				cannotMovePopup = new CustomPopup(PublicActivity.this, 1);
				cannotMovePopup.setCancelable(false);
				cannotMovePopup.setTitle("Cannot Move");
				cannotMovePopup.setMessage("You cannot move the selected coin, choose some other coin please.");
				cannotMovePopup.show();
				cannotMovePopup.setPopupButton(0, "OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cannotMovePopup.dismiss();
						ludoGame.popupCannotMoveCoinPressed();
					}
				});
			}
		});
	}

	@Override
	public void showCannotEnterPopup(final boolean hasChoices) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cannotEnterPopup = new CustomPopup(PublicActivity.this, 2);
				cannotEnterPopup.setCancelable(false);
				cannotEnterPopup.setTitle("Cannot Enter");
				cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");
				cannotEnterPopup.show();
				// With choices the user can continue (true) or cancel (false); without them, the
				// single OK button also reports true.
				if (hasChoices) {
					cannotEnterPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cannotEnterPopup.dismiss();
							ludoGame.popupCannotEnterPressed(true);
						}
					});
					cannotEnterPopup.setPopupButton(1, "Cancel", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cannotEnterPopup.dismiss();
							ludoGame.popupCannotEnterPressed(false);
						}
					});
				} else {
					cannotEnterPopup.setPopupButton(0, "OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cannotEnterPopup.dismiss();
							ludoGame.popupCannotEnterPressed(true);
						}
					});
				}
			}
		});
	}

	/* BOT LOGIC METHODS */

	private MatchPlayer getLowScorePlayer() {
		// Only players still active are considered; null when none is active.
		MatchPlayer minMatchPlayer = null;
		for (MatchPlayer p: this.matchPlayers) {
			if(!p.hasPlayerWon && !p.isDisconnected) {
				// Strict less-than keeps the earlier player in list order when scores tie. The
				// user is included, so the result can be the self player.
				if(minMatchPlayer == null || p.score < minMatchPlayer.score)
					minMatchPlayer = p;
			}
		}
		return minMatchPlayer;
	}

	/**
	 * Half the time the player drops silently. Otherwise one of seven outcomes sets the farewell
	 * chat: two are silent, and the others send message 4, 15, 15 followed by 2, 3 or 2.
	 */
	private void disconnectOppoPlayerForPoorPerformance(MatchPlayer targetPlayer) {
		int randomProbability;
        if(MathUtils.randomBoolean())
			disconnectOppoPlayer(targetPlayer, -1, -1);
        else
        {
            randomProbability = MathUtils.random(0, 6);
            switch (randomProbability) {
                case 0:
                case 1:
                    disconnectOppoPlayer(targetPlayer, -1, -1);
                    break;
                case 2:
                    disconnectOppoPlayer(targetPlayer, 4, -1);
                    break;
                case 3:
                    disconnectOppoPlayer(targetPlayer, 15, -1);
                    break;
                case 4:
                    disconnectOppoPlayer(targetPlayer, 15, 2);
                    break;
                case 5:
                    disconnectOppoPlayer(targetPlayer, 3, -1);
                    break;
                case 6:
                    disconnectOppoPlayer(targetPlayer, 2, -1);
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * Refreshes every active player's score from the game, tracks the highest and lowest, and may
	 * drop the lowest-scoring player. The check stops when that player is the user, so the user is
	 * never dropped here.
	 */
	private void checkForPublicPlayerDisconnection() {
		// check for poor performing players
        int totalActivePlayers;
		float maxScore, minScore, scoreDiff;
		maxScore = 0f;
		minScore = 0f;
        totalActivePlayers = 0;
		for (MatchPlayer p: this.matchPlayers) {
			if(!p.hasPlayerWon && !p.isDisconnected) {
                totalActivePlayers++;
				p.score = ludoGame.getPlayerScore(p.coinType);

                // The first active player seeds both extremes, so the range covers only active
                // players; with no active player both stay 0.
                if(totalActivePlayers == 1) {
                    maxScore = p.score;
                    minScore = p.score;
                } else {
                    if(p.score > maxScore)
                        maxScore = p.score;

                    if(p.score < minScore)
                        minScore = p.score;
                }
			}
		}

		MatchPlayer lowScorePlayer = getLowScorePlayer();
		if (lowScorePlayer != null && !lowScorePlayer.isSelfPlayer) {

			// check only if it is not the self player
			scoreDiff = maxScore - minScore;
			if (scoreDiff > 90 && MathUtils.random(0, 15) == 8)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
            else if (scoreDiff > 80 && MathUtils.random(0, 30) == 15)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
            else if (scoreDiff > 70 && MathUtils.random(0, 70) == 35)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
            else if (scoreDiff > 60 && MathUtils.random(0, 120) == 51)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
            else if (minScore == 0 && scoreDiff >= 35 && MathUtils.random(0, 19) == 7)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
            else if(maxScore >= 95f && totalActivePlayers == 2 && minScore <= 60f && MathUtils.random(0, 21) == 6)
                disconnectOppoPlayerForPoorPerformance(lowScorePlayer);
		}
	}

	/**
	 * The player is marked finished at once, so random picks skip it while the drop is pending.
	 * After 10 to 20 seconds the farewell messages (positive indices only) are queued, the first
	 * also appears on the board, and the game is told the player disconnected.
	 */
	private void disconnectOppoPlayer(final MatchPlayer guestPlayer, final int firstDisconnectMessage, final int secondDisconnectMessage) {
		final int playerIndex = guestPlayer.coinType.getValue();
		final String[] chatMessages = getResources().getStringArray(R.array.chat_messages);
		guestPlayer.hasPlayerWon = true;
		// disconnect after a random delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstDisconnectMessage > 0) {
                    queueChatMessage(new ChatData(guestPlayer.name, chatMessages[firstDisconnectMessage], "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                    if (secondDisconnectMessage > 0) {
                        queueChatMessage(new ChatData(guestPlayer.name, chatMessages[secondDisconnectMessage], "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                    }
                    ludoGame.newMessageHasCome(guestPlayer.coinType, chatMessages[firstDisconnectMessage]);
                }
                guestPlayer.isDisconnected = true;
                ludoGame.opponentPlayerGotDisconnected(playerIndex);
            }
        }, MathUtils.random(10000, 20000));
	}

	/**
	 * Stops the idleness timer and shows a non-cancelable alert whose OK button takes the
	 * interstitial exit path.
	 */
	private void informUserAndClose(String title, String message) {
		turnOffTimerAndDisconnect();
		this.alertUser(false, title, message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleInterstitialAdBeforeExit();
			}
		});
	}

	private void alertUser(boolean isCancelable, String title, String message, final View.OnClickListener onClickListener) {
		// Nothing is shown once the activity is finishing.
		if(this == null || isFinishing())
			return;

		alertPopup = new CustomPopup(this, 1);
		alertPopup.setCancelable(isCancelable);

		alertPopup.setTitle(title);
		alertPopup.setMessage(message);
		alertPopup.show();
		// The caller's listener runs before the popup is dismissed; with a null listener, OK only
		// dismisses.
		alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(onClickListener != null)
                    onClickListener.onClick(v);

				alertPopup.dismiss();
			}
		});
		alertPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Runs after a move request fails. While the device is online, a GET to the fallback path for
	 * the current httpMode replaces the failed request. A success, whatever its body, replays
	 * pusherHTTPSuccess with an empty object so the pending opponent action continues.
	 */
	private void sendToFallbackHTTPServer() {
		if(LudoApplication.isDeviceOnline(PublicActivity.this)) {
			AsyncHttpClient asyncHttpClient;
			String url, urlPart;
			switch (httpMode) {
				case ROLL_DICE:
					urlPart = "rolldice";
					break;

				case CHOOSE_COIN:
					urlPart = "choosecoin";
					break;

				case RETIRE_COIN:
					urlPart = "retirecoin";
					break;

				default:
					urlPart = "rolldice";
                    break;
			}
			url = AppConstants.DO_BOX_PUBLIC_FALLBACK_URL + urlPart;
			asyncHttpClient = new AsyncHttpClient();
			// At most two retries, with a 0 ms pause between them; urlPart above already reflects
			// httpMode at call time.
			asyncHttpClient.setMaxRetriesAndTimeout(2, 0);
			asyncHttpClient.get(this , url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(rejoiningPopup != null && rejoiningPopup.isShowing()) {
                        rejoiningPopup.dismiss();
                    }

                    PublicActivity.this.pusherHTTPSuccess(true, -1, new JSONObject());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                    if(rejoiningPopup != null && rejoiningPopup.isShowing()) {
                        rejoiningPopup.dismiss();
                    }

                    // A failure here, including one reached from rejoinMatch, opens a new
                    // reconnect popup and restarts the countdown from zero; being offline does the
                    // same.
                    showSelfPlayerDisconnection();
                }
            });
		} else {
			showSelfPlayerDisconnection();
		}
	}

	/**
	 * The popup is built with 0 as its second argument, gets no buttons here and cannot be
	 * cancelled. It stays until rejoinMatch or a fallback response dismisses it.
	 */
	private void showSelfPlayerDisconnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rejoiningPopup = new CustomPopup(PublicActivity.this, 0);
				rejoiningPopup.show();
				rejoiningPopup.setCancelable(false);
				rejoiningPopup.setTitleText("Sloppy Internet Connection");
				rejoiningPopup.setMessageText("We are having trouble connecting to the match. Please ensure proper internet connection in your device.");
				rejoinMatch(0);
			}
		});
	}

	/**
	 * Ticks once a second and updates the countdown text: attempt 0 shows 60 secs, attempt 1 shows
	 * 59. On every fifth tick while the device is online it hands over to sendToFallbackHTTPServer
	 * and stops ticking; otherwise it schedules the next tick.
	 */
	private void rejoinMatch(int rejoinAttemptCount) {
		// After 60 ticks with no fallback attempt made, the user is dropped from the match.
		if(rejoinAttemptCount >= 60) {
			if(rejoiningPopup != null && rejoiningPopup.isShowing())
				rejoiningPopup.dismiss();

			handleSelfPlayerDisconnection();
		} else {
			if(rejoiningPopup != null && rejoiningPopup.isShowing()) {
				rejoiningPopup.setMessageText("Attempting to reconnect - " + (60 - rejoinAttemptCount) + " secs");
			}

			final int newAttemptCount = rejoinAttemptCount + 1;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(newAttemptCount % 5 == 0) {
						// every five seconds try fallback http
						if(LudoApplication.isDeviceOnline(PublicActivity.this)) {
							sendToFallbackHTTPServer();
						} else {
							rejoinMatch(newAttemptCount);
						}
					} else {
						rejoinMatch(newAttemptCount);
					}
				}
			}, 1000);
		}
	}

	/**
	 * The game is told about the drop only while the match is still running.
	 */
	private void handleSelfPlayerDisconnection() {
		if(!ludoGame.isGameOver())
			ludoGame.selfPlayerGotDisconnected();
		turnOffTimerAndDisconnect();
	}

	private void handleUserExit() {
		turnOffTimerAndDisconnect();
		handleInterstitialAdBeforeExit();
	}

	private void turnOffTimerAndDisconnect() {
        turnOffTimer();
	}

	/**
	 * Shows the ad only if it has loaded; otherwise gameOver leaves the board open.
	 */
	private void showInterstitialAd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
					hasInterstitialAdShown = true;
				}
			}
		});
	}

	/**
	 * If an ad was already shown, the activity finishes. Otherwise player data is restored first,
	 * then a loaded ad is shown (its close listener finishes the activity while the game is not
	 * over), or the activity finishes at once.
	 */
	private void handleInterstitialAdBeforeExit() {
		if(hasInterstitialAdShown)
			finish();
		else {
			copyDuplicateData();
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
				hasInterstitialAdShown = true;
			} else
				finish();
		}
	}

	/**
	 * Writes the name, status and type held in duplicateGameData back into each colour's
	 * PlayerData and resets its coin indices, replacing what handleJoinedMatchPlayer wrote in
	 * startMatch.
	 */
	private void copyDuplicateData() {
		// copy the duplicate data back to the original game data
		this.ludoApp.gameData.bluePlayerData.name = this.duplicateGameData.bluePlayerName;
		this.ludoApp.gameData.bluePlayerData.status = this.duplicateGameData.bluePlayerStatus;
		this.ludoApp.gameData.bluePlayerData.type = this.duplicateGameData.bluePlayerType;
		this.ludoApp.gameData.bluePlayerData.resetCoinIndices();
		this.ludoApp.gameData.greenPlayerData.name = this.duplicateGameData.greenPlayerName;
		this.ludoApp.gameData.greenPlayerData.status = this.duplicateGameData.greenPlayerStatus;
		this.ludoApp.gameData.greenPlayerData.type = this.duplicateGameData.greenPlayerType;
		this.ludoApp.gameData.greenPlayerData.resetCoinIndices();
		this.ludoApp.gameData.redPlayerData.name = this.duplicateGameData.redPlayerName;
		this.ludoApp.gameData.redPlayerData.status = this.duplicateGameData.redPlayerStatus;
		this.ludoApp.gameData.redPlayerData.type = this.duplicateGameData.redPlayerType;
		this.ludoApp.gameData.redPlayerData.resetCoinIndices();
		this.ludoApp.gameData.yellowPlayerData.name = this.duplicateGameData.yellowPlayerName;
		this.ludoApp.gameData.yellowPlayerData.status = this.duplicateGameData.yellowPlayerStatus;
		this.ludoApp.gameData.yellowPlayerData.type = this.duplicateGameData.yellowPlayerType;
		this.ludoApp.gameData.yellowPlayerData.resetCoinIndices();
	}

	/**
	 * Writes only when a throw has happened since the last save, then marks the data clean.
	 */
	public void saveDiceOutcomesStatsData() {
		if(!this.hasDiceStatsDataSaved) {
			this.ludoApp.saveDiceOutcomesOnlineStatsData();
			this.hasDiceStatsDataSaved = true;
		}
	}

	/**
	 * A new popup is built on each open with this match's dice counts, after the game's online
	 * flag is copied into the data.
	 */
	private void handleShowStats() {
		this.statsPartData.isOnlineMatch = this.ludoGame.isOnlineMatch;
		this.statsPopup = new StatsPopup(this, this.statsPartData);
		this.statsPopup.show();
	}

	/**
	 * Adds the points to total wins, saves and uploads the player record, then updates the Play
	 * Games score through ludoApp.
	 */
	private void savePlayerScore(int score) {
		this.ludoApp.addTotalWinsData(score);
        saveSelfPlayer();
		this.ludoApp.setGPGSScore();
	}

	private void saveSelfPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
					// Total wins are written back through setTotalWins; then the player is saved
					// locally, and the playerId and wins are sent with DOManager.editPlayer
					// without a result listener.
					PublicActivity.this.ludoApp.setTotalWins(PublicActivity.this.ludoApp.getTotalWins());
					PublicActivity.this.ludoApp.saveDOPlayer();

					JSONObject object = new JSONObject(); // Player Json object
					object.put("playerId", PublicActivity.this.ludoApp.selfDOPlayer.objectID);
					object.put("wins", PublicActivity.this.ludoApp.getTotalWins());

                    DOManager manager = new DOManager(PublicActivity.this);
                    manager.editPlayer(object, null);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });
	}

	/*Load current player score from the server*/
	private void loadCurrentPlayerLeaderBoardScore() {
		// Two chained asynchronous calls. Once the current player loads, the all-time public score
		// on the main leaderboard is fetched, and when present its raw value (cast from long to
		// int) becomes total wins.
		Games.getPlayersClient(this, this.ludoApp.googleSignInAccount)
				.getCurrentPlayer()
				.addOnSuccessListener(new OnSuccessListener<Player>() {
					@Override
					public void onSuccess(Player player) {
						Games.getLeaderboardsClient(PublicActivity.this, ludoApp.googleSignInAccount)
								.loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_main), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
								.addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
									@Override
									public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
										if (leaderboardScoreAnnotatedData != null) {
											LeaderboardScore score = leaderboardScoreAnnotatedData.get();
											if (score != null) {
												long rawScore = score.getRawScore();
												ludoApp.setTotalWins((int) rawScore);
											}
										}
									}
								});
					}
				});
	}

	/* Promotion methods*/

	private void promoAppPressed(final int appNumber) {
		// Each button logs its own analytics event and opens a store page; button 0 also reports
		// the redirect through ludoApp.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				switch (appNumber) {
				case 0:
					sendFirebaseEvent("exit_more_apps_solitaire");
					PublicActivity.this.ludoApp.sendRedirectDataToSolitaireServer(PublicActivity.this);
					marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.kcg.solitaire"));
					break;
				case 1:
					sendFirebaseEvent("exit_more_apps_snl");
					marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
					break;
				case 2:
					sendFirebaseEvent("exit_more_apps_nokia");
					marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
					break;
				case 3:
					sendFirebaseEvent("exit_more_apps_space");
					marketIntent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
					break;
				default:
					break;
				}
				startActivity(marketIntent);
			}
		});
	}

	/* OPPONENT GENERAL METHODS */

	private MatchPlayer getRandomOpponentMatchPlayer() {
		// Collects opponents that have neither finished nor disconnected and picks one uniformly;
		// returns null when none remain.
		List<MatchPlayer> matchPlayerList = new ArrayList<>();
		for(MatchPlayer p : this.matchPlayers)
			if(!p.hasPlayerWon && !p.isDisconnected && !p.isSelfPlayer)
				matchPlayerList.add(p);

		if(matchPlayerList.size() > 0)
			return matchPlayerList.get(MathUtils.random(0, matchPlayerList.size() - 1));

		return null;
	}

	/**
	 * MathUtils.random(int, int) includes both ends, so every element can be returned.
	 */
	private int getRandomValue(int[] values) {
		return values[MathUtils.random(0, values.length-1)];
	}

	/**
	 * Messages are queued 2 to 5 seconds later, and only if the device is online at that moment;
	 * -1 skips a slot. When the chat popup is closed, the first message also appears on the board
	 * beside the sender.
	 */
	private void sendChatMessageToSelfPlayer(final MatchPlayer senderPlayer, final int first, final int second, final int third) {
		if(senderPlayer != null) {
			final String[] chatMessages = getResources().getStringArray(R.array.chat_messages);
			senderPlayer.totalTimesMessagesSent++; // as a statistic
			// hasSentFirstMessage stops the throw-count chats in opponentToRollDice for this
			// player.
			senderPlayer.hasSentFirstMessage = true;
			PublicActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(LudoApplication.isDeviceOnline(PublicActivity.this)) {
								if (first > -1)
									queueChatMessage(new ChatData(senderPlayer.name, chatMessages[first], "Just now", senderPlayer.avatarURI, senderPlayer.isSelfPlayer));
								if (second > -1)
									queueChatMessage(new ChatData(senderPlayer.name, chatMessages[second], "Just now", senderPlayer.avatarURI, senderPlayer.isSelfPlayer));
								if (third > -1)
									queueChatMessage(new ChatData(senderPlayer.name, chatMessages[third], "Just now", senderPlayer.avatarURI, senderPlayer.isSelfPlayer));

								if (!chatPopup.isShowing())
									ludoGame.newMessageHasCome(senderPlayer.coinType, chatMessages[first]);
							}
						}
					}, MathUtils.random(2000, 5000));
				}
			});

		}
	}

	/**
	 * Linear search by assigned colour. A colour that no player holds returns null, and before
	 * startMatch players have no colour at all.
	 */
	private MatchPlayer getMatchPlayer(GameData.CoinType coinType) {
		for(MatchPlayer p : this.matchPlayers)
			if(p.coinType == coinType)
				return p;

		return null;
	}

	private MatchPlayer getMatchPlayer(String id) {
		for(MatchPlayer p : this.matchPlayers)
			if(p.id.equals(id))
				return p;

		return null;
	}

	/**
	 * Picks one of five emotions uniformly and applies it after 1 to 3 seconds.
	 */
	private void changeEmoticonRandom(MatchPlayer matchPlayer) {
		int randomProbability;
		randomProbability = MathUtils.random(0, 4);
		switch (randomProbability) {
		case 0:
			changeEmoticon(matchPlayer, GameEmoticon.Emotion.ANGRY,1000,3000);
			break;

		case 1:
			changeEmoticon(matchPlayer, GameEmoticon.Emotion.BAD,1000,3000);
			break;

        case 2:
            changeEmoticon(matchPlayer, GameEmoticon.Emotion.HAPPY,1000,3000);
            break;

		case 3:
			changeEmoticon(matchPlayer, GameEmoticon.Emotion.SAD,1000,3000);
			break;

		case 4:
			changeEmoticon(matchPlayer, GameEmoticon.Emotion.NORMAL,1000,3000);
			break;

		default:
			break;
		}
	}

    private void deEmote(GameData.CoinType coinType) {
		// For each later roll there is a 1 in 34 chance that a non-neutral opponent returns to
		// NORMAL 20 to 50 seconds afterwards.
		int randomProbability = MathUtils.random(0, 33);
		if (randomProbability == 0) {
			MatchPlayer matchPlayer = getMatchPlayer(coinType);
			if((matchPlayer != null) && matchPlayer.emotion != GameEmoticon.Emotion.NORMAL) {
			    changeEmoticon(matchPlayer, GameEmoticon.Emotion.NORMAL, 20000, 50000);
			}
		}
	}

	/**
	 * The emotion is stored on the player and sent to the game only when the delay ends, and only
	 * if the device is online then; otherwise neither changes. deEmote checks the stored value.
	 */
	private void changeEmoticon(final MatchPlayer matchPlayer, final GameEmoticon.Emotion emotionToChange, final int minEmoteTimeSpan, final int maxEmoteTimeSpan) {
		PublicActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(LudoApplication.isDeviceOnline(PublicActivity.this)) {
							matchPlayer.emotion = emotionToChange;
                            ludoGame.emoticonsChosen(matchPlayer.coinType.getValue(), emotionToChange.getValue());
                        }
					}
				}, MathUtils.random(minEmoteTimeSpan, maxEmoteTimeSpan));
			}
		});
	}

	private void handleMatchStartEvent(GameData.CoinType coinType) {
		int randomProbability;
		MatchPlayer matchPlayer = getMatchPlayer(coinType);
		// A 1 in 6 chance of an opening emoticon after 10 to 20 seconds: draws 0, 1 and 2 give
		// HAPPY, ANGRY and BAD, and draw 3 keeps the BAD default. Otherwise 10 of the 181 possible
		// values send an opening chat.
		boolean initialEmote = MathUtils.random(0, 5) == 2 ? true : false;
		if (initialEmote) {
			randomProbability = MathUtils.random(0, 3);
			GameEmoticon.Emotion emotionToGo = GameEmoticon.Emotion.BAD;
			switch (randomProbability) {
			case 0:
				emotionToGo = GameEmoticon.Emotion.HAPPY;
				break;

			case 1:
				emotionToGo = GameEmoticon.Emotion.ANGRY;
				break;

			case 2:
				emotionToGo = GameEmoticon.Emotion.BAD;
				break;

			default:
				break;
			}
			changeEmoticon(matchPlayer, emotionToGo, 10000,20000);
		} else {
			randomProbability = MathUtils.random(0, 180);
			switch (randomProbability) {
            case 6:
                sendChatMessageToSelfPlayer(matchPlayer, 3, -1, -1);
                break;
            case 10:
                sendChatMessageToSelfPlayer(matchPlayer, 0, -1, -1);
                break;
            case 21:
                sendChatMessageToSelfPlayer(matchPlayer, 1, -1, -1);
                break;
            case 27:
                sendChatMessageToSelfPlayer(matchPlayer, 23, -1, -1);
                break;
            case 36:
				// Two independent draws of message 0 or 1, so the same greeting can be queued
				// twice.
				sendChatMessageToSelfPlayer(matchPlayer, MathUtils.random(0, 1), MathUtils.random(0, 1), -1);
                break;
			case 44:
				sendChatMessageToSelfPlayer(matchPlayer, 0, 3, -1);
				break;
			case 54:
				sendChatMessageToSelfPlayer(matchPlayer, 0, 14, -1);
				break;
			case 65:
				sendChatMessageToSelfPlayer(matchPlayer, 3, 14, -1);
				break;
			case 71:
				sendChatMessageToSelfPlayer(matchPlayer, 18, -1, -1);
				break;
            case 83:
                sendChatMessageToSelfPlayer(matchPlayer, 19, -1, -1);
                break;
			default:
				break;
			}
		}
		// Set even when nothing was sent, so the opening runs only once per match.
		this.hasMatchStartHandled = true;
	}

    /**
     * A 1 in 6 chance of a 1-2 s delay, otherwise 0.5-1 s.
     */
    private void sendHttpEventOnProbableDelay(final JSONObject dataObject) {
        int probability = MathUtils.random(0,5);
        if(probability == 4)
            sendHttpEvent(1000,2000, dataObject);
        else
            sendHttpEvent(500,1000, dataObject);
    }

	/**
	 * Waits a random time between the bounds (both included), then sends the event for httpMode as
	 * it stands at that moment: 12 for a roll with dataObject, 13 for a coin choice, 14 for a
	 * retire. Any other mode sends nothing.
	 */
	private void sendHttpEvent(int firstParam, int secondParam, final JSONObject dataObject) {
		PublicActivity.this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (httpMode) {
					case ROLL_DICE:
						manager.sendBotsEvents(12, dataObject);
						break;

					case CHOOSE_COIN:
						manager.sendBotsEvents(13, null);
						break;

					case RETIRE_COIN:
							manager.sendBotsEvents(14, null);
						break;

					default:
						break;
				}
			}
		}, MathUtils.random(firstParam, secondParam));
	}

	/**
	 * Sets PLAYERS_FETCH and asks for totalPlayers - 1 opponents. The match kind is tested in this
	 * order: top players (event 10, winsAbove 3600), new players (event 9, totalWins 0), a country
	 * (event 8), one given opponent (event 7, only its id), otherwise a general search (event 6).
	 * Unused filters are sent as -1.
	 */
	private void fetchOpponentPlayers() {
		try {
			this.httpMode = HTTPMode.PLAYERS_FETCH;
			JSONObject dataObject = new JSONObject();
			dataObject.put("oppoCount",this.totalPlayers - 1);
			if(this.isTopPlayerMatch) {
                dataObject.put("playerId",  this.ludoApp.selfDOPlayer.objectID);
                dataObject.put("country", -1);
                dataObject.put("totalWins", -1);
                dataObject.put("winsAbove", 3600);

                this.manager.sendBotsEvents(10, dataObject);
            }
			else if(this.isNewPlayerMatch) {
                dataObject.put("playerId",  this.ludoApp.selfDOPlayer.objectID);
                dataObject.put("country",  -1);
                dataObject.put("totalWins", 0);
                dataObject.put("winsAbove", -1);

                this.manager.sendBotsEvents(9, dataObject);
            }
			else if(oppoCountryId > -1) {
                dataObject.put("playerId",  this.ludoApp.selfDOPlayer.objectID);
				dataObject.put("country", oppoCountryId);
                dataObject.put("totalWins", -1);
                dataObject.put("winsAbove", -1);

				this.manager.sendBotsEvents(8, dataObject);
			}
			else if(oppoObjectId != null && oppoObjectId.length() > 0) {
                dataObject.put("playerId",  oppoObjectId);

				this.manager.sendBotsEvents(7, dataObject);
			} else {
                dataObject.put("playerId",  this.ludoApp.selfDOPlayer.objectID);
                dataObject.put("country", -1);
                dataObject.put("totalWins", -1);
                dataObject.put("winsAbove", -1);

                this.manager.sendBotsEvents(6, dataObject);
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-empty players array is queued and opponents start joining. An empty one shows the
	 * "players not found" popup after 20 to 30 seconds, and a missing array is only logged.
	 */
	private void opponentPlayerFetched(final JSONObject matchResult) {
		try {
			final JSONArray players = matchResult.getJSONArray("players");
			if(players.length() == 0) {
				// handle none returned
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleEmptyPlayersFetchEvent();
					}
				}, MathUtils.random(20000, 30000));
			} else {
				for (int i =0;i<players.length();i++)
				{
					this.publicPlayerObjects.add(players.getJSONObject(i));
				}

				startOpponentsJoining();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "Wait" opens a new lounge and repeats the whole join and fetch; "Cancel" finishes the
	 * activity without the ad path.
	 */
	private void handleEmptyPlayersFetchEvent() {
		if (this == null || isFinishing())
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loungePopup.dismiss();

				alertPopup = new CustomPopup(PublicActivity.this, 2);
				alertPopup.setCancelable(false);
				alertPopup.setTitle("Sorry, players not found");
				alertPopup.setMessage("Please wait some more time for the players to join.");
				alertPopup.show();
				alertPopup.setPopupButton(0, "Wait", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        alertPopup.dismiss();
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
	 * Adds one queued opponent every 2 to 5 seconds, shows it in the next lounge slot and
	 * reschedules itself; once the queue is empty, the match starts. Example: with two fetched
	 * players, startMatch runs after three delays, 6 to 15 seconds in total.
	 */
	private void startOpponentsJoining() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!hasMatchStarted) {
					if (publicPlayerObjects.size() > 0) {
						JSONObject o = publicPlayerObjects.remove(0);
						MatchPlayer opponentPlayer = new MatchPlayer(false);
						opponentPlayer.setObject(o);
						matchPlayers.add(opponentPlayer);

						playerJoined(opponentPlayer);

						startOpponentsJoining();
					} else {
						startMatch();
					}
				} else {
					// do nothing
					publicPlayerObjects.clear();
				}
			}
		}, MathUtils.random(2000, 5000));
	}

	/* MATCHING WITH OPPONENTS */

	private void startMatch() {
		// The user moves from index 0 to a random position. After the removal the list holds n - 1
		// players, and the inclusive random(0, n - 1) covers all n insert positions, for example
		// 0..3 in a four-player match.
		MatchPlayer selfPlayer = matchPlayers.remove(0);
		matchPlayers.add(MathUtils.random(0, matchPlayers.size()), selfPlayer);

		loungePopup.dismiss();
		MatchPlayer p1, p2, p3, next;
        p1 = null;
        p2 = null;
        p3 = null;
		// Colours follow list order: two players get GREEN and BLUE with RED and YELLOW empty,
		// three get GREEN, RED and BLUE, and four get all four. Opponents are then collected in
		// list order, skipping the user, as the chat popup's targets.
		switch(matchPlayers.size()) {
			case 2:
				this.handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, this.ludoApp.gameData.greenPlayerData);
				this.handleJoinedMatchPlayer(null, GameData.CoinType.RED, this.ludoApp.gameData.redPlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.BLUE, this.ludoApp.gameData.bluePlayerData);
				this.handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, this.ludoApp.gameData.yellowPlayerData);

				// Example: [opponent, user] gives the opponent GREEN and the user BLUE, and the
				// chat is set up with the opponent only.
				p1 = matchPlayers.get(0);
				if(p1.isSelfPlayer)
					p1 = matchPlayers.get(1);

				this.chatPopup.init(p1.name, p1.coinType.getValue(), "", -1, "", -1);

				break;

			case 3:
				this.handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, this.ludoApp.gameData.greenPlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, this.ludoApp.gameData.redPlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, this.ludoApp.gameData.bluePlayerData);
				this.handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, this.ludoApp.gameData.yellowPlayerData);

				p1 = matchPlayers.get(0);
				if(p1.isSelfPlayer)
					p1 = null;

				p2 = matchPlayers.get(1);
				if(!p2.isSelfPlayer) {
					if (p1 == null)
						p1 = p2;
					else
						p3 = p2;
				}

				p2 = matchPlayers.get(2);
				if(!p2.isSelfPlayer) {
					if (p1 == null)
						p1 = p2;
					else
						p3 = p2;
				}


                this.chatPopup.init(p1.name, p1.coinType.getValue(), p3.name, p3.coinType.getValue(), "", -1);

				break;

			case 4:
				this.handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, this.ludoApp.gameData.greenPlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, this.ludoApp.gameData.redPlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, this.ludoApp.gameData.bluePlayerData);
				this.handleJoinedMatchPlayer(matchPlayers.get(3), GameData.CoinType.YELLOW, this.ludoApp.gameData.yellowPlayerData);

				// Example: [A, user, B, C] gives p1 = A; p2 is cleared because index 1 is the
				// user; then B fills p2 and C fills p3.
				p1 = matchPlayers.get(0);
				if(p1.isSelfPlayer)
					p1 = null;

				p2 = matchPlayers.get(1);
				if(!matchPlayers.get(1).isSelfPlayer) {
					if (p1 == null) {
						p1 = p2;
						p2 = null;
					}
				}
				else
					p2 = null;

				next = matchPlayers.get(2);
				if(!next.isSelfPlayer) {
					if (p1 == null)
						p1 = next;
					else if(p2 == null)
						p2 = next;
					else
						p3 = next;
				}

				next = matchPlayers.get(3);
				if(!next.isSelfPlayer) {
					if (p1 == null)
						p1 = next;
					else if(p2 == null)
						p2 = next;
					else
						p3 = next;
				}

				this.chatPopup.init(p1.name, p1.coinType.getValue(), p2.name, p2.coinType.getValue(), p3.name, p3.coinType.getValue());

				break;

			default:
				break;
		}

		// Each opponent is added to notifPlayers, and the resulting id, name, avatar and flag
		// lists are saved through ludoApp.
		for (MatchPlayer player : this.matchPlayers)
			if(!player.isSelfPlayer)
				this.ludoApp.notifPlayers.addOpponentPlayer(player.id, player.name, String.valueOf(player.profileId),
						String.valueOf(player.country));
		this.ludoApp.saveOpponentIDs(this.ludoApp.notifPlayers.getOpponentIDs());
		this.ludoApp.saveOpponentNames(this.ludoApp.notifPlayers.getOpponentNames());
		this.ludoApp.saveOpponentProfiles(this.ludoApp.notifPlayers.getOpponentAvatars());
		this.ludoApp.saveOpponentFlags(this.ludoApp.notifPlayers.getOpponentFlags());

        // Index 0 holds GREEN, so making it the turn owner matches whoIsTurnNow. The game is then
        // told that all players joined, and the idleness timer starts for the first turn.
        this.currentPlayer = matchPlayers.get(0);
		this.ludoGame.isOnlineMatch = true;
		this.ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        this.ludoGame.allPlayersJoined();

		// Reset so that the first opponent roll of this match triggers handleMatchStartEvent.
		this.hasMatchStartHandled = false;
        kickTimer();
    }

	/**
	 * Writes one colour's seat into the shared GameData. A present player gets its id, isIOS flag,
	 * name, PLAYER type, SELF or OPPONENT status and avatar, and an empty seat becomes
	 * NOT_PLAYING. addAvatar runs once per seat either way, in the GREEN, RED, BLUE, YELLOW order
	 * startMatch uses.
	 */
	private void handleJoinedMatchPlayer(MatchPlayer matchPlayer, GameData.CoinType coinType, PlayerData gdxData) {
		if(matchPlayer != null) {
			matchPlayer.coinType = coinType;

			gdxData.id = matchPlayer.id;
			gdxData.isIOS = matchPlayer.isIOS;
			gdxData.setData(
                    matchPlayer.name,
                    GameData.PlayerType.PLAYER,
                    matchPlayer.isSelfPlayer ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT,
                    matchPlayer.avatarURI);
			this.ludoGame.addAvatar(matchPlayer.avatarURI, this.ludoApp.getFlagImageURI(matchPlayer.country));
		} else {
			gdxData.setData("", GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
			this.ludoGame.addAvatar(null, null);
		}
	}

	private void playerJoined(final MatchPlayer matchPlayer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The new player is already in matchPlayers, so size - 1 is its lounge slot, with
				// slot 0 taken by the user. The flag URL is AppConstants.FLAG_URL_KADAL_PURA plus
				// the country id plus ".png".
				loungePopup.playerJoined(matchPlayers.size() - 1, matchPlayer.name, matchPlayer.avatarURI,  AppConstants.FLAG_URL_KADAL_PURA + matchPlayer.country + ".png",  "wins: " + matchPlayer.totalWins);
			}
		});
	}

	/*OPPONENT METHODS*/

	private void rollDiceForOpponentPlayers() {
		// The face is drawn locally from 1 to 6. A throw with no movable coin lengthens the
		// player's streak; once the streak exceeds a fresh draw from 5 to 10, a coin flip can make
		// the player angry. Any usable throw resets the streak.
		int randomProbability;

		int diceNo = MathUtils.random(1, 6);
		if(this.ludoGame.canMoveCoinsForDiceResult(diceNo))
			currentPlayer.timesDiceThrownWithNoCoinMove = 0;
		else {
			currentPlayer.timesDiceThrownWithNoCoinMove++;
            if((currentPlayer.timesDiceThrownWithNoCoinMove > MathUtils.random(5, 10)) && MathUtils.randomBoolean()) {
                currentPlayer.moveToAngryMood();
            }
		}

		// The spread is the fraction of the board the throw may travel: 45-55% when angry, 4-6%
		// for half the throws of a dice-touch player, otherwise 20-30%. Example: width 1000,
		// spread 0.25 and startX 400 give an endX between 150 and 650.
		float spreadValue;
        if(currentPlayer.isInAngryMood) {
            spreadValue = MathUtils.random(0.45f, 0.55f);
        } else {
            if(currentPlayer.isDiceTouchGuy && MathUtils.randomBoolean())
                spreadValue = MathUtils.random(0.04f, 0.06f);
			else
                spreadValue = MathUtils.random(0.2f, 0.3f);
        }

		float startX, startY, endX, endY;
		startX = MathUtils.random(0f, this.width);
		endX = MathUtils.random(startX - (this.width * spreadValue), startX + (this.width * spreadValue));
		startY = MathUtils.random(0f, this.height);
		endY = MathUtils.random(startY - (this.height * spreadValue), startY + (this.height * spreadValue));

		this.ludoGame.diceIsThrown(diceNo, startX, startY, endX, endY);

		// Rolling the magic number returns the player to its saved profile, and 1 in 10 of those
		// throws shows HAPPY after 2 to 5 seconds.
		if (diceNo == this.ludoGame.data.magicDiceNo) {
            // this guy will not be in angry mood anymore
            this.currentPlayer.moveToNormalMood();

			// if a player gets a magic no, there is a probability that he gets happy
			randomProbability = MathUtils.random(0, 9);
			if (randomProbability == 0)
				changeEmoticon(currentPlayer, GameEmoticon.Emotion.HAPPY, 2000,5000);
		}
	}

	/**
	 * The profile decides the pick among the indices the game allowed. Four of the five profiles
	 * first try a coin that can cut an opponent, and each game helper returns a negative value
	 * when it finds nothing.
	 */
	private void chooseCoinsForOpponentPlayers() {
		int coinToChoose;
		coinToChoose = -1;
		switch(currentPlayer.profile) {
			case RANDOM:
				coinToChoose = this.ludoGame.isThereOpponentCoinsToCut(publicPlayerCoinIndices);
				if(coinToChoose < 0) {
					// no opponent coins to cut
					coinToChoose = publicPlayerCoinIndices.get(MathUtils.random(0, publicPlayerCoinIndices.size() - 1));
				}
				break;

			// LEAD_FIRST picks the allowed coin with the largest position and keeps the first one
			// on ties. Example: indices [0, 2] with positions [5, 0, 12, 0] choose coin 2 at
			// position 12.
			case LEAD_FIRST:
				coinToChoose = this.ludoGame.isThereOpponentCoinsToCut(publicPlayerCoinIndices);
				if(coinToChoose < 0) {
					// no opponent coins to cut
					int maxDis = this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(0)];
					coinToChoose = this.publicPlayerCoinIndices.get(0);
					for (int i=1;i<this.publicPlayerCoinIndices.size();i++) {
						if(this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(i)] > maxDis) {
							maxDis = this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(i)];
							coinToChoose = this.publicPlayerCoinIndices.get(i);
						}
					}
				}
				break;

			// LAG_FIRST mirrors LEAD_FIRST with the smallest position, so the coin furthest behind
			// moves first.
			case LAG_FIRST:
				coinToChoose = this.ludoGame.isThereOpponentCoinsToCut(publicPlayerCoinIndices);
				if(coinToChoose < 0) {
					// no opponent coins to cut
					int lagDis = this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(0)];
					coinToChoose = this.publicPlayerCoinIndices.get(0);
					for (int i=1;i<this.publicPlayerCoinIndices.size();i++) {
						if(this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(i)] < lagDis) {
                            lagDis = this.publicPlayerCoinPositions[this.publicPlayerCoinIndices.get(i)];
							coinToChoose = this.publicPlayerCoinIndices.get(i);
						}
					}
				}

				break;

			// AGGRESSIVE falls through cut, rescue a coin in danger, launch a new coin, move to
			// the mountains, then random. SMOOTHER skips the cut and tries the mountains before
			// launching.
			case AGGRESSIVE:
				coinToChoose = this.ludoGame.isThereOpponentCoinsToCut(publicPlayerCoinIndices);
				if(coinToChoose < 0) {
					// no opponent coins to cut
					coinToChoose = this.ludoGame.isThereAnyCoinsInDanger(publicPlayerCoinIndices);

					if(coinToChoose < 0) {
						// no coins are in danger, so lets launch new coins
						coinToChoose = this.ludoGame.isThereAnyCoinToLaunch(publicPlayerCoinIndices);

						if(coinToChoose < 0) {
							// no new coins to launch, lets move coins to mountains
							coinToChoose = this.ludoGame.isThereAnyCoinsToMoveToMountains(publicPlayerCoinIndices);

							if(coinToChoose < 0)
								coinToChoose = publicPlayerCoinIndices.get(MathUtils.random(0, publicPlayerCoinIndices.size() - 1));
						}
					}
				}

				 break;

			case SMOOTHER:
				coinToChoose = this.ludoGame.isThereAnyCoinsInDanger(publicPlayerCoinIndices);

				if(coinToChoose < 0) {
					// no coins are in danger, so lets move coins to mountains
					coinToChoose = this.ludoGame.isThereAnyCoinsToMoveToMountains(publicPlayerCoinIndices);

					if(coinToChoose < 0) {
						// no coins to move to mountains, lets launch new coins
						coinToChoose = this.ludoGame.isThereAnyCoinToLaunch(publicPlayerCoinIndices);

						if(coinToChoose < 0) {
							// no new coins to launch, pick a random coin
							coinToChoose = publicPlayerCoinIndices.get(MathUtils.random(0, publicPlayerCoinIndices.size() - 1));
						}
					}
				}
				break;

			default:
				break;
		}

		// fall back to a random coin when the choice is out of range
		if(coinToChoose < 0 || coinToChoose >= 4)
			coinToChoose = publicPlayerCoinIndices.get(MathUtils.random(0, publicPlayerCoinIndices.size()-1));

		// The game receives the chosen coin's position, not its index.
		this.ludoGame.coinIsChosen(this.publicPlayerCoinPositions[coinToChoose]);
	}

	private void retireCoinsForOpponenetPlayers() {
		// isHappy is true for 5 of the 6 draws and is passed to retireCoin. The player then leaves
		// any angry mood, shows a matching emoticon 1 time in 5, and 1 time in 9 sends a canned
		// chat from the happy or unhappy list.
		boolean isHappy = MathUtils.random(0, 5) > 0 ? true : false;

		this.ludoGame.retireCoin(isHappy);

		currentPlayer.moveToNormalMood();

		if (MathUtils.random(0, 4) == 0)
            changeEmoticon(currentPlayer, isHappy ? GameEmoticon.Emotion.HAPPY : GameEmoticon.Emotion.BAD, 2000,8000);

		final int randomProbability;
		randomProbability = MathUtils.random(0, 8);
		if (randomProbability == 4) {
			int messageIndex;
			if (isHappy) {
				messageIndex = MathUtils.random(0, 5);
				switch (messageIndex) {
				case 0:
					sendChatMessageToSelfPlayer(currentPlayer, 4, -1, -1);
					break;
				case 1:
					sendChatMessageToSelfPlayer(currentPlayer, 8, 4, -1);
					break;
				case 2:
					sendChatMessageToSelfPlayer(currentPlayer, 14, -1, -1);
					break;
				case 3:
					sendChatMessageToSelfPlayer(currentPlayer, 18, -1, -1);
					break;

				case 4:
					sendChatMessageToSelfPlayer(currentPlayer, 22, -1, -1);
					break;

					case 5:
                        sendChatMessageToSelfPlayer(currentPlayer, 23, -1, -1);
                        break;

				default:
					break;
				}
			} else {
				messageIndex = MathUtils.random(0, 2);
				switch (messageIndex) {
				case 0:
					sendChatMessageToSelfPlayer(currentPlayer, 12, -1, -1);
					break;
				case 1:
					sendChatMessageToSelfPlayer(currentPlayer, 3, -1, -1);
					break;
				case 2:
					sendChatMessageToSelfPlayer(currentPlayer, 5, -1, -1);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs 1 to 3 seconds after the chat request returns. If the user has sent more than three
	 * messages and no opponent has ever written, draws 3, 5 and 7 out of 0-11 send a special
	 * answer instead of a normal reply.
	 */
	private void respondToSelfPlayerChat() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean doReply = true;
				int randomProbability;

				MatchPlayer respondingPlayer = getChattingMatchPlayer();
				if(respondingPlayer != null) {
					if(selfMatchPlayer.totalTimesMessagesSent > 3) {
						// get what other players got
                        int otherPlayerMessagesSent = 0;
						for (MatchPlayer player: matchPlayers) {
							if (!player.isSelfPlayer)
								otherPlayerMessagesSent += player.totalTimesMessagesSent;
						}
						if (otherPlayerMessagesSent == 0) {
							// the user is chatting alone, so occasionally send a special reply
							randomProbability = MathUtils.random(0, 11);
							if (randomProbability == 3) {
								doReply = false;
								sendChatMessageToSelfPlayer(respondingPlayer, 6, 2, -1);
							} else if (randomProbability == 5) {
								doReply = false;
								sendChatMessageToSelfPlayer(respondingPlayer, 6, -1, -1);
							} else if (randomProbability == 7) {
								doReply = false;
								sendChatMessageToSelfPlayer(respondingPlayer, 4, 6, -1);
							}
						}
					}

					if(doReply) {
                        int totalChattingPlayers = 0;
						for(Boolean b : chattingPlayerIndices)
							if(b)
								totalChattingPlayers++;

						// The normal reply depends on the user's last message index and on how
						// many opponents were flagged.
						int reply = respondToSelfPlayer(lastChatMessageIndex, totalChattingPlayers);
						if (reply > -1) {
							sendChatMessageToSelfPlayer(respondingPlayer, reply, -1, -1);
						}
					}
				}
			}
		}, MathUtils.random(1000, 3000));
	}

	/**
	 * Opponents are listed in matchPlayers order and matched to chat flags by position. A reply is
	 * possible only when the number of true flags equals the number of opponents; a random flagged
	 * opponent still playing is then chosen. Example: three opponents with [true, true, true]
	 * allow any active one, while [true, false, true] returns null.
	 */
	private MatchPlayer getChattingMatchPlayer() {
		List<MatchPlayer> opponentPlayers = new ArrayList<>();
		for(MatchPlayer p : this.matchPlayers)
			if(!p.isSelfPlayer)
				opponentPlayers.add(p);

		int numberOfChattingPlayers = 0;
		for(Boolean b : this.chattingPlayerIndices)
			if(b)
                numberOfChattingPlayers++;

		if(opponentPlayers.size() == numberOfChattingPlayers) {
			List<MatchPlayer> chattersList = new ArrayList<>();
			for(int i=0;i<opponentPlayers.size();i++)
				if((this.chattingPlayerIndices.get(i)) && (!opponentPlayers.get(i).hasPlayerWon) && (!opponentPlayers.get(i).isDisconnected))
					chattersList.add(opponentPlayers.get(i));

			if(chattersList.size() > 0)
				return chattersList.get(MathUtils.random(0, chattersList.size() - 1));
		}
		return null;
	}

	private int respondToSelfPlayer(int lastChatMessageIndex, int totalResponders) {
        // The chance of replying at all is 1 in 6 with two responders, 1 in 8 with one and 1 in 4
        // otherwise. On a hit, the message index maps to a set of reply indices picked uniformly;
        // unmapped indices such as 16 return -1, meaning no reply.
        int randomProbability = MathUtils.random(0, totalResponders == 2 ? 5 : totalResponders == 1 ? 7 : 3);

        if(randomProbability == 0) {
            // pick a reply index for the last sent message index
            switch(lastChatMessageIndex) {
                case 0:
                    return getRandomValue(new int[] {0, 1});
                case 1:
                    return getRandomValue(new int[] {0, 1, 2, 3});
                case 2:
                    return getRandomValue(new int[] {1, 2, 3});
                case 3:
                    return getRandomValue(new int[] {2, 3});
                case 4:
                    return getRandomValue(new int[] {5, 12, 13, 14, 18, 20});
                case 5:
                    return 2;
                case 6:
                    return 2;
                case 7:
                    return getRandomValue(new int[] {1, 2, 13, 14});
                case 8:
                    return getRandomValue(new int[] {4, 5, 12, 13, 14});
                case 9:
                    return 2;
                case 10:
                    return getRandomValue(new int[] {10, 2});
                case 11:
                    return getRandomValue(new int[] {2});
                case 12:
                    return getRandomValue(new int[] {2, 1});
                case 13:
                    return getRandomValue(new int[] {2, 1});
                case 14:
                    return getRandomValue(new int[] {3, 4, 5, 6});
                case 15:
                    return getRandomValue(new int[] {18, 21, 16, 17});
                case 17:
                    return getRandomValue(new int[] {2, 3, 4, 5});
                case 18:
                    return getRandomValue(new int[] {2, 3, 4, 5, 6, 14, 19});
                case 19:
                    return getRandomValue(new int[] {2, 3, 5, 6});
                case 20:
                    return getRandomValue(new int[] {4, 5, 8});
                case 21:
                    return getRandomValue(new int[] {2, 4, 5});
                case 22:
                    return getRandomValue(new int[] {3, 4, 5, 6});
                case 23:
                    return getRandomValue(new int[] {3, 4, 5, 6});
                default:
                    break;
            }
        }
		return -1;
	}

	/**
	 * Every chat entry is passed to the popup's queue on the UI thread.
	 */
	private void queueChatMessage(final ChatData chatData) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chatPopup.queue(chatData);
			}
		});
	}


	// OPPONENT CLASS MODEL

	private enum PlayerProfile
	{
		/**
		 * Coin-choice styles read by chooseCoinsForOpponentPlayers; AGGRESSIVE is also forced
		 * while a player is angry.
		 */
		RANDOM,
		LEAD_FIRST,
		LAG_FIRST,
		AGGRESSIVE,
		SMOOTHER
	}

	/**
	 * Per-seat state for the user and each opponent: identity and display data from the server or
	 * the stored self player, the assigned colour, and the behaviour (profile, mood, emoticon,
	 * counters) that the opponent routines read and change.
	 */
	class MatchPlayer {

		/**
		 * Refreshed from the game only by checkForPublicPlayerDisconnection and, for the user, by
		 * the last-opponent-drop popup; getLowScorePlayer compares these cached values.
		 */
		public float score;

        /* Bot characteristics */
        PlayerProfile profile, originalProfile;
        boolean isInAngryMood;
        boolean isDiceTouchGuy;

        /* player details */
		String id, name;
		boolean isSelfPlayer;			/* If true, self player else opposite player  */
		boolean isIOS;
		GameData.CoinType coinType;		/* Assigned game coin type for the opposing players */
		/**
		 * Read from the "type" key of server objects; setObject sets it to 0 for the stored self
		 * player.
		 */
		int internal;
		int country;
		int profileId;
		String profileURI;
		int totalWins;
		GameEmoticon.Emotion emotion = GameEmoticon.Emotion.NORMAL;
		String avatarURI;
		boolean hasSentFirstMessage = false;
		boolean hasPlayerWon = false;
		/**
		 * Set by the idleness timeout, the random drop in opponentToRollDice and the delayed drop
		 * in disconnectOppoPlayer. getRandomOpponentMatchPlayer, getLowScorePlayer and
		 * getChattingMatchPlayer skip disconnected players.
		 */
		boolean isDisconnected;
		boolean isDelayedPerson;
		boolean isHostingMatch;

		/* Turn and chat counts */
		int totalTimesDiceThrown;
		/**
		 * totalTimesDiceThrown counts this player's roll requests and sets their delays and chat
		 * moments; timesDiceThrownWithNoCoinMove is the streak that can make the player angry.
		 */
		int totalTimesMessagesSent;
		int timesDiceThrownWithNoCoinMove;


		/**
		 * Each construction rolls a profile and the dice-touch trait. setObject rolls the profile
		 * again, so the last of these calls sets the final profile.
		 */
		MatchPlayer(boolean isSelf) {
			this.isSelfPlayer = isSelf;
			this.totalTimesDiceThrown = 0;
			this.totalTimesMessagesSent = 0;
			this.timesDiceThrownWithNoCoinMove = 0;
			this.score = 0f;
			this.profile = PlayerProfile.SMOOTHER; // just to set some profile, a random one will be set later
			this.isInAngryMood = false;
			this.isDiceTouchGuy = MathUtils.random(0, 4) == 0; // 1 out of 5 people touch dice close to coin
			avatarURI = "";
            setRandomProfile();
		}

		/**
		 * Saves the current profile and switches to AGGRESSIVE; moveToNormalMood restores the
		 * saved one.
		 */
		void moveToAngryMood() {
			this.isInAngryMood = true;
			this.originalProfile = this.profile;
			this.profile = PlayerProfile.AGGRESSIVE;	// angry players play aggressively
		}

		void moveToNormalMood() {
			this.isInAngryMood = false;
			this.profile = this.originalProfile;
		}

		/**
		 * Fills the identity from a stored DOPlayer and sets internal to 0.
		 */
		public void setObject(DOPlayer player) {
			id = player.objectID;
			name = player.playerName;
			country = player.countryID;
			profileId = player.profileID;
			profileURI = player.profileURI;
			totalWins = player.totalWins;
			internal = 0;
			setAvatarURI();
            setRandomProfile();
        }

		/**
		 * Parses a JSON string with its own key names. isHost is optional, and when it is absent
		 * isHostingMatch keeps its value; a missing required key is logged and the fields after it
		 * keep their previous values.
		 */
		void setUserInfo(String playerId, String infoJson) {
			try {
				JSONObject infoJsonObj = new JSONObject(infoJson);
				id = playerId;
				name = infoJsonObj.getString("playerName");
				country = infoJsonObj.getInt("countryID");
				profileId = infoJsonObj.getInt("profileID");
				profileURI = infoJsonObj.getString("profileURI");
				totalWins = infoJsonObj.getInt("totalWins");
				isIOS = infoJsonObj.getBoolean("isIOS");

				// handle hosting
				if(infoJsonObj.has("isHost"))
                    this.isHostingMatch = infoJsonObj.getBoolean("isHost");

				setAvatarURI();
                setRandomProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads a server player object with the keys _id, name, country, profile, profileUri,
		 * wins, type and isIOS. On a missing key the exception is logged, later fields keep their
		 * old values, and the avatar and profile are not reset.
		 */
		public void setObject(JSONObject object) {
			try {
				this.id = object.getString("_id");
				this.name = object.getString("name");
				this.country = object.getInt("country");
				this.profileId = object.getInt("profile");
				this.profileURI = object.getString("profileUri");
				this.totalWins = object.getInt("wins");
				this.internal = object.getInt("type");
				this.isIOS = object.getBoolean("isIOS");
				setAvatarURI();
                setRandomProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A positive profile id selects a built-in avatar image; zero or a negative id falls back
		 * to an image URI derived from profileURI.
		 */
		private void setAvatarURI() {
			if(profileId > 0)
				avatarURI = ludoApp.getAvatarImageURI(profileId);
			else
				avatarURI = ludoApp.getFacebookProfileImageURI(profileURI);
		}

		/**
		 * One draw from 0-9: 0-3 give AGGRESSIVE (40%), 4-6 RANDOM (30%), and 7, 8 and 9 give
		 * LEAD_FIRST, LAG_FIRST and SMOOTHER (10% each). The result is also saved as the profile
		 * to return to after anger, and isDelayedPerson is true for 1 draw in 4.
		 */
		private void setRandomProfile() {
			int randomProfile = MathUtils.random(0, 9);
            if(randomProfile < 4)
                this.profile = PlayerProfile.AGGRESSIVE;
            else if(randomProfile < 7)
                this.profile = PlayerProfile.RANDOM;
            else if(randomProfile == 7)
                this.profile = PlayerProfile.LEAD_FIRST;
            else if(randomProfile == 8)
                this.profile = PlayerProfile.LAG_FIRST;
            else if(randomProfile == 9)
                this.profile = PlayerProfile.SMOOTHER;

			this.originalProfile = this.profile;
            this.isDelayedPerson = MathUtils.random(0, 3) == 0;
		}
	}
}
