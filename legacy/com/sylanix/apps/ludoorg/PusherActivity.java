package com.sylanix.apps.ludoorg;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    private float heightRatio, widthRatio;
    private float width, height;

    private enum MatchStatus {
        LOUNGE, STARTED, OVER
    }

    private enum MatchMode {
        PRIVATE, PUBLIC, BOTS
    }

    private enum MatchPlayerStatus {
        PLAYING, CONNECTING, AUTO, DISCONNECTED, WON
    }

    private enum CounterPhase {
        PHASE_1, PHASE_2, PHASE_3
    }

    private LudoApplication ludoApp;
    private LudoGame ludoGame;

    private int roomNo;
    private int totalPlayers;
    private int publicMatchType = 0;
    private MatchMode matchMode;
    private MatchStatus matchStatus;

    private PusherManager pusherManager;

    private boolean isHosting;
    private boolean isNewPlayerMatch;
    private boolean isTopPlayerMatch;
    private String hostPlayerId = "";
    private String oppoObjectId;
    private int oppoCountryId;

    private final int ACK_MESSAGE_ASYNC_ID = -1;
    private final int ACK_MESSAGE_START_MATCH_ID = 0;
    private final int ACK_MESSAGE_ROLL_DICE_ID = 1;
    private final int ACK_MESSAGE_CHOOSE_COIN_ID = 2;
    private final int ACK_MESSAGE_CUT_COIN_ID = 3;
    private final int ACK_MESSAGE_BOTS_JOIN_MATCH_ID = 4;
    private final int ACK_MESSAGE_BOTS_FETCH_PLAYERS = 5;
    private final int ACK_MESSAGE_BOTS_ROLL_DICE_MESSAGE = 6;
    private final int ACK_MESSAGE_BOTS_CHOOSE_COIN_MESSAGE = 7;
    private final int ACK_MESSAGE_BOTS_CUT_COIN_MESSAGE = 8;
    private final int ACK_MESSAGE_FETCH_CACHE = 9;

    private int playerDisconnectedCount = 0;
    private int playerConnectedAttempts;
    private boolean isPusherConnecting;
    private boolean networkAvailable;
    private boolean checkingNetwork;

    private boolean isSelfInitiatedDisconnection = false;

    private long counterKickedTime;
    private int lastAckMessageId = 0;
    private int totalTimesCacheFetched = 0;

    private MatchPlayer selfMatchPlayer;
    private MatchPlayer currentMatchPlayer;
    private MatchPlayer previousMatchPlayer;
    private List<MatchPlayer> matchPlayers;

    // Bots data
    private List<JSONObject> botRawObjects;

    private GameData.CoinType lastChatPlayerCoinType;
    private ChatPopup chatPopup;
    private List<ChatData> chatMessages;

    private EmojiPopup emojiPopup;

    private boolean counting;
    private CountDownTimer counter;

    private PartStatsData statsPartData;

    private boolean hasDiceStatsDataSaved = false;
    private int statsTotalPlayersWon;

    private String selfPlayerAvatarURI;

    private CustomPopup alertPopup, rejoiningPopup;
    private LoungePopup loungePopup;
    private StatsPopup statsPopup = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    private InterstitialAd interstitialAd;
    private boolean hasInterstitialAdShown = false;

    private ShorterGameData duplicateGameData;

    private CustomPopup selfPlayerDropPopup;
    private CustomPopup lastOpponentDropPopup;

    private boolean hasNotCleared = false;

    private int syncMessageId = 0;
    private SparseArray<JSONObject> inboundSyncMessagesQueue;
    private SparseArray<JSONObject> outboundMessageQueue;
    private List<JSONObject> matchSyncMessagesQueue;
    private List<JSONObject> publicMatchBotRawObjects;
    private boolean isSyncMessageGettingExecuted = false;
    private boolean matchSyncingInprogress = false;

    private boolean isCoinRetireExecuted = false;
    private boolean hasMovedToNextDevice = false;

    private CustomPopup whichCoinPopup;

    // Handler
    private Handler oppoReconnectTimer;
    private Runnable oppoReconnectRunnable;
    private boolean devicePaused;
    private boolean coinMoveStarted;
    private boolean diceRollingStarted;
    private SyncAction syncAction;

    private int count = 0, targetCount = 0;

    private boolean timedOut = false;

    private CounterPhase counterPhase = CounterPhase.PHASE_1;

    private int lastOpponentEventCounterDifference = 0;
    private boolean counterNotUpdatingUI = false;
    private MatchPlayer autoDropBotPlayer;
    private boolean cutOpponentCoinByBot;

    private int publicMatchShifts = 0;
    private int publicMatchRoomExpiry = 0;
    private int publicMatchBot1TriggerTime = 0;
    private int publicMatchBot2TriggerTime = 0;

    private int lastEmojiDownloadPercentage = 0;
    private boolean isEmojiDownloadInProgress = false;
    private boolean downloadEmojiAlertShowed = false;
    private int lastEmojiIndex;

    /**
     * Inclusive range 3 to 8, drawn once for each activity instance.
     */
    private int keepQuietMessageThreshold = MathUtils.random(3, 8);

    private CustomPopup coinCutPopup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        setActivityWindow();

        super.onCreate(savedInstanceState);

        matchStatus = MatchStatus.LOUNGE;

        this.syncAction = new SyncAction();

        // Variable initialization
        ludoApp = ((LudoApplication) this.getApplication());

        matchPlayers = new ArrayList<>();

        oppoReconnectTimer = new Handler();

        ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        if (!ludoApp.currentTheme.isDefault() && !ludoApp.checkThemesParity()) {
            ludoApp.themeDeleted(ludoApp.currentTheme.id);
            ludoApp.setCurrentTheme(0);
            ludoApp.loadCurrentTheme();

            ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        }

        ludoApp.resetGameDataForOnlineMatches();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize pusher
        pusherManager = new PusherManager(this.getContext(), ludoApp.selfDOPlayer, this);

        roomNo = getIntent().getIntExtra("roomNo", -1);
        // Defaults to a four-player match when the caller does not pass a count.
        totalPlayers = getIntent().getIntExtra("totalPlayers", 4);
        isHosting = getIntent().getBooleanExtra("isHosting", false);
        oppoObjectId = getIntent().getStringExtra("playerId");
        oppoCountryId = getIntent().getIntExtra("countryId", -1);

        isNewPlayerMatch = getIntent().getBooleanExtra("newPlayers", false);
        isTopPlayerMatch = getIntent().getBooleanExtra("topPlayers", false);

        // Any bots criterion (an opponent id, a positive country id, or the new or top player
        // flags) forces BOTS mode with this device hosting. It overrides both the roomNo and
        // isHosting extras.
        if ((oppoObjectId != null && oppoObjectId.length() > 0) || (oppoCountryId > 0) || isNewPlayerMatch || isTopPlayerMatch) {
            //Required in Bots match
            isHosting = true;
            matchMode = MatchMode.BOTS;
        } else {
            // A missing roomNo extra defaults to -1, which selects a public match. Any
            // non-negative value selects a private room.
            if (roomNo < 0) {
                matchMode = MatchMode.PUBLIC;
            } else {
                matchMode = MatchMode.PRIVATE;
                if (isHosting) {
                    // The host replaces the passed room number with a random six-digit one, from
                    // 100000 to 999999 inclusive.
                    roomNo = MathUtils.random(100000, 999999);
                }
            }
        }

        ludoApp.resetGameDataForOnlineMatches();
        ludoGame = new LudoGame(ludoApp.gameData, true, this);
        ludoGame.displayMetrics = this.getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();
        ludoGame.showPlatform = true;

        if (ludoApp.getAvatarsPreference())
            ludoGame.enableAvatars();

        selfMatchPlayer = new MatchPlayer(true);
        selfMatchPlayer.isIOS = false;
        selfMatchPlayer.setObject(ludoApp.selfDOPlayer);
        matchPlayers.add(selfMatchPlayer);

        selfPlayerAvatarURI = ludoApp.selfDOPlayer.getAvatarImageURI(ludoApp.getLastSetDOAvatarType());

        // Only the host knows the host id at creation. A joining player starts with an empty id.
        if (isHosting) {
            hostPlayerId = selfMatchPlayer.id;
        } else {
            hostPlayerId = "";
        }

        // For storing bots raw data
        botRawObjects = new ArrayList<>();
        publicMatchBotRawObjects = new ArrayList<>();

        inboundSyncMessagesQueue = new SparseArray<>();
        outboundMessageQueue = new SparseArray<>();
        matchSyncMessagesQueue = new ArrayList<>();

        // The snapshot is taken after LudoGame has been built on the reset game data, so it
        // reflects the starting state.
        duplicateGameData = ludoGame.data.getDuplicateData();

        // Sub-module initializations
        statsTotalPlayersWon = 0;
        statsPartData = new PartStatsData();
        hasDiceStatsDataSaved = false;

        chatMessages = new ArrayList<>();
        chatPopup = new ChatPopup(this, this, chatMessages, false, ludoApp.currentTheme);
        // Closing the chat by any route, including back press, publishes that the self player is
        // no longer chatting.
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                chatPopup.dismiss();
                publishChatStatus(selfMatchPlayer, false);
            }
        });

        emojiPopup = new EmojiPopup(this, this, ludoApp.currentTheme);

        RelativeLayout layout = new RelativeLayout(this);
        View gameView = initializeForView(ludoGame);
        layout.addView(gameView);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        createAdView(layout);
        createInterstitial();

        setContentView(layout);

        // Load stats of current player from leader board
        if (ludoApp.googleSignInAccount != null) {
            // Leaderboard stats are loaded only for a signed-in Google account.
            loadCurrentPlayerLeaderBoardScore();
        }

        String certificate = ludoApp.getSHA1Certificate();
        // If the app's signing certificate does not match this fingerprint, the activity is
        // flagged and the store listing is opened; onResume then finishes the activity instead of
        // resuming the match.
        if (!certificate.equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")) {
            hasNotCleared = true;
            sendFirebaseEvent("wrong_certificate");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set only by the certificate check in onCreate. The match screen is never shown in that
        // case.
        if (hasNotCleared) {
            finish();
        } else {
            // devicePaused is set only when a started match was paused. Sound is restored and the
            // board is redrawn from saved state. The last chat coin type is cleared after
            // refreshGameScreen has used it.
            if (devicePaused) {
                refreshGameScreen();
                devicePaused = false;
                ludoGame.data.isSoundEnabled = true;
                lastChatPlayerCoinType = null;
            }
        }
    }

    @Override
    protected void onPause() {
        // Stats are saved on every pause, whatever the match status, and before the superclass
        // pause.
        saveDiceOutcomesStatsData();

        super.onPause();

        if (matchStatus == MatchStatus.STARTED) {
            devicePaused = true;
            ludoGame.data.isSoundEnabled = false;

            ludoGame.devicePaused();

            // An animation interrupted by the pause is completed without visuals, so local state
            // matches the action recorded in syncAction. Only one of the two can be in flight, and
            // the dice roll takes precedence.
            if (diceRollingStarted) {
                diceRollingStarted = false;
                rollDiceSilently();
            } else if (coinMoveStarted) {
                coinMoveStarted = false;
                // The recorded target position is applied before the silent move so the coin ends
                // where the synced action placed it.
                currentMatchPlayer.playerData.setCoinPosition(syncAction.coinIndex, syncAction.coinPosition);
                moveCoinSilently();
            }
        }
    }

    /**
     * Refreshes game screen with saved grid and player data
     */
    private void refreshGameScreen() {
        // Maps each player's coin type to lives left, which the game needs to rebuild its player
        // panels on resume.
        HashMap<GameData.CoinType, Integer> coinTypes = new HashMap<>();

        // Setup player data
        for (MatchPlayer matchPlayer : matchPlayers) {
            ludoGame.setPlayerConnected(matchPlayer.coinType, matchPlayer.totalLifesLeft);

            // Disconnected and auto-played players are redrawn with their status markers.
            // Otherwise they would show as normally connected after the reset above.
            if (matchPlayer.status == MatchPlayerStatus.DISCONNECTED) {
                ludoGame.opponentPlayerGotDisconnected(matchPlayer.coinType.getValue());
            } else if (matchPlayer.status == MatchPlayerStatus.AUTO) {
                ludoGame.enablePlatformIcon(matchPlayer.coinType, false);
            }
            coinTypes.put(matchPlayer.coinType, matchPlayer.totalLifesLeft);
        }

        // The action type is passed as 0, 1, 2, or -1, and the dice result is narrowed to a short.
        ludoGame.deviceResumed(coinTypes, syncAction.getType(), (short) syncAction.diceResult, lastChatPlayerCoinType);
    }

    @Override
    public void onBackPressed() {
        saveDiceOutcomesStatsData();

        // Each back press closes at most one popup, checked in order chat, emoji, stats. The match
        // is left only after all of them are closed.
        if (chatPopup != null && chatPopup.isShowing()) {
            chatPopup.dismiss();
            return;
        }

        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
            return;
        }

        if (statsPopup != null && statsPopup.isShowing()) {
            statsPopup.dismiss();
            // Cleared so a new stats popup is created the next time it is needed.
            statsPopup = null;
            return;
        }

        // Exit is immediate only once the game is over. Otherwise the game decides how to handle
        // the request to leave.
        if (ludoGame.isGameOver()) {
            handleUserExit(false);
        } else {
            ludoGame.backPressedByUser();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any exception thrown during key dispatch is swallowed, and the event is then reported as
        // handled.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception ignored) {
        }

        return true;
    }

    /***
     *
     *          Handles following:
     *          - Alerts to user on device and network connectivity
     *
     */

    /**
     * Invoked whenever pusher is connected
     */
    @Override
    public void pusherClientConnected() {
        // Clearing the flag also cancels the pending six-second reconnect check, because that
        // check only acts while the flag is still set.
        isPusherConnecting = false;

        // The rejoin is handled only if the rejoining popup is up. The callback is marshalled to
        // the UI thread because it is a UI action.
        if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PusherActivity.this.handleSelfPlayerRejoined();
                }
            });
        }
    }

    /***
     * Invoked whenever pusher client connection fails
     * Note that this is running on secondary thread
     */
    @Override
    public void pusherClientReconnecting() {
        // Reconnects are ignored outside a started match, or while the rejoining popup is already
        // showing.
        if (matchStatus == MatchStatus.STARTED) {
            if (rejoiningPopup == null || !rejoiningPopup.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isPusherConnecting = true;

                        // If self pusher is reconnecting immediately, there is no need to check internet
                        // If disconnected for more than 6 seconds, then we check
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (isPusherConnecting) {
                                    PusherActivity.this.handleSelfPlayerReconnecting();
                                    // Reset so the reconnect handling fires once for each outage.
                                    isPusherConnecting = false;
                                }
                            }
                        }, 6000);
                    }
                });
            }
        }
    }

    /**
     * Invoked when the pusher client gets disconnected
     * A disconnection initiated by the app itself is ignored here
     */
    @Override
    public void pusherClientDisconnected() {
        isPusherConnecting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect requested by the app consumes the flag once. Any later disconnect
                // is treated as a network failure.
                if (isSelfInitiatedDisconnection) {
                    isSelfInitiatedDisconnection = false;
                } else {
                    loungePopup.dismiss();
                    // Marking the match OVER stops the reconnect handling, which only acts on
                    // STARTED matches.
                    matchStatus = MatchStatus.OVER;
                    alertUser(false, "Internet Error", "Sorry, we are not able to reach the server. Please ensure proper internet connection and try again.",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    handleUserExit(false);
                                }
                            });
                }
            }
        });
    }

    /***
     * Auth failed to join the channel because of either match has already started or not available
     */
    @Override
    public void pusherAuthFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loungePopup.dismiss();
                alertUser(false, "Error", "Either the match is already started or not available at all. Please try again with proper room no.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleUserExit(false);
                            }
                        });
            }
        });
    }

    /***
     * Invoked whenever a connection error occurs while connecting to server
     */
    @Override
    public void pusherConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loungePopup.dismiss();
                alertUser(false, "Internet Error", "Sorry, we are not able to reach the server. Please check your network and try again.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleUserExit(false);
                            }
                        });
            }
        });
    }

    /**
     * Holds the last dice or coin action in flight, so it can be completed silently on pause and
     * replayed to the game on resume.
     */
    class SyncAction {
        ActionType type;

        // Required for dice sync, choose coin
        int diceResult;
        /**
         * Used together with coinPositions for choose-coin syncing. The two are expected to line
         * up index by index.
         */
        List<Integer> coinIndices;
        int[] coinPositions;

        // Required for coin retire
        int coinIndex;
        int coinPosition;

        /**
         * Integer codes passed to LudoGame.deviceResumed. Any other type maps to -1.
         */
        int getType() {
            switch (type) {
                case ROLL_DICE:
                    return 0;
                case CHOOSE_COIN:
                    return 1;
                case RETIRE_COIN:
                    return 2;
            }
            return -1;
        }
    }
}
