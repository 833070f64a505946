/*
 * Runs one online Ludo match on a libGDX game view and keeps it in step with other devices or with
 * bot players driven on this device. Intent extras pick a private room, a public matchmaking room
 * or a bots match; a lounge popup gathers players, and startMatch hands turn control to LudoGame.
 * Each dice roll, coin choice and coin cut is then sent as a numbered sync message and replayed on
 * receivers in messageId order. One wall-clock counter drives lounge expiry, turn time-outs and
 * lost lives. Reconnect, drop and host-switch logic turns absent humans into bots played by the
 * current host, and Pusher and game callbacks are moved onto the UI thread before they touch match
 * state.
 */
package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionState;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.DOPlayer;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.IZipFileDownloader;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.util.ZipFileDownloader;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the game, Pusher and popup listener interfaces so that every callback, whatever its
 * source, reads and changes the same match fields below.
 */
public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup, IChatPopup, IEmojiPopup {

    /**
     * Set in screenDimensionsSet to 100 divided by the screen size, so dice touch points travel as
     * percentages of the screen and are scaled back on receipt; a 1080-pixel-wide screen gives a
     * widthRatio of about 0.0926.
     */
    private float heightRatio, widthRatio;
    /**
     * Screen size in pixels, used by runSyncOperationRandomly to pick random swipe points for
     * automatic dice throws.
     */
    private float width, height;

    /**
     * LOUNGE while players gather, STARTED from startMatch, OVER after an exit or game over;
     * counted, counterFinished and the Pusher callbacks branch on it.
     */
    private enum MatchStatus {
        LOUNGE, STARTED, OVER
    }

    /**
     * Chosen in onCreate from the intent extras; a PUBLIC match can later be switched to BOTS by
     * setBotsMatch once only the self player is left as a human.
     */
    private enum MatchMode {
        PRIVATE, PUBLIC, BOTS
    }

    /**
     * CONNECTING marks a dropped opponent still inside its 60 second grace period, AUTO a dropped
     * public player who keeps playing as a bot, and DISCONNECTED a player removed from play.
     */
    private enum MatchPlayerStatus {
        PLAYING, CONNECTING, AUTO, DISCONNECTED, WON
    }

    /**
     * Inside a 30 second turn, PHASE_2 begins at 16 seconds and PHASE_3 at 26 seconds; counted
     * switches phase and counterPhased acts on it.
     */
    private enum CounterPhase {
        PHASE_1, PHASE_2, PHASE_3
    }

    /**
     * Application object that holds the shared GameData, themes, stats and the self player's
     * profile.
     */
    private LudoApplication ludoApp;
    private LudoGame ludoGame;

    // params for server
    private int roomNo;
    /**
     * Read from the intent with a default of 4; it is the lounge size and, for public rooms, picks
     * the roomer endpoint and the bot-filling rules.
     */
    private int totalPlayers; // 2 or 4
    // public match variables
    private int publicMatchType = 0;
    private MatchMode matchMode;
    /**
     * Checked by nearly every Pusher callback, so events that arrive in the lounge and events that
     * arrive mid-match are handled differently.
     */
    private MatchStatus matchStatus;

    /**
     * Built in onCreate with the self player; it carries all channel traffic and the HTTP bot
     * events, and reports back through the PusherManagerListener methods.
     */
    private PusherManager pusherManager;

    /**
     * The hosting device drives every bot as BOT_SELF and plays random moves for timed-out
     * players; on other devices the same bots are BOT_OPPONENT and their moves arrive as sync
     * messages.
     */
    private boolean isHosting;
    private boolean isNewPlayerMatch;
    private boolean isTopPlayerMatch;
    /**
     * Id of the player whose device currently hosts; sent as an index in every outgoing sync
     * message and adopted from the last cached message after a rejoin.
     */
    private String hostPlayerId = "";
    /**
     * Any non-empty value makes this a bots match and pullBotsData asks for that player's profile
     * as the opponent.
     */
    private String oppoObjectId;
    /**
     * A positive value makes this a bots match with opponents from that country.
     */
    private int oppoCountryId;

    /**
     * These numbers match the literal message ids used with sendHttpEvent and in the
     * pusherHTTPSuccess and pusherHTTPFail switches, for example 5 for the bots fetch and 9 for
     * the cache fetch.
     */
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

    /**
     * The counter's seconds at the moment self reconnection began; handleSelfPlayerRejoined adds
     * the seconds spent reconnecting to decide how the turn resumes.
     */
    private int playerDisconnectedCount = 0;
    /**
     * Attempts already made by attemptConnecting, each about one second apart.
     */
    private int playerConnectedAttempts;
    /**
     * Set when Pusher starts reconnecting and cleared once it connects; a check 6 seconds later
     * shows the rejoining popup only if it is still set.
     */
    private boolean isPusherConnecting;
    /**
     * Written by the background thread started in checkNetwork and read once a second by the
     * reconnect loops.
     */
    private boolean networkAvailable;
    /**
     * Keeps the reconnect loops from starting a second network check while one is still running.
     */
    private boolean checkingNetwork;

    /**
     * Set just before this activity disconnects Pusher itself, so the next
     * pusherClientDisconnected skips the internet error alert; that callback clears it again.
     */
    private boolean isSelfInitiatedDisconnection = false;

    /**
     * Wall-clock milliseconds at the last kick; elapsed turn seconds are worked out from it, so
     * moving it back makes the turn look that many seconds older.
     */
    private long counterKickedTime;
    /**
     * Id of the most recent outbound sync message the server acknowledged.
     */
    private int lastAckMessageId = 0;
    /**
     * Incremented on each cache response received.
     */
    private int totalTimesCacheFetched = 0;

    /**
     * The local human, created in onCreate and added first, so the lounge shows it in slot 0.
     */
    private MatchPlayer selfMatchPlayer;
    /**
     * Player whose turn it is; set only through setCurrentMatchPlayer so previousMatchPlayer keeps
     * the one before.
     */
    private MatchPlayer currentMatchPlayer;
    /**
     * Compared with currentMatchPlayer to spot a turn moving from this device to another, and to
     * spot the same opponent continuing its turn.
     */
    private MatchPlayer previousMatchPlayer;
    /**
     * Lounge join order before the match; after startMatch the index is the colour order green,
     * red, blue, yellow, and nextTurnSilently walks it in a circle.
     */
    private List<MatchPlayer> matchPlayers;

    // handling bots
    // Bots data
    private List<JSONObject> botRawObjects;

    /**
     * Coin colour of the last chat sent while the device was paused, passed to LudoGame on resume
     * so the chat bubble can be shown.
     */
    private GameData.CoinType lastChatPlayerCoinType;
    private ChatPopup chatPopup;
    private List<ChatData> chatMessages;

    private EmojiPopup emojiPopup;

    /**
     * Gate checked on every timer tick; stopCounter and resumeCounter only flip it, and the
     * CountDownTimer itself keeps running.
     */
    private boolean counting;
    /**
     * Built once by the first kickCounter call and cancelled in onDestroy.
     */
    private CountDownTimer counter;

    /**
     * Dice counts for this match only, shown by StatsPopup; the lifetime counts are kept in
     * ludoApp.statsData.
     */
    private PartStatsData statsPartData;

    /**
     * Cleared on every recorded dice result so saveDiceOutcomesStatsData writes once per batch of
     * changes.
     */
    private boolean hasDiceStatsDataSaved = false;
    /**
     * Count of players who have finished, used as the finishing place; only the first finisher
     * raises the per-colour online win stats.
     */
    private int statsTotalPlayersWon;

    /**
     * Self avatar image chosen from the last avatar type the player set, shown in lounge slot 0.
     */
    private String selfPlayerAvatarURI;

    /**
     * alertPopup is reused for generic alerts; rejoiningPopup showing is the marker other methods
     * check to see whether a reconnection is in progress.
     */
    private CustomPopup alertPopup, rejoiningPopup;
    private LoungePopup loungePopup;
    private StatsPopup statsPopup = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Loaded in onCreate and shown after game over or on leaving.
     */
    private InterstitialAd interstitialAd;
    /**
     * Stops the interstitial from being shown twice and makes handleInterstitialAdBeforeExit
     * finish right away.
     */
    private boolean hasInterstitialAdShown = false;
    /**
     * Tells the ad close listener to finish the activity even when the game is already over.
     */
    private boolean finishAfterInterstitial = false;

    /**
     * Snapshot of the shared player names, status and type taken in onCreate; copyDuplicateData
     * writes it back so the online players don't stay in the shared GameData.
     */
    private ShorterGameData duplicateGameData;

    private CustomPopup selfPlayerDropPopup;
    private CustomPopup lastOpponentDropPopup;

    /**
     * Set in onCreate when the signing certificate check fails; onResume then finishes the
     * activity.
     */
    private boolean hasNotCleared = false;

    /**
     * Highest sequence id applied or sent; an outgoing message takes syncMessageId plus one, and
     * an incoming one runs only when its id is exactly syncMessageId plus one.
     */
    private int syncMessageId = 0;
    /**
     * Incoming sync messages keyed by messageId, so one that arrives early waits until every lower
     * id has run.
     */
    private SparseArray<JSONObject> inboundSyncMessagesQueue;
    /**
     * Messages this device sent that are not yet acknowledged; while any remain, the next player's
     * turn on another device is not timed here.
     */
    private SparseArray<JSONObject> outboundMessageQueue;
    /**
     * Holds dice, coin and retire messages that arrive while a cache fetch is running; the cache
     * response merges them with the fetched ones.
     */
    private List<JSONObject> matchSyncMessagesQueue;
    /**
     * Bot candidates sent by the roomer, used to top up public rooms that lack humans.
     */
    private List<JSONObject> publicMatchBotRawObjects;
    /**
     * True from the moment a sync message starts until the game reports the next turn through an
     * opponentTo... callback, so messages run one at a time.
     */
    private boolean isSyncMessageGettingExecuted = false;
    /**
     * Set by fetchCacheMessages and cleared once the cache response has been handled.
     */
    private boolean matchSyncingInprogress = false;

    /**
     * Set when a retire message is applied and cleared by the coinIsRetired callback.
     */
    private boolean isCoinRetireExecuted = false;
    /**
     * True when the turn has passed from a player this device drives to one on another device, so
     * the next device's timer waits for this device's acknowledgements.
     */
    private boolean hasMovedToNextDevice = false;

    /**
     * Popup asking which of two coins to move, kept so the button listeners can dismiss it.
     */
    private CustomPopup whichCoinPopup;

    // Handler
    private Handler oppoReconnectTimer;
    /**
     * Pending 60 second drop check for an opponent in CONNECTING state, run by oppoReconnectTimer
     * and removed if the player comes back.
     */
    private Runnable oppoReconnectRunnable;
    /**
     * While set, incoming actions are applied silently to the player data and the screen is
     * rebuilt by refreshGameScreen on resume.
     */
    private boolean devicePaused;
    /**
     * Set between the start and end of a coin animation so onPause can finish the move silently
     * from syncAction.
     */
    private boolean coinMoveStarted;
    /**
     * Set while the dice animation runs so onPause can finish the roll silently.
     */
    private boolean diceRollingStarted;
    /**
     * The action the current player owes and its parameters, overwritten at each turn step rather
     * than queued.
     */
    private SyncAction syncAction;

    /**
     * count holds the seconds elapsed since the last kick and is sent as "time" in outgoing
     * messages; targetCount is the kick's timeout in seconds.
     */
    private int count = 0, targetCount = 0;

    /**
     * Set when the self player's turn times out and sent as "timedOut" with the next outgoing
     * message, so receivers take a life too; each publish clears it.
     */
    private boolean timedOut = false;

    /**
     * Reset to PHASE_1 on each kick and moved forward at 16 and 26 seconds.
     */
    private CounterPhase counterPhase = CounterPhase.PHASE_1;

    /**
     * Seconds this device's counter ran ahead of the sender's when its last message ran;
     * offsetCounterForOpponentEvent moves the timer back by it when the same opponent continues.
     */
    private int lastOpponentEventCounterDifference = 0;
    /**
     * While set, ticks don't refresh the game clock or change phase, which keeps the next player's
     * turn untimed until this device's messages are acknowledged.
     */
    private boolean counterNotUpdatingUI = false;
    /**
     * Bot whose farewell chat respondDisconnectionMessageForBot sends.
     */
    private MatchPlayer autoDropBotPlayer;
    /**
     * Coin-cut decision made in opponentToRetireCoin and applied later by runSyncOperationRandomly
     * in bots matches.
     */
    private boolean cutOpponentCoinByBot;

    /**
     * Number of times the sorted public turn order is rotated before colours are assigned.
     */
    private int publicMatchShifts = 0;
    /**
     * Seconds left before the public room closes, from the roomer; counted takes one off per tick
     * while in the lounge.
     */
    private int publicMatchRoomExpiry = 0;
    /**
     * Seconds after room creation, measured as 60 minus the expiry, at which the first bot may be
     * added; publicMatchBot2TriggerTime is the point for the second.
     */
    private int publicMatchBot1TriggerTime = 0;
    private int publicMatchBot2TriggerTime = 0;

    /**
     * Last 20 percent step reported for the emoji download, so progress is shown in steps of 20.
     */
    private int lastEmojiDownloadPercentage = 0;
    /**
     * Prevents a second emoji download from starting while one is running.
     */
    private boolean isEmojiDownloadInProgress = false;
    /**
     * Makes the download prompt that follows a received emoji appear only once per match.
     */
    private boolean downloadEmojiAlertShowed = false;
    /**
     * Emoji chosen most recently, kept until the emoji popup picks its recipients.
     */
    private int lastEmojiIndex;

    /**
     * Number of self chat messages in a bots match before a bot tells the player to be quiet; it
     * starts between 3 and 8 and becomes 9 to 40 after each reply.
     */
    private int keepQuietMessageThreshold = MathUtils.random(3, 8);

    /**
     * Coin cut question, kept so runSyncOperationRandomly can dismiss it when the turn is played
     * automatically.
     */
    private CustomPopup coinCutPopup;

    /**
     * Reads the match parameters from the intent, decides the match mode, builds LudoGame and the
     * popups, and lays out the game view with a banner ad; the lounge itself opens later, from
     * screenDimensionsSet.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Window features have to be requested before any content exists, so the full-screen
        // window is set up before the base class runs.
        setActivityWindow();

        super.onCreate(savedInstanceState);

        // Every match begins in the lounge; startMatch moves it to STARTED.
        matchStatus = MatchStatus.LOUNGE;

        this.syncAction = new SyncAction();

        // Variable initialization
        ludoApp = ((LudoApplication) this.getApplication());

        // Filled with the self player below, then with opponents and bots as they join.
        matchPlayers = new ArrayList<>();

        // Handler that carries the 60 second opponent reconnect checks.
        oppoReconnectTimer = new Handler();

        // A non-default theme that fails the parity check is deleted and theme 0 is selected and
        // loaded, so gameData doesn't keep a removed theme.
        ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        if (!ludoApp.currentTheme.isDefault() && !ludoApp.checkThemesParity()) {
            ludoApp.themeDeleted(ludoApp.currentTheme.id);
            ludoApp.setCurrentTheme(0);
            ludoApp.loadCurrentTheme();

            ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        }

        // Clears the shared GameData of any earlier match before the match parameters are read.
        ludoApp.resetGameDataForOnlineMatches();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize pusher
        pusherManager = new PusherManager(this.getContext(), ludoApp.selfDOPlayer, this);

        // A room number of -1 means none was given; without the bots extras this makes the match
        // public.
        roomNo = getIntent().getIntExtra("roomNo", -1);
        totalPlayers = getIntent().getIntExtra("totalPlayers", 4);
        isHosting = getIntent().getBooleanExtra("isHosting", false);
        oppoObjectId = getIntent().getStringExtra("playerId");
        oppoCountryId = getIntent().getIntExtra("countryId", -1);

        isNewPlayerMatch = getIntent().getBooleanExtra("newPlayers", false);
        isTopPlayerMatch = getIntent().getBooleanExtra("topPlayers", false);

        // Any opponent id, a positive country id, or the new-player or top-player flag makes this
        // a bots match that this device hosts, whatever the other extras say.
        if ((oppoObjectId != null && oppoObjectId.length() > 0) || (oppoCountryId > 0) || isNewPlayerMatch || isTopPlayerMatch) {
            //Required in Bots match
            isHosting = true;
            matchMode = MatchMode.BOTS;
        } else {
            if (roomNo < 0) {
                matchMode = MatchMode.PUBLIC;
            } else {
                matchMode = MatchMode.PRIVATE;
                if (isHosting) {
                    // A hosting private match makes up a six-digit room number between 100000 and
                    // 999999 that guests enter to join the same presence channel.
                    roomNo = MathUtils.random(100000, 999999);
                }
            }
        }

        // Resets the shared data again right before LudoGame is built on it.
        ludoApp.resetGameDataForOnlineMatches();
        // LudoGame shares ludoApp.gameData and reports turns back to this activity through
        // IGameListener.
        ludoGame = new LudoGame(ludoApp.gameData, true, this);
        ludoGame.displayMetrics = this.getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();
        ludoGame.showPlatform = true;

        // Avatars on the board follow the player's saved preference.
        if (ludoApp.getAvatarsPreference())
            ludoGame.enableAvatars();

        // The self player is typed PLAYER_SELF and added first, so it fills lounge slot 0.
        selfMatchPlayer = new MatchPlayer(true);
        selfMatchPlayer.isIOS = false;
        selfMatchPlayer.setObject(ludoApp.selfDOPlayer);
        matchPlayers.add(selfMatchPlayer);

        // Uses the last avatar type the player chose, which may differ from the profile image
        // stored on the player object.
        selfPlayerAvatarURI = ludoApp.selfDOPlayer.getAvatarImageURI(ludoApp.getLastSetDOAvatarType());

        // A host starts as its own host; a guest learns the host from the start-match message or
        // from cached messages.
        if (isHosting) {
            hostPlayerId = selfMatchPlayer.id;
        } else {
            hostPlayerId = "";
        }

        // For storing bots raw data
        botRawObjects = new ArrayList<>();
        // Public-room bot candidates are kept apart from botRawObjects, which holds only bots
        // already picked to join.
        publicMatchBotRawObjects = new ArrayList<>();

        // SparseArray keeps entries sorted by key, which executeSyncMessage relies on when it
        // scans for the next id.
        inboundSyncMessagesQueue = new SparseArray<>();
        outboundMessageQueue = new SparseArray<>();
        matchSyncMessagesQueue = new ArrayList<>();

        // Taken after LudoGame is built so copyDuplicateData can restore the shared player data on
        // exit.
        duplicateGameData = ludoGame.data.getDuplicateData();

        // Sub-module initializations
        statsTotalPlayersWon = 0;
        // Per-match dice statistics start empty for each activity.
        statsPartData = new PartStatsData();
        hasDiceStatsDataSaved = false;

        chatMessages = new ArrayList<>();
        // Chat popup over the shared message list; the false argument and theme are passed to its
        // constructor.
        chatPopup = new ChatPopup(this, this, chatMessages, false, ludoApp.currentTheme);
        // Whenever the chat popup closes, the other players are told the self player stopped
        // typing.
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                chatPopup.dismiss();
                publishChatStatus(selfMatchPlayer, false);
            }
        });

        // Emoji popup with no recipients yet; init fills them in once colours are assigned.
        emojiPopup = new EmojiPopup(this, this, ludoApp.currentTheme);

        RelativeLayout layout = new RelativeLayout(this);
        // initializeForView creates the libGDX surface; the banner ad is added over it in the same
        // RelativeLayout.
        View gameView = initializeForView(ludoGame);
        layout.addView(gameView);

        // Ads are set up before the banner and interstitial are created.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        createAdView(layout);
        createInterstitial();

        setContentView(layout);

        // Load stats of current player from leader board
        if (ludoApp.googleSignInAccount != null) {
            // Only a signed-in Play Games account can read the leaderboard score that becomes the
            // local total wins.
            loadCurrentPlayerLeaderBoardScore();
        }

        // The app's signing certificate fingerprint is compared with the expected one; on a
        // mismatch an analytics event is logged, the store page is opened and onResume finishes
        // the activity.
        String certificate = ludoApp.getSHA1Certificate();
        if (!certificate.equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")) {
            hasNotCleared = true;
            sendFirebaseEvent("wrong_certificate");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
            startActivity(intent);
        }
    }

    /**
     * Returning from a pause during a match rebuilds the board from the silently updated data and
     * turns sound back on; a hasNotCleared activity is finished instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (hasNotCleared) {
            finish();
        } else {
            // lastChatPlayerCoinType is cleared only after refreshGameScreen has passed it to
            // LudoGame.
            if (devicePaused) {
                refreshGameScreen();
                devicePaused = false;
                ludoGame.data.isSoundEnabled = true;
                lastChatPlayerCoinType = null;
            }
        }
    }

    /**
     * Saves dice stats, and during a match mutes the game and completes any animation already
     * started, so the player data matches what other devices will see.
     */
    @Override
    protected void onPause() {
        saveDiceOutcomesStatsData();

        super.onPause();

        // Outside a started match nothing is animating, so only the stats save runs.
        if (matchStatus == MatchStatus.STARTED) {
            devicePaused = true;
            ludoGame.data.isSoundEnabled = false;

            ludoGame.devicePaused();

            // A dice roll caught mid-animation is finished silently with the value already in
            // syncAction.diceResult.
            if (diceRollingStarted) {
                diceRollingStarted = false;
                rollDiceSilently();
            } else if (coinMoveStarted) {
                coinMoveStarted = false;
                currentMatchPlayer.playerData.setCoinPosition(syncAction.coinIndex, syncAction.coinPosition);
                moveCoinSilently();
            }
        }
    }

    /**
     * The counter restarts itself in onFinish, so it has to be cancelled here or it would keep
     * ticking after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (counter != null) {
            counter.cancel();
        }
        super.onDestroy();
    }

    /**
     * Refreshes game screen with saved grid and player data
     */
    private void refreshGameScreen() {
        // Collects each player's colour and remaining lives while marking dropped and auto
        // players, then calls deviceResumed with the pending action code (0 roll, 1 choose, 2
        // retire) and the last dice value so LudoGame can resume the turn.
        HashMap<GameData.CoinType, Integer> coinTypes = new HashMap<>();

        // Setup player data
        for (MatchPlayer matchPlayer : matchPlayers) {
            ludoGame.setPlayerConnected(matchPlayer.coinType, matchPlayer.totalLifesLeft);

            // Dropped players are greyed out and auto-played players lose their platform icon, as
            // they were while the device was in the foreground.
            if (matchPlayer.status == MatchPlayerStatus.DISCONNECTED) {
                ludoGame.opponentPlayerGotDisconnected(matchPlayer.coinType.getValue());
            } else if (matchPlayer.status == MatchPlayerStatus.AUTO) {
                ludoGame.enablePlatformIcon(matchPlayer.coinType, false);
            }
            coinTypes.put(matchPlayer.coinType, matchPlayer.totalLifesLeft);
        }

        ludoGame.deviceResumed(coinTypes, syncAction.getType(), (short) syncAction.diceResult, lastChatPlayerCoinType);
    }

    /**
     * Back closes the topmost popup first and returns; only when none is showing does it leave a
     * finished game or pass the press to LudoGame.
     */
    @Override
    public void onBackPressed() {
        // Stats are saved before any exit path so a back press that leaves the activity doesn't
        // lose dice counts.
        saveDiceOutcomesStatsData();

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
            // statsPopup is cleared so handleShowStats builds a fresh one with current numbers
            // next time.
            statsPopup = null;
            return;
        }

        // After game over back leaves at once without a drop message; during a match LudoGame
        // decides what back means.
        if (ludoGame.isGameOver()) {
            handleUserExit(false);
        } else {
            ludoGame.backPressedByUser();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An exception thrown while dispatching a key event is swallowed and the event reported as
        // handled, so a faulty key path cannot close the activity.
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
        // A connection that comes back while the rejoining popup is up counts as the self player
        // rejoining; otherwise only the reconnect flag is cleared.
        isPusherConnecting = false;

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
        // Reconnects are only acted on during a match and when no rejoining popup is already up;
        // lounge reconnects are left to Pusher.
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
        // The flag is cleared first so a pending 6 second reconnect check doesn't open the
        // rejoining popup after the alert.
        isPusherConnecting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect this activity asked for is ignored once; any other disconnect ends
                // the match with an alert whose OK button leaves.
                if (isSelfInitiatedDisconnection) {
                    isSelfInitiatedDisconnection = false;
                } else {
                    loungePopup.dismiss();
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
        // Called when the channel refuses entry; the lounge closes and the user is sent out.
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
        // Connection errors while joining close the lounge and leave through the alert's OK
        // button.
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
     * The pending turn action and what is needed to play it again silently or at random; getType
     * turns the action into the numeric code sent as "event" and passed to LudoGame.deviceResumed.
     */
    class SyncAction {
        ActionType type;

        // Required for dice sync, choose coin
        int diceResult;
        /**
         * Indices of coins that can move for the current dice value, and the positions of all four
         * coins, which getPossibleCoinPosition indexes by coin index.
         */
        List<Integer> coinIndices;
        int[] coinPositions;

        // Required for coin retire
        int coinIndex;
        /**
         * Coin index and board position of the latest move, written by coinMoveStarted and
         * coinIsMoved and read by the silent replay.
         */
        int coinPosition;

        /**
         * ROLL_DICE gives 0, CHOOSE_COIN 1 and RETIRE_COIN 2.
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

    /**
     * Shows the self player in the lounge once its own subscription succeeds; guests also add the
     * players already present, and in four-player public rooms bots are added to fill seats before
     * the match starts when the lounge is full.
     */
    @Override
    public void pusherSelfSubscribed(final PresenceChannel channel) {
        // A null channel means nothing is known about its members, so nothing is shown.
        if ( channel == null ) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A subscription that arrives after the match started changes nothing here.
                if ( matchStatus == MatchStatus.LOUNGE ) {

                    loungePopup.playerJoined(0,
                            selfMatchPlayer.name,
                            selfPlayerAvatarURI,
                            ludoApp.selfDOPlayer.getFlagImageURI(),
                            "wins: " + (ludoApp.selfDOPlayer.totalWins));

                    if ( matchMode == MatchMode.PUBLIC ) {

                        loungePopup.setLoungeTitle("Connected");

                    }

                    loungePopup.setLoungeMessage("Looking for your opponents..");

                    // The host was first in the channel, so only guests need to add the existing
                    // members.
                    if (!isHosting) {

                        addChannelPlayers(channel);

                    }

                    if ( matchMode == MatchMode.PUBLIC ) {

                        // Two-player public rooms are filled by the counter's expiry logic rather
                        // than here.
                        if ( totalPlayers == 4 ) {

                            // Seconds already gone in the room, the value counted calls timePast;
                            // with an expiry of 45 this is 15, so a first trigger of 10 has passed
                            // and a second of 20 has not.
                            int remainingTime = 60 - publicMatchRoomExpiry;

                            // Type 3: once the second trigger has passed, bots fill up to three
                            // seats; after only the first, one bot joins a player who is alone.
                            if ( publicMatchType == 3 ) {

                                if ( remainingTime >= publicMatchBot2TriggerTime ) {

                                    // A lone player gets two bots; two players get one.
                                    if ( matchPlayers.size() == 1 ) {

                                        addBotToPublicMatch();
                                        addBotToPublicMatch();

                                    } else if ( matchPlayers.size() == 2 ) {

                                        addBotToPublicMatch();

                                    }

                                } else if (remainingTime >= publicMatchBot1TriggerTime) {

                                    if (matchPlayers.size() == 1) {

                                        addBotToPublicMatch();

                                    }

                                }

                            } else if (publicMatchType == 2) {

                                // Type 2: a room of three gets its fourth seat filled at once,
                                // while smaller rooms are topped up by how many triggers have
                                // passed.
                                if (matchPlayers.size() == 3) {

                                    addBotToPublicMatch();

                                } else if (matchPlayers.size() == 2) {

                                    if (remainingTime >= publicMatchBot1TriggerTime) {

                                        addBotToPublicMatch();

                                    }

                                } else if (matchPlayers.size() == 1) {

                                    // A lone player gets two bots after the second trigger, or one
                                    // after the first.
                                    if (remainingTime >= publicMatchBot2TriggerTime) {

                                        addBotToPublicMatch();
                                        addBotToPublicMatch();

                                    } else if (remainingTime >= publicMatchBot1TriggerTime) {

                                        addBotToPublicMatch();

                                    }

                                }

                            } else if (publicMatchType == 1) {

                                // Type 1: two players get two bots at once; otherwise bots join as
                                // the triggers pass.
                                if (matchPlayers.size() == 2) {

                                    addBotToPublicMatch();
                                    addBotToPublicMatch();

                                } else if (remainingTime >= publicMatchBot2TriggerTime) {

                                    addBotToPublicMatch();
                                    addBotToPublicMatch();

                                } else if (remainingTime >= publicMatchBot1TriggerTime) {

                                    addBotToPublicMatch();

                                }

                            }

                            // Once the bots bring the room to its full size the match starts right
                            // here.
                            if ( matchPlayers.size() == totalPlayers ) {

                                startPublicMatch();

                            }

                        }

                    }

                }

            }
        });

    }

    /**
     * In the lounge a new human is added after the public queue is adjusted for it; during a match
     * a known player subscribing again is restored from CONNECTING.
     */
    @Override
    public void pusherOpponentSubscribed(String channelName, final User opponent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (matchStatus == MatchStatus.LOUNGE) {

                    // Adjusting first can remove a bot so that the human has a free seat.
                    if ( matchMode == MatchMode.PUBLIC ) {

                        preparePublicMatchPlayersQueue();

                    }

                    addOpponentToMatch(opponent);

                } else if ( matchStatus == MatchStatus.STARTED ) {

                    // Players who were not in the match are ignored once it has started.
                    MatchPlayer matchPlayer = getMatchPlayer(opponent.getId());

                    if (matchPlayer != null) {

                        opponentSubscribed(matchPlayer);

                    }

                }

            }
        });
    }

    /**
     * An opponent leaving the lounge is removed from the list and the popup; during a match it may
     * go through the reconnect grace period instead.
     */
    @Override
    public void pusherOpponentUnsubscribed(String channelName, final User opponent) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MatchPlayer matchPlayer = getMatchPlayer(opponent.getId());

                if (matchPlayer != null) {

                    if (matchStatus == MatchStatus.LOUNGE) {

                        // The slot index is read before the player is removed from the list, so it
                        // still points at the right slot.
                        loungePopup.playerDropped(matchPlayers.indexOf(matchPlayer));

                        matchPlayers.remove(matchPlayer);

                        if (matchMode == MatchMode.PRIVATE) {

                            // A private room back to just the self player offers the share button
                            // again.
                            if (matchPlayers.size() == 1) {

                                loungePopup.showButton("SHARE ROOM NO");

                            }

                        }

                    } else if (matchStatus == MatchStatus.STARTED) {

                        opponentUnsubscribed(matchPlayer);

                    }

                }

            }
        });

    }

    /**
     * Private guests take their colour order from the host's message; the host, and public and
     * bots matches, build their own order.
     */
    @Override
    public void pusherMatchStartReceived(final JSONObject messageObject) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (matchMode == MatchMode.PRIVATE) {

                        if (!isHosting) {

                            // The green id is the host's id, since startPrivateGuestMatch seats
                            // the host on green.
                            startPrivateGuestMatch(messageObject.getString("greenPlayerId"),
                                    messageObject.getString("redPlayerId"),
                                    messageObject.getString("bluePlayerId"),
                                    messageObject.getString("yellowPlayerId"));

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * A player who left on purpose is handled like a drop; handleOpponentPlayerDropEvent ignores
     * an unknown id.
     */
    @Override
    public void pusherMatchExitReceived(String playerId) {
        handleOpponentPlayerDropEvent(getMatchPlayer(playerId));
    }

    /**
     * A rejoin broadcast restores the player the same way a fresh presence subscription does.
     */
    @Override
    public void pusherMatchRejoinedReceived(String playerId) {
        MatchPlayer matchPlayer = getMatchPlayer(playerId);

        if (matchPlayer != null) {

            opponentSubscribed(matchPlayer);

        }
    }

    /**
     * Runs on the UI thread so it never races executeSyncMessage; during a cache fetch the message
     * is held for the cache response, otherwise it is queued as type 1.
     */
    @Override
    public void pusherDiceThrownReceived(final JSONObject messageObject) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (matchSyncingInprogress) {

                    matchSyncMessagesQueue.add(messageObject);

                    return;

                }

                newSyncMessageReceived(1, messageObject);
            }
        });
    }

    /**
     * Same path as dice messages, queued as type 2.
     */
    @Override
    public void pusherCoinChosenReceived(final JSONObject messageObject) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (matchSyncingInprogress) {

                    matchSyncMessagesQueue.add(messageObject);

                    return;
                }

                newSyncMessageReceived(2, messageObject);
            }
        });
    }

    /**
     * Same path as dice messages, queued as type 3.
     */
    @Override
    public void pusherCoinRetiredReceived(final JSONObject messageObject) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (matchSyncingInprogress) {

                    matchSyncMessagesQueue.add(messageObject);

                    return;
                }

                newSyncMessageReceived(3, messageObject);
            }
        });
    }

    /**
     * Removes the acknowledged message from the pending set; if the turn has already passed to
     * another device and this was the last message waiting, that player's timer starts now.
     */
    @Override
    public void pusherSyncMessageAcknowledged(String channelName, final int messageId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lastAckMessageId = messageId;

                outboundMessageQueue.remove(messageId);

                if (hasMovedToNextDevice) {

                    if (outboundMessageQueue.size() == 0) {

                        handleOpponentDeviceRollingDice();

                    }

                }
            }
        });
    }

    /**
     * Merges messages fetched from the server cache with those held during the fetch and keeps
     * only the unbroken run after the local syncMessageId. After a rejoin (dropped true) they are
     * replayed silently and the board rebuilt; otherwise they are queued for normal, animated
     * execution, and an empty result counts as the current opponent timing out.
     */
    @Override
    public void pusherCacheSyncMessagesReceived(boolean dropped, final JSONArray messagesArray, final int triggerTime) {

        // Counted before any parsing, so failed responses are counted too.
        totalTimesCacheFetched++;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The current player's waiting marker is cleared whatever the cache holds.
                ludoGame.setPlayerConnected(currentMatchPlayer.coinType,
                                            currentMatchPlayer.totalLifesLeft);

                JSONObject messageObject = null;

                try {

                    List<JSONObject> messages = new ArrayList<JSONObject>();
                    // The original id is saved because the collection loop below moves the field
                    // forward as it takes messages.
                    int syncMessageId = PusherActivity.this.syncMessageId;

                    if (messagesArray != null && messagesArray.length() > 0) {

                        for (int index = 0; index < messagesArray.length(); index++) {

                            messageObject = messagesArray.getJSONObject(index);

                            matchSyncMessagesQueue.add(messageObject);
                        }

                    }

                    // Fetched and held messages are checked together, in whatever order they were
                    // stored.
                    if (matchSyncMessagesQueue.size() > 0) {

                        // The scan is repeated up to size times so out-of-order messages are still
                        // gathered: with stored ids 7, 5, 6 and a syncMessageId of 4, the first
                        // pass takes 5 and 6 and the second takes 7.
                        int possibleMax = matchSyncMessagesQueue.size();

                        // collect queued messages in consecutive message id order
                        for (int index = 0; index < possibleMax; index++) {

                            for (int index2 = 0; index2 < possibleMax; index2++) {

                                messageObject = matchSyncMessagesQueue.get(index2);

                                // A message is taken only when it continues the sequence exactly,
                                // so gaps and duplicates are left out.
                                if (messageObject.getInt("messageId") == (PusherActivity.this.syncMessageId + 1)) {

                                    PusherActivity.this.syncMessageId++;

                                    messages.add(messageObject);
                                }

                            }

                        }

                        // Held messages are dropped even if they did not continue the run, since
                        // they are older than or apart from it.
                        matchSyncMessagesQueue.clear();
                    }

                    // After this device rejoined, the missed moves are applied straight to the
                    // player data with no animation, and each one's id becomes the current
                    // syncMessageId.
                    if (dropped) {

                        for (int index = 0; index < messages.size(); index++) {

                            messageObject = messages.get(index);

                            PusherActivity.this.syncMessageId = messageObject.getInt("messageId");

                            switch (messageObject.getInt("type")) {
                                case 1:

                                    syncAction.type = ActionType.ROLL_DICE;
                                    // The value is narrowed to short and then widened back into
                                    // the int field.
                                    syncAction.diceResult =
                                            (short) messageObject.getInt("diceResult");

                                    rollDiceSilently();
                                    break;
                                case 2:

                                    // For a coin choice only the position is known;
                                    // moveCoinSilently moves it by the last dice value.
                                    syncAction.type = ActionType.CHOOSE_COIN;
                                    syncAction.coinPosition = messageObject.getInt("position");

                                    moveCoinSilently();
                                    break;
                                case 3:

                                    // hasCut decides whether the overlapping coins are sent home
                                    // and whether the cutter plays again.
                                    syncAction.type = ActionType.RETIRE_COIN;

                                    cutCoinSilently(messageObject.getBoolean("hasCut"));
                                    break;
                            }

                        }

                        // Lives and host are read from the newest message that was applied.
                        if (messages.size() > 0) {

                            messageObject = messages.get(messages.size() - 1);

                        }

                        if (messageObject != null) {

                            if (messageObject.has("lives")) {

                                JSONArray livesLeftArray = messageObject.getJSONArray("lives");

                                // Lives arrive as four entries indexed by the normalised colour,
                                // as prepareOutgoingJSONMessage writes them; any other length is
                                // ignored.
                                if (livesLeftArray.length() == 4) {

                                    for (MatchPlayer matchPlayer : matchPlayers) {

                                        matchPlayer.totalLifesLeft = livesLeftArray.getInt(matchPlayer
                                                                            .coinType.normalised());
                                    }

                                }
                            }
                        }

                        if (messageObject != null) {

                            if (messageObject.has("host")) {

                                int newHostIndex = messageObject.getInt("host");

                                // An index outside the current list is ignored; adopting a host
                                // from another device means this device no longer hosts.
                                if (newHostIndex < matchPlayers.size()) {

                                    isHosting = false;
                                    hostPlayerId = matchPlayers.get(newHostIndex).id;

                                }

                            }

                        }

                        // Cleared before the board is rebuilt so new live messages go straight to
                        // the queue again.
                        matchSyncingInprogress = false;

                        refreshGameScreen();
                        // The turn clock is restarted and then moved back by triggerTime seconds,
                        // so with a triggerTime of 12 the resumed turn behaves as if 12 seconds
                        // had already passed.
                        kickCounter(30);

                        counterKickedTime -= (triggerTime * 1000);

                    } else {

                        // The saved id is restored so executeSyncMessage runs the gathered
                        // messages one at a time from the right point.
                        PusherActivity.this.syncMessageId = syncMessageId;

                        if (messages.size() > 0) {

                            for (int index = 0; index < messages.size(); index++) {

                                messageObject = messages.get(index);

                                // The tag newSyncMessageReceived normally adds is added here,
                                // since cached messages bypass that method.
                                switch (messageObject.getInt("type")) {
                                    case 1:
                                        messageObject.put("messageType", 1);
                                        break;
                                    case 2:
                                        messageObject.put("messageType", 2);
                                        break;
                                    case 3:
                                        messageObject.put("messageType", 3);
                                        break;
                                }

                                inboundSyncMessagesQueue.append(messageObject.getInt("messageId"), messageObject);
                            }

                            // Cleared before executing so that messages arriving meanwhile are
                            // queued instead of held.
                            matchSyncingInprogress = false;

                            executeSyncMessage();

                        } else {

                            matchSyncingInprogress = false;

                            // The cache held nothing new, so the silent opponent is treated as
                            // timed out.
                            opponentTimedOut(currentMatchPlayer);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lounge chat is dropped. In private matches a message from the player whose turn it is resets
     * the turn clock, the "name: " prefix added by publishChatData is stripped, and the text is
     * shown only if this device's player is among the recipients.
     */
    @Override
    public void pusherChatDataReceived(final JSONObject messageObject) {

        if ( matchStatus == MatchStatus.LOUNGE ) {

            return;

        }

        try {
            final String message = messageObject.getString("message");
            // May be null for an unknown sender; the recipient check below then shows nothing.
            final MatchPlayer matchPlayer = getMatchPlayer(messageObject.getString("playerId"));
            String finalMessage = message;

            // Chatting counts as activity only in private rooms, and kickCounter acts only when
            // the sender holds the turn.
            if (matchMode == MatchMode.PRIVATE) {

                kickCounter(matchPlayer);

            }

            // Only a colon past the first character is taken as the prefix; "Ann: hi" has its
            // colon at 3, so the text becomes "hi".
            int colonIndex = message.indexOf(":");
            if (colonIndex > 0) { colonIndex++;

                if (colonIndex < message.length()) {

                    finalMessage = message.substring(colonIndex).trim();

                }

            }

            JSONArray recipientsArray = messageObject.getJSONArray("recipients");

            for (int index = 0; index < recipientsArray.length(); index++) {

                // The first match with the self id either shows the message or ends the loop.
                if (selfMatchPlayer.id.equals(recipientsArray.getString(index))) {

                    if (matchPlayer != null) {
                        if (matchPlayer.coinType != null) {

                            final String finalMessage1 = finalMessage;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    queueChatMessage(matchPlayer,
                                            finalMessage1);
                                }
                            });
                        }
                    }
                    return;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an emoticon from a known player unless the device is paused, then gives a local bot a
     * chance to answer it.
     */
    @Override
    public void pusherEmoticonReceived(final JSONObject messageObject) {

        if (matchStatus == MatchStatus.LOUNGE) {
            return;
        }

        try {
            MatchPlayer matchPlayer = getMatchPlayer(messageObject.getString("playerId"));

            if (matchPlayer != null ) {

                // Emoticons received while paused are dropped, not stored for resume.
                if ( !devicePaused ) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                showEmoticon(messageObject.getInt("playerIndex"), messageObject.getInt("emotion"));

                                // A bot driven here may react to the human's emoticon.
                                respondToPlayerForBot();

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }
                        }
                    });

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a player's typing indicator on or off; players without a colour yet are skipped.
     */
    @Override
    public void pusherChatStatusReceived(String playerId, final boolean show) {

        if ( matchStatus == MatchStatus.LOUNGE ) {

            return;

        }

        final MatchPlayer matchPlayer = getMatchPlayer(playerId);

        if ( matchPlayer != null ) {

            if (matchPlayer.coinType != null) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        updateChatStatus(matchPlayer, show);

                    }
                });

            }
        }

    }

    /**
     * Shows an emoji only when this device's player is listed as a recipient and the sender has a
     * colour.
     */
    @Override
    public void pusherEmojiReceived(String playerId, String[] recipients, final int emojiIndex) {

        if ( matchStatus == MatchStatus.LOUNGE ) {

            return;

        }

        final MatchPlayer matchPlayer = getMatchPlayer(playerId);

        if ( matchPlayer != null ) {

            if (matchPlayer.coinType != null) {

                for (String recipient : recipients) {

                    if (recipient.equals(selfMatchPlayer.id)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                showEmoji(matchPlayer, emojiIndex);

                            }
                        });

                        return;
                    }

                }

            }
        }
    }

    /**
     * Handles successful HTTP bot events: 4 means the bots match join was accepted, 5 carries the
     * bot profiles, and 6 to 8 confirm a bot move that is then played locally at random.
     */
    @Override
    public void pusherHTTPSuccess(final int messageId, JSONObject messageObject) {

        switch (messageId) {
            case 4:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loungePopup.playerJoined(0,
                                ludoApp.selfDOPlayer.playerName,
                                selfPlayerAvatarURI,
                                ludoApp.selfDOPlayer.getFlagImageURI(),
                                "wins: " + (ludoApp.selfDOPlayer.totalWins));

                        if (matchMode != MatchMode.PRIVATE) {

                            loungePopup.setLoungeTitle("Connected..");

                        }

                        loungePopup.setLoungeMessage("Please be patient as we are looking for your opponents.");

                        // Bot profiles are requested only after the join succeeds.
                        pullBotsData();

                    }
                });

                break;

            case 5:

                final JSONObject object = messageObject;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        botsDataFetched(object);

                    }
                });

                break;

            case 6:
            case 7:
            case 8:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A bot move confirmed while this device is reconnecting is not played;
                        // the rejoin logic takes over the turn.
                        if (rejoiningPopup == null || !rejoiningPopup.isShowing()) {

                            runSyncOperationRandomly();

                            // After a confirmed dice roll the bot may also send an emoji or
                            // emoticon.
                            if (messageId == 6) {

                                respondRandomForBot(currentMatchPlayer);

                            }

                        }

                    }
                });

                break;
        }

    }

    /**
     * Handles failed events: start and join failures close the match, failed move publishes lead
     * to reconnection, failed bot moves are retried on the fallback endpoint, and failed fetches
     * close.
     */
    @Override
    public void pusherHTTPFail(final int messageId, int statusCode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (messageId) {

                    case 0:
                    case 4:

                        informUserAndClose("Server Problem",
                                "Sorry, we are not able to connect to the game server." +
                                        " Please ensure proper network connection and try again.");

                        break;

                    case 1:
                    case 2:
                    case 3:

                        // A failed publish while Pusher still reports a connection is treated as a
                        // server fault rather than a network one.
                        if ( pusherManager.getConnectionStatus() == ConnectionState.CONNECTED ) {

                            informUserAndClose("Server Problem", "Sorry, we are not " +
                                    "able to connect to the game server." +
                                    " Please ensure proper network connection and try again.");
                            return;

                        }

                        // Otherwise the failure is treated as this device losing its connection.
                        handleSelfPlayerReconnecting();

                        break;

                    case 5:

                        loungePopup.dismiss();
                        informUserAndClose("Server Problem", "Sorry, we are not " +
                                "able to connect to the game server." +
                                " Please ensure proper network connection and try again.");

                        break;

                    case 6:
                    case 7:
                    case 8:

                        // A failed bot move is sent again over plain HTTP before the match is
                        // treated as disconnected.
                        sendFallbackHttpEventForBots(messageId);

                        break;

                    case 9:

                        loungePopup.dismiss();
                        informUserAndClose("Server Problem", "Sorry, we are not " +
                                "able to connect to the game server." +
                                " Please ensure proper network connection and try again.");

                        break;

                }

            }
        });

    }

    @Override
    public void exitPressed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boolean dropped = false;

                // Only leaving a running match needs the exit broadcast; leaving from the lounge
                // or after game over does not.
                if (matchStatus == MatchStatus.STARTED) {

                    dropped = true;

                }

                matchStatus = MatchStatus.OVER;

                saveDiceOutcomesStatsData();

                handleUserExit(dropped);

            }
        });

    }

    @Override
    public void ratingButtonPressed() {

        final String appPackageName = getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        // The store intent is started only if some app can handle it.
        if (intent.resolveActivity(getPackageManager()) != null) {

            startActivity(intent);

        }

        // Marked as rated whether or not a store app opened.
        ludoApp.setUserRated();
    }

    @Override
    public void statsButtonPressed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                handleShowStats();

            }
        });

    }

    /**
     * Records the screen size, derives the percentage ratios and then builds the lounge on the UI
     * thread; on a 1920-wide screen widthRatio is about 0.052.
     */
    @Override
    public void screenDimensionsSet(float width, float height) {
        this.width = width;
        this.height = height;

        widthRatio = 100.0f / width;
        heightRatio = 100.0f / height;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameBoardIsPrepared();
            }
        });
    }

    /**
     * Records the move's start so onPause can finish it; the turn clock stops only for animated
     * moves.
     */
    @Override
    public void coinMoveStarted(boolean isAnimating, int coinIndex, int coinPosition) {
        coinMoveStarted = true;
        diceRollingStarted = false;
        syncAction.coinIndex = coinIndex;
        syncAction.coinPosition = coinPosition;
        if( isAnimating ) {
            stopCounter();
        }
    }

    /**
     * Keeps syncAction in step with the finished move; a bot driven here reacts when its coin
     * reached home.
     */
    @Override
    public void coinIsMoved(boolean isAnimating, boolean isRetired,
                            int coinIndex, int newCoinPosition) {
        syncAction.coinIndex = coinIndex;
        syncAction.coinPosition = newCoinPosition;
        coinMoveStarted = false;

        if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
            currentMatchPlayer.handleCoinMoved(isRetired);
        }
    }

    /**
     * Clears the flag cutCoin set once the retire has finished.
     */
    @Override
    public void coinIsRetired(boolean isAnimating, GameData.CoinType losingCoinType) {
        if( isCoinRetireExecuted ) {
            isCoinRetireExecuted = false;
        }
    }

    /**
     * Marks the winner, updates online stats and hands off the host role if the host has finished;
     * bots that finish leave the table 5 to 15 seconds later.
     */
    @Override
    public void playerHasWon(GameData.CoinType coinType, boolean isWon, boolean isRetiredPlayer) {
        saveDiceOutcomesStatsData();

        MatchPlayer wonMatchPlayer = getMatchPlayer(coinType);
        if( wonMatchPlayer != null ) {
            wonMatchPlayer.status = MatchPlayerStatus.WON;
            if( !wonMatchPlayer.isSelfPlayer() ) {
                queueChatMessage(wonMatchPlayer, "Won!..");
            }

            // A finished host stops driving the match, so another human takes over bots and
            // time-outs.
            if( matchMode != MatchMode.BOTS && wonMatchPlayer.id.equals(hostPlayerId) ) {
                switchHostPlayer(wonMatchPlayer);
            }

            // The first finisher decides the colour win stats and counts the match as played.
            if( statsTotalPlayersWon == 0 ) {
                switch (coinType) {
                    case BLUE:
                        ludoApp.statsData.totalOnlineMatchesWonBlue ++;
                        break;
                    case GREEN:
                        ludoApp.statsData.totalOnlineMatchesWonGreen ++;
                        break;
                    case RED:
                        ludoApp.statsData.totalOnlineMatchesWonRed ++;
                        break;
                    case YELLOW:
                        ludoApp.statsData.totalOnlineMatchesWonYellow ++;
                        break;
                }
                ludoApp.statsData.totalOnlineMatchesPlayed ++;
                ludoApp.saveMatchWinningStatsData();
            }

            // For a player whose coins are all home, places 1 to 3 are counted by finishing order.
            if( isRetiredPlayer ) {
                if (statsTotalPlayersWon == 0) {
                    ludoApp.statsData.totalOnlineMatchesWon1++;
                } else if (statsTotalPlayersWon == 1) {
                    ludoApp.statsData.totalOnlineMatchesWon2++;
                } else if (statsTotalPlayersWon == 2) {
                    ludoApp.statsData.totalOnlineMatchesWon3++;
                }
                ludoApp.saveCoinWinningStatsData();
            }

            statsTotalPlayersWon ++;
            if( wonMatchPlayer.isBotPlayer() ) {
                dropWinningBotPlayer(wonMatchPlayer);
            }
        }
    }

    @Override
    public void gameOver(GameData gameData) {
        matchStatus = MatchStatus.OVER;
        // Shared player data is restored before the game-over data is saved.
        copyDuplicateData();
        saveDiceOutcomesStatsData();

        ludoApp.saveGameOverData(0);

        // A bots match drops its remaining bots; other matches keep the connection 60 seconds
        // longer so counterFinished can disconnect it.
        if( matchMode == MatchMode.BOTS ) {
            dropAllRemainingBots();
        } else {
            kickCounter(60);
        }

        showInterstitialAd();
    }

    /**
     * The finishing position is added to the stored wins and submitted to the leaderboard.
     */
    @Override
    public void onlinePlayerSelfHasWon(int position) {
        selfMatchPlayer.status = MatchPlayerStatus.WON;
        savePlayerScore(position);
    }

    @Override
    public void onlineEventEmoticonsChosen(final int position, final int emoticonId) {
        // In private rooms any activity by the player whose turn it is resets the turn clock.
        if( matchMode == MatchMode.PRIVATE ) {
            kickCounter(selfMatchPlayer);

        }

        // Emoticons are broadcast except in bots matches, where the bots are local.
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishEmoticon(position, emoticonId);
                }
            });
        }

        respondToPlayerForBot();
    }

    /**
     * Broadcasts the coin cut decision; a bot driven here whose coin was the target reacts first.
     */
    @Override
    public void onlineEventRetireCoin(final boolean isRetired, final GameData.CoinType coinType) {
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (coinType != null) {
                        MatchPlayer opponentOrPlayer = getMatchPlayer(coinType);
                        if (opponentOrPlayer != null) {
                            if (opponentOrPlayer.type == MatchPlayerType.BOT_SELF) {
                                opponentOrPlayer.handleOpponentCuttingCoin(isRetired);
                            }
                        }
                    }
                    publishRetireCoin(isRetired);
                }
            });
        }
    }

    /**
     * The chosen position is recorded for pause recovery before being published.
     */
    @Override
    public void onlineEventCoinIsChosen(final int coinPosition) {
        syncAction.coinPosition = coinPosition;
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishCoinSelection(coinPosition);
                }
            });
        }
    }

    /**
     * The dice value is recorded for pause recovery; bots matches publish nothing since the server
     * is told through HTTP events.
     */
    @Override
    public void onlineEventDiceIsThrown(final int diceValue, final float thrownX, final float thrownY, final float targetX, final float targetY) {
        syncAction.diceResult = diceValue;
        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishDiceThrow(diceValue, thrownX, thrownY, targetX, targetY);
                }
            });
        }
    }

    /**
     * Logs which emoji was picked, resets the private-room turn clock if it is the player's turn
     * and sends the emoji to every playing human opponent.
     */
    @Override
    public void onlineEventEmojiChosen(int emojiIndex) {
        sendFirebaseEvent("emoji_" + emojiIndex);

        lastEmojiIndex = emojiIndex;
        if( matchMode == MatchMode.PRIVATE ) {
            kickCounter(selfMatchPlayer);
        }

        if( matchMode != MatchMode.BOTS ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disconnected, auto and connecting players are left out of the recipients.
                    List<String> gotoPlayerIds = new ArrayList<String>();
                    for (MatchPlayer player : matchPlayers) {
                        if (!player.isSelfPlayer() && player.status == MatchPlayerStatus.PLAYING) {
                            gotoPlayerIds.add(player.id);
                        }
                    }

                    publishEmoji(selfMatchPlayer, lastEmojiIndex, gotoPlayerIds);
                }
            });
        }

        respondToPlayerForBot();
    }

    @Override
    public void showChatDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity can no longer show a dialog.
                if ( isFinishing() ) {
                    return;
                }

                chatPopup.show();
                publishChatStatus(selfMatchPlayer, true);
            }
        });
    }

    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( isFinishing() )
                    return;

                final ExitPopup exitPopup = new ExitPopup(PusherActivity.this, ludoApp.currentTheme);
                exitPopup.setCancelable(false);
                exitPopup.show();
                // Close and No both tell LudoGame the exit was cancelled; only Yes confirms it.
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

    /**
     * Asks whether to cut an opponent's coin and passes the answer to LudoGame; the popup is kept
     * so automatic play can dismiss it.
     */
    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( isFinishing() )
                    return;

                coinCutPopup = new CustomPopup(PusherActivity.this, 2, ludoApp.currentTheme);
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

    /**
     * The self player's turn to roll: it becomes current, the 30 second clock starts and an open
     * chat window gets a turn notice.
     */
    @Override
    public void selfPlayerToRollDice() {
        // Clearing this means no pending acknowledgement holds up the self player's own turn.
        hasMovedToNextDevice = false;
        diceRollingStarted = false;

        setCurrentMatchPlayer(selfMatchPlayer);
        syncAction.type = ActionType.ROLL_DICE;
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    /**
     * The choose-coin step keeps the movable coin indices and positions so a time-out can pick one
     * at random.
     */
    @Override
    public void selfPlayerToChooseCoin(List<Integer> coinIndices, int[] coinPositions) {
        diceRollingStarted = false;

        syncAction.type = ActionType.CHOOSE_COIN;
        syncAction.coinIndices = coinIndices;
        syncAction.coinPositions = coinPositions;

        setCurrentMatchPlayer(selfMatchPlayer);
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    /**
     * The coin cut decision also gets 30 seconds.
     */
    @Override
    public void selfPlayerToCutCoin() {
        diceRollingStarted = false;

        setCurrentMatchPlayer(selfMatchPlayer);
        syncAction.type = ActionType.RETIRE_COIN;
        kickCounter(30);

        handleSelfPlayerChatWindow(false, currentMatchPlayer.totalLifesLeft);
    }

    /**
     * The clock stops while the dice animates; the value is kept in case the device pauses
     * mid-roll.
     */
    @Override
    public void diceRollStarted(int currentDiceValue, boolean isAnimating) {
        syncAction.diceResult = currentDiceValue;
        diceRollingStarted = true;

        stopCounter();
    }

    @Override
    public void diceIsThrown(int diceResult, boolean isSelfPlayer) {
        // update stats
        if( isSelfPlayer ) {
            // Lifetime counts and this match's counts are raised together, split by whether the
            // self player threw.
            switch (diceResult) {
                case 1:
                    ludoApp.statsData.diceCountOnlineYou1 ++;
                    statsPartData.diceCountYou1 ++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineYou2 ++;
                    statsPartData.diceCountYou2 ++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineYou3 ++;
                    statsPartData.diceCountYou3 ++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineYou4 ++;
                    statsPartData.diceCountYou4 ++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineYou5 ++;
                    statsPartData.diceCountYou5 ++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineYou6 ++;
                    statsPartData.diceCountYou6 ++;
                    break;
            }
        } else {
            switch (diceResult) {
                case 1:
                    ludoApp.statsData.diceCountOnlineOppo1 ++;
                    statsPartData.diceCountOppo1 ++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineOppo2 ++;
                    statsPartData.diceCountOppo2 ++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineOppo3 ++;
                    statsPartData.diceCountOppo3 ++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineOppo4 ++;
                    statsPartData.diceCountOppo4 ++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineOppo5 ++;
                    statsPartData.diceCountOppo5 ++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineOppo6 ++;
                    statsPartData.diceCountOppo6 ++;
                    break;
            }
        }
        // The new counts are marked unsaved so the next save call writes them.
        hasDiceStatsDataSaved = false;
    }

    /**
     * Makes the given colour current and decides how its roll is timed: bots in a bots match roll
     * here, a turn passing to another device waits for acknowledgements, a bot driven here rolls
     * after a delay, and other opponents get a normal 30 second clock. The next queued sync
     * message is then released.
     */
    @Override
    public void opponentToRollDice(GameData.CoinType opponentCoinType, int opponentDiceValue, int opponentPlayerIndex) {
        hasMovedToNextDevice = false;
        counterNotUpdatingUI = false;
        diceRollingStarted = false;

        syncAction.type = ActionType.ROLL_DICE;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        // In bots matches every non-self player is a local bot.
        if( matchMode == MatchMode.BOTS ) {
            handleSelfBotRollingDice(opponentDiceValue, opponentPlayerIndex);
        } else {
            // A self player who has finished sends nothing more, so no acknowledgement needs
            // waiting for.
            if( selfMatchPlayer.status == MatchPlayerStatus.WON ) {
                handleOpponentDeviceRollingDice();

            } else {

                // The turn left a player this device drives and went to one another device drives.
                if (previousMatchPlayer.type == MatchPlayerType.PLAYER_SELF || previousMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT) {
                        hasMovedToNextDevice = true;
                    }
                }

                if (hasMovedToNextDevice) {
                    // With messages still unacknowledged the clock runs without updating the
                    // screen and the player shows as connecting; the ack handler or
                    // counterFinished starts the real turn.
                    if (outboundMessageQueue.size() == 0) {
                        handleOpponentDeviceRollingDice();
                    } else {
                        counterNotUpdatingUI = true;
                        ludoGame.setPlayerConnecting(currentMatchPlayer.coinType);
                        resumeCounter();
                    }
                } else if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                    // handling bots
                    handleSelfBotRollingDice(opponentDiceValue, opponentPlayerIndex);
                } else {
                    handleOpponentDeviceRollingDice();
                }
            }

            // Releasing the gate lets the message for this new turn, if already queued, run at
            // once.
            offsetCounterForOpponentEvent();
            isSyncMessageGettingExecuted = false;
            executeSyncMessage();
        }
    }

    @Override
    public void opponentToChooseCoin(GameData.CoinType opponentCoinType, List<Integer> availableCoinIndices, int[] availableCoinPositions) {
        diceRollingStarted = false;

        syncAction.type = ActionType.CHOOSE_COIN;
        syncAction.coinIndices = availableCoinIndices;
        syncAction.coinPositions = availableCoinPositions;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        // An unknown colour leaves the clock and bot logic untouched.
        if( currentMatchPlayer != null ) {
            kickCounter(30);

            if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                // handling bots
                if( matchMode == MatchMode.BOTS ) {

                    // time to miss the life
                    if( currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.LIFE_MISS
                            && currentMatchPlayer.totalLifesLeft > currentMatchPlayer.botMinLifesToPlay ) {
                        // A LIFE_MISS bot still above its minimum lives skips this move about 1
                        // time in 51, letting the 16 second phase take a life; that early return
                        // also skips releasing the next sync message.
                        int val = MathUtils.random(0, 50);
                        if( val == 25 ) {
                            return;
                        }
                    }

                    // The server is told about the move 1 to 4 seconds later and the coin is
                    // chosen when it confirms.
                    sendHttpEventForBots(7, 15, 1000, 4000, null);
                } else {
                    // A human who dropped and is being played as a bot is left alone during the
                    // grace period in case the human returns.
                    if( currentMatchPlayer.status == MatchPlayerStatus.CONNECTING ) {
                        return;
                    }

                    // Outside bots matches the host picks a coin after half a second to a second.
                    runSyncOperationRandomly(500, 1000);
                }
            }
        }

        // Moves the clock back by the opponent's lag when it is still the same opponent, and lets
        // the next queued message run.
        offsetCounterForOpponentEvent();
        isSyncMessageGettingExecuted = false;
        executeSyncMessage();
    }

    /**
     * Makes the given colour current for a coin cut decision; bots in bots matches decide by mood
     * and history, bots driven here elsewhere decide at random after a delay.
     */
    @Override
    public void opponentToRetireCoin(GameData.CoinType opponentCoinType, GameData.CoinType selfCoinType) {
        diceRollingStarted = false;

        syncAction.type = ActionType.RETIRE_COIN;
        setCurrentMatchPlayer( getMatchPlayer(opponentCoinType) );

        if( currentMatchPlayer != null ) {
            kickCounter(30);

            if( currentMatchPlayer.type == MatchPlayerType.BOT_SELF ) {
                // handling bots
                if( matchMode == MatchMode.BOTS ) {
                    // An angry or sad bot, or one that has lost more coins than it cut, always
                    // cuts.
                    if ((currentMatchPlayer.botMood == BotMood.ANGRY || currentMatchPlayer.botMood == BotMood.SAD)
                            || currentMatchPlayer.botCoinCutParity < 0) {
                        cutOpponentCoinByBot = true;
                    } else{
                        if (currentMatchPlayer.hasOpponentNotCutCoin) {
                            cutOpponentCoinByBot = false;
                        } else {
                            // A bot that was spared last time returns the favour; otherwise it
                            // cuts in 5 of 6 cases, since random(0, 5) is above 0 for 1 to 5.
                            cutOpponentCoinByBot = MathUtils.random(0, 5) > 0;
                        }
                    }
                    // The cutting bot's mood and chat react to its own decision.
                    currentMatchPlayer.handleCuttingOpponentCoin(cutOpponentCoinByBot);

                    // If the target colour is also a bot driven here it reacts as the victim.
                    MatchPlayer selfCoinTypeMatchPlayer = getMatchPlayer(selfCoinType);
                    if( selfCoinTypeMatchPlayer != null ) {
                        if (selfCoinTypeMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                            selfCoinTypeMatchPlayer.handleOpponentCuttingCoin(cutOpponentCoinByBot);
                        }

                        // The cut is confirmed with the server 1 to 4 seconds later and played
                        // once the server answers.
                        sendHttpEventForBots(8, 16, 1000, 4000, null);
                    }
                } else {
                    if( currentMatchPlayer.status == MatchPlayerStatus.CONNECTING ) {
                        return;
                    }

                    // The decision is made at random by runSyncOperationRandomly after half a
                    // second to two seconds.
                    runSyncOperationRandomly(500, 2000);
                }
            }
        }

        offsetCounterForOpponentEvent();
        isSyncMessageGettingExecuted = false;
        executeSyncMessage();
    }

    // - 1 ------------------
    // Match vars & constants

    // - 2 ------------------
    // Member vars & constants

    // - 3 ------------------
    // Util vars & constants

    // - 4 ------------------
    // IGameListener members

    @Override
    public void showLastOpponentDropPopup(int noOfDroppedPlayers) {
        // The clock stops for good; the popup is not rebuilt while one is already showing.
        stopCounter();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()
                        || (lastOpponentDropPopup != null && lastOpponentDropPopup.isShowing())) {
                    return;
                }
                setAllMatchPlayersLifesLost();
                lastOpponentDropPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                lastOpponentDropPopup.setCancelable(false);
                lastOpponentDropPopup.setTitle("Opponent Dropped");
                // A self score of at least 33 is saved as a win for the number of dropped players
                // before the player is offered to continue against the computer.
                if (ludoGame.getPlayerScore(selfMatchPlayer.coinType) >= 33) {
                    savePlayerScore(noOfDroppedPlayers);
                    lastOpponentDropPopup.setMessage("All your opponents got dropped from match, " +
                            "You will be given the winning score. \n" +
                            "Do you want to continue the same match with Android?");
                } else {
                    lastOpponentDropPopup.setMessage("All your opponents got dropped from match. " +
                            "\nDo you want to continue the same match with Android?");
                }
                lastOpponentDropPopup.show();
                lastOpponentDropPopup.setPopupButton(
                        0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastOpponentDropPopup.dismiss();
                                ludoGame.popupLastOpponentDropPressed(true);
                            }
                        });
                lastOpponentDropPopup.setPopupButton(
                        1, "Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastOpponentDropPopup.dismiss();
                                ludoGame.popupLastOpponentDropPressed(false);
                            }
                        });
            }
        });
    }

    /**
     * Offered when this device's player was dropped; the answer goes to LudoGame.
     */
    @Override
    public void showSelfPlayerDropPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                setAllMatchPlayersLifesLost();
                selfPlayerDropPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup
                        .setMessage("You are dropped from the match. Do you want to continue " +
                                "the same match with Android?");
                selfPlayerDropPopup.show();
                selfPlayerDropPopup.setPopupButton(
                        0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selfPlayerDropPopup.dismiss();
                                ludoGame.popupSelfPlayerDropPressed(true);
                            }
                        });
                selfPlayerDropPopup.setPopupButton(
                        1, "Exit", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selfPlayerDropPopup.dismiss();
                                ludoGame.popupSelfPlayerDropPressed(false);
                            }
                        });
            }
        });
    }

    /**
     * Asks which of two coins to move; true means place 1 and false place 53.
     */
    @Override
    public void showWhichCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                whichCoinPopup = new CustomPopup(PusherActivity.this,
                        2, ludoApp.currentTheme);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup
                        .setMessage("Do you want to choose the coin at place 1 or 53?");
                whichCoinPopup.show();
                whichCoinPopup.setPopupButton(
                        0, "Place 1", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                whichCoinPopup.dismiss();
                                ludoGame.popupWhichCoinPressed(true);
                            }
                        });
                whichCoinPopup.setPopupButton(
                        1, "Place 53", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                whichCoinPopup.dismiss();
                                ludoGame.popupWhichCoinPressed(false);
                            }
                        });
            }
        });
    }

    /**
     * The achievement can only be unlocked with a signed-in Play Games account.
     */
    @Override
    public void magicNo3TimesThrown() {
        if (ludoApp.googleSignInAccount != null) {
            // Unlock achievement
            Games.getAchievementsClient(this, ludoApp.googleSignInAccount)
                    .unlock(getString(R.string.achievement_magic_magnet));
        }
    }

    /**
     * Coin cut achievements are unlocked by the application object according to the decision.
     */
    @Override
    public void playerDecidesOnCoinCut(boolean toCutOrNot) {
        ludoApp.unlockAchievementsForCoinCut(toCutOrNot);
    }

    /**
     * Prompts for the emoji pack unless a download is already running; the OK button starts it.
     */
    @Override
    public void downloadEmojis() {
        // Emojis already downloading
        if (isEmojiDownloadInProgress) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertUser(true, "Download Emojis Pack",
                        "Please download the latest pack (1 MB size) to send " +
                                "emojis to your opponents.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startEmojisDownload();
                            }
                        });
            }
        });
    }

    /**
     * Remembers the emoji and opens the popup that picks its recipients.
     */
    @Override
    public void askForOpponentsToSendEmoji(int emojiIndex) {
        lastEmojiIndex = emojiIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                emojiPopup.show();
            }
        });
    }

    // - 5 ------------------
    // IChatPopup methods

    @Override
    public void chatCloseButtonPressed(ChatPopup chatPopup) {
        // Closing the chat ages every stored message's time label.
        chatPopup.dismiss();
        for (ChatData chatData : chatMessages) {
            chatData.time = "Few mins ago";
        }
    }

    /**
     * Lets the player pick a ready-made chat line from a list and puts it in the chat field; the
     * list dialog closes on pick.
     */
    @Override
    public void chatMessagePicked() {
        // Pick message from list
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.chat_picker_messages, R.layout.fragment_chat_picker);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Pick chat");
        View view = getLayoutInflater().inflate(R.layout.layout_chat_picker, null);
        adb.setView(view);
        final AlertDialog alertDialog = adb.create();
        ListView lv = (ListView) view.findViewById(R.id.list_view_chat_picker);
        lv.setAdapter(adapter);
        alertDialog.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item's text is put into the field, not sent; sending stays with the chat
                // popup.
                chatPopup.setChatText(adapter.getItem(position).toString());
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Counts the message, may trigger a bot's keep-quiet reply in bots matches, shows it locally
     * and sends it to the chosen playing opponents.
     */
    @Override
    public void chatMessageSent(ArrayList<Boolean> playersChooseState, String message) {
        selfMatchPlayer.totalTimesChatMessageSent++;
        // The count resets when a bot answers, so the next reply needs a fresh run of messages.
        if (matchMode == MatchMode.BOTS
                && selfMatchPlayer.totalTimesChatMessageSent >= keepQuietMessageThreshold) {
            respondKeepQuietMessageForBot();
        }

        // To show my messages as well
        queueChatMessage(selfMatchPlayer, message);

        // For players rather than bots
        if (playersChooseState.size() > 0 && matchMode != MatchMode.BOTS) {
            if (matchMode == MatchMode.PRIVATE) {
                kickCounter(selfMatchPlayer);
            }
            // User has picked some players to send his message
            List<String> receivers = new ArrayList<>();
            List<MatchPlayer> opponents = new ArrayList<>();
            for (MatchPlayer matchPlayer : matchPlayers) {
                if (!matchPlayer.isSelfPlayer()) {
                    opponents.add(matchPlayer);
                }
            }
            // Choice index i matches the i-th non-self player in matchPlayers order; choices for
            // non-playing opponents are skipped.
            for (int i = 0; i < playersChooseState.size(); i++) {
                if (playersChooseState.get(i) && opponents.get(i).status == MatchPlayerStatus.PLAYING) {
                    receivers.add(opponents.get(i).id);
                }
            }

            // Messages longer than 512 characters are cut to 512 plus "..." before sending.
            String messageToSend = (message.length() > 512 ?
                    message.substring(0, 512) + "..." : message);
            publishChatData(selfMatchPlayer, messageToSend, receivers);
        }
    }

    // - 6 ------------------
    // IEmojiPopup methods

    @Override
    public void emojiCloseButtonPressed(EmojiPopup emojiPopup) {
        // The popup is passed in by the caller and dismissed directly.
        emojiPopup.dismiss();
    }

    /**
     * Sends the last picked emoji to the chosen players and shows it on the board.
     */
    @Override
    public void emojiMessageSent(final List<String> playersChoosen) {
        emojiPopup.dismiss();

        if (playersChoosen.size() > 0) {
            // In private rooms this resets the clock only when it is the self player's turn.
            if (matchMode == MatchMode.PRIVATE && currentMatchPlayer == selfMatchPlayer) {
                kickCounter(30);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    publishEmoji(selfMatchPlayer, lastEmojiIndex, playersChoosen);
                    ludoGame.opponentsSelectedForEmoji(playersChoosen, lastEmojiIndex);
                }
            });
        }
    }

    // - 7 ------------------
    // ILoungePopup members

    @Override
    public void loungeCloseButtonPressed(LoungePopup loungePopup) {
        // Closing the lounge leaves without a drop broadcast, since no match is running yet.
        loungePopup.dismiss();
        handleUserExit(false);
    }

    /**
     * Shares the room number as plain text so friends can enter the same private room.
     */
    @Override
    public void loungeShareRoomNo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ludo Match Room No");
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(roomNo));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Ludo Classic Online"));
            }
        });
    }

    /**
     * The host starts with whoever has joined; the colour ids are sent so guests seat players in
     * the same order.
     */
    @Override
    public void loungeStartMatchPressed(LoungePopup loungePopup) {
        startPrivateHostMatch();
        pusherManager.publishStartMatchEvent(0, matchPlayers.size(),
                ludoApp.gameData.greenPlayerData.id, ludoApp.gameData.redPlayerData.id,
                ludoApp.gameData.bluePlayerData.id, ludoApp.gameData.yellowPlayerData.id);
    }

    // - 8 ------------------
    // Counter related

    private void kickCounter(int timeout) {
        // Restarts the clock with a new target in seconds and a new start time and resets the
        // phase; the CountDownTimer is built only on the first call.
        targetCount = timeout;
        counterKickedTime = System.currentTimeMillis();
        // Counting is switched on at once, so a stopped clock resumes from the new start time.
        counting = true;
        counterPhase = CounterPhase.PHASE_1;
        if (counter == null) {
            // The timer is built once and lives until the activity is destroyed. Later kicks only
            // reset the target, start time and phase, and onFinish restarts it until then. Each
            // tick recomputes elapsed seconds from the wall clock instead of counting
            // ticks, so late or skipped ticks cause no drift.
            counter = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (counting) {
                        counted((int) ((System.currentTimeMillis() - counterKickedTime) / 1000));
                    }
                }

                @Override
                public void onFinish() {
                    start();
                }
            }.start();
        }
    }

    /**
     * Handles one tick: runs counterFinished once the target is reached, otherwise counts down the
     * lounge and fills public rooms with bots, or drives the 16 and 26 second turn phases.
     */
    private void counted(int secondsPast) {
        if (!counting) {
            return;
        }

        count = secondsPast;

        // Elapsed time is measured from counterKickedTime, so with a target of 30 the finish fires
        // on the first tick at or after 30 seconds.
        if (secondsPast >= targetCount) {
            counterFinished();
        } else {
            switch (matchStatus) {
                case LOUNGE:
                    loungePopup.setLoungeTimer(targetCount - secondsPast);
                    if (matchMode == MatchMode.PUBLIC) {
                        // The room expiry drops by one per tick regardless of the lounge target;
                        // with an expiry of 45 the room closes about 45 seconds after joining even
                        // though the lounge shows 70.
                        publicMatchRoomExpiry--;
                        if (totalPlayers == 2) {
                            // 2 player match
                            if (publicMatchRoomExpiry == 0) {
                                // Start the match with a bot
                                selfDisconnectPusher();
                                // A two-player room with no opponent becomes a bots match against
                                // the first bot candidate after leaving the channel.
                                setBotsMatch();
                                botRawObjects.add(publicMatchBotRawObjects.get(0));
                                publicMatchBotRawObjects.clear();
                                // The bot joins after 0 to 5 whole seconds, since the random
                                // integer is multiplied by 1000.
                                startBotsJoining((int) (MathUtils.random(0, 5) * 1000));
                            }
                        } else {
                            // 4 player match
                            if (publicMatchRoomExpiry <= 0) {
                                // Time to start match
                                stopCounter();
                                // The room is closing, so the clock stops and the humans still
                                // present are counted.
                                int physicalPlayers = 0;
                                for (MatchPlayer matchPlayer : matchPlayers) {
                                    if (matchPlayer.isPhysicalPlayer()) {
                                        physicalPlayers++;
                                    }
                                }
                                // With only the self player human, the channel is left and the
                                // match becomes a local bots match.
                                if (physicalPlayers == 1) {
                                    selfDisconnectPusher();
                                    setBotsMatch();
                                }
                                // Empty seats are filled with bot candidates that are not already
                                // playing or waiting to join.
                                int pendingPlayers = totalPlayers - matchPlayers.size();
                                if (pendingPlayers > 0) {
                                    for (int i = 0; i < pendingPlayers; i++) {
                                        botRawObjects.add(getNewBotPlayer(publicMatchBotRawObjects));
                                    }
                                    publicMatchBotRawObjects.clear();
                                    // 0.5 to 2 seconds
                                    startBotsJoining((int) MathUtils.random(500, 2000));
                                } else {
                                    // Let's start the public match
                                    startPublicMatch();
                                }
                            } else if (pusherManager.hasConnected()) {
                                // Seconds since the room opened; bots join on the exact tick that
                                // matches a trigger time, and only while connected.
                                int timePast = 60 - publicMatchRoomExpiry;
                                if (timePast == publicMatchBot1TriggerTime) {
                                    if (matchPlayers.size() == 1) {
                                        // Add 1 bot
                                        addBotToPublicMatch();
                                    }
                                } else if (timePast == publicMatchBot2TriggerTime) {
                                    if (matchPlayers.size() == 1) {
                                        // Add 2 bot
                                        addBotToPublicMatch();
                                        addBotToPublicMatch();
                                    } else if (matchPlayers.size() == 2) {
                                        // Add 1 bot
                                        addBotToPublicMatch();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // During a match the game clock shows 16 minus the elapsed seconds, and the phase
                // moves to 2 at 16 seconds and to 3 at 26.
                case STARTED:
                    if (!counterNotUpdatingUI) {
                        ludoGame.clockTicked(16 - secondsPast);
                        if (secondsPast >= 16 && counterPhase == CounterPhase.PHASE_1) {
                            counterPhase = CounterPhase.PHASE_2;
                            counterPhased();
                        } else if (secondsPast >= 26 && counterPhase == CounterPhase.PHASE_2) {
                            counterPhase = CounterPhase.PHASE_3;
                            counterPhased();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * At 16 seconds the player who owns the turn on this device loses a life and moves
     * automatically, or is dropped when out of lives; other players only show as connecting. At 26
     * seconds a silent opponent's missed messages are fetched from the cache.
     */
    private void counterPhased() {
        if (counterPhase == CounterPhase.PHASE_2) {
            // We need to check whether time out or not
            if (currentMatchPlayer.isSelfPlayer() || currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                // Self player (or own bot) ran out of time
                timedOut = true;
                // timedOut is sent with the next automatic move so other devices take the life
                // too.
                playerHasLostLife(currentMatchPlayer);
                if (currentMatchPlayer.totalLifesLeft <= 0) {
                    timedOut = false;
                    if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                        handleOpponentPlayerDropEvent(currentMatchPlayer);
                    } else {
                        selfDisconnectPusher();
                        informUserAndClose("Turns Lost",
                                "Sorry, all your turns lost and you are disconnected " +
                                        "from the match.");
                    }
                } else {
                    // With lives left the missed action is played at random, which publishes it
                    // for others.
                    runSyncOperationRandomly();
                }
                handleSelfPlayerChatWindow(true, currentMatchPlayer.totalLifesLeft);
            } else {
                // Another device owns the turn, so here the player is only shown as waiting.
                ludoGame.setPlayerConnecting(currentMatchPlayer.coinType);
            }
        } else if (counterPhase == CounterPhase.PHASE_3) {
            // Opponent still silent, fetch cached messages
            if (currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT
                    || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT) {
                // The clock stops so the cache response can restart it.
                stopCounter();
                fetchCacheMessages(false);
            }
        }
    }

    /**
     * Runs when the target is reached: an empty lounge closes the match, a turn still waiting for
     * acknowledgements is started anyway, and 60 seconds after game over the channel is left.
     */
    private void counterFinished() {
        if (!counting) {
            return;
        }

        // The clock stops first so the finish is not handled again on the next tick.
        stopCounter();

        switch (matchStatus) {
            case LOUNGE:
                // No one joined
                loungePopup.dismiss();
                informUserAndClose("No Players", "Sorry, we could not find any matching players."
                        + " Please try again after some time.");
                break;

            case STARTED:
                // Pending acknowledgements are given up after the full 30 seconds and the next
                // device's turn begins.
                if (hasMovedToNextDevice) {
                    // Sanitise the queue
                    outboundMessageQueue.clear();
                    // Handle random roll
                    handleOpponentDeviceRollingDice();
                }
                break;

            case OVER:
                // Stop UI status changes
                for (MatchPlayer matchPlayer : matchPlayers) {
                    updateChatStatus(matchPlayer, false);
                }
                // Now time for system disconnect if not a bots match
                if (matchMode != MatchMode.BOTS) {
                    // Non-bots matches leave the channel once the post-game time is over.
                    queueChatMessage(selfMatchPlayer, "DISCONNECTED");
                    selfDisconnectPusher();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only stops counting; the timer itself keeps ticking, and the next kick or resumeCounter
     * starts counting again.
     */
    private void stopCounter() {
        counting = false;
    }

    /**
     * Resumes without a new start time, so time spent stopped still counts as elapsed.
     */
    private void resumeCounter() {
        counting = true;
    }

    /**
     * Resets the clock only when the given player holds the turn; a null player is ignored.
     */
    private void kickCounter(MatchPlayer matchPlayer) {
        if (matchPlayer == null || !matchPlayer.id.equals(currentMatchPlayer.id)) {
            return;
        }
        kickCounter(30);
    }

    /**
     * When the same opponent carries on, the clock is moved back by its measured lag; with count
     * 10 and the sender's time 4 the lag is 10 - 4 - 1 = 5, so the next step starts 5 seconds in.
     */
    private void offsetCounterForOpponentEvent() {
        if ((currentMatchPlayer.type == MatchPlayerType.PLAYER_OPPONENT
                || currentMatchPlayer.type == MatchPlayerType.BOT_OPPONENT)
                && currentMatchPlayer.equals(previousMatchPlayer)) {
            counterKickedTime -= lastOpponentEventCounterDifference * 1000;
            // The lag is used once and then cleared.
            lastOpponentEventCounterDifference = 0;
        }
    }

    // - 9 ------------------
    // Util & other methods

    private int[] getProbableDelay() {
        // Delay range for a bot's dice throw in milliseconds: SLOW bots take 2 to 8 seconds, other
        // bots 2 to 4 seconds about one time in six and 1 to 2.5 seconds otherwise.
        int fromDelay = 2000;
        int toDelay;
        if (currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.SLOW) {
            toDelay = 8000;
        } else if (MathUtils.random(0, 5) == 4) {
            toDelay = 4000;
        } else {
            fromDelay = 1000;
            toDelay = 2500;
        }
        return new int[]{fromDelay, toDelay};
    }

    /**
     * Sends a bot event to the server after a random delay inside the given range, in
     * milliseconds.
     */
    private void sendHttpEventForBots(final int msgId, final int event, final int fromDelay,
                                      final int toDelay, final JSONObject jsonObject) {
        // Send after a random delay within the given range
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pusherManager.sendBotsEvents(msgId, event, jsonObject);
            }
        }, MathUtils.random(fromDelay, toDelay));
    }

	/**
	 * Sends a failed bot move again over plain HTTP to an endpoint named after the action; success
	 * dismisses any rejoining popup and goes through the normal success path, while offline or
	 * failing calls start the bots-match reconnect flow.
	 */
	private void sendFallbackHttpEventForBots(final int pusherEventID) {
		if (!LudoApplication.isDeviceOnline(PusherActivity.this)) {
			handleSelfPlayerDisconnectionForBotsMatch();
			return;
		}
		// Ids outside 6 to 8 fall back to the dice endpoint.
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
		// Two retries, with the second argument as the retry timeout.
		client.setMaxRetriesAndTimeout(2, 0);
		client.get(PusherActivity.this, fullURL, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
					rejoiningPopup.dismiss();
				}
				// An empty JSON is enough because ids 6 to 8 read nothing from the message.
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
	 * Opens the 60 second reconnect countdown for bots matches unless the activity is finishing or
	 * a countdown is already showing.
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
				checkingNetwork = false;
				networkAvailable = false;
				attemptConnectingForBotsMatch(60, 0);
			}
		});
	}

	/**
	 * Counts down once a second up to totalAttemp; as soon as the network check reports a
	 * connection the missed turns are settled, and when time runs out the self player is dropped
	 * and the channel closed.
	 */
	private void attemptConnectingForBotsMatch(final int totalAttemp, int currentAttemp) {
		if (isFinishing()) {
			return;
		}
		// After the last attempt the board shows the self player as disconnected during a match.
		if (currentAttemp >= totalAttemp) {
			if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
				rejoiningPopup.dismiss();
			}
			if (matchStatus == MatchStatus.STARTED) {
				ludoGame.selfPlayerGotDisconnected();
			}
			turnOffTimerAndDisconnect();
		} else {
			stopCounter();
			rejoiningPopup.setMessageText("Attempting to reconnect - "
					+ (totalAttemp - currentAttemp) + " secs");
			// Attempt numbers are one-based from here, so the first check happens on attempt 1.
			final int currentAttemp1 = currentAttemp + 1;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (networkAvailable) {
						checkingNetwork = false;
						networkAvailable = false;
						selfPlayerConnectedForBotsMatch(currentAttemp1);
					} else {
						// A new network check starts on attempts 1, 6, 11 and so on, every fifth
						// second.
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

	/**
	 * Settles the time spent offline in a bots match: one step is skipped per 10 seconds, costing
	 * the self player a life for each skip that falls on its turn; losing the last life ends the
	 * match, otherwise the board is rebuilt and the clock restarted.
	 */
	private void selfPlayerConnectedForBotsMatch(int currentAttemp) {
		if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
			rejoiningPopup.dismiss();
		}

		// one turn is lost for every ten seconds spent offline
		int totalLossesCount = currentAttemp / 10;
		boolean lostAllLifes = false;
		// With 25 seconds offline, 25 / 10 = 2 steps are skipped.
		for (int i = 0; i < totalLossesCount; i++) {
			if (currentMatchPlayer.isSelfPlayer()) {
				playerHasLostLife(currentMatchPlayer);
				if (currentMatchPlayer.totalLifesLeft <= 0) {
					lostAllLifes = true;
					break;
				}
			}
			// Each skipped step is played silently so the board moves on as if the time had
			// passed.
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
	 * Asks the server for opponent profiles matching the match flags; the event id, 8 to 12, picks
	 * the kind of search and oppoCount is the number of seats to fill.
	 */
	private void pullBotsData() {
		try {
			JSONObject targetObject = new JSONObject();
			// A four-player match asks for 3 opponents and a two-player match for 1.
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

	/**
	 * With no profiles returned the user is offered to wait after 6 to 12 seconds; otherwise the
	 * profiles join one by one starting 1.5 to 3 seconds later.
	 */
	private void botsDataFetched(JSONObject resp) {
		try {
			JSONArray botsArray = resp.getJSONArray("players");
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

	/**
	 * Offers to wait for players or cancel; Wait rebuilds the lounge and asks for a bots match
	 * again, Cancel finishes the activity.
	 */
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
	 * Adds one waiting bot per call, 0.5 to 2 seconds apart, and starts the match once the list is
	 * empty.
	 */
	private void startBotsJoining(int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(botRawObjects.size()>0){
					joinBot(botRawObjects.remove(0));
					startBotsJoining(MathUtils.random(500, 2000));
				} else {
					// Public rooms filled with bots keep their public start path; other matches
					// start as bots matches.
					if (matchMode == MatchMode.PUBLIC) {
						startPublicMatch();
					} else {
						startBotsMatch();
					}
				}
			}
		}, delay);
	}

	/**
	 * A bot joined here is BOT_SELF because this device plays it; its profile is set before its
	 * random behaviour.
	 */
	private void joinBot(final JSONObject obj) {
		final MatchPlayer matchPlayer = new MatchPlayer(false);
		matchPlayer.type = MatchPlayerType.BOT_SELF;
		matchPlayer.setObject(obj);
		matchPlayer.setBotBehavior();
		matchPlayers.add(matchPlayer);
		botJoined(matchPlayer);
	}

	/**
	 * The popup slot is the bot's index, read after it was added to the list.
	 */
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

	/**
	 * Sends an emoticon for the bot after 2 to 4 seconds.
	 */
	private void sendEmoticonForBot(MatchPlayer matchPlayer,
			GameEmoticon.Emotion emoticonIndex) {
		sendEmoticonForBot(matchPlayer, emoticonIndex, 2000, 4000);
	}

	/**
	 * Shows the bot's emoticon after a random delay and, outside bots matches, broadcasts it; bots
	 * that are not playing stay quiet.
	 */
	private void sendEmoticonForBot(final MatchPlayer botPlayer,
			final GameEmoticon.Emotion emoticon, final int timeDurationStart,
			final int timeDurationEnd) {
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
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

	/**
	 * Sends an emoji for the bot after 2 to 4 seconds.
	 */
	private void sendEmojiForBot(MatchPlayer matchPlayer, GameData.Emoji emoji) {
		sendEmojiForBot(matchPlayer, emoji, 2000, 4000);
	}

	// Private Methods - Send Emoji for Bots
	private void sendEmojiForBot(final MatchPlayer botPlayer, final GameData.Emoji emoji,
			final int timeDurationStart, final int timeDurationEnd) {
		// Bots that are not playing, or a device without emoji files, send nothing.
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		if (!ludoGame.data.emojiFilesExist) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Outside public matches the emoji goes straight to the board; in public
						// matches it is shown and also sent to the playing human opponents.
						if (matchMode != MatchMode.PUBLIC)
							ludoGame.emojiReceived(botPlayer.coinType,
									emoji.getValue());
						// In PUBLIC mode the emoji is recorded, shown and published to the
						// other human players instead.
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
									if (h.type == MatchPlayerType.PLAYER_OPPONENT
											&& h.status == MatchPlayerStatus.PLAYING)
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

	/**
	 * Sends the bot's chat after 2 to 4 seconds.
	 */
	private void sendChatForBot(MatchPlayer matchPlayer, String chatMessage) {
		sendChatForBot(matchPlayer, chatMessage, 2000, 4000);
	}

	/**
	 * Shows the bot as typing for the random delay, then posts the message locally and, outside
	 * bots matches, to every playing player.
	 */
	private void sendChatForBot(final MatchPlayer botPlayer,
			final String chatMessage, final int timeDurationStart,
			final int timeDurationEnd) {
		if (botPlayer.status != MatchPlayerStatus.PLAYING) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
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

	/**
	 * Builds the lounge once the board has a size and starts the join flow for the mode; with no
	 * network the user is told and the activity closes.
	 */
	private void gameBoardIsPrepared() {
		if (isFinishing()) {
			return;
		}
		if (!LudoApplication.isDeviceOnline(PusherActivity.this)) {
			informUserAndClose("No Network",
					"Please ensure proper internet on your device and try again.");
			return;
		}
		loungePopup = new LoungePopup(this,this, totalPlayers, ludoApp.currentTheme);
		loungePopup.setCancelable(false);
		loungePopup.show();
		// Bots matches join through an HTTP event, private rooms through their presence channel,
		// and public rooms first ask the roomer for a room.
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
		// Every device using the same room number meets in the same presence channel.
		String actChannel = "presence-" + roomNo;
		pusherManager.subscribe(actChannel, isHosting,
				matchMode == MatchMode.PUBLIC);
		pusherManager.bindPresenceEvents();
	}

	/**
	 * Switches to a bots match, gives the lounge 70 seconds and tells the server to join after 50
	 * to 100 ms; the success for id 4 then asks for bots.
	 */
	private void joinBotsMatch() {
		setBotsMatch();
		kickCounter(70);
		sendHttpEvent(4, 13, 50, 100, null);
	}

    /**
     * Member variables
     */

    // global

    // match variables

    private void callRoomer(final boolean isFailOver) {
        // Two-player and four-player rooms use different roomer endpoints, each with a primary and
        // a failover host.
        String roomerURI = (totalPlayers == 2) ?
                ((isFailOver) ?
                        "http://203.0.113.2:8384/biv2" : "http://203.0.113.1:8384/biv2") :
                ((isFailOver) ?
                        "http://203.0.113.2:8383/quadv2" : "http://203.0.113.1:8383/quadv2");
        // The roomer is told the self id so it can place this player in a room.
        roomerURI += ("?id=" + selfMatchPlayer.id);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // Ten second timeout with two retries.
        asyncHttpClient.setTimeout(10);
        asyncHttpClient.setMaxRetriesAndTimeout(2, 0);

        asyncHttpClient.get(this, roomerURI, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The roomer response gives the room number, type, candidate players, turn
                    // shifts and seconds left.
                    roomNo = response.getInt("room");
                    publicMatchType = (response.has("type")) ? response.getInt("type") : 0;
                    JSONArray playersArray = response.getJSONArray("players");
                    publicMatchShifts = response.getInt("shifts");
                    publicMatchRoomExpiry = response.getInt("expiry");
                    // Public rooms are joined as a guest; shufflePlayersForPublicMatch picks the
                    // host later.
                    isHosting = false;

                    // room is not ready yet: ask again after a delay growing with the expiry
                    if (publicMatchRoomExpiry < 4)
                        callRoomerAgain(publicMatchRoomExpiry + 1);
                    else {
                        // Trigger times are read only for rooms with at least 4 seconds left.
                        JSONArray triggersArray = response.getJSONArray("triggers");
                        publicMatchBot1TriggerTime = triggersArray.getInt(0);
                        publicMatchBot2TriggerTime = triggersArray.getInt(1);

                        // Type 0 means the roomer only sent bots, so the match becomes a local
                        // bots match with those players.
                        if (publicMatchType == 0) {
                            loungePopup.playerJoined(0,
                                    ludoApp.selfDOPlayer.playerName,
                                    selfPlayerAvatarURI,
                                    ludoApp.selfDOPlayer.getFlagImageURI(),
                                    "wins: " + ludoApp.selfDOPlayer.totalWins);
                            setBotsMatch();
                            for (int i = 0; i < playersArray.length(); i++)
                                botRawObjects.add(playersArray.getJSONObject(i));
                            startBotsJoining(MathUtils.random(1500, 3000));
                        } else {
                            // Other types join the presence channel and keep the players as bot
                            // candidates.
                            joinPublicRoom(playersArray);
                        }
                    }
                } catch (JSONException e) {
                    // A response missing expected fields counts as a failed call.
                    handleRoomerFailure(isFailOver);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handleRoomerFailure(isFailOver);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handleRoomerFailure(isFailOver);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handleRoomerFailure(isFailOver);
            }
        });
    }

    /**
     * Stores the roomer's candidates for later top-up, joins the room's channel and gives the
     * lounge 40 seconds for two players or 70 for four.
     */
    private void joinPublicRoom(JSONArray playersArray) throws JSONException {
        for (int i = 0; i < playersArray.length(); i++)
            publicMatchBotRawObjects.add(playersArray.getJSONObject(i));
        joinPresenceChannel();
        kickCounter(totalPlayers == 2 ? 40 : 70);
    }

    /**
     * The first failure retries on the failover host; a failure there falls back to a local bots
     * match.
     */
    private void handleRoomerFailure(final boolean isFailOver) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFailOver)
                    callRoomer(true);
                else
                    joinBotsMatch();
            }
        });
    }

    /**
     * Asks the roomer again after a delay that grows with the expiry; an expiry of 2 waits (2 + 1)
     * x 3000 = 9000 ms.
     */
    private void callRoomerAgain(final int delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loungePopup.setLoungeTitle("Reconnecting..");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callRoomer(false);
                    }
                }, delay * 3000);
            }
        });
    }

    /**
     * Run before a new human is added to a four-player public room: types 3 and 2 remove the most
     * recently added bot to make a seat, and types 1 and 2 add bots so the room reaches its
     * planned mix.
     */
    private void preparePublicMatchPlayersQueue() {
        if (totalPlayers == 4) {
            if (publicMatchType == 3) {
                // With three or more seated, the bot found last in the list gives up its seat.
                if (matchPlayers.size() >= 3) {
                    MatchPlayer playerToRemove = null;

                    for (int i = matchPlayers.size() - 1; i >= 0; i--) {
                        if (!matchPlayers.get(i).isPhysicalPlayer()) {
                            playerToRemove = matchPlayers.get(i);
                            break;
                        }
                    }

                    if (playerToRemove != null) {
                        loungePopup.playerDropped(matchPlayers.indexOf(playerToRemove));
                        matchPlayers.remove(playerToRemove);
                    }
                }
            } else if (publicMatchType == 2) {
                // Type 2 counts humans already seated.
                int physicalPlayerCount = 0;
                for (MatchPlayer matchPlayer : matchPlayers)
                    if (matchPlayer.isPhysicalPlayer())
                        physicalPlayerCount += 1;

                // Two humans alone get a bot before the newcomer joins.
                if (physicalPlayerCount == 2) {
                    if (matchPlayers.size() == 2)
                        addBotToPublicMatch();
                } else if (physicalPlayerCount == 1) {
                    // One human with two bots loses a bot to make room.
                    if (matchPlayers.size() == 3) {
                        MatchPlayer playerToRemove = null;

                        for (int i = matchPlayers.size() - 1; i >= 0; i--) {
                            if (!matchPlayers.get(i).isPhysicalPlayer()) {
                                playerToRemove = matchPlayers.get(i);
                                break;
                            }
                        }

                        if (playerToRemove != null) {
                            loungePopup.playerDropped(matchPlayers.indexOf(playerToRemove));
                            matchPlayers.remove(playerToRemove);
                        }
                    }
                }
            } else if (publicMatchType == 1) {
                // Type 1 fills a lone player with two bots, or two players with one.
                if (matchPlayers.size() == 1) {
                    addBotToPublicMatch();
                    addBotToPublicMatch();
                } else if (matchPlayers.size() == 2) {
                    addBotToPublicMatch();
                }
            }
        }
    }

    /**
     * Seats the next unused bot candidate from the roomer list.
     */
    private void addBotToPublicMatch() {
        joinBot(getNewBotPlayer(publicMatchBotRawObjects));
    }

    /**
     * Returns the first candidate whose "_id" is neither playing nor already waiting to join, or
     * null when none is left or a candidate lacks an id.
     */
    private JSONObject getNewBotPlayer(List<JSONObject> rawObjectsList) {
        String botPlayerId;
        try {
            for (JSONObject rawObject : rawObjectsList) {
                botPlayerId = rawObject.getString("_id");
                // Candidates already seated are skipped first, then ones already queued.
                if (!hasPlayerJoinedAlready(botPlayerId)) {
                    boolean alreadyJoined = false;
                    for (JSONObject botRawObject : botRawObjects) {
                        if (botRawObject.getString("_id").equals(botPlayerId)) {
                            alreadyJoined = true;
                            break;
                        }
                    }
                    if (!alreadyJoined)
                        return rawObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares ids against every player in the list, including bots.
     */
    private boolean hasPlayerJoinedAlready(String playerId) {
        for (MatchPlayer matchPlayer : matchPlayers) {
            if (matchPlayer.id.equals(playerId))
                return true;
        }
        return false;
    }

    /**
     * Rebuilds matchPlayers in the host's colour order, green then red, blue and yellow, assigns
     * colours and fills the chat and emoji popups with the other players before starting.
     */
    private void startPrivateGuestMatch(String hostPlayerId, String redPlayerId, String bluePlayerId, String yellowPlayerId) {
        MatchPlayer hostPlayer = null;
        MatchPlayer redPlayer = null;
        MatchPlayer bluePlayer = null;
        MatchPlayer yellowPlayer = null;

        MatchPlayer otherPlayer1 = null, otherPlayer2 = null, otherPlayer3 = null;

        // Opponents for the popups are collected in lounge order before the list is rebuilt.
        for (MatchPlayer matchPlayer : matchPlayers) {
            if (!matchPlayer.isSelfPlayer()) {
                if (otherPlayer1 == null)
                    otherPlayer1 = matchPlayer;
                else if (otherPlayer2 == null)
                    otherPlayer2 = matchPlayer;
                else if (otherPlayer3 == null)
                    otherPlayer3 = matchPlayer;
            }
            if (matchPlayer.id.equals(hostPlayerId))
                hostPlayer = matchPlayer;
            if (matchPlayer.id.equals(redPlayerId))
                redPlayer = matchPlayer;
            if (matchPlayer.id.equals(bluePlayerId))
                bluePlayer = matchPlayer;
            if (matchPlayer.id.equals(yellowPlayerId))
                yellowPlayer = matchPlayer;
        }

        // Players the host did not list are dropped from the match.
        matchPlayers.clear();

        if (hostPlayer != null)
            matchPlayers.add(hostPlayer);
        if (redPlayer != null)
            matchPlayers.add(redPlayer);
        if (bluePlayer != null)
            matchPlayers.add(bluePlayer);
        if (yellowPlayer != null)
            matchPlayers.add(yellowPlayer);

        // Missing colours are set up as empty seats.
        handleJoinedMatchPlayer(hostPlayer, GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
        handleJoinedMatchPlayer(redPlayer, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
        handleJoinedMatchPlayer(bluePlayer, GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
        handleJoinedMatchPlayer(yellowPlayer, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

        // Popups get one entry per opponent; unused slots get empty names and -1 colours.
        switch (matchPlayers.size()) {
            case 2:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        "", -1,
                        "", -1);
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        null, "", -1,
                        null, "", -1);
                break;
            case 3:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        "", -1);
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.id, otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        null, "", -1);
                break;
            case 4:
                chatPopup.init(
                        otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        otherPlayer3.name, otherPlayer3.coinType.getValue());
                emojiPopup.init(
                        otherPlayer1.id, otherPlayer1.name, otherPlayer1.coinType.getValue(),
                        otherPlayer2.id, otherPlayer2.name, otherPlayer2.coinType.getValue(),
                        otherPlayer3.id, otherPlayer3.name, otherPlayer3.coinType.getValue());
                break;
        }

        // The host id from the message replaces whatever this guest assumed.
        this.hostPlayerId = hostPlayerId;
        startMatch();
    }

    /**
     * The host seats players in lounge order.
     */
    private void startPrivateHostMatch() {
        prepareMatchPlayers();
        startMatch();
    }

    /**
     * Every device sorts and rotates the same ids, so they agree on the turn order; the host then
     * announces the colours.
     */
    private void startPublicMatch() {
        shufflePlayersForPublicMatch();
        prepareMatchPlayers();
        startMatch();

        // Only a connected host broadcasts; a match that fell back to bots has nobody to tell.
        if (isHosting)
            if (pusherManager.hasConnected())
                pusherManager.publishStartMatchEvent(
                        -1, 4,
                        ludoApp.gameData.greenPlayerData.id,
                        ludoApp.gameData.redPlayerData.id,
                        ludoApp.gameData.bluePlayerData.id,
                        ludoApp.gameData.yellowPlayerData.id);
    }

    /**
     * Moves the self player to a random seat, registers the bot opponents for later notifications,
     * and starts; with three bots the self player lands at index 0 to 3.
     */
    private void startBotsMatch() {
        MatchPlayer selfMatchPlayer = matchPlayers.remove(0);
        matchPlayers.add(MathUtils.random(0, matchPlayers.size()), selfMatchPlayer);

        prepareMatchPlayers();

        // Bot profiles are saved so they can be shown after the match.
        for (MatchPlayer op : matchPlayers) {
            if (!op.isSelfPlayer()) {
                ludoApp.notifPlayers.addOpponentPlayer(
                        op.id, op.name,
                        String.valueOf(op.profileId),
                        String.valueOf(op.country));
            }
        }

        ludoApp.saveOpponentIDs(ludoApp.notifPlayers.getOpponentIDs());
        ludoApp.saveOpponentNames(ludoApp.notifPlayers.getOpponentNames());
        ludoApp.saveOpponentProfiles(ludoApp.notifPlayers.getOpponentAvatars());
        ludoApp.saveOpponentFlags(ludoApp.notifPlayers.getOpponentFlags());

        startMatch();
    }

    /**
     * Closes the lounge, makes the first seat (green) current, tells LudoGame everyone has joined
     * and starts the 30 second clock.
     */
    private void startMatch() {
        stopCounter();
        loungePopup.dismiss();

        matchStatus = MatchStatus.STARTED;
        // Index 0 is green after seating, so green starts.
        setCurrentMatchPlayer(matchPlayers.get(0));

        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();

        kickCounter(30);
        // Messages that arrived while in the lounge are held until here, since executeSyncMessage
        // ignores the queue in LOUNGE.
        executeSyncMessage();
        respondToMatchStartForBot();
    }

    /**
     * Sorts players by id, rotates by the roomer's shifts and makes the first human the host; with
     * ids b, a, c and one shift the order becomes b, c, a.
     */
    private void shufflePlayersForPublicMatch() {
        String[] sortedIDs = new String[matchPlayers.size()];

        for (int i = 0; i < matchPlayers.size(); i++)
            sortedIDs[i] = matchPlayers.get(i).id;

        // Plain string sorting gives every device the same order.
        Arrays.sort(sortedIDs);

        List<MatchPlayer> temp = new ArrayList<>(matchPlayers);
        matchPlayers.clear();

        for (String sortedID : sortedIDs)
            for (MatchPlayer mp : temp)
                if (sortedID.equals(mp.id)) {
                    matchPlayers.add(mp);
                    break;
                }

        // rotate the sorted queue by the number of shifts given by the roomer
        for (int i = 0; i < publicMatchShifts; i++) {
            // Each shift moves the first player to the end.
            MatchPlayer mp = matchPlayers.remove(0);
            matchPlayers.add(mp);
        }

        // The first human in the rotated order hosts; bots are skipped.
        MatchPlayer tempPlayer = null;
        for (int i = 0; i < matchPlayers.size(); i++) {
            tempPlayer = matchPlayers.get(i);
            if (tempPlayer.type == MatchPlayerType.PLAYER_OPPONENT || tempPlayer.type == MatchPlayerType.PLAYER_SELF)
                break;
        }

        if (tempPlayer != null) {
            hostPlayerId = tempPlayer.id;
            isHosting = (tempPlayer.type == MatchPlayerType.PLAYER_SELF);
        }

        // Bots are driven by the host, so they become BOT_SELF there and BOT_OPPONENT elsewhere.
        for (int i = 0; i < matchPlayers.size(); i++) {
            MatchPlayer mp = matchPlayers.get(i);
            if (mp.type == MatchPlayerType.BOT_OPPONENT || mp.type == MatchPlayerType.BOT_SELF) {
                mp.type = (isHosting) ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
            }
        }
    }

    /**
     * Assigns colours by seat and fills the chat and emoji popups with the opponents: two players
     * sit on green and blue, three on green, red and blue, and four on all colours.
     */
    private void prepareMatchPlayers() {
        MatchPlayer op1 = null;
        MatchPlayer op2 = null;
        MatchPlayer op3 = null;

        switch (matchPlayers.size()) {
            // Two players sit on opposite colours, leaving red and yellow empty.
            case 2:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                // The opponent is whichever of the two seats is not the self player.
                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = matchPlayers.get(1);

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        "", -1,
                        "", -1);
                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        null, "", -1,
                        null, "", -1);
                break;
            // Three players leave yellow empty; op2 is reused as a scratch variable and the two
            // opponents end in op1 and op3.
            case 3:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(null, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = null;

                op2 = matchPlayers.get(1);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = op2;
                    else
                        op3 = op2;
                }

                op2 = matchPlayers.get(2);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = op2;
                    else
                        op3 = op2;
                }

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        op3.name, op3.coinType.getValue(),
                        "", -1);
                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        op3.id, op3.name, op3.coinType.getValue(),
                        null, "", -1);
                break;
            // Four players: op1 to op3 take the three non-self players in seat order.
            case 4:
                handleJoinedMatchPlayer(matchPlayers.get(0), GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(1), GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(2), GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
                handleJoinedMatchPlayer(matchPlayers.get(3), GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

                op1 = matchPlayers.get(0);
                if (op1.isSelfPlayer())
                    op1 = null;

                op2 = matchPlayers.get(1);
                if (!op2.isSelfPlayer()) {
                    if (op1 == null) {
                        op1 = op2;
                        op2 = null;
                    }
                } else
                    op2 = null;

                MatchPlayer mp = matchPlayers.get(2);
                if (!mp.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = mp;
                    else if (op2 == null)
                        op2 = mp;
                    else
                        op3 = mp;
                }

                mp = matchPlayers.get(3);
                if (!mp.isSelfPlayer()) {
                    if (op1 == null)
                        op1 = mp;
                    else if (op2 == null)
                        op2 = mp;
                    else
                        op3 = mp;
                }

                chatPopup.init(
                        op1.name, op1.coinType.getValue(),
                        op2.name, op2.coinType.getValue(),
                        op3.name, op3.coinType.getValue());

                emojiPopup.init(
                        op1.id, op1.name, op1.coinType.getValue(),
                        op2.id, op2.name, op2.coinType.getValue(),
                        op3.id, op3.name, op3.coinType.getValue());
                break;
        }
    }

    /**
     * Binds a player to a colour and its PlayerData, or marks the colour as an empty seat when no
     * player is given; each call also adds an avatar entry to the board.
     */
    private void handleJoinedMatchPlayer(MatchPlayer matchPlayer, GameData.CoinType coinType, PlayerData playerData) {
        if (matchPlayer != null) {
            matchPlayer.coinType = coinType;
            matchPlayer.playerData = playerData;
            playerData.setData(
                    matchPlayer.id, matchPlayer.name, GameData.PlayerType.PLAYER,
                    (matchPlayer.isSelfPlayer() ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT),
                    matchPlayer.avatarURI);
            // The platform flag travels with the player data.
            playerData.isIOS = matchPlayer.isIOS;
            ludoGame.addAvatar(
                    matchPlayer.avatarURI,
                    ludoApp.getFlagImageURI(matchPlayer.country));
        } else {
            // An empty seat has no id, name or avatar and the NOT_PLAYING status.
            playerData.setData("", "", GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
            ludoGame.addAvatar(null, null);
        }
    }

	/**
	 * Sends one random home-arrival line for the bot when canBotRespondToEvents allows it.
	 */
	private void respondReachingHomeForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Super");
			messages.add("Lovely");
			messages.add("Happy");
			messages.add("Gonna win");
			messages.add("Lets see who wins");
			messages.add("Got one finally");
			messages.add("Come on");
			messages.add("Wow");
			messages.add("Keep up");
			messages.add("Game starts now");
			messages.add("Three to go");
			messages.add("Three more");
			messages.add("Fortunate");
			messages.add("All is well");
			messages.add("Do your best");
			messages.add("Triumph");
			messages.add("Seize the day");
			messages.add("Cant stop now");
			messages.add("sweep");
			messages.add("Karma");
			messages.add("Against all odds");
			messages.add("Glad");
			messages.add("Bull's eye");
			messages.add("Somebody stop me");
			messages.add("Blessed");
			messages.add("Splendid");
			messages.add("Safe and sound");
			messages.add("That just happened");
			messages.add("Whoopee");
			messages.add("Hallelujah");
			messages.add("Yippee");
			messages.add("Hooray");
			messages.add("Home sweet home");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	/**
	 * Sends one random line after the bot cut an opponent's coin.
	 */
	private void respondCuttingOpponentForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Ha ha");
			messages.add("Sorry");
			messages.add("No other way");
			messages.add("Forgive me");
			messages.add("No worry");
			messages.add("Just game");
			messages.add("Dont mind");
			messages.add("Please dont mistake");
			messages.add("No choice, sorry");
			messages.add("Need to win, sorry");
			messages.add("You can come back");
			messages.add("You will win");
			messages.add("Sorry, ur good");
			messages.add("You will loose");
			messages.add("Cut me");
			messages.add("Mistake, sorry");
			messages.add("Will not do, sorry");
			messages.add("Play well");
			messages.add("You'll loose");
			messages.add("You'll win");
			messages.add("Keep up");
			messages.add("Try again");
			messages.add("Victory is inevitable");
			messages.add("Lol");
			messages.add("You had time");
			messages.add("Woo hoo!");
			messages.add("Circumstances");
			messages.add("Forget about it");
			messages.add("Slayed");
			messages.add("Keep trying");
			messages.add("RIP");
			messages.add("Never give up");
			messages.add("Happy trails");
			messages.add("Chopped");
			messages.add("Wasted");
			messages.add("Hard luck");
			messages.add("Bad luck");
			messages.add("Never mind");
			messages.add("YOLO");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	/**
	 * Sends one random line after the bot's own coin was cut.
	 */
	private void respondOpponentCuttingForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Bad");
			messages.add("Bad move");
			messages.add("I’m sad");
			messages.add("Please dont do again");
			messages.add("Will cut you");
			messages.add("Wrong");
			messages.add("Wrong move");
			messages.add("You bad");
			messages.add("You wrong");
			messages.add("Dont do");
			messages.add("Please dont");
			messages.add("You will pay for this");
			messages.add("Ur bad");
			messages.add("You r bad");
			messages.add("Why you cut me");
			messages.add("Why me");
			messages.add("I’m not bad player");
			messages.add("Will revenge");
			messages.add("Lucky!");
			messages.add("Beginners luck");
			messages.add("Seriously");
			messages.add("I'll avenge");
			messages.add("You lose");
			messages.add("For real");
			messages.add("Miracle happens");
			messages.add("Be prepared");
			messages.add("BRB");
			messages.add("Cruel");
			messages.add("B4N");
			messages.add("Why so serious");
			messages.add("Be right back");
			messages.add("Bye for now");
			messages.add("I'll be back");
			messages.add("You asked for it");
			messages.add("I'll even the score");
			messages.add("You'll regret this");
			messages.add("I'll retaliate");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	/**
	 * Sends one random line after an opponent chose not to cut the bot's coin.
	 */
	private void respondOpponentNotCuttingForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Good");
			messages.add("Good move");
			messages.add("I’m happy thanks");
			messages.add("Thanks");
			messages.add("Will not cut you");
			messages.add("Right, thanks");
			messages.add("Right move");
			messages.add("You good");
			messages.add("You right");
			messages.add("I will not do");
			messages.add("I wont");
			messages.add("Thanks for this");
			messages.add("Ur good");
			messages.add("You r lovely");
			messages.add("Why you not cut me");
			messages.add("Nice");
			messages.add("I’m also good");
			messages.add("Thanks buddy");
			messages.add("You're the best");
			messages.add("I'm humbled");
			messages.add("I'm greatful");
			messages.add("You're great");
			messages.add("Thats sweet");
			messages.add("GR8");
			messages.add("Tender hearted");
			messages.add("Glad");
			messages.add("Divine");
			messages.add("Great");
			messages.add("Blessed");
			messages.add("I'm touched");
			messages.add("Got your back");
			messages.add("TYVM");
			messages.add("WOW");
			messages.add("I'm pleased");
			messages.add("Impressed");
			messages.add("I'm Impressed");
			messages.add("Wow, you");
			messages.add("You're a saviour");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	// Only expressive, playing self bots react, and then only about one time in four
	private boolean canBotRespondToEvents(MatchPlayer player) {
		return MathUtils.random(0, 3) == 2
				&& player != null
				&& player.type == MatchPlayerType.BOT_SELF
				&& player.status == MatchPlayerStatus.PLAYING
				&& player.botExpressiveType == BotExpressiveType.EXPRESSIVE;
	}

	/**
	 * Picks a bot that is willing to answer; if one is found, the self message count resets and
	 * the next threshold becomes 9 to 40 before a random keep-quiet line is sent.
	 */
	private void respondKeepQuietMessageForBot() {
		MatchPlayer botRespondPlayer = getRandomBotSelfPlayer();

		if (botRespondPlayer != null) {
			selfMatchPlayer.totalTimesChatMessageSent = 0;
			keepQuietMessageThreshold = MathUtils.random(9, 40);

			List<String> messages = new ArrayList<String>();
			messages.add("Keep quiet");
			messages.add("Keep quiet please");
			messages.add("Keep calm");
			messages.add("Calm please");
			messages.add("Be quiet");
			messages.add("Be calm please");
			messages.add("Silent please");
			messages.add("Keep silence");
			messages.add("Be silence please");
			messages.add("Shussh...");
			messages.add("Stop disturbing");
			messages.add("Stop sending");
			messages.add("Stop please");
			messages.add("No chat please");
			messages.add("Stop it please");
			messages.add("Stop it");
			messages.add("Hey, stop it");
			messages.add("Hi stop it");
			messages.add("Ok enough");
			messages.add("Enough please");
			messages.add("Lets play game only");
			messages.add("Quit chatting");
			messages.add("Please stop chatting");
			messages.add("No chat");
			messages.add("Annoying");
			messages.add("Stop talking");
			messages.add("No talking");
			messages.add("Irritating");
			messages.add("Fed up.....");
			messages.add("Silence...");
			messages.add("Patience, child");
			messages.add("Bug offf");
			messages.add("Blocked");
			messages.add("God damn");
			messages.add("Keep it cool");
			messages.add("Vexed");
			messages.add("Thats it");
			messages.add("Muted");
			messages.add("Going to mute");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(botRespondPlayer, chatMessage);
		}
	}

	/**
	 * Sends a random farewell line for the bot stored in autoDropBotPlayer.
	 */
	private void respondDisconnectionMessageForBot() {

		List<String> messages = new ArrayList<String>();
		messages.add("Sorry");
		messages.add("Got work");
		messages.add("Leaving");
		messages.add("Leavin, bye");
		messages.add("Bye bye");
		messages.add("Bye");
		messages.add("All the best");
		messages.add("Urgent, leaving");
		messages.add("Sorry, leaving");
		messages.add("I got poor connection");
		messages.add("Bye");
		messages.add("Bye bye");
		messages.add("Bye guys");
		messages.add("Cant play");
		messages.add("You continue");
		messages.add("You play, leaving");
		messages.add("See you");
		messages.add("Play later");
		messages.add("C u");
		messages.add("See ya");

		String chatMessage = messages
				.get(MathUtils.random(0, messages.size() - 1));
		sendChatForBot(autoDropBotPlayer, chatMessage);
	}

	/**
	 * A willing bot greets at match start with an emoji, an emoticon or, in bots matches only, a
	 * chat line.
	 */
	private void respondToMatchStartForBot() {
		MatchPlayer botPlayer = getRandomBotSelfPlayer();

		if (botPlayer != null) {

			int event;

			// Bots matches choose among three reactions; other matches leave out chat, since
			// random(0, 1) never gives 2.
			if (matchMode == MatchMode.BOTS)
				event = MathUtils.random(0, 2);
			else
				event = MathUtils.random(0, 1);

			if (event == 0) {
				GameData.Emoji[] emojis = { GameData.Emoji.THINK,
						GameData.Emoji.COOL, GameData.Emoji.QUITE,
						GameData.Emoji.LAUGH, GameData.Emoji.HAPPY,
						GameData.Emoji.COIN, GameData.Emoji.BOMB,
						GameData.Emoji.PUNCH, GameData.Emoji.VICTORY,
						GameData.Emoji.THUMBS_UP, GameData.Emoji.HAND_SHAKE,
						GameData.Emoji.CLAPS, };

				GameData.Emoji emoji = emojis[MathUtils.random(0,
						emojis.length - 1)];
				sendEmojiForBot(botPlayer, emoji, 6000, 10000);
			} else if (event == 1) {
				GameEmoticon.Emotion[] emoticons = { GameEmoticon.Emotion.HAPPY,
						GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD };

				GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(0,
						emoticons.length - 1)];
				sendEmoticonForBot(botPlayer, emoticon, 6000, 10000);
			} else {

				List<String> messages = new ArrayList<String>();
				messages.add("Hi");
				messages.add("Good day");
				messages.add("Greetings");
				messages.add("Hey");
				messages.add("Howdy");
				messages.add("Whats up");
				messages.add("Howdy do");
				messages.add("Hi ya");
				messages.add("Hai");
				messages.add("Yo");
				messages.add("All d best");
				messages.add("All the best");
				messages.add("Hi");
				messages.add("Hi");
				messages.add("Hi");
				messages.add("Welcome");
				messages.add("How u doin");
				messages.add("How you doing");
				messages.add("How r u");
				messages.add("Hi there");
				messages.add("Hai there");
				messages.add("Hey there");
				messages.add("Hi der");
				messages.add("Hai der");
				messages.add("Hey der");
				messages.add("Lets have fun..");
				messages.add("Hello, world");
				messages.add("Whats up guys");
				messages.add("Ahoy");
				messages.add("G'day");
				messages.add("Wassap");
				messages.add("Lets roll");
				messages.add("Howzit");

				// Some greetings are added only for bots from certain country ids.
				if (botPlayer.country == 238 || botPlayer.country == 197
						|| botPlayer.country == 66 || botPlayer.country == 4
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Marhabaan");

				if (botPlayer.country == 78 || botPlayer.country == 4
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Bonjour");

				if (botPlayer.country == 104 || botPlayer.country == 169
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Salam");

				if (botPlayer.country == 104 || botPlayer.country == 156)
					messages.add("Namaste");

				if (botPlayer.country == 214 || botPlayer.country == 11
						|| botPlayer.country == 49 || botPlayer.country == 144)
					messages.add("Holla");

				String chatMessage = messages.get(MathUtils.random(0,
						messages.size() - 1));

				// Greetings under 7 characters come after 4 to 8 seconds, longer ones after 8 to
				// 16.
				if (chatMessage.length() < 7)
					sendChatForBot(botPlayer, chatMessage, 4000, 8000);
				else
					sendChatForBot(botPlayer, chatMessage, 8000, 16000);
			}
		}
	}

	/**
	 * Gives a playing bot driven here a small chance to react after a roll: 1 in 51 when
	 * expressive, 1 in 101 when average and 1 in 251 when not expressive; a reaction is an emoji
	 * or emoticon with equal odds.
	 */
	private void respondRandomForBot(MatchPlayer botPlayer) {
		boolean botEventTriggered = false;

		if (botPlayer.type == MatchPlayerType.BOT_SELF
				&& botPlayer.status == MatchPlayerStatus.PLAYING) {
			switch (botPlayer.botExpressiveType) {
			case EXPRESSIVE:
				if (MathUtils.random(0, 50) == 25)
					botEventTriggered = true;

				break;

			case AVERAGE:
				if (MathUtils.random(0, 100) == 50)
					botEventTriggered = true;

				break;

			case NON_EXPRESSIVE:
				if (MathUtils.random(0, 250) == 125)
					botEventTriggered = true;

				break;
			}
		}

		if (botEventTriggered) {
			if (MathUtils.randomBoolean()) {
				GameData.Emoji[] emojis = { GameData.Emoji.THINK,
						GameData.Emoji.COOL, GameData.Emoji.CRY,
						GameData.Emoji.FURY, GameData.Emoji.QUITE,
						GameData.Emoji.ANGRY, GameData.Emoji.LAUGH,
						GameData.Emoji.SAD, GameData.Emoji.HAPPY,
						GameData.Emoji.COIN, GameData.Emoji.BOMB,
						GameData.Emoji.PUNCH, GameData.Emoji.CROSS_FINGERS,
						GameData.Emoji.VICTORY, GameData.Emoji.THUMBS_UP,
						GameData.Emoji.HAND_SHAKE, GameData.Emoji.CLAPS,
						GameData.Emoji.BYE_BYE, };

				GameData.Emoji emoji = emojis[MathUtils.random(0,
						emojis.length - 1)];
				sendEmojiForBot(botPlayer, emoji, 6000, 10000);
			} else {
				GameEmoticon.Emotion[] emoticons = { GameEmoticon.Emotion.HAPPY,
						GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD,
						GameEmoticon.Emotion.NORMAL, GameEmoticon.Emotion.SAD };

				GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(0,
						emoticons.length - 1)];
				sendEmoticonForBot(botPlayer, emoticon, 6000, 10000);
			}
		}
	}

	/**
	 * Lets the first playing bot driven here that passes its chance answer the human: 1 in 7 when
	 * expressive, 1 in 21 when average and 1 in 41 when not expressive; later bots are not tried
	 * once one answers.
	 */
	private void respondToPlayerForBot() {
		boolean botEventTriggered = false;
		MatchPlayer botPlayer = null;

		for (MatchPlayer player : matchPlayers) {
			if (player.status == MatchPlayerStatus.PLAYING
					&& player.type == MatchPlayerType.BOT_SELF) {
				switch (player.botExpressiveType) {
				case EXPRESSIVE:
					if (MathUtils.random(0, 6) == 3) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;

				case AVERAGE:
					if (MathUtils.random(0, 20) == 10) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;

				case NON_EXPRESSIVE:
					if (MathUtils.random(0, 40) == 20) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;
				}
			}

			if (botEventTriggered)
				break;
		}

		if (botEventTriggered) {
			if (botPlayer != null) {

				if (MathUtils.randomBoolean()) {
					GameData.Emoji[] emojis = { GameData.Emoji.THINK,
							GameData.Emoji.COOL, GameData.Emoji.CRY,
							GameData.Emoji.FURY, GameData.Emoji.QUITE,
							GameData.Emoji.ANGRY, GameData.Emoji.LAUGH,
							GameData.Emoji.SAD, GameData.Emoji.HAPPY,
							GameData.Emoji.COIN, GameData.Emoji.BOMB,
							GameData.Emoji.PUNCH, GameData.Emoji.CROSS_FINGERS,
							GameData.Emoji.VICTORY, GameData.Emoji.THUMBS_UP,
							GameData.Emoji.HAND_SHAKE, GameData.Emoji.CLAPS,
							GameData.Emoji.BYE_BYE, };

					GameData.Emoji emoji = emojis[MathUtils.random(0,
							emojis.length - 1)];
					sendEmojiForBot(botPlayer, emoji);
				} else {
					GameEmoticon.Emotion[] emoticons = {
							GameEmoticon.Emotion.HAPPY,
							GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD,
							GameEmoticon.Emotion.NORMAL,
							GameEmoticon.Emotion.SAD };

					GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(
							0, emoticons.length - 1)];
					sendEmoticonForBot(botPlayer, emoticon);
				}
			}
		}
	}

	/**
	 * Sends a bot event to the server at once.
	 */
	private void sendHttpEvent(final int ackMessageId, final int botEventId,
			final JSONObject jsonObject) {

		pusherManager.sendBotsEvents(ackMessageId, botEventId, jsonObject);
	}

	// Sends the bot event after a random delay between the given bounds (ms)
	private void sendHttpEvent(final int ackMessageId, final int botEventId,
			final int startTimeMillis, final int endTimeMillis,
			final JSONObject jsonObject) {

		// The delay is picked between the two bounds, in milliseconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendHttpEvent(ackMessageId, botEventId, jsonObject);
			}
		}, MathUtils.random(startTimeMillis, endTimeMillis));
	}

	/**
	 * In bots matches sends bot event 6 to the server; otherwise publishes the next numbered dice
	 * message with touch points as screen percentages and keeps it until acknowledged.
	 */
	private void publishDiceThrow(final int diceResult,
			final float touchStartX, final float touchStartY,
			final float touchEndX, final float touchEndY) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (matchMode == MatchMode.BOTS) {
					sendHttpEvent(6, 14, null);
				} else {
					// The outgoing id is the current one plus one and becomes the current one.
					syncMessageId++;

					try {
						JSONObject dtJson = new JSONObject();
						dtJson.put("messageId", syncMessageId);
						dtJson.put("room", roomNo);
						dtJson.put("diceResult", diceResult);
						// Points are multiplied by the ratios so devices with other screens can
						// scale them back.
						dtJson.put("startPointX", touchStartX * widthRatio);
						dtJson.put("startPointY", touchStartY * heightRatio);
						dtJson.put("endPointX", touchEndX * widthRatio);
						dtJson.put("endPointY", touchEndY * heightRatio);

						prepareOutgoingJSONMessage(dtJson);

						// Kept until pusherSyncMessageAcknowledged removes it.
						outboundMessageQueue.put(syncMessageId, dtJson);
						pusherManager.publishDiceThrownEvent(1, roomNo,
								dtJson);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}

				// The time-out flag has been sent with this message, so it is cleared.
				timedOut = false;
			}
		});
	}

	/**
	 * Publishes the chosen coin position like publishDiceThrow, or sends bot event 7 in bots
	 * matches.
	 */
	private void publishCoinSelection(final int coinIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (matchMode == MatchMode.BOTS) {
					sendHttpEvent(7, 15, null);
				} else {
					syncMessageId++;

					try {
						JSONObject csJson = new JSONObject();
						csJson.put("messageId", syncMessageId);
						csJson.put("room", roomNo);
						csJson.put("position", coinIndex);

						prepareOutgoingJSONMessage(csJson);

						outboundMessageQueue.put(syncMessageId, csJson);
						pusherManager.publishCoinSelectEvent(2, roomNo,
								csJson);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
				timedOut = false;
			}
		});
	}

    /**
     * Publishes the coin cut decision like publishDiceThrow, or sends bot event 8 in bots matches.
     */
    private void publishRetireCoin(final boolean hasCut) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode == MatchMode.BOTS) {
                    sendHttpEvent(8, 16, null);
                } else {
                    syncMessageId++;
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("messageId", syncMessageId);
                        requestObject.put("room", roomNo);
                        requestObject.put("hasCut", hasCut);
                        prepareOutgoingJSONMessage(requestObject);
                        outboundMessageQueue.put(syncMessageId, requestObject);

                        pusherManager.publishCoinRetireEvent(3, roomNo, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                timedOut = false;
            }
        });
    }

    /**
     * Adds the shared state every sync message carries: time-out flag, elapsed seconds, lives by
     * colour, host index, whose turn, action code, all coin positions and the last dice value, so
     * a receiver that missed messages can rebuild the match.
     */
    private void prepareOutgoingJSONMessage(JSONObject requestObject) throws JSONException {
        requestObject.put("timedOut", timedOut); //timedOut of previously selected coin
        requestObject.put("time", count);
        JSONArray livesLeftArray = new JSONArray();
        // The host index is 0 when the host is not found.
        int hostIndex = 0;
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        livesLeftArray.put(0);
        // Lives go to the slot given by the normalised colour; seats without a colour keep 0, so
        // green 5, red 4 and blue 5 with no yellow give [5, 4, 5, 0].
        for (MatchPlayer player : matchPlayers) {
            if (player != null && player.coinType != null) {
                livesLeftArray.put(player.coinType.normalised(), player.totalLifesLeft);
                if (player.id.equals(hostPlayerId)) {
                    hostIndex = matchPlayers.indexOf(player);
                }
            }
        }
        requestObject.put("lives", livesLeftArray);
        requestObject.put("host", hostIndex);
        // Colour value of the player whose turn it is.
        requestObject.put("whos", currentMatchPlayer.coinType.getValue());
        requestObject.put("event", syncAction.getType());
        JSONArray coinPositionsArray = new JSONArray();
        coinPositionsArray.put(getCoinPositions(ludoGame.data.greenPlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.redPlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.bluePlayerData.positions));
        coinPositionsArray.put(getCoinPositions(ludoGame.data.yellowPlayerData.positions));
        requestObject.put("coins", coinPositionsArray);
        // The dice value is sent as a string.
        requestObject.put("lastDice", "" + syncAction.diceResult);
    }

    /**
     * Copies the coin positions into a JSON array in coin index order.
     */
    private JSONArray getCoinPositions(int[] positions) {
        JSONArray coinPositions = new JSONArray();
        for (int position : positions) {
            coinPositions.put(position);
        }
        return coinPositions;
    }

    /**
     * Tells the other players whether this player's chat window is open; nothing is sent in bots
     * matches.
     */
    private void publishChatStatus(final MatchPlayer matchPlayer, final boolean chatStatus) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("status", chatStatus);
                        requestObject.put("playerId", matchPlayer.id);
                        pusherManager.publishChatStatusEvent(-1, matchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the chat with a "name: " prefix that receivers strip; nothing is sent to an empty
     * recipient list or in bots matches.
     */
    private void publishChatData(final MatchPlayer matchPlayer, final String message, final List<String> recipients) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (recipients.size() > 0 && matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < recipients.size(); i++) {
                            jsonArray.put(recipients.get(i));
                        }
                        requestObject.put("message", matchPlayer.name + ": " + message);
                        requestObject.put("playerId", matchPlayer.id);
                        requestObject.put("recipients", jsonArray);
                        pusherManager.publishChatEvent(-1, selfMatchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Broadcasts an emoticon with the player index it belongs to.
     */
    private void publishEmoticon(final int playerIndex, final int emotion) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("playerIndex", playerIndex);
                        requestObject.put("emotion", emotion);
                        pusherManager.publishEmoticonEvent(-1, selfMatchPlayer.id, requestObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the emoji to the listed ids; nothing is sent unless connected.
     */
    private void publishEmoji(final MatchPlayer matchPlayer, final int emojiId, final List<String> recipients) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        for (String recipient : recipients) {
                            jsonArray.put(recipient);
                        }
                        requestObject.put("emojiId", emojiId);
                        requestObject.put("recipients", jsonArray);
                        if (pusherManager.hasConnected()) {
                            pusherManager.publishEmojiEvent(-1, matchPlayer.id, requestObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Tells the channel this player left on purpose, when there is a connected channel to tell.
     */
    private void publishMatchExit() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (matchMode != MatchMode.BOTS && pusherManager.hasConnected()) {
                    pusherManager.publishMatchExitEvent();
                }
            }
        });
    }

    /**
     * Queues a sync message from a playing sender under its messageId, tags it with its type and
     * tries to run the next message; messages from unknown or disconnected senders are dropped.
     */
    private void newSyncMessageReceived(final int messageType, JSONObject data) {
        try {
            if (isMatchPlayerPlaying(data.getString("playerId"))) {
                data.put("messageType", messageType);
                int messageId = data.getInt("messageId");
                inboundSyncMessagesQueue.append(messageId, data);
                executeSyncMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the next sync message in sequence: ids at or below syncMessageId are discarded and the
     * message with the next id, if queued, is executed; with syncMessageId 5 and queued ids 4, 6
     * and 8, id 4 is removed, 6 runs and 8 waits.
     */
    private void executeSyncMessage() {
        //allowed to get a new message only when current message got executed
        if (matchStatus != MatchStatus.LOUNGE && !isSyncMessageGettingExecuted && inboundSyncMessagesQueue.size() != 0) {
            try {
                //Remove old processed messages
                JSONObject toExecuteSyncMessage = null;
                List<Integer> toRemoveIds = new ArrayList<>();
                // The loop only collects ids, so the SparseArray is not changed while it is being
                // read.
                for (int i = 0; i < inboundSyncMessagesQueue.size(); i++) {
                    int toBeCheckedId = inboundSyncMessagesQueue.keyAt(i);
                    if (toBeCheckedId <= syncMessageId) {
                        toRemoveIds.add(inboundSyncMessagesQueue.keyAt(i));
                    } else if (toBeCheckedId == syncMessageId + 1) {
                        toExecuteSyncMessage = inboundSyncMessagesQueue.get(toBeCheckedId);
                    }
                }
                for (int id : toRemoveIds) {
                    inboundSyncMessagesQueue.remove(id);
                }

                // The gate stays closed until the game reports the next turn.
                if (toExecuteSyncMessage != null) {
                    isSyncMessageGettingExecuted = true;
                    syncMessageId++;

                    inboundSyncMessagesQueue.remove(syncMessageId);

                    int messageType = toExecuteSyncMessage.getInt("messageType");
                    boolean timedOutValue = toExecuteSyncMessage.has("timedOut") && toExecuteSyncMessage.getBoolean("timedOut");
                    int opponentCounterValue = toExecuteSyncMessage.has("time") ? toExecuteSyncMessage.getInt("time") : 0;
                    // Estimates how far the sender's clock was behind: count 9 with a sent time of
                    // 3 gives 9 - 3 - 1 = 5 seconds; a lag of 1 or less counts as 0.
                    lastOpponentEventCounterDifference = count - opponentCounterValue - 1;
                    if (lastOpponentEventCounterDifference <= 1) {
                        lastOpponentEventCounterDifference = 0;
                    }
                    // The sender timed out before this move, so the current player loses a life
                    // here too.
                    if (timedOutValue) {
                        playerHasLostLife(currentMatchPlayer);
                    }
                    switch (messageType) {
                        case 1: {
                            int diceResult = toExecuteSyncMessage.getInt("diceResult");
                            // Dividing by the ratio turns percentages back into this screen's
                            // pixels.
                            float startPtX = (float) toExecuteSyncMessage.getDouble("startPointX") / widthRatio;
                            float startPtY = (float) toExecuteSyncMessage.getDouble("startPointY") / heightRatio;
                            float endPtX = (float) toExecuteSyncMessage.getDouble("endPointX") / widthRatio;
                            float endPtY = (float) toExecuteSyncMessage.getDouble("endPointY") / heightRatio;

                            rollDice(diceResult, startPtX, startPtY, endPtX, endPtY);
                            break;
                        }
                        case 2: {
                            int coinPosition = toExecuteSyncMessage.getInt("position");
                            selectCoin(coinPosition);
                            break;
                        }
                        case 3: {
                            boolean hasCut = toExecuteSyncMessage.getBoolean("hasCut");
                            cutCoin(hasCut);
                            break;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the other device's 30 second turn and shows its player as connected.
     */
    private void handleOpponentDeviceRollingDice() {
        kickCounter(30);

        ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);

        counterNotUpdatingUI = false;

        hasMovedToNextDevice = false;
    }

    /**
     * Times a bot's dice throw: the 30 second clock restarts and the bot's mood is updated, then
     * the throw is sent after a delay that starts long and shortens; CONNECTING players and a
     * LIFE_MISS skip, about 1 in 51, send nothing.
     */
    private void handleSelfBotRollingDice(int diceResult, int availableMoves) {
        kickCounter(30);

        currentMatchPlayer.scoreReceived(diceResult, availableMoves);
        currentMatchPlayer.botTotalTimesDiceThrown++;

        // The throw counter rises before this check, so a paused bot's delays still shorten.
        if (currentMatchPlayer.status == MatchPlayerStatus.CONNECTING) {
            return;
        }

        if ((currentMatchPlayer.botDiceThrowDelay == BotDiceThrowDelay.LIFE_MISS &&
                currentMatchPlayer.totalLifesLeft > currentMatchPlayer.botMinLifesToPlay)
                && MathUtils.random(0, 50) == 25) {
            return;
        }
        int delayStart = 2000, delayEnd = 6000;

        // In four-player matches the first three throws wait 2 to 6, 2 to 5 and 2 to 4 seconds; in
        // two-player matches only the first waits 2 to 6.
        if (currentMatchPlayer.botTotalTimesDiceThrown < 4) {
            if (totalPlayers == 4) {
                switch (currentMatchPlayer.botTotalTimesDiceThrown) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        delayEnd = 5000;
                        break;
                    }
                    case 3: {
                        delayEnd = 4000;
                        break;
                    }
                    default: {
                        int delay[] = getProbableDelay();
                        delayStart = delay[0];
                        delayEnd = delay[1];
                        break;
                    }
                }
            } else {
                if (currentMatchPlayer.botTotalTimesDiceThrown == 1) {
                    delayStart = 2000;
                    delayEnd = 6000;
                } else {
                    int delay[] = getProbableDelay();
                    delayStart = delay[0];
                    delayEnd = delay[1];
                }
            }
        } else {
            int delay[] = getProbableDelay();
            delayStart = delay[0];
            delayEnd = delay[1];
        }

        // Bots matches send event 6 and roll once the server confirms; elsewhere the host rolls
        // locally and publishes it.
        if (matchMode == MatchMode.BOTS) {
            sendHttpEventForBots(6, 14, delayStart, delayEnd, null);
        } else {
            runSyncOperationRandomly(delayStart, delayEnd);
        }
    }

    /**
     * Plays a received or automatic dice roll: silently while paused, otherwise as an animation,
     * using the automatic animation when the roll belongs to the self player.
     */
    private void rollDice(final int diceResult, final float startPtX, final float startPtY, final float endPtX, final float endPtY) {
        syncAction.diceResult = diceResult;
        if (devicePaused) {
            rollDiceSilently();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    // The self player's roll here comes from a time-out or a replayed message, not
                    // a touch.
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoDiceIsThrown(diceResult, startPtX, startPtY, endPtX, endPtY);
                    } else {
                        ludoGame.diceIsThrown(diceResult, startPtX, startPtY, endPtX, endPtY);
                    }
                }
            });
        }
    }

    /**
     * Plays a coin choice the same way: silently while paused, otherwise animated.
     */
    private void selectCoin(final int coinPosition) {
        syncAction.coinPosition = coinPosition;
        if (devicePaused) {
            moveCoinSilently();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoCoinIsChoosen(coinPosition);
                    } else {
                        ludoGame.coinIsChosen(coinPosition);
                    }
                }
            });
        }
    }

    /**
     * Plays a coin cut decision the same way and marks that a retire is running.
     */
    private void cutCoin(final boolean hasCut) {
        isCoinRetireExecuted = true;
        if (devicePaused) {
            cutCoinSilently(hasCut);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ludoGame.setPlayerConnected(currentMatchPlayer.coinType, currentMatchPlayer.totalLifesLeft);
                    if (currentMatchPlayer.isSelfPlayer()) {
                        ludoGame.autoCoinRetired(hasCut);
                    } else {
                        ludoGame.retireCoin(hasCut);
                    }
                }
            });
        }
    }

    /**
     * Takes one life from the player on the UI thread and updates the board unless the device is
     * paused.
     */
    private void playerHasLostLife(final MatchPlayer matchPlayer) {
        // set life
        runOnUiThread(new Runnable() {
            public void run() {
                matchPlayer.totalLifesLeft--;

                if (!devicePaused) {
                    ludoGame.playerLifeLost(matchPlayer.coinType, matchPlayer.totalLifesLeft);
                }
            }
        });
    }

    /**
     * Adds the message to the chat list, then shows a board bubble if the chat window is closed,
     * or remembers the sender's colour while paused.
     */
    private void queueChatMessage(final MatchPlayer player, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                chatPopup.queue(new ChatData(player.name, message, "Just Now", player.avatarURI, player.isSelfPlayer()));

                if (devicePaused) {
                    lastChatPlayerCoinType = player.coinType;
                } else {
                    if (!chatPopup.isShowing()) {
                        ludoGame.newMessageHasCome(player.coinType, message);
                    }
                }
            }
        });
    }

    /**
     * Updates the typing indicator for the player's colour on the UI thread.
     */
    private void updateChatStatus(final MatchPlayer player, final boolean status) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.chatStatusHasCome(player.coinType, status);
            }
        });
    }

    /**
     * Shows a received emoji when the emoji files exist; otherwise the download prompt appears
     * once.
     */
    private void showEmoji(final MatchPlayer player, final int emojiId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ludoGame.data.emojiFilesExist) {
                    ludoGame.emojiReceived(player.coinType, emojiId);
                } else {
                    if (!downloadEmojiAlertShowed) {
                        downloadEmojiAlertShowed = true;
                        alertUser(true, "Download Emoji Pack",
                                "You received an emoji from your opponent, please download the latest pack (1 MB size) to send / receive emojis.",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startEmojisDownload();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Shows an emoticon for the given player index.
     */
    private void showEmoticon(final int playerIndex, final int emoticon) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emoticonsChosen(playerIndex, emoticon);
            }
        });
    }

    /**
     * Plays the current action at random after a delay between the bounds, in milliseconds.
     */
    private void runSyncOperationRandomly(final int delayStart, final int delayEnd) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runSyncOperationRandomly();
            }
        }, (long) MathUtils.random(delayStart, delayEnd));
    }

    /**
     * Plays the owed action at random for a timed-out player or a bot driven here, publishes it
     * for other devices where needed and applies it locally; nothing happens while the rejoining
     * popup is up.
     */
    private void runSyncOperationRandomly() {
        if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
            return;
        }

        diceRollingStarted = false;
        coinMoveStarted = false;

        switch (syncAction.type) {
            case ROLL_DICE: {
                // The dice value is 1 to 6.
                syncAction.diceResult = (short) MathUtils.random(1, 6);

                float range;
                // The swipe length is one of three ranges: 4 to 6, 20 to 30 or 45 to 55 percent of
                // the screen.
                int caseType = MathUtils.random(0, 2);
                switch (caseType) {
                    case 0: {
                        range = MathUtils.random(0.04f, 0.06f);
                        break;
                    }
                    case 1: {
                        range = MathUtils.random(0.2f, 0.3f);
                        break;
                    }
                    case 2: {
                        range = MathUtils.random(0.45f, 0.55f);
                        break;
                    }
                    default:
                        range = MathUtils.random(0.04f, 0.06f);
                }
                // The end point lies within that range of a random start point in each direction.
                float startPtX = MathUtils.random(0f, width), endPtX = MathUtils.random(startPtX - width * range, startPtX + width * range);
                float startPtY = MathUtils.random(0f, height), endPtY = MathUtils.random(startPtY - height * range, startPtY + height * range);

                //calculate score generated by current player
                if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                    // A playing bot driven here updates its mood from the roll, whether its coins
                    // can move and whether any are on the board.
                    if (currentMatchPlayer.status == MatchPlayerStatus.PLAYING) {
                        currentMatchPlayer.handleDiceThrown(syncAction.diceResult, ludoGame.canMoveCoinsForDiceResult(syncAction.diceResult), ludoGame.hasCurrentPlayerCoinsOnBoard());
                    }
                }

                // The self player's automatic move is published here only while paused; moves for
                // other players are published every time outside bots matches.
                if (matchMode != MatchMode.BOTS) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishDiceThrow(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                        }
                    } else {
                        publishDiceThrow(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                    }
                }

                rollDice(syncAction.diceResult, startPtX, startPtY, endPtX, endPtY);
                break;
            }
            case CHOOSE_COIN: {
                syncAction.coinPosition = getPossibleCoinPosition();
                if (matchMode != MatchMode.BOTS) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishCoinSelection(syncAction.coinPosition);
                        }
                    } else {
                        publishCoinSelection(syncAction.coinPosition);
                    }
                }
                selectCoin(syncAction.coinPosition);
                break;
            }
            case RETIRE_COIN: {
                // An open cut question is closed since the decision is now automatic.
                if (coinCutPopup != null && coinCutPopup.isShowing()) {
                    coinCutPopup.dismiss();
                }

                boolean hasCut;
                // Bots matches reuse the decision from opponentToRetireCoin; elsewhere a coin is
                // cut 5 times in 6.
                if (matchMode == MatchMode.BOTS) {
                    hasCut = cutOpponentCoinByBot;
                } else {
                    hasCut = MathUtils.random(0, 5) > 0;
                }

                if (matchMode != MatchMode.BOTS) {
                    if (currentMatchPlayer.type == MatchPlayerType.PLAYER_SELF) {
                        if (devicePaused) {
                            publishRetireCoin(hasCut);
                        }
                    } else {
                        publishRetireCoin(hasCut);
                    }
                }
                cutCoin(hasCut);
                break;
            }
        }
    }

    /**
     * Picks a coin to move by priority: one that can cut an opponent, one in danger, one to
     * launch, one to move toward the end, a safe coin that can chase, the last safe coin, then the
     * trailing coin; it returns that coin's board position.
     */
    private int getPossibleCoinPosition() {
        // Each check returns a coin index or a negative value when nothing fits.
        int index = ludoGame.isThereOpponentCoinsToCut(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinsInDanger(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinToLaunch(syncAction.coinIndices);

        if (index < 0)
            index = ludoGame.isThereAnyCoinsToMoveToMountains(syncAction.coinIndices);

        if (index < 0) {
            // a safe coin that can chase wins at once, otherwise the last safe coin
            index = -1;
            int candidate = -1;
            for (int i : syncAction.coinIndices) {
                if (!ludoGame.isCoinSafeToMove(i)) continue;
                if (ludoGame.canChaseOpponentCoin(i)) {
                    index = i;
                    break;
                }
                candidate = i;
            }
            if (index == -1) {
                index = candidate;
            }
        }

        if (index == -1) {
            index = ludoGame.getTrailingCoinIndex(syncAction.coinIndices);
        }

        // An index outside 0 to 3 is replaced by a random movable coin.
        if (index < 0 || index >= 4) {
            index = syncAction.coinIndices.get(MathUtils.random(0, syncAction.coinIndices.size() - 1));
        }
        return syncAction.coinPositions[index];
    }

    /**
     * Blanks the game clock, holds new sync messages and asks the server for messages after the
     * current syncMessageId; playerDropped decides how the answer is applied.
     */
    private void fetchCacheMessages(boolean playerDropped) {
        ludoGame.clockTicked(0);
        matchSyncingInprogress = true;
        pusherManager.fetchCacheMessages(9, playerDropped, roomNo, syncMessageId);
    }

    /**
     * Plays a roll without animation: with no movable coin the turn passes, with one coin or all
     * movable coins on the same square that coin moves, and otherwise the player goes to the coin
     * choice step.
     */
    private void rollDiceSilently() {
        boolean self = currentMatchPlayer.isSelfPlayer();

        // Movable coins depend on the dice value and on whether it is the magic number.
        syncAction.coinIndices = currentMatchPlayer.playerData.getMovableCoinIndices(syncAction.diceResult == ludoGame.data.magicDiceNo, syncAction.diceResult);
        syncAction.coinPositions = currentMatchPlayer.playerData.positions;

        // The stats are recorded after the turn passes.
        if (syncAction.coinIndices.size() == 0) {
            nextTurnSilently(false, false);
            diceIsThrown(syncAction.diceResult, self);
        } else if (syncAction.coinIndices.size() == 1) {
            syncAction.coinPosition = syncAction.coinPositions[syncAction.coinIndices.get(0)];
            moveCoinSilently();
        } else {
            // Coins stacked on one square give the same result whichever moves, so no choice is
            // needed.
            boolean allAtSamePlace = true;
            for (int i = 0; i < syncAction.coinIndices.size() - 1; i++) {
                if (syncAction.coinPositions[syncAction.coinIndices.get(i)] !=
                        syncAction.coinPositions[syncAction.coinIndices.get(i + 1)]) {
                    allAtSamePlace = false;
                    break;
                }
            }
            if (allAtSamePlace) {
                syncAction.coinPosition = syncAction.coinPositions[syncAction.coinIndices.get(0)];
                moveCoinSilently();
            } else {
                kickCounter(30);
                opponentToChooseCoin(currentMatchPlayer.coinType, syncAction.coinIndices, syncAction.coinPositions);
                diceIsThrown(syncAction.diceResult, self);
            }
        }
    }

    /**
     * Moves the coin silently; a coin landing on another playing player's coin leads to the cut
     * step, a player with all coins home is marked WON, and otherwise the turn passes.
     */
    private void moveCoinSilently() {
        MatchPlayer pl = null;
        // moveCoin returns the new position, which replaces the old one in syncAction.
        syncAction.coinPosition = currentMatchPlayer.playerData.moveCoin(syncAction.coinPosition, syncAction.diceResult, syncAction.diceResult == ludoGame.data.magicDiceNo);
        boolean self = currentMatchPlayer.isSelfPlayer();

        if (!currentMatchPlayer.playerData.hasPlayerWon()) {
            boolean retire = false;
            // Other players without data or not playing are skipped; pl keeps the owner of the
            // first overlapping coin.
            for (int i = 0; i < matchPlayers.size(); i++) {
                pl = matchPlayers.get(i);
                if (pl.playerData == null) continue;
                if (currentMatchPlayer == pl) continue;
                if (pl.isPlaying()) {
                    if (pl.playerData.areYourCellsOverlapping(syncAction.coinPosition, currentMatchPlayer.coinType)) {
                        retire = true;
                        break;
                    }
                }
            }
            coinIsMoved(self, false, syncAction.coinIndex, syncAction.coinPosition);
            // The overlapped player's colour becomes the victim of the cut step.
            if (retire) {
                kickCounter(30);
                opponentToRetireCoin(currentMatchPlayer.coinType, pl.coinType);
            } else {
                nextTurnSilently(false, false);
            }
        } else {
            // A winner moves on with the won flag, so a magic number does not give it another
            // turn.
            currentMatchPlayer.status = MatchPlayerStatus.WON;
            coinIsMoved(self, true, syncAction.coinIndex, syncAction.coinPosition);
            nextTurnSilently(true, false);
        }
    }

    /**
     * Applies a cut silently: when hasCut is true every other playing player's coins on the square
     * go home, and the cutter plays again.
     */
    private void cutCoinSilently(boolean randomly) {
        boolean self = currentMatchPlayer.isSelfPlayer();
        if (randomly) {
            for (int i = 0; i < matchPlayers.size(); i++) {
                MatchPlayer pl = matchPlayers.get(i);
                if (currentMatchPlayer == pl) continue;
                if (pl.isPlaying()) {
                    pl.playerData.retireCoins(syncAction.coinPosition, currentMatchPlayer.coinType);
                }
            }
        }
        nextTurnSilently(false, randomly);
        coinIsRetired(self, null);
    }

    /**
     * Skips the owed step by playing it silently; a cut is decided at random.
     */
    private void executeNextStepSilently() {
        switch (syncAction.type) {
            case ROLL_DICE:
                rollDiceSilently();
                break;

            case CHOOSE_COIN:
                moveCoinSilently();
                break;

            case RETIRE_COIN:
                // Either outcome is equally likely.
                cutCoinSilently(MathUtils.randomBoolean());
                break;
        }
    }

    /**
     * Passes the turn without animation: a cut or a magic-number roll keeps the current player,
     * otherwise the next playing player in seat order is found; when none is left the game ends.
     */
    private void nextTurnSilently(boolean won, boolean chancesOver) {
        MatchPlayer pl = null;
        if (chancesOver) {
            ludoGame.data.whoIsTurnNow = currentMatchPlayer.coinType;
            kickCounter(30);
        } else {
            // The turn stays only for a magic-number roll by a player who did not just win.
            boolean next = !(!won && syncAction.diceResult == ludoGame.data.magicDiceNo);
            if (next) {
                int i = matchPlayers.indexOf(currentMatchPlayer);
                int largest = matchPlayers.size();

                // Walks at most size minus 1 seats; with four players and seat 3 current it tries
                // seats 0, 1 and 2.
                loop:
                for (int j = 0; j < largest - 1; j++) {
                    i++;
                    if (i >= largest) i = 0;
                    pl = matchPlayers.get(i);
                    if (pl.isPlaying()) {
                        break loop;
                    }
                    pl = null;
                }
                // No other playing seat means the match is over.
                if (pl == null) {
                    gameOver(null);
                    return;
                }
                setCurrentMatchPlayer(pl);
                ludoGame.data.whoIsTurnNow = currentMatchPlayer.coinType;
            }
            kickCounter(30);
        }
        if (currentMatchPlayer.isSelfPlayer()) {
            selfPlayerToRollDice();
        } else {
            opponentToRollDice(currentMatchPlayer.coinType, 0, 0);
        }
    }

    /**
     * Adds every channel member except this player's own account, found by object id.
     */
    private void addChannelPlayers(PresenceChannel presenceChannel) {
        Set<User> users = presenceChannel.getUsers();
        Iterator<User> iterator = users.iterator();
        while (iterator.hasNext()) {
            User user = iterator.next();
            if (!user.getId().equals(ludoApp.selfDOPlayer.objectID)) {
                addOpponentToMatch(user);
            }
        }
    }

    /**
     * Adds a new human to the lounge from its presence user info; a private host starts as soon as
     * the room is full, and a full public room starts at once.
     */
    private void addOpponentToMatch(User user) {
        MatchPlayer pl = new MatchPlayer(false);

        pl.setUserInfo(user.getId(), user.getInfo());
        matchPlayers.add(pl);
        loungePopup.playerJoined(matchPlayers.size() - 1, pl.name, pl.avatarURI,
                "http://assets.example/ludo/countries/" + pl.country + ".png",
                "wins: " + pl.totalWins);
        if (matchMode == MatchMode.PUBLIC)
            loungePopup.setLoungeTitle("Opponents Joining..");

        loungePopup.setLoungeMessage("Your opponents are connecting to the room.");

        // A private host that is not full yet is offered a start button next to the share button.
        if (matchMode == MatchMode.PRIVATE) {
            if (isHosting) {
                if (matchPlayers.size() == totalPlayers) {
                    startPrivateHostMatch();
                    pusherManager.publishStartMatchEvent(0, matchPlayers.size(),
                            ludoApp.gameData.greenPlayerData.id, ludoApp.gameData.redPlayerData.id, ludoApp.gameData.bluePlayerData.id, ludoApp.gameData.yellowPlayerData.id);
                } else {
                    loungePopup.showButtons("START MATCH", "SHARE ROOM NO");
                }
            }
        } else {
            if (matchPlayers.size() == totalPlayers) {
                startPublicMatch();
            }
        }
    }

    /**
     * Opens the 60 second reconnect countdown for channel matches, noting how far into the turn
     * the drop happened.
     */
    private void handleSelfPlayerReconnecting() {
        if (isFinishing()) return;
        if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The seconds already used in the turn are added to the reconnect time later.
                playerDisconnectedCount = count;
                stopCounter();
                rejoiningPopup = new CustomPopup(PusherActivity.this, 0, ludoApp.currentTheme);
                rejoiningPopup.show();
                rejoiningPopup.setCancelable(false);
                rejoiningPopup.setTitleText("Poor Internet Connection");
                rejoiningPopup.setMessageText("Attempting to reconnect - " + 60 + " secs");
                checkingNetwork = false;
                networkAvailable = false;
                attemptConnecting(60, 0);
            }
        });
    }

    /**
     * Counts down once a second; a working network only changes the popup text, since the rejoin
     * itself happens when Pusher reconnects, and after the last attempt the player is dropped and
     * the channel left.
     */
    private void attemptConnecting(final int totalAttempts, int playerConnectedAttempts) {
        if (playerConnectedAttempts >= totalAttempts) {
            if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
                rejoiningPopup.dismiss();
            }
            if (matchStatus == MatchStatus.STARTED) {
                ludoGame.selfPlayerGotDisconnected();
            }
            turnOffTimerAndDisconnect();
            return;
        }
        stopCounter();

        rejoiningPopup.setMessageText("Attempting to reconnect - " + (totalAttempts - playerConnectedAttempts) + " secs");

        // Stored so handleSelfPlayerRejoined knows how long the reconnect took.
        this.playerConnectedAttempts = playerConnectedAttempts;
        final int attempts = playerConnectedAttempts + 1;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    checkingNetwork = false;
                    networkAvailable = false;
                    networkConnected();
                } else {
                    // A new check starts only when none is running.
                    if (!checkingNetwork) {
                        checkNetwork();
                    }
                    attemptConnecting(totalAttempts, attempts);
                }
            }
        }, 1000);
    }

    /**
     * Tests the network on a background thread and stores the result for the once-a-second loop.
     */
    private void checkNetwork() {
        checkingNetwork = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                networkAvailable = LudoApplication.isNetworkAvailable(PusherActivity.this);
                checkingNetwork = false;
            }
        }).start();
    }

    /**
     * Tells the user the network is back while Pusher rejoins the match.
     */
    private void networkConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rejoiningPopup != null && rejoiningPopup.isShowing() && matchStatus == MatchStatus.STARTED) {
                    rejoiningPopup.setTitleText("Rejoining the match");
                    rejoiningPopup.setMessageText("Connected, rejoining the match, please wait..");
                }
            }
        });
    }

    /**
     * Tells others this player is back and resumes by total lost time: under 16 seconds the turn
     * continues, from 16 to 25 the player times out of the match, and from 26 on missed messages
     * are fetched; an opponent's turn always fetches.
     */
    private void handleSelfPlayerRejoined() {
        Log.d("WHILOGS", "handleSelfPlayerRejoined");
        pusherManager.publishMatchRejoinedEvent();

        rejoiningPopup.dismiss();

        // A drop at 10 seconds into the turn with 4 seconds of reconnecting gives 14, so the turn
        // just resumes.
        int totalTime = playerDisconnectedCount + playerConnectedAttempts;
        Log.d("WHILOGS", "totalTime: " + totalTime);

        if (currentMatchPlayer.isSelfPlayer()) {
            if (totalTime < 16) {
                Log.d("WHILOGS", "resuming counter");
                resumeCounter();
            } else if (totalTime < 26) {
                Log.d("WHILOGS", "disconnecting");
                ludoGame.clockTicked(0);
                selfTimedOut();
            } else {
                //fetch cache messages
                Log.d("WHILOGS", "fetching cache messages");
                fetchCacheMessages(true);
            }
        } else {
            // A bot driven here plays its move at random if little time was lost.
            if (currentMatchPlayer.type == MatchPlayerType.BOT_SELF) {
                if (totalTime < 16) {
                    Log.d("WHILOGS", "resuming counter");
                    resumeCounter();
                    runSyncOperationRandomly();
                } else if (totalTime < 26) {
                    Log.d("WHILOGS", "disconnecting");
                    resumeCounter();
                    selfTimedOut();
                } else {
                    //fetch cache messages
                    Log.d("WHILOGS", "fetching cache messages");
                    fetchCacheMessages(true);
                }
            } else {
                Log.d("WHILOGS", "opponent player turn: fetching cache messages");
                fetchCacheMessages(true);
            }
        }
    }

    /**
     * Drops a player: unseated ones just leave the list, the self player is disconnected, and a
     * seated opponent goes through the drop handling once.
     */
    private void matchPlayerDropped(MatchPlayer pl) {
        if (pl == null)
            return;

        // A player without a colour never got a seat, so only the list entry is removed.
        if (pl.coinType == null) {
            matchPlayers.remove(pl);
            return;
        }

        if (pl.isSelfPlayer()) {
            if (matchStatus == MatchStatus.STARTED) {
                ludoGame.selfPlayerGotDisconnected();
            }
            turnOffTimerAndDisconnect();
        } else {
            if (pl.status == MatchPlayerStatus.DISCONNECTED)
                return;

            handleOpponentPlayerDropEvent(pl);
        }
    }

    /**
     * A returning opponent stops its drop timer and becomes a human player again.
     */
    private void opponentSubscribed(MatchPlayer player) {
        if (player.status == MatchPlayerStatus.CONNECTING) {
            if (oppoReconnectRunnable != null) {
                oppoReconnectTimer.removeCallbacks(oppoReconnectRunnable);
            }
            player.type = MatchPlayerType.PLAYER_OPPONENT;
            player.status = MatchPlayerStatus.PLAYING;
        }
    }

    /**
     * A playing opponent who left is dropped if out of lives, otherwise given the reconnect grace
     * period.
     */
    private void opponentUnsubscribed(MatchPlayer player) {
        if (player.status == MatchPlayerStatus.PLAYING) {
            if (player.totalLifesLeft < 1 || player.status == MatchPlayerStatus.WON) {
                matchPlayerDropped(player);
            } else {
                markPlayerForDisconnection(player);
            }
        }
    }

    /**
     * Hands off the host role if needed, turns the player into a bot driven by the host and starts
     * its 60 second drop timer.
     */
    private void markPlayerForDisconnection(final MatchPlayer player) {
        switchHostPlayer(player);
        player.type = isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
        player.status = MatchPlayerStatus.CONNECTING;
        runTimerForOpponent(player);
    }

    /**
     * Handles an opponent whose turn passed with nothing in the cache: a player out of lives is
     * dropped; otherwise a human opponent goes into the grace period, or, for a bot turn, the host
     * is presumed gone and put into it. The player then loses a life and the host plays the move.
     */
    private void opponentTimedOut(MatchPlayer pl) {
        if (pl.totalLifesLeft <= 0) {
            matchPlayerDropped(pl);
            return;
        }

        if (pl.type == MatchPlayerType.PLAYER_OPPONENT) {
            if (pl.status == MatchPlayerStatus.PLAYING) {
                markPlayerForDisconnection(pl);
            }
        } else {
            // A bot turn with no message means the device driving it went silent, so its host is
            // marked instead.
            MatchPlayer player = getMatchPlayer(hostPlayerId);
            if (player.status == MatchPlayerStatus.PLAYING) {
                markPlayerForDisconnection(player);
            }
        }
        // The life is taken after the marking, so a player with one life is dropped below.
        playerHasLostLife(pl);

        if (pl.totalLifesLeft <= 0) {
            handleOpponentPlayerDropEvent(pl);
        } else if (isHosting) {
            runSyncOperationRandomly();
        }
    }

    /**
     * Drops the player 60 seconds from now unless it has reconnected by then; each call replaces
     * any earlier pending check.
     */
    private void runTimerForOpponent(final MatchPlayer pl) {
        if (oppoReconnectRunnable != null) {
            oppoReconnectTimer.removeCallbacks(oppoReconnectRunnable);
        }
        oppoReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (pl.status == MatchPlayerStatus.CONNECTING) {
                    matchPlayerDropped(pl);
                }
            }
        };
        oppoReconnectTimer.postDelayed(oppoReconnectRunnable, 60 * 1000);
    }

    /**
     * Drops or converts a departed opponent by mode: bots and private matches drop them outright,
     * while public matches keep them as auto-played bots unless they won or were on their last
     * life; players already disconnected are ignored.
     */
    private void handleOpponentPlayerDropEvent(MatchPlayer player) {
        if (player == null || player.coinType == null || player.status == MatchPlayerStatus.DISCONNECTED)
            return;

        updateChatStatus(player, false);

        boolean isLastLifeOver;

        switch (matchMode) {
            case BOTS:
                dropOpponentPlayer(player);
                break;
            case PRIVATE:
                switchHostPlayer(player);
                dropOpponentPlayer(player);
                break;
            case PUBLIC:
                // A player with one life left or fewer is treated as out.
                isLastLifeOver = (player.totalLifesLeft <= 1);

                // Only humans and players mid-reconnect can become auto-played bots; drops of
                // other bots are final.
                if (player.status == MatchPlayerStatus.CONNECTING || player.isPhysicalPlayer()) {

                    if (player.id.equals(hostPlayerId))
                        switchHostPlayer(player);

                    if (player.status == MatchPlayerStatus.WON)
                        dropOpponentPlayer(player);

                    else if (isLastLifeOver)
                        dropOpponentPlayer(player);

                    else {
                        // The player keeps playing as a bot driven by the host.
                        player.type = isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT;
                        player.status = MatchPlayerStatus.AUTO;
                        ludoGame.enablePlatformIcon(player.coinType, false);
                    }

                    int physicalPlayersCount = 0;
                    for (MatchPlayer player1 : matchPlayers)
                        if (player1.isPhysicalPlayer() && player1.status != MatchPlayerStatus.DISCONNECTED)
                            physicalPlayersCount += 1;

                    // With only the self player human the match continues locally as a bots match.
                    if (physicalPlayersCount == 1) {
                        setBotsMatch();
                        selfDisconnectPusher();
                    }

                    // Only players who carry on as bots reach here; dropped players are handled by
                    // dropOpponentPlayer. On the host the else branch runs only when the converted
                    // BOT_SELF player holds the turn.
                    if (!isLastLifeOver) {
                        if (isHosting) {
                            if (!currentMatchPlayer.id.equals(player.id) || player.type != MatchPlayerType.BOT_SELF)
                                kickCounter(player);
                            else {
                                playerHasLostLife(currentMatchPlayer);
                                runSyncOperationRandomly();
                            }
                        } else
                            kickCounter(player);
                    }

                } else
                    dropOpponentPlayer(player);

                break;
        }
    }

    /**
     * When the departing player is the host, the first other playing human takes over, or the self
     * player if there is none; every bot is retyped for the new host.
     */
    private void switchHostPlayer(MatchPlayer player) {
        if (player.id.equals(hostPlayerId)) {
            String newHostId = null;

            for (MatchPlayer player1 : matchPlayers) {
                if (player1.isPhysicalPlayer() && player1.status == MatchPlayerStatus.PLAYING && !player1.id.equals(player.id)) {
                    newHostId = player1.id;
                    break;
                }
            }

            // A null result or the self id makes this device the host.
            if (newHostId == null || newHostId.equals(selfMatchPlayer.id)) {
                isHosting = true;
                hostPlayerId = selfMatchPlayer.id;
            } else {
                isHosting = false;
                hostPlayerId = newHostId;
            }

            for (MatchPlayer player1 : matchPlayers) {
                if (player1.isBotPlayer())
                    player1.type = (isHosting ? MatchPlayerType.BOT_SELF : MatchPlayerType.BOT_OPPONENT);
            }
        }
    }

    /**
     * Marks the player disconnected, greys it out and tells PusherManager; with one player or
     * fewer left the match is closed.
     */
    private void dropOpponentPlayer(MatchPlayer player) {
        player.status = MatchPlayerStatus.DISCONNECTED;
        queueChatMessage(player, "DROPPED");
        ludoGame.opponentPlayerGotDisconnected(player.coinType.getValue());
        // PusherManager is told the id so later events for it can be filtered.
        pusherManager.addDisconnectedPlayer(player.id);

        int playersCount = 0;
        for (MatchPlayer player1 : matchPlayers) {
            if (player1.status != MatchPlayerStatus.DISCONNECTED) {
                playersCount += 1;
            }
        }

        if (playersCount <= 1) {
            turnOffTimerAndDisconnect();
        } else {
            queueChatMessage(player, "DISCONNECTED");
        }
    }

    /**
     * Drops every bot still in play after game over.
     */
    private void dropAllRemainingBots() {
        for (MatchPlayer player : matchPlayers)
            if (player.status != MatchPlayerStatus.DISCONNECTED && (player.type == MatchPlayerType.BOT_SELF || player.type == MatchPlayerType.BOT_OPPONENT))
                handleOpponentPlayerDropEvent(player);
    }

    /**
     * Removes a finished bot 5 to 15 seconds after it won.
     */
    private void dropWinningBotPlayer(final MatchPlayer botPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleOpponentPlayerDropEvent(botPlayer);
                    }
                }, MathUtils.random(5000, 15000));
            }
        });
    }

    /**
     * Tells the others this player left, disconnects and closes with a network message.
     */
    private void selfTimedOut() {
        publishMatchExit();
        turnOffTimerAndDisconnect();
        informUserAndClose("Network Problem", "Sorry, we are unable to connect to game server, please check your network connection and try again.");
    }

    /****************************************************************************
    *                      CHAT EMOJI RELATED FUNCTIONS
    ***************************************************************************/

    private void startEmojisDownload() {
        // Downloads and unpacks the emoji pack in the background and reports progress in 20
        // percent steps.
        runOnUiThread(new Runnable() {
            public void run() {
                ZipFileDownloader zipFileDownloader = new ZipFileDownloader(PusherActivity.this, "emojiv1.zip", 1600000, "data", new IZipFileDownloader() {
                    @Override
                    public void zipFileDownloading(int percentage) {
                        // At most one step is reported per callback: a jump from 0 to 45 reports
                        // 20, and the next callback reports 40.
                        switch (lastEmojiDownloadPercentage) {
                            case 0:
                                if (percentage >= 20) {
                                    lastEmojiDownloadPercentage = 20;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 20:
                                if (percentage >= 40) {
                                    lastEmojiDownloadPercentage = 40;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 40:
                                if (percentage >= 60) {
                                    lastEmojiDownloadPercentage = 60;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 60:
                                if (percentage >= 80) {
                                    lastEmojiDownloadPercentage = 80;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 80:
                                if (percentage >= 100) {
                                    lastEmojiDownloadPercentage = 100;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                        }
                    }
                    @Override
                    public void zipFileDownloadCompleted() {
                        emojisDownloaded();
                        isEmojiDownloadInProgress = false;
                        lastEmojiDownloadPercentage = 0;
                    }
                    @Override
                    public void zipFileFailed() {
                        emojiDownloadFailed();
                        isEmojiDownloadInProgress = false;
                        lastEmojiDownloadPercentage = 0;
                    }
                });
                zipFileDownloader.execute("https://downloads.example/ludo/emojis/emojiv1.zip");
                isEmojiDownloadInProgress = true;
            }
        });
    }

    private void emojisDownloading(final int percentage) {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloading(percentage);
            }
        });
    }

    /**
     * Marks the emoji files as present so emojis are shown from now on.
     */
    private void emojisDownloaded() {
        ludoGame.data.emojiFilesExist = true;
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloadedSuccessfully();
            }
        });
    }

    /**
     * Tells the board the download failed and offers a retry notice.
     */
    private void emojiDownloadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                ludoGame.emojiDownloadFailed();
                alertUser(true, "Download Failed", "Please ensure proper internet connection and " +
                        "try again.", null);
            }
        });
    }

    /**
     * A bots match always has this device as host.
     */
    private void setBotsMatch() {
        isHosting = true;
        hostPlayerId = selfMatchPlayer.id;
        matchMode = MatchMode.BOTS;
    }

    /**
     * Full-screen with no title bar.
     */
    private void setActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Shows a one-button alert on the UI thread; OK runs the listener before dismissing, and
     * cancelable alerts can be closed without running it.
     */
    private void alertUser(final boolean cancelable, final String title, final String message, final View.OnClickListener listener) {

        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                alertPopup = new CustomPopup(PusherActivity.this, 1, ludoApp.currentTheme);
                alertPopup.setCancelable(cancelable);
                alertPopup.setTitle(title);
                alertPopup.setMessage(message);
                alertPopup.show();
                alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onClick(v);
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
        });
    }

    /**
     * Stops the clock and leaves the channel at once, then shows an alert whose OK leaves through
     * the interstitial.
     */
    private void informUserAndClose(String title, String message) {

        turnOffTimerAndDisconnect();

        alertUser(false, title, message, new View.OnClickListener() {
            public void onClick(View v) {
                matchStatus = MatchStatus.OVER;
                handleInterstitialAdBeforeExit();
            }
        });
    }

    /**
     * Adds a smart banner at the bottom right whose background follows the board style for the
     * default theme, or the theme's light text colour otherwise.
     */
    private void createAdView(RelativeLayout topRelativeLayout) {
        // Create an ad.
        RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);
        final AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        topRelativeLayout.addView(adView, adsParams);

        if (ludoApp.currentTheme.isDefault()) {
            switch (ludoApp.gameData.boardType) {
                case PAPER:
                    adView.setBackgroundColor(Color.rgb(232, 225, 193));
                    break;
                case WHITE:
                    adView.setBackgroundColor(Color.WHITE);
                    break;
                case WOOD:
                    adView.setBackgroundColor(Color.rgb(219, 176, 127));
                    break;
                default:
                    break;
            }
        } else {
            adView.setBackgroundColor(Color.parseColor(ludoApp.currentTheme.textColorLite));
        }
    }

    /**
     * Loads one interstitial for the end of the match.
     */
    private void createInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            // After the ad closes, the activity finishes while the game is not over, or when the
            // ad was shown on the exit path.
            public void onAdClosed() {
                if (finishAfterInterstitial || !ludoGame.isGameOver())
                    finish();
            }
        });
    }

    /**
     * Adds wins, saves the player and submits the score to Play Games.
     */
    private void savePlayerScore(int wins) {
        ludoApp.addTotalWinsData(wins);
        saveSelfPlayer();

        ludoApp.setGPGSScore();
    }

    /**
     * Saves the total wins locally and sends them to the player database.
     */
    private void saveSelfPlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ludoApp.setTotalWins(ludoApp.getTotalWins());
                    ludoApp.saveDOPlayer();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("playerId", ludoApp.selfDOPlayer.objectID);
                    jsonObject.put("wins", ludoApp.getTotalWins());

                    new DOManager(PusherActivity.this).editPlayer(jsonObject, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the signed-in player's all-time public leaderboard score and stores it as the total
     * wins.
     */
    private void loadCurrentPlayerLeaderBoardScore() {
        Games.getPlayersClient(this, ludoApp.googleSignInAccount)
                .getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Games.getLeaderboardsClient(PusherActivity.this, ludoApp.googleSignInAccount)
                                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_main),
                                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                        LeaderboardVariant.COLLECTION_PUBLIC)
                                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                    @Override
                                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                        if (leaderboardScoreAnnotatedData != null) {
                                            LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                                            if (score != null) {
                                                long rawScore = score.getRawScore();
                                                ludoApp.setTotalWins((int)rawScore);
                                            }
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Logs a select-content analytics event with the given content type.
     */
    private void sendFirebaseEvent(String contentType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Each promo button logs its own analytics event and opens a store page; button 0 also reports
     * the redirect first.
     */
    private void promoAppPressed(final int appNo) {

        runOnUiThread(new Runnable() {
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_VIEW);

                switch (appNo) {
                    case 0:
                        sendFirebaseEvent("exit_more_apps_solitaire");
                        ludoApp.sendRedirectDataToSolitaireServer(PusherActivity.this);
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.kcg.solitaire"));
                        break;
                    case 1:
                        sendFirebaseEvent("exit_more_apps_snl");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        break;
                    case 2:
                        sendFirebaseEvent("exit_more_apps_nokia");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        break;
                    case 3:
                        sendFirebaseEvent("exit_more_apps_space");
                        intent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        break;
                }

                startActivity(intent);
            }
        });
    }

    /**
     * Writes the lifetime dice stats only when new throws have been recorded.
     */
    private void saveDiceOutcomesStatsData() {
        if (!hasDiceStatsDataSaved) {
            ludoApp.saveDiceOutcomesOnlineStatsData();
            hasDiceStatsDataSaved = true;
        }
    }

    /**
     * Leaving after a drop tells the others first; every path stops the clock, leaves the channel
     * and goes through the interstitial.
     */
    private void handleUserExit(boolean isDisconnectRequired) {
        if (isDisconnectRequired) {
            publishMatchExit();
        }
        turnOffTimerAndDisconnect();
        handleInterstitialAdBeforeExit();
    }

    /**
     * The clock stops before the disconnect.
     */
    private void turnOffTimerAndDisconnect() {
        stopCounter();
        selfDisconnectPusher();
    }

    /**
     * The flag is set before disconnecting so pusherClientDisconnected skips its error alert.
     */
    private void selfDisconnectPusher() {
        isSelfInitiatedDisconnection = true;
        pusherManager.disconnect();
    }

    /**
     * Shows a loaded interstitial after game over; its close listener finishes only if the game is
     * not over or finishAfterInterstitial is set.
     */
    private void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    hasInterstitialAdShown = true;
                }
            }
        });
    }

    /**
     * Finishes at once if an ad was shown; otherwise restores shared data and shows the ad first
     * when loaded, finishing when it closes.
     */
    private void handleInterstitialAdBeforeExit() {
        if (hasInterstitialAdShown) {
            finish();
        } else {
            copyDuplicateData();
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                finishAfterInterstitial = true;
                interstitialAd.show();
                hasInterstitialAdShown = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Writes the saved names, status and type back into the four player records and resets their
     * coins.
     */
    private void copyDuplicateData() {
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
     * Builds a fresh stats popup for this match's dice counts.
     */
    private void handleShowStats() {
        if (isFinishing()) {
            return;
        }

        statsPartData.isOnlineMatch = ludoGame.isOnlineMatch;
        statsPopup = new StatsPopup(this, statsPartData, ludoApp.currentTheme);
        statsPopup.show();
    }

    /**
     * Returns the colour of the player with that id, or null if the id is not in the match.
     */
    private GameData.CoinType getMatchPlayerCoinType(String playerId) {
        MatchPlayer player = getMatchPlayer(playerId);
        if (player != null) {
            return player.coinType;
        }

        return null;
    }

    /**
     * Linear search by id; returns null when not found.
     */
    private MatchPlayer getMatchPlayer(String playerId) {

        for (MatchPlayer player : matchPlayers) {
            if (player.id.equals(playerId)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Returns the first player with that colour, or null.
     */
    private MatchPlayer getMatchPlayer(GameData.CoinType coinType) {
        for (MatchPlayer player : matchPlayers) {
            if (player.coinType == coinType) {
                return player;
            }
        }

        return null;
    }

    /**
     * True for a known player who is not disconnected; AUTO and CONNECTING players count as
     * playing.
     */
    private boolean isMatchPlayerPlaying(String playerId) {
        MatchPlayer player = getMatchPlayer(playerId);
        if (player != null && player.status != MatchPlayerStatus.DISCONNECTED) {
            return true;
        }

        return false;
    }

    /**
     * PLAYER types are humans; BOT_SELF bots are driven on this device and BOT_OPPONENT bots are
     * driven by another device's host.
     */
    private enum MatchPlayerType {
        PLAYER_SELF,
        PLAYER_OPPONENT,
        BOT_SELF,
        BOT_OPPONENT
    }

    /**
     * The three kinds of move that sync messages carry.
     */
    private enum ActionType {
        ROLL_DICE,
        CHOOSE_COIN,
        RETIRE_COIN
    }

    /**
     * Bot mood, which changes its reactions and coin-cutting choices.
     */
    private enum BotMood{
        HAPPY,
        SAD,
        ANGRY,
        NORMAL
    }

    /**
     * Dice throw style stored per bot.
     */
    private enum BotDiceThrowType{
        THROW,
        TOUCH,
        MIX
    }

    /**
     * LIFE_MISS bots sometimes skip a move while above their minimum lives; SLOW bots take longer
     * to throw.
     */
    private enum BotDiceThrowDelay{
        SLOW,
        NORMAL,
        LIFE_MISS
    }

    /**
     * How often a bot reacts with chat, emojis or emoticons.
     */
    private enum BotExpressiveType{
        EXPRESSIVE,
        NON_EXPRESSIVE,
        AVERAGE
    }

    /**
     * One seat in the match, human or bot, with its profile, colour, lives, status and bot
     * personality state.
     */
    class MatchPlayer {
        String id;
        String name;
        int country;
        int profileId;
        String profileURI;
        String avatarURI = "";
        int totalWins;
        GameData.CoinType coinType;
        MatchPlayerType type;
        PlayerData playerData;
        /**
         * Set to -1 for bots driven here; shown in toString.
         */
        float dropScore = -1;
        BotMood botMood = BotMood.NORMAL;
        BotDiceThrowDelay botDiceThrowDelay = BotDiceThrowDelay.NORMAL;
        BotExpressiveType botExpressiveType = BotExpressiveType.AVERAGE;
        BotDiceThrowType botDiceThrowType = BotDiceThrowType.MIX;
        /**
         * A LIFE_MISS bot skips moves only while it has more than 1 to 4 lives.
         */
        int botMinLifesToPlay = MathUtils.random(1, 4);
        int botTotalTimesDiceThrown = 0;
        /**
         * Consecutive throws that moved no coin; a long streak makes the bot angry.
         */
        int botTotalTimesDiceThrownWithNoCoinMove = 0;
        /**
         * Cuts made minus cuts suffered; a negative value makes the bot always cut back.
         */
        int botCoinCutParity = 0;
        int totalTimesChatMessageSent = 0;
        /**
         * Every player starts with 5 lives.
         */
        int totalLifesLeft = 5;
        /**
         * Count of consecutive 6s thrown.
         */
        int botConsecutiveMagicNoTimes = 0;
        final GameEmoticon.Emotion emotion = GameEmoticon.Emotion.NORMAL;
        boolean hasOpponentNotCutCoin = false;
        boolean botScoreReachedTop = false;
        boolean botScoreReachedBottom = false;
        boolean isIOS;

        MatchPlayerStatus status = MatchPlayerStatus.PLAYING;

        MatchPlayer(boolean isSelf) {
            if (isSelf) {
                type = MatchPlayerType.PLAYER_SELF;
            } else {
                type = MatchPlayerType.PLAYER_OPPONENT;
            }
        }

        boolean isSelfPlayer() {
            return type == MatchPlayerType.PLAYER_SELF;
        }

        /**
         * AUTO and CONNECTING players still take turns.
         */
        boolean isPlaying() {
            return status == MatchPlayerStatus.PLAYING
                    || status == MatchPlayerStatus.AUTO
                    || status == MatchPlayerStatus.CONNECTING;
        }

        /**
         * Bots of either side count as bot players.
         */
        boolean isBotPlayer(){
            return type == MatchPlayerType.BOT_SELF
                    || type == MatchPlayerType.BOT_OPPONENT;
        }

        /**
         * Humans on either device count as physical players.
         */
        boolean isPhysicalPlayer(){
            return type == MatchPlayerType.PLAYER_SELF
                    || type == MatchPlayerType.PLAYER_OPPONENT;
        }

        /**
         * Sets the angry mood; a bot driven here then reacts with chance 1 in 5 when average, 1 in
         * 2 when expressive and 1 in 11 when not expressive, by emoticon or emoji with equal odds.
         */
        void makeAngry(){
            boolean send = false;
            botMood = BotMood.ANGRY;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send){
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        // Weighted list: 8 of the 11 entries are angry.
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        GameData.Emoji[] angryEmojis = {
                                GameData.Emoji.CRY,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.PUNCH
                        };
                        int num = MathUtils.random(0, angryEmojis.length - 1);
                        GameData.Emoji emoji = angryEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Sets the sad mood with the same reaction odds as makeAngry; 8 of 11 emoticons are sad.
         */
        void makeSad(){
            boolean send = false;
            botMood = BotMood.SAD;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        GameData.Emoji[] sadEmojis = {
                                GameData.Emoji.CRY,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.PUNCH
                        };
                        int num = MathUtils.random(0, sadEmojis.length - 1);
                        GameData.Emoji emoji = sadEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Sets the happy mood with the same reaction odds; 8 of 11 emoticons are happy.
         */
        void makeHappy(){
            boolean send = false;
            botMood = BotMood.HAPPY;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        GameData.Emoji[] happyEmojis = {
                                GameData.Emoji.THINK,
                                GameData.Emoji.COOL,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.LAUGH,
                                GameData.Emoji.HAPPY,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.PUNCH,
                                GameData.Emoji.VICTORY,
                                GameData.Emoji.THUMBS_UP
                        };
                        int num = MathUtils.random(0, happyEmojis.length - 1);
                        GameData.Emoji emoji = happyEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Sets the normal mood with the same reaction odds; 8 of 11 emoticons are normal.
         */
        void makeNormal(){
            boolean send = false;
            botMood = BotMood.NORMAL;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.HAPPY
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        GameData.Emoji[] normalEmojis = {
                                GameData.Emoji.THINK,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.HAPPY,
                                GameData.Emoji.COIN,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.VICTORY,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.HAND_SHAKE,
                                GameData.Emoji.BYE_BYE,
                                GameData.Emoji.CLAPS,
                                };

                        int num = MathUtils.random(0, normalEmojis.length - 1);
                        GameData.Emoji emoji = normalEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Mood hooks fired at most once each: values of 20 or less for target are ignored, a score
         * at or above target makes the bot happy, and a gap of 47 or more makes it sad.
         */
        void scoreReceived(int target, int score){
            if(target <= 20){
                return;
            }
            if(!botScoreReachedTop && (score >= target)){
                botScoreReachedTop = true;
                scoreReachedTop();
            }
            // With target 60 and score 10 the gap is 50, so the bot turns sad.
            if(!botScoreReachedBottom && (target - score) >= (50 - 3)){
                botScoreReachedBottom = true;
                scoreReachedRockBottom();
            }
        }

        void scoreReachedTop(){
            makeHappy();
        }

        void scoreReachedRockBottom(){
            makeSad();
        }

        /**
         * Three or more 6s in a row lift the mood, and a streak of throws that moved no coin makes
         * the bot angry: more than 2 with coins at home, more than 5 otherwise.
         */
        void handleDiceThrown(int diceResult, boolean isCoinMoved, boolean coinExistAtHome){
            if(diceResult == 6){
                botConsecutiveMagicNoTimes++;
                if(botConsecutiveMagicNoTimes > 2) {
                    if(botMood == BotMood.ANGRY || botMood == BotMood.SAD){
                        makeNormal();
                    }
                    else{
                        makeHappy();
                    }
                }
            }
            else
            {
                botConsecutiveMagicNoTimes = 0;
            }
            if(isCoinMoved){
                botTotalTimesDiceThrownWithNoCoinMove = 0;
            }
            else
            {
                botTotalTimesDiceThrownWithNoCoinMove++;
                if(coinExistAtHome) {
                    // The angry reaction is skipped when the bot is already angry.
                    if (botTotalTimesDiceThrownWithNoCoinMove > 2 && botMood != BotMood.ANGRY) {
                        makeAngry();
                    }
                }
                else {
                        if (botTotalTimesDiceThrownWithNoCoinMove > 5 && botMood != BotMood.ANGRY) {
                            makeAngry();
                        }
                }
            }
        }

        /**
         * A cut the bot made raises its parity and mood, and it may taunt.
         */
        void handleCuttingOpponentCoin(boolean isCoinMoved){
            if(isCoinMoved) {
                botCoinCutParity++;
                if (botCoinCutParity >= 0) {
                    makeHappy();
                } else {
                    makeNormal();
                }
                respondCuttingOpponentForBot(this);
            }
        }

        /**
         * A coin cut lowers parity and angers or saddens the bot; being spared is remembered so
         * the bot returns the favour.
         */
        void handleOpponentCuttingCoin(boolean isCoinMoved){
            if(isCoinMoved) {
                botCoinCutParity--;
                hasOpponentNotCutCoin = false;
                if (botCoinCutParity >= 0) {
                    makeAngry();
                } else {
                    makeSad();
                }
                respondOpponentCuttingForBot(this);
            }
            else
            {
                hasOpponentNotCutCoin = true;
                respondOpponentNotCuttingForBot(this);
            }
        }

        /**
         * A coin reaching home makes the bot happy and may trigger a chat line.
         */
        void handleCoinMoved(boolean isCoinMoved){
            if(isCoinMoved){
                if(!(this.botMood == BotMood.HAPPY)){
                    makeHappy();
                }
                respondReachingHomeForBot(this);
            }
        }

        /**
         * Reads a human's profile from the presence user info JSON.
         */
        void setUserInfo(String id, String jsonData){
            try {
                JSONObject dataObj = new JSONObject(jsonData);
                this.id = id;
                name = dataObj.getString("playerName");
                country = dataObj.getInt("countryID");
                profileId = dataObj.getInt("profileID");
                profileURI = dataObj.getString("profileURI");
                totalWins = dataObj.getInt("totalWins");
                isIOS = dataObj.has("isIOS") && dataObj.getBoolean("isIOS");
                setAvatarURI();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Copies the profile of the self player's database object.
         */
        void setObject(DOPlayer databaseObject){
            this.id = databaseObject.objectID;
            this.name = databaseObject.playerName;
            this.country = databaseObject.countryID;
            this.profileId = databaseObject.profileID;
            this.profileURI = databaseObject.profileURI;
            this.totalWins = databaseObject.totalWins;
            this.setAvatarURI();
        }

        /**
         * Reads a bot profile; the keys match those written by getObject.
         */
        void setObject(JSONObject jsonObject){
            try {
                this.id = jsonObject.getString("_id");
                this.name = jsonObject.getString("name");
                this.country = jsonObject.getInt("country");
                this.profileId = jsonObject.getInt("profile");
                this.profileURI = jsonObject.getString("profileUri");
                this.totalWins = jsonObject.getInt("wins");
                this.isIOS = jsonObject.has("isIOS") && jsonObject.getBoolean("isIOS");
                this.setAvatarURI();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Serialises the profile with the same keys setObject reads.
         */
        public JSONObject getObject()
        {
            JSONObject json = new JSONObject();
            try {
                json.put("_id", this.id);
                json.put("name", this.name);
                json.put("country", this.country);
                json.put("profile", this.profileId);
                json.put("profileUri", this.profileURI);
                json.put("wins", this.totalWins);
                json.put("isIOS", this.isIOS);
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }

        /**
         * A positive profile id picks a built-in avatar; otherwise the stored profile URI is used.
         */
        private void setAvatarURI(){
            if(profileId > 0){
                avatarURI = ludoApp.getAvatarImageURI(profileId);
            }
            else {
                avatarURI = ludoApp.getFacebookProfileImageURI(profileURI);
            }
        }

        /**
         * Draws each bot trait with equal odds: delay from LIFE_MISS, SLOW or NORMAL;
         * expressiveness from expressive, non-expressive or average; and throw style from throw,
         * touch or mix.
         */
        private void setBotBehavior(){
            if(type == MatchPlayerType.BOT_SELF){
                dropScore = -1;
            }
            this.botMood = BotMood.NORMAL;
            this.botDiceThrowDelay = BotDiceThrowDelay.NORMAL;
            int num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botDiceThrowDelay = BotDiceThrowDelay.LIFE_MISS;
                    break;
                }
                case 1:{
                    this.botDiceThrowDelay = BotDiceThrowDelay.SLOW;
                    break;
                }
            }
            this.botExpressiveType = BotExpressiveType.AVERAGE;
            num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botExpressiveType = BotExpressiveType.EXPRESSIVE;
                    break;
                }
                case 1:{
                    this.botExpressiveType = BotExpressiveType.NON_EXPRESSIVE;
                    break;
                }
            }

            this.botDiceThrowType = BotDiceThrowType.MIX;
            num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botDiceThrowType = BotDiceThrowType.THROW;
                    break;
                }
                case 1:{
                    this.botDiceThrowType = BotDiceThrowType.TOUCH;
                    break;
                }
            }
        }

        /**
         * Debug text with id, type, colour, name and drop score.
         */
        @Override
        public String toString() {
            return "[" + id + "] [" + type + "] [" + coinType + "] [" + name + "] [Drop Score " + dropScore +"]";
        }
    }

    /**
     * Bot AI
     */
    private MatchPlayer getRandomBotSelfPlayer(){
        // Returns the first playing bot driven here that passes its expressiveness chance, or null
        // when none does.
        MatchPlayer matchPlayer = null;
        for(MatchPlayer mPlayer : this.matchPlayers){
            if(mPlayer.status == MatchPlayerStatus.PLAYING
                    && mPlayer.type == MatchPlayerType.BOT_SELF) {
                boolean response = false;
                switch (mPlayer.botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            response = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        response = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            response = true;
                        }
                        break;
                    }
                }
                if(response) {
                    matchPlayer = mPlayer;
                    break;
                }
            }
        }
        return matchPlayer;
    }

    /**
     * Testing
     */
    private void prepareCoinsForTesting(){
        // Places human coins at fixed positions for testing, 59 for the host, and bot coins at low
        // positions.
        for(MatchPlayer matchPlayer : this.matchPlayers) {
            PlayerData selectedPlayer = null;
            if(matchPlayer.isPhysicalPlayer()){
                switch (matchPlayer.coinType){
                    case RED:{
                        selectedPlayer = this.ludoApp.gameData.redPlayerData;
                        break;
                    }
                    case GREEN:{
                        selectedPlayer = this.ludoApp.gameData.greenPlayerData;
                        break;
                    }
                    case YELLOW:{
                        selectedPlayer = this.ludoApp.gameData.yellowPlayerData;
                        break;
                    }
                    case BLUE:{
                        selectedPlayer = this.ludoApp.gameData.bluePlayerData;
                        break;
                    }
                }
                if(selectedPlayer != null) {
                    if (matchPlayer.id.equals(this.hostPlayerId)) {
                        selectedPlayer.positions[0] = 59;
                        selectedPlayer.positions[1] = 59;
                        selectedPlayer.positions[2] = 59;
                        selectedPlayer.positions[3] = 58;
                    }
                }
            }
            else
            {
                switch (matchPlayer.coinType){
                    case RED:{
                        selectedPlayer = this.ludoApp.gameData.redPlayerData;
                        break;
                    }
                    case GREEN:{
                        selectedPlayer = this.ludoApp.gameData.greenPlayerData;
                        break;
                    }
                    case YELLOW:{
                        selectedPlayer = this.ludoApp.gameData.yellowPlayerData;
                        break;
                    }
                    case BLUE:{
                        selectedPlayer = this.ludoApp.gameData.bluePlayerData;
                        break;
                    }
                }
                if(selectedPlayer != null) {
                    selectedPlayer.positions[0] = 3;
                    selectedPlayer.positions[1] = 7;
                    selectedPlayer.positions[2] = 21;
                    selectedPlayer.positions[3] = 13;
                }
            }
        }
    }

    /**
     * Update
     */

    private void handleSelfPlayerChatWindow(boolean disconnected, int totalLifesLeft){
        // Puts a notice in an open chat window: a turn notice, or how many lives are left after a
        // time-out.
        if(chatPopup.isShowing()) {
            String message = "";
            if(disconnected){
                if(totalLifesLeft <= 0){
                    message = "ALL YOUR LIVES LOST, YOU ARE DISCONNECTED!..";
                }
                else
                {
                    message = "ONE LIFE LOST, YOU STILL HAVE " + totalLifesLeft + " LIVES LEFT!..";
                }
            }
            else{
                message = "YOUR TURN NOW!..";
            }
            queueChatMessage(selfMatchPlayer, message);
        }
    }

    /**
     * On the first call previous is set to current so later comparisons never see null.
     */
    private void setCurrentMatchPlayer(MatchPlayer matchPlayer){
        this.previousMatchPlayer = this.currentMatchPlayer;
        this.currentMatchPlayer = matchPlayer;
        if(this.previousMatchPlayer == null){
            this.previousMatchPlayer = this.currentMatchPlayer;
        }
    }

    /**
     * Shows every seated player with zero lives.
     */
    private void setAllMatchPlayersLifesLost(){
        for(MatchPlayer matchPlayer : this.matchPlayers){
            if(matchPlayer != null && matchPlayer.coinType != null) {
                this.ludoGame.setPlayerConnected(matchPlayer.coinType, 0);
            }
        }
    }

    /**
     * Shows a debug message on the board.
     */
    private void showLog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.displayMessage(message);
            }
        });
    }

    /**
     * Score changes and the cannot-move and cannot-enter notices need no handling in online
     * matches.
     */
    @Override
    public void scoreUpdated(GameData data) {

    }

    @Override
    public void showCannotMoveCoinPopup() {

    }

    @Override
    public void showCannotEnterPopup(boolean validations) {

    }
}
