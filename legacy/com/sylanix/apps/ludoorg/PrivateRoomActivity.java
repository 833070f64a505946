/*
 * Runs one private online Ludo match in a libGDX view. After the game reports its screen size, the
 * lounge screen opens, and its OK result seats the players and starts play. Each own move takes
 * the next shared message number and is published, or queued while disconnected. Remote moves are
 * queued by number and replayed one at a time, under a lock that the game's move callbacks
 * release. Two 90-second timers watch whoever must act, while presence and connection callbacks
 * run a drop grace period and a 60-second reconnect loop. Results feed stats, leaderboard,
 * achievements and saved wins, and exits pass through the interstitial ad.
 */
package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionStateChange;
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOSaveScoreAsyncTask;
import com.sylanix.apps.ludoorg.util.IPrivateNetworkListener;
import com.sylanix.apps.ludoorg.util.PrivateNetworkHandler;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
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
 * Serves at once as game-library listener, network listener, dialog click listener for the sound
 * chooser and chat popup callback. The network event callbacks that touch the game or popups post
 * their work through runOnUiThread before doing anything.
 */
public class PrivateRoomActivity extends AndroidApplication implements IGameListener, IPrivateNetworkListener, DialogInterface.OnDismissListener,
        DialogInterface.OnClickListener, IChatPopup {

    /**
     * Kinds of inbound sync message, stored under "messageType" on each queued entry and
     * dispatched in executeSyncMessage. They are separate from the 1-5 "type" codes used in the
     * outbound queue.
     */
    private static final int SYNC_MESSAGE_THROW_DICE = 0;
    private static final int SYNC_MESSAGE_CHOOSE_COIN = 1;
    private static final int SYNC_MESSAGE_RETIRE_COIN = 2;

    /**
     * Request code for the lounge screen; onActivityResult acts only on results that carry it.
     */
    private int REQUEST_CODE = 9019;
    /**
     * Set once an interstitial has been shown, so handleInterstitalAdBeforeExit finishes straight
     * away instead of showing a second ad.
     */
    private boolean hasInterstitalAdShown = false;
    /**
     * Dice and match counts for this match only, shown by the stats popup, while ludoApp.statsData
     * keeps the running totals.
     */
    private PartStatsData partStatsData;
    /**
     * Dirty flag for dice stats. It is cleared on every dice throw and set after
     * saveDiceOutcomesStatsData writes, so the pause, back and exit paths write at most once per
     * change.
     */
    private boolean hasDiceStatsDataSaved;
    private StatsPopup statsPopup = null;
    private boolean isHostingMatch;
    private ChatPopup chatPopup;
    private CustomPopup informClosePopup;
    private CustomPopup rejoiningPopup;
    private CustomPopup lastOppoDropPopup;
    private CustomPopup selfPlayerDropPopup;
    private CustomPopup coinCutPopup;
    private CustomPopup whichCoinPopup;
    private CustomPopup cannotMovePopup;
    private CustomPopup cannotEnterPopup;
    /**
     * Guards against starting a second rejoinMatch while one is pending; it is reset on each new
     * disconnection and on authentication failure.
     */
    private boolean isRejoiningInprogress;
    /**
     * Snapshot of the seats' names, statuses and types taken in onCreate, written back by
     * copyDuplicateData when the interstitial closes.
     */
    private ShorterGameData duplicateGameData;
    /**
     * Colour whose turn the opponent timer is watching. It is set by the guestTo... callbacks,
     * read on timeout, and compared against the senders of chat and emoticons.
     */
    private GameData.CoinType currentOpponentCoinType;
    /**
     * One counter shared by both directions: each own move takes ++messageId, and each replayed
     * remote move advances it by one, so all devices walk one numbered sequence of moves. It is
     * also passed to fetchCacheMessages after reconnecting.
     */
    private int messageId = 0;
    /**
     * Lock held while a replayed remote move plays out. It is released in diceIsThrown,
     * coinIsMoved or coinIsRetired for non-self moves, each of which then pulls the next queued
     * message.
     */
    private boolean isSyncMessageGettingExecuted = false;
    /**
     * Marks a retire started from the sync queue, so coinIsRetired releases the lock only for
     * those.
     */
    private boolean isCoinRetireExecuted = false;
    /**
     * Each handler pairs with one monitor runnable posted with a 90-second delay; the restart and
     * turn-off methods below post and remove them.
     */
    private Handler opponentPlayerHandler;
    private Runnable opponentPlayerMonitor;
    private Handler selfPlayerHandler;
    private Runnable selfPlayerMonitor;
    /**
     * True while the opponent timer runs; chat and emoticons from the current opponent extend it
     * only then.
     */
    private boolean isOpponetPlayerTurn = false;
    /**
     * True while the self timer runs; own chat and emoticons restart it only then.
     */
    private boolean isSelfPlayerTurn = false;
    /**
     * Chat history handed to chatPopup at creation and walked by chatCloseButtonPressed to relabel
     * times.
     */
    private List<ChatData> chats;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Remote moves not yet replayed, kept sorted by ascending messageId by newSyncMessageReceived.
     */
    private List<JSONObject> inboundSyncMessagesQueue;
    /**
     * Id of the last user who subscribed to the presence channel; the delayed check in
     * playerDropped compares against it to detect a quick rejoin.
     */
    private String lastRejoinedPlayerId;
    private InterstitialAd interstitialAd;
    /**
     * Set when the signing check in onCreate fails; onResume then finishes the activity.
     */
    private boolean hasNotCleared = false;
    /**
     * Set by handleInterstitalAdBeforeExit, so closing the ad finishes the activity even after
     * game over.
     */
    private boolean isExitRequested = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the full-screen window
        // is prepared before super.onCreate and setContentView.
        setActivityWindow();

        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Defaults when the extras are missing: host mode and four players.
        isHostingMatch = getIntent().getBooleanExtra("HOSTING", true);
        totalPlayers = getIntent().getIntExtra("TOTAL_PLAYERS", 4);

        // A host makes its own room number; a joiner takes it from the intent, or 0 if the extra
        // is absent.
        if (isHostingMatch) {
            roomNo = generateMatchNo();
        } else {
            roomNo = getIntent().getIntExtra("ROOM_NO", 0);
        }

        ludoApp = (LudoApplication) getApplication();
        ludoApp.resetGameDataForOnlineMatches();
        ludoGame = new LudoGame(ludoApp.gameData, true, this);

        ludoGame.displayMetrics = getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();

        // Avatars are drawn on the board only when the user's avatar preference is on.
        if (ludoApp.getAvatarsPreference()) {
            ludoGame.enableAvatars();
        }

        // Holds own moves, chats and emoticons created while disconnected;
        // executeOutboundMessagesQueue replays them on reconnection.
        outboundMessageQueue = new ArrayList<>();
        inboundSyncMessagesQueue = new ArrayList<>();

        matchPlayers = new ArrayList<>();

        // Taken before startMatch fills any seat, so copyDuplicateData later restores the
        // pre-match seat names, statuses and types.
        duplicateGameData = ludoGame.data.getDuplicateData();
        // No player has finished yet; playerHasWon uses this count to tell the first finisher from
        // later ones.
        statsTotalPlayersWon = 0;

        partStatsData = new PartStatsData();
        hasDiceStatsDataSaved = false;
        chats = new ArrayList<>();

        // The popup receives the same chats list that chatCloseButtonPressed walks, and this
        // activity as its callback.
        chatPopup = new ChatPopup(this, this, chats, false);
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                chatPopup.dismiss();
            }
        });

        RelativeLayout gameLayout = new RelativeLayout(this);
        // initializeForView creates the libGDX surface; the banner is then added to the same
        // RelativeLayout above it, in the bottom-right corner.
        gameLayout.addView(initializeForView(ludoGame));

        createAdView(gameLayout);
        createInterstitial();

        setContentView(gameLayout);

        // The leaderboard score is loaded only when signed in to Google Play Games, and it then
        // overwrites the local win count.
        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()) {
            loadCurrentPlayerLeaderBoardScore();
        }

        // Both handlers are created here on the main thread, so their monitors run on that
        // thread's looper.
        opponentPlayerHandler = new Handler();
        opponentPlayerMonitor = new Runnable() {
            @Override
            public void run() {
                opponentTimedOut();
            }
        };

        selfPlayerHandler = new Handler();
        selfPlayerMonitor = new Runnable() {
            @Override
            public void run() {
                selfPlayerTimedOut();
            }
        };
        // Not signed with the official certificate: send the user to the store listing and close on resume
        if (!ludoApp.getSHA1Certificate().equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")) {
            // The failure is logged as an analytics event before the store page is opened.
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

        if (hasNotCleared) {
            finish();
        }

    }

    /**
     * Builds a smart banner aligned to the bottom-right corner and loads one ad request into it.
     */
    private void createAdView(RelativeLayout gameLayout) {
        RelativeLayout.LayoutParams adParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        gameLayout.addView(adView, adParams);

        // The PAPER, WHITE and WOOD board styles get a matching banner background; any other style
        // keeps the default.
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
        }
    }

    /**
     * Loads one interstitial at creation. It is shown either from gameOver or on exit, and its
     * close listener decides whether the activity ends.
     */
    private void createInterstitial() {
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequestInt = builder.build();
        interstitialAd.loadAd(adRequestInt);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Puts back each colour's name, status and type from the onCreate snapshot,
                // undoing the seating done by startMatch.
                copyDuplicateData();
                // After game over the ad is shown from gameOver and the activity stays on the
                // final board unless the user chose to exit; otherwise closing the ad ends the
                // activity.
                if (!ludoGame.isGameOver() || isExitRequested) {
                    finish();
                }
            }
        });
    }

    /**
     * Every analytics event here is a select-content event whose content type carries the given
     * label.
     */
    private void sendFirebaseEvent(String value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /** Google Play Game Services */
    /** Load LeaderBoard Score */
    private void loadCurrentPlayerLeaderBoardScore() {
        // Asks Google Play Games for the player's all-time public score; the result arrives
        // asynchronously in the callback below.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                ludoApp.gpgsHelper.getApiClient(),
                getString(R.string.leaderboard_main),
                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC
        ).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                if (isScoreResultValid(scoreResult)) {
                    long gpgsPlayerScore = scoreResult.getScore().getRawScore();
                    Log.d("GPGSC", "Fetching and updating leaderboard score: " + gpgsPlayerScore);
                    // The raw score is cast to int and replaces the locally stored total wins, so
                    // the leaderboard value wins over the local count.
                    ludoApp.setTotalWins((int) gpgsPlayerScore);
                    Log.d("GPGSC", "loadCurrentPlayerLeaderBoardScore TotalWins: " + ludoApp.getTotalWins());
                }
            }
        });
    }

    /**
     * A result counts only when it is non-null, has status OK and carries a score; anything else
     * leaves the local wins unchanged.
     */
    private boolean isScoreResultValid(Leaderboards.LoadPlayerScoreResult scoreResult) {
        return scoreResult != null && GamesStatusCodes.STATUS_OK == scoreResult.getStatus().getStatusCode() && scoreResult.getScore() != null;
    }

    /** Set GPGS Score */
    private void setGPGSScore() {
        Log.d("GPGSC", "Setting GPGS Score");
        // Submits the current total wins as the leaderboard score and increments each of five
        // achievements by one step. When not signed in, nothing is sent and the state is only
        // logged.
        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(
                    ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.leaderboard_main),
                    ludoApp.getTotalWins());

            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.achievement_one),
                    1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.achievement_two),
                    1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.achievement_three),
                    1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.achievement_four),
                    1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.achievement_five),
                    1);
        } else {
            Log.d("GPGSC", "Not signed-in");
        }
    }

    /**
     * Persists total wins twice: locally in shared preferences under the anonymous-wins key, then
     * remotely through DOSaveScoreAsyncTask together with the player's object id. A JSON failure
     * skips only the remote save, because the preference write has already been applied.
     */
    private void saveSelfPlayer() {
        SharedPreferences preferences = getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AppConstants.ANONYM_USER_WINS, ludoApp.getTotalWins());
        editor.apply();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playerId", networkHandler.selfPlayer.objectID);
            jsonObject.put("wins", ludoApp.getTotalWins());
            DOSaveScoreAsyncTask asyncTask = new DOSaveScoreAsyncTask(this);
            asyncTask.execute(jsonObject);
        } catch (JSONException je) {
            // Do nothing
        }
    }

    /**
     * Opens the lounge screen with player count, host flag and room number; its result comes back
     * to onActivityResult under REQUEST_CODE.
     */
    private void gameBoardIsPrepared() {
        Intent intent = new Intent(this, PrivateLoungeActivity.class);
        intent.putExtra("MODE", totalPlayers);
        intent.putExtra("HOST", isHostingMatch);
        intent.putExtra("ROOM", roomNo);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Runs when the 90-second opponent timer expires. The seat for currentOpponentCoinType is
     * marked disconnected in the network handler, and the game is told that colour dropped.
     */
    private void opponentTimedOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (currentOpponentCoinType) {
                    case BLUE:
                        networkHandler.bluePlayer.isConnected = false;
                        break;
                    case GREEN:
                        networkHandler.greenPlayer.isConnected = false;
                        break;
                    case RED:
                        networkHandler.redPlayer.isConnected = false;
                        break;
                    case YELLOW:
                        networkHandler.yellowPlayer.isConnected = false;
                        break;
                }
                ludoGame.opponentPlayerGotDisconnected(currentOpponentCoinType.getValue());
            }
        });
    }

    /**
     * Runs when the 90-second self timer expires. Unless the game is over or the activity is
     * finishing, informUserAndClose stops the timers, closes the connection and shows the
     * forced-out message.
     */
    private void selfPlayerTimedOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ludoGame.isGameOver()) {
                    if (PrivateRoomActivity.this != null && !isFinishing()) {
                        Log.d("WHILOGS", "Self Player Timed Out now..");
                        informUserAndClose("You are disconnected", "As you are idle for a moment during your turn, you are forced out from the challenge.");
                    }
                }
            }
        });
    }
    /**
     * Both timers are cancelled first, so at most one monitor from these methods is pending. Then
     * the opponent monitor is posted for 90 seconds (90000 ms).
     */
    private void restartOppoTimer() {
        turnOffSelfTimer();
        turnOffOppoTimer();
        isOpponetPlayerTurn = true;
        Log.d("WHILOGS", "restart OppoTimer now");
        opponentPlayerHandler.postDelayed(opponentPlayerMonitor, 90000L);
    }

    /**
     * Removing callbacks does nothing when none are posted, which lets this run on every move,
     * exit and disconnection.
     */
    private void turnOffOppoTimer() {
        isOpponetPlayerTurn = false;
        Log.d("WHILOGS", "turnOff OppoTimer now");
        opponentPlayerHandler.removeCallbacks(opponentPlayerMonitor);
    }

    /**
     * Mirror of restartOppoTimer for the local player: both timers are cleared, then the self
     * monitor is posted for 90 seconds.
     */
    private void restartSelfTimer() {
        turnOffOppoTimer();
        turnOffSelfTimer();
        isSelfPlayerTurn = true;
        Log.d("WHILOGS", "restart SelfTimer now");
        selfPlayerHandler.postDelayed(selfPlayerMonitor, 90000L);
    }

    private void turnOffSelfTimer() {
        isSelfPlayerTurn = false;
        Log.d("WHILOGS", "turnOff SelfTimer now");
        selfPlayerHandler.removeCallbacks(selfPlayerMonitor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the lounge request is handled. RESULT_OK takes the network handler from the
        // application, registers this activity as its listener for the room and starts the match.
        // Any other result finishes the activity.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d("WHILOGS", "Activity resulted..");
                // networkHandler is assigned only here, so the network callbacks and the methods
                // that use it depend on the lounge having returned OK.
                networkHandler = ludoApp.privateNetworkHandler;
                networkHandler.init(this, roomNo, this);
                startMatch();
            } else {
                finish();
            }
        }
    }

    private void startMatch() {
        // Coin indices are reset before seating and again after, around the per-colour
        // resetCoinIndices calls in handleMatchPlayers.
        ludoApp.resetGameCoinIndices();
        networkHandler.selfPlayer.isSelfPlayer = true;
        networkHandler.selfPlayer.isHost = isHostingMatch;

        matchPlayers.clear();

        // Seats are handled in the fixed order green, red, blue, yellow, so matchPlayers and the
        // avatar list follow that order. chatMessageSent relies on this order when it maps chat
        // checkboxes to players.
        handleMatchPlayers(networkHandler.greenPlayer, GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
        handleMatchPlayers(networkHandler.redPlayer, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
        handleMatchPlayers(networkHandler.bluePlayer, GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
        handleMatchPlayers(networkHandler.yellowPlayer, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

        AnonymousPlayer oppoPlayer1 = null;
        AnonymousPlayer oppoPlayer2 = null;
        AnonymousPlayer oppoPlayer3 = null;

        // Opponents fill oppoPlayer1..3 in seat order, skipping the local player by object id.
        for (AnonymousPlayer matchPlayer: matchPlayers) {
            if (!matchPlayer.objectID.equals(networkHandler.selfPlayer.objectID)) {
                if (oppoPlayer1 == null) {
                    oppoPlayer1 = matchPlayer;
                } else if (oppoPlayer2 == null) {
                    oppoPlayer2 = matchPlayer;
                } else if (oppoPlayer3 == null) {
                    oppoPlayer3 = matchPlayer;
                }
            }
        }

        // The chat popup gets one name and colour value per opponent, and empty slots get an empty
        // name and -1. For example, in a three-player room oppoPlayer3 stays null and the third
        // slot is empty. Sizes below 2 leave the popup uninitialised.
        switch (matchPlayers.size()) {
            case 4:
                chatPopup.init(oppoPlayer1.playerName, oppoPlayer1.coinType.getValue(),
                        oppoPlayer2.playerName, oppoPlayer2.coinType.getValue(),
                        oppoPlayer3.playerName, oppoPlayer3.coinType.getValue()
                );
                break;
            case 3:
                chatPopup.init(oppoPlayer1.playerName, oppoPlayer1.coinType.getValue(),
                        oppoPlayer2.playerName, oppoPlayer2.coinType.getValue(),
                        "", -1
                );
                break;
            case 2:
                chatPopup.init(oppoPlayer1.playerName, oppoPlayer1.coinType.getValue(),
                        "", -1, "", -1
                );
                break;
        }

        ludoApp.resetGameCoinIndices();
        ludoGame.isOnlineMatch = true;
        // Green always moves first in an online match, and play begins once allPlayersJoined runs.
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();
        Log.d("WHILOGS", "Match Started!..");
    }

    /**
     * Fills one colour's PlayerData from a network seat, or marks the colour as not playing.
     * Avatars come from the profile id when it is positive, otherwise from the profile URI. A seat
     * is tagged SELF only when it is the very same object as networkHandler.selfPlayer. Empty
     * seats still add a null avatar, keeping one addAvatar call per colour.
     */
    private void handleMatchPlayers(AnonymousPlayer matchPlayer, GameData.CoinType coinType, PlayerData playerData) {
        playerData.resetCoinIndices();
        if (matchPlayer != null) {
            matchPlayer.isConnected = true;
            if (matchPlayer.profileID > 0) {
                matchPlayer.avatarURI = ludoApp.getAvatarImageURI(matchPlayer.profileID);
            } else {
                matchPlayer.avatarURI = ludoApp.getFacebookProfileImageURI(matchPlayer.profileURI);
            }
            playerData.setData(matchPlayer.playerName, GameData.PlayerType.PLAYER,
                    ((matchPlayer == networkHandler.selfPlayer) ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT),
                    matchPlayer.avatarURI);
            // The colour is stored on the player so that lookups by object id can map network
            // events back to a board colour.
            matchPlayer.coinType = coinType;
            matchPlayers.add(matchPlayer);

            ludoGame.addAvatar(matchPlayer.avatarURI, ludoApp.getFlagImageURI(matchPlayer.countryID));
        } else {
            String playerName = "";
            playerData.setData(playerName, GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
            ludoGame.addAvatar(null, null);
        }
    }

    /** Network callback methods */
    @Override
    public void onMatchStartEventReceived(JSONObject data) {
        // The match is started from the activity result of the lounge screen instead
    }

    @Override
    public void onDiceThrownEventReceived(final JSONObject diceData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any move from the network means the awaited opponent acted, so its idle timer
                // stops before the move is queued for replay.
                turnOffOppoTimer();
                newSyncMessageReceived(SYNC_MESSAGE_THROW_DICE, diceData);
            }
        });
    }

    @Override
    public void onCoinSelectEventReceived(final JSONObject coinData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same handling as dice events, tagged as a coin choice.
                turnOffOppoTimer();
                newSyncMessageReceived(SYNC_MESSAGE_CHOOSE_COIN, coinData);
            }
        });
    }

    @Override
    public void onCoinRetireEventReceived(final JSONObject coinData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                turnOffOppoTimer();
                newSyncMessageReceived(SYNC_MESSAGE_RETIRE_COIN, coinData);
            }
        });
    }

    @Override
    public void onChatEventReceived(final JSONObject chatData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String message = chatData.getString("message");
                    // Senders prefix their text with "name: ". The part after the first colon is
                    // kept and trimmed when the colon is not the first character and text follows
                    // it. Example: "Ann: hi" has its colon at index 3, so substring(4) gives "
                    // hi", which trims to "hi".
                    int index = message.indexOf(":");
                    if (index > 0 && index + 1 < message.length()) {
                        message = message.substring(index + 1).trim();
                    }
                    // A chat is shown only if the local player's id is among its recipients;
                    // otherwise it is dropped without notice.
                    JSONArray jsonArray = chatData.getJSONArray("recipients");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (networkHandler.selfPlayer.objectID.equals(jsonArray.getString(i))) {
                            AnonymousPlayer player = getMatchPlayer(chatData.getString("playerId"));
                            if (player != null) {
                                // Chatting counts as activity: a message from the opponent whose
                                // turn is being timed restarts that 90-second wait.
                                if (isOpponetPlayerTurn) {
                                    if (player.coinType == currentOpponentCoinType) {
                                        restartOppoTimer();
                                    }
                                }
                                // When the chat popup is not open, the game marks a new message
                                // for the sender's colour.
                                if (chatPopup == null || !chatPopup.isShowing()) {
                                    ludoGame.newMessageHasCome(player.coinType);
                                }
                                // Each accepted chat is queued in the popup with the sender's
                                // name, avatar and a "Just now" label, marked as not own.
                                chatPopup.queueMessage(new ChatData(player.playerName, message, "Just now", player.avatarURI, false));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Linear search by object id that returns null when no seat matches, which the callers check.
     */
    private AnonymousPlayer getMatchPlayer(String playerId) {
        AnonymousPlayer matchPlayer = null;
        for (AnonymousPlayer player : matchPlayers) {
            if (player.objectID.equals(playerId)) {
                matchPlayer = player;
                break;
            }
        }
        return matchPlayer;
    }

    @Override
    public void onEmoticonEventReceived(final JSONObject emoteData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The emoticon is shown at the sender's player index first. An emoticon from
                    // the opponent being timed then extends the timer as chat does, and unknown
                    // ids fall back to GREEN in getPlayerCoinType.
                    ludoGame.emoticonsChosen(emoteData.getInt("playerIndex"), emoteData.getInt("emotion"));
                    GameData.CoinType coinType = getPlayerCoinType(emoteData.getString("playerId"));
                    if (isOpponetPlayerTurn) {
                        if (coinType == currentOpponentCoinType) {
                            restartOppoTimer();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        // Connection changes during this side's own disconnect are acted on only for reconnection.
        // Otherwise a disconnected state starts the reconnect flow, and a connected state flushes
        // queued messages and fetches cached ones.
        if (!networkHandler.selfInitiatedDisconnection) {
            if (networkHandler.isPusherDisconnected()) {
                playerDisconnected();
            } else if (networkHandler.isPusherConnected()) {
                playerReconnected();
            }
        } else if (networkHandler.isPusherConnected()) {
            playerReconnected();
        }
    }

    @Override
    public void onConnectionError(String message, Exception e) {
        // Network has some error
    }

    @Override
    public void onHTTPPostSuccess(boolean isAsyncData, int acknowledgeMessageId) {
        // Network has published some data successfully
    }

    @Override
    public void onHTTPPostFail(boolean isAsyncData) {
        // A failed publish is treated as losing the connection: the game is told the local player
        // dropped (unless it is over), the timers stop and the connection closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleSelfPlayerDisconnection();
            }
        });
    }

    @Override
    public void onRollCallEventReceived(JSONObject roleCallData) {
        // One of the player joined and executed roll-call request
    }

    /** Pusher presence callbacks */
    @Override
    public void userSubscribed(String channelName, final User user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerJoined(user);
            }
        });
    }

    @Override
    public void userUnsubscribed(String channelName, final User user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerDropped(user);
            }
        });
    }

    @Override
    public void onAuthenticationFailure(String s, Exception e) {
        // Lets the next every-third-tick check in rejoinPusherChannel try rejoinMatch again.
        isRejoiningInprogress = false;
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        // pusher has subscribed successfully
    }

    private void playerJoined(User user) {
        // Only the latest subscriber is remembered; the delayed check in playerDropped compares
        // against it.
        lastRejoinedPlayerId = user.getId();
    }
    /**
     * Presence drop with a 15-second grace period. The last joined id is cleared now, and the drop
     * is acted on only if that same user has not subscribed again by the time the delayed check
     * runs. Example: a user leaving at t=0 and resubscribing at t=5 sets lastRejoinedPlayerId to
     * their id, so the check at t=15 skips matchPlayerDropped. A different user joining in between
     * does not prevent the drop.
     */
    private void playerDropped(final User user) {
        lastRejoinedPlayerId = null;
        Handler canRejoinHandler = new Handler();
        canRejoinHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastRejoinedPlayerId == null || !lastRejoinedPlayerId.equals(user.getId())) {
                    matchPlayerDropped(user);
                }
            }
        }, 15000L);
    }

    private void playerReconnected() {
        Log.d("WHILOGS", "playerReconnected..");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
                    rejoiningPopup.dismiss();
                }

                // Moves made while offline are published again in their queued order, then the
                // network handler is asked for cached messages, given the current messageId.
                if (outboundMessageQueue.size() > 0) {
                    executeOutboundMessagesQueue();
                }

                networkHandler.fetchCacheMessages(messageId);
            }
        });
    }
    private void playerDisconnected() {
        Log.d("WHILOGS", "playerDisconnected..");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh disconnection clears any pending-rejoin flag, shows a countdown popup
                // that cannot be cancelled and starts the attempt loop at 0.
                isRejoiningInprogress = false;
                informUserForReconnection("Attempting to reconnect - 60 secs", "We are having trouble connecting to game room due to internet problems.\n\nPlease ensure proper internet connection in your device.");
                rejoinPusherChannel(0);
            }
        });
    }

    /**
     * Reconnect loop that ticks once a second for up to 60 ticks. Each tick sets the countdown
     * title to 60 - attempts, then checks the connection one second later. While it is still down,
     * every third tick (3, 6, 9, ...) calls rejoinMatch if the device is online and no rejoin is
     * pending, and the next tick is scheduled. Once connected, the loop stops. Example: attempts
     * 59 shows "1 secs", and its tick calls back with 60, which closes the match.
     */
    private void rejoinPusherChannel(int attempts) {
        Log.d("WHILOGS", "Rejoining Attempt: "+ attempts);
        if (attempts >= 60) {
            if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
                rejoiningPopup.dismiss();
            }
            informUserAndClose("Match Disconnected!..", "Sorry, all our attempts to reconnect to the match got failed due to internet problem.");
        } else {
            if (rejoiningPopup != null && rejoiningPopup.isShowing()) {
                rejoiningPopup.setTitle("Attempting to reconnect - "+(60-attempts)+" secs");
            }
            final int currentAttempt = attempts + 1;
            Handler canRejoinHandler = new Handler();
            canRejoinHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!networkHandler.isPusherConnected()) {
                        if (currentAttempt%3 == 0) {
                            if (LudoApplication.isDeviceOnline(PrivateRoomActivity.this)) {
                                if (!isRejoiningInprogress) {
                                    isRejoiningInprogress = true;
                                    networkHandler.rejoinMatch(roomNo, isHostingMatch);
                                }
                            }
                        }
                        rejoinPusherChannel(currentAttempt);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Replays every queued outbound message through the publish method that matches its "type"
     * code: 1 dice, 2 coin choice, 3 retire, 4 chat, 5 emoticon. A JSON error stops the loop at
     * that entry.
     */
    private void executeOutboundMessagesQueue() {
        try {
            for (int i = 0; i < outboundMessageQueue.size(); i++) {
                Log.d("WHILOGS", "Executing outbound message: "+i);
                JSONObject jsonObject = outboundMessageQueue.get(i);
                int messageType = jsonObject.getInt("type");
                switch (messageType) {
                    case 1:
                        networkHandler.publishDiceThrownEvent(jsonObject);
                        break;
                    case 2:
                        networkHandler.publishCoinSelectEvent(jsonObject);
                        break;
                    case 3:
                        networkHandler.publishCoinRetireEvent(jsonObject);
                        break;
                    case 4:
                        networkHandler.publishChatEvent(jsonObject);
                        break;
                    case 5:
                        networkHandler.publishEmoticonEvent(jsonObject);
                        break;
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Drops any message whose id is already executed, tags the rest with their kind and inserts
     * them so the queue stays sorted by id. The search walks back from the end for the last entry
     * with a smaller id. Example with messageId 4: 6 arrives and goes to index 0 of the empty
     * queue; then 5 arrives, 5 > 6 fails, foundIndex stays 0, giving [5, 6]. A duplicate of a
     * queued id lands just before its twin.
     */
    private void newSyncMessageReceived(int syncMessageType, JSONObject messageObject) {
        try {
            int syncMessageId = messageObject.getInt("messageId");
            // Messages already executed are ignored; the rest are queued in id order
            if (syncMessageId > messageId) {
                messageObject.put("messageType", syncMessageType);
                int foundIndex = 0;
                for (int i = inboundSyncMessagesQueue.size()-1; i>=0; i--) {
                    // This local messageId shadows the field and holds the queued entry's id.
                    int messageId = inboundSyncMessagesQueue.get(i).getInt("messageId");
                    if (syncMessageId > messageId) {
                        foundIndex = i+1;
                        break;
                    }
                }
                // Inserting rather than appending keeps the queue ordered even when messages
                // arrive out of order.
                inboundSyncMessagesQueue.add(foundIndex, messageObject);
                executeSyncMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replays at most one remote move per call. Stale heads (ids at or below messageId) are
     * discarded recursively. The head runs only if it is exactly the next id; otherwise the queue
     * waits until the gap fills. Running a move takes the lock before the game is called, and the
     * game's callback for that move releases it and calls back here.
     */
    private void executeSyncMessage() {
        if (!isSyncMessageGettingExecuted) {
            if (inboundSyncMessagesQueue.size() != 0) {
                try {
                    JSONObject messageObject = inboundSyncMessagesQueue.get(0);
                    int syncMessageId = messageObject.getInt("messageId");
                    if (syncMessageId <= messageId) {
                        inboundSyncMessagesQueue.remove(0);
                        executeSyncMessage();
                    } else if (syncMessageId == (messageId + 1)) {
                        isSyncMessageGettingExecuted = true;
                        inboundSyncMessagesQueue.remove(0);
                        // messageId advances before the game plays the move, so a duplicate that
                        // arrives during the animation is already stale and gets dropped on
                        // arrival.
                        messageId++;
                        int syncMessageType = messageObject.getInt("messageType");
                        switch (syncMessageType) {
                            case SYNC_MESSAGE_THROW_DICE:
                                // Dice points arrive as percentages of the sender's screen and are
                                // divided by this device's ratios to get local coordinates.
                                ludoGame.diceIsThrown(messageObject.getInt("diceResult"),
                                        (float) messageObject.getDouble("startPointX") / widthRatio,
                                        (float) messageObject.getDouble("startPointY") / heightRatio,
                                        (float) messageObject.getDouble("endPointX") / widthRatio,
                                        (float) messageObject.getDouble("endPointY") / heightRatio);
                                break;
                            case SYNC_MESSAGE_CHOOSE_COIN:
                                ludoGame.coinIsChosen(messageObject.getInt("position"));
                                break;
                            case SYNC_MESSAGE_RETIRE_COIN:
                                // Marked so that coinIsRetired knows this retire came from the
                                // queue and must release the lock.
                                isCoinRetireExecuted = true;
                                ludoGame.retireCoin(messageObject.getBoolean("hasCut"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Colour of the seat with this object id, or GREEN when no seat matches.
     */
    private GameData.CoinType getPlayerCoinType(String playerId) {
        GameData.CoinType coinType = GameData.CoinType.GREEN;
        for (AnonymousPlayer matchPlayer: matchPlayers) {
            if (matchPlayer.objectID.equals(playerId)) {
                coinType = matchPlayer.coinType;
                break;
            }
        }

        return coinType;
    }

    /**
     * Handles a confirmed presence drop. The matching seat is marked disconnected first, so the
     * connected count below already excludes it, and ids with no seat are ignored. If the local
     * player dropped, the self-disconnection path runs. Otherwise the game and chat show the drop,
     * and when at most one connected player remains, the timers stop and the connection closes.
     */
    private void matchPlayerDropped(User user) {
        AnonymousPlayer droppedPlayer = null;
        for (AnonymousPlayer player: matchPlayers) {
            if (player.objectID.equals(user.getId())) {
                droppedPlayer = player;
                droppedPlayer.isConnected = false;
                break;
            }
        }
        if (droppedPlayer != null) {
            if (networkHandler.selfPlayer.objectID.equals(user.getId())) {
                handleSelfPlayerDisconnection();
            } else {
                ludoGame.opponentPlayerGotDisconnected(droppedPlayer.coinType.getValue());
                chatPopup.queueMessage(new ChatData(droppedPlayer.playerName, "[[[ DISCONNECTED ]]]", "Just now", droppedPlayer.avatarURI, (networkHandler.selfPlayer.objectID.equals(droppedPlayer.objectID))));
                if (getTotalPlayersPlayingTheMatch() <= 1) {
                    turnOffSelfTimer();
                    turnOffOppoTimer();
                    networkHandler.closeConnection();
                }
            }
        }
    }

    /**
     * Counts seats whose isConnected flag is still true, the local one included.
     */
    private int getTotalPlayersPlayingTheMatch() {
        int totalPlayers = 0;
        for (AnonymousPlayer player: matchPlayers) {
            if (player.isConnected) {
                totalPlayers++;
            }
        }
        return totalPlayers;
    }

    /**
     * Common shutdown after the local player loses the room: the game is told only while it is
     * still running, then both timers stop and the connection closes.
     */
    private void handleSelfPlayerDisconnection() {
        if (!ludoGame.isGameOver()) {
            ludoGame.selfPlayerGotDisconnected();
        }
        turnOffSelfTimer();
        turnOffOppoTimer();
        networkHandler.closeConnection();
    }

    /** Game lib callbacks */

    @Override
    public void appOptionPressedOnExitPopup(final int appNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Maps promo slot 0-4 to a store page and an analytics label, the same mapping as
                // promoAppPressed.
                switch (appNo) {
                    case 0:
                        intent.setData(Uri.parse("market://details?id=com.console.apps.coin.matcher"));
                        sendFirebaseEvent("COIN_MATCHER_CLICKED");
                        break;
                    case 1:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.boxfree"));
                        sendFirebaseEvent("BOX_FREE_CLICKED");
                        break;
                    case 2:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        sendFirebaseEvent("CLASSIC_SNAKES_CLICKED");
                        break;
                    case 3:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        sendFirebaseEvent("SNAKES_LADDERS_CLICKED");
                        break;
                    case 4:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        sendFirebaseEvent("SPACE_AGE_CLICKED");
                        break;
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void exitPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dice stats are saved before the exit path closes the connection and possibly
                // finishes.
                saveDiceOutcomesStatsData();
                handleUserExit();
            }
        });
    }

    @Override
    public void ratingButtonPressed() {
        sendFirebaseEvent("game_screen_rating");
        // Opens the store page for this app's own package name and records in the app that the
        // user rated.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
        ludoApp.setUserRated();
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

    @Override
    public void scoreUpdated(GameData gameData) {
        // Score Updated
    }

    @Override
    public void coinIsRetired(boolean isSelfDice) {
        // Own retires need nothing here, because their message was already published from
        // onlineEventRetireCoin.
        if (!isSelfDice) {
            // Releases the sync lock only for a retire started by a queued message, clears the
            // mark, then pulls the next one.
            if (isCoinRetireExecuted) {
                Log.d("WHILOGS", "Opponent coin retired..");
                isSyncMessageGettingExecuted = false;
                isCoinRetireExecuted = false;
                executeSyncMessage();
            }
        }
    }

    @Override
    public void coinIsMoved(boolean isSelfDice) {
        // A replayed remote move has finished, so the sync lock is released and the next queued
        // message may run.
        if (!isSelfDice) {
            Log.d("WHILOGS", "Opponent coin moved..");
            isSyncMessageGettingExecuted = false;
            executeSyncMessage();
        }
    }

    @Override
    public void diceIsThrown(int diceNumber, boolean isSelfDice) {
        // Dice is thrown and number is provided
        if (isSelfDice) {
            // Own and remote throws each update the lifetime online counter and this match's
            // counter for that face; a face outside 1-6 is counted nowhere.
            switch (diceNumber) {
                case 1:
                    ludoApp.statsData.diceCountOnlineYou1++;
                    partStatsData.diceCountYou1++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineYou2++;
                    partStatsData.diceCountYou2++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineYou3++;
                    partStatsData.diceCountYou3++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineYou4++;
                    partStatsData.diceCountYou4++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineYou5++;
                    partStatsData.diceCountYou5++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineYou6++;
                    partStatsData.diceCountYou6++;
                    break;
            }
        } else {
            Log.d("WHILOGS", "Opponent dice thrown..");
            switch (diceNumber) {
                case 1:
                    ludoApp.statsData.diceCountOnlineOppo1++;
                    partStatsData.diceCountOppo1++;
                    break;
                case 2:
                    ludoApp.statsData.diceCountOnlineOppo2++;
                    partStatsData.diceCountOppo2++;
                    break;
                case 3:
                    ludoApp.statsData.diceCountOnlineOppo3++;
                    partStatsData.diceCountOppo3++;
                    break;
                case 4:
                    ludoApp.statsData.diceCountOnlineOppo4++;
                    partStatsData.diceCountOppo4++;
                    break;
                case 5:
                    ludoApp.statsData.diceCountOnlineOppo5++;
                    partStatsData.diceCountOppo5++;
                    break;
                case 6:
                    ludoApp.statsData.diceCountOnlineOppo6++;
                    partStatsData.diceCountOppo6++;
                    break;
            }
            // A remote throw completes a replayed dice message, so the lock is released and the
            // queue advances.
            isSyncMessageGettingExecuted = false;
            executeSyncMessage();
        }
        // Marks dice stats as unsaved, so the next save call writes them.
        hasDiceStatsDataSaved = false;
    }

    /**
     * Set in screenDimensionsSet to 100 divided by the screen width and height. Example: on a
     * 1080-wide screen widthRatio is 100/1080 ≈ 0.0926, so a throw starting at x = 540 is sent as
     * 50.0. A 720-wide receiver divides 50.0 by 100/720 ≈ 0.139 and gets x = 360.
     */
    private float widthRatio;
    private float heightRatio;

    @Override
    public void screenDimensionsSet(float width, float height) {
        // Dice points are exchanged as percentages of the screen size
        widthRatio = (float) 100 /width;
        heightRatio = (float) 100 /height;
        // The lounge opens only after both ratios exist, so every outbound dice message is scaled.
        gameBoardIsPrepared();
    }

    @Override
    public void gameOver(GameData gameData) {
        // Game has completed
        turnOffSelfTimer();
        turnOffOppoTimer();
        // Dice stats are saved and the connection closed before the game-over data is recorded
        // with 0 and the interstitial is tried.
        saveDiceOutcomesStatsData();

        networkHandler.closeConnection();

        ludoApp.saveGameOverData(0);

        Log.d("GPGSC", "gameOver: TotalWins: " + ludoApp.getTotalWins());
        showInterstitialAd();

        // Game over saves a score with 1 only when the game is not marked online. Online results
        // are saved from onlinePlayerSelfHasWon or the last-opponent-drop popup.
        if (!ludoGame.isOnlineMatch) {
            savePlayerScore(1);
        }
    }

    @Override
    public void onlinePlayerSelfHasWon(int totalPlayersYetToFinish) {
        // The local player finished: wins are saved with the number of players still to finish,
        // then both timers stop.
        savePlayerScore(totalPlayersYetToFinish);
        turnOffSelfTimer();
        turnOffOppoTimer();
    }
    /**
     * The app updates total wins first, so the preference save, the remote save and the
     * leaderboard submit all use the new total.
     */
    private void savePlayerScore(int totalPlayersYetToFinish) {
        ludoApp.saveTotalWinsData(totalPlayersYetToFinish);
        saveSelfPlayer();
        setGPGSScore();
    }

    @Override
    public void playerHasWon(GameData.CoinType coinType, boolean isActivePlayersOnly, boolean hasSelfPlayerWon) {
        saveDiceOutcomesStatsData();

        // The chat log gets a WON line for the finishing colour, under the local player's own name
        // when the local player won.
        if (!hasSelfPlayerWon) {
            for (AnonymousPlayer matchPlayer: matchPlayers) {
                if (matchPlayer.coinType == coinType) {
                    chatPopup.queueMessage(new ChatData(matchPlayer.playerName, "[[[ WON ]]]", "Just now", matchPlayer.avatarURI, false));
                    break;
                }
            }
        } else {
            chatPopup.queueMessage(new ChatData(networkHandler.selfPlayer.playerName, "[[[ WON ]]]", "Just now", networkHandler.selfPlayer.avatarURI, true));
        }

        // Only the first finisher of the match counts as its winning colour, and the match is
        // counted as played once, at that first finish rather than at game over.
        if (statsTotalPlayersWon == 0) {
            switch (coinType) {
                case BLUE:
                    ludoApp.statsData.totalOnlineMatchesWonBlue++;
                    break;
                case GREEN:
                    ludoApp.statsData.totalOnlineMatchesWonGreen++;
                    break;
                case RED:
                    ludoApp.statsData.totalOnlineMatchesWonRed++;
                    break;
                case YELLOW:
                    ludoApp.statsData.totalOnlineMatchesWonYellow++;
                    break;
            }
            // Saving total matches played stats data
            ludoApp.statsData.totalOnlineMatchesPlayed++;
            ludoApp.saveMatchWinningStatsData();
        }

        // Local placing stats: finishing when 0, 1 or 2 players are already done counts as 1st,
        // 2nd or 3rd; later placings are not counted.
        if (hasSelfPlayerWon) {
            if (statsTotalPlayersWon == 0) {
                ludoApp.statsData.totalOnlineMatchesWon1++;
            } else if (statsTotalPlayersWon == 1) {
                ludoApp.statsData.totalOnlineMatchesWon2++;
            } else if (statsTotalPlayersWon == 2) {
                ludoApp.statsData.totalOnlineMatchesWon3++;
            }
            // Saving the self player's finishing position stats
            ludoApp.saveCoinWinningStatsData();
        }

        statsTotalPlayersWon++;
    }

    @Override
    public void onlineEventEmoticonsChosen(final int playerIndex, final int emoticonChosen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("playerIndex", playerIndex);
                    messageObject.put("emotion", emoticonChosen);
                    // Emoticons carry no messageId, so they stay outside the move sequence; while
                    // offline they are queued with type 5.
                    if (networkHandler.isPusherConnected()) {
                        networkHandler.publishEmoticonEvent(messageObject);
                    } else {
                        // put returns the same object, so the queued entry is the message itself
                        // with its type added.
                        outboundMessageQueue.add(messageObject.put("type", 5));
                    }
                    // Own activity during the own turn restarts the 90-second self timer.
                    if (isSelfPlayerTurn) {
                        restartSelfTimer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onlineEventRetireCoin(final boolean hasCut, GameData.CoinType coinTypeRetired) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject messageObject = new JSONObject();
                    // Each own move takes the next shared id before publishing, so receivers
                    // replay it right after the previous move. The id is used up even when the
                    // message is only queued while offline.
                    messageObject.put("messageId", ++messageId);
                    Log.d("WHILOGS", "Pushing Message: " + messageId);
                    messageObject.put("room", roomNo);
                    messageObject.put("hasCut", hasCut);
                    if (networkHandler.isPusherConnected()) {
                        networkHandler.publishCoinRetireEvent(messageObject);
                    } else {
                        outboundMessageQueue.add(messageObject.put("type", 3));
                    }
                    // The local player acted, so the idle timer stops until the game asks for the
                    // next action.
                    turnOffSelfTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onlineEventCoinIsChosen(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("messageId", ++messageId);
                    Log.d("WHILOGS", "Pushing Message: " + messageId);
                    messageObject.put("room", roomNo);
                    messageObject.put("position", position);
                    if (networkHandler.isPusherConnected()) {
                        networkHandler.publishCoinSelectEvent(messageObject);
                    } else {
                        outboundMessageQueue.add(messageObject.put("type", 2));
                    }
                    turnOffSelfTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onlineEventDiceIsThrown(final int diceNumber, final float startPointX, final float startPointY, final float endPointX, final float endPointY) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("messageId", ++messageId);
                    Log.d("WHILOGS", "Pushing Message: " + messageId);
                    messageObject.put("room", roomNo);
                    messageObject.put("diceResult", diceNumber);
                    // Coordinates are sent as percentages of this screen, so devices with other
                    // screen sizes can map them back to their own pixels.
                    messageObject.put("startPointX", startPointX * widthRatio);
                    messageObject.put("startPointY", startPointY * heightRatio);
                    messageObject.put("endPointX", endPointX * widthRatio);
                    messageObject.put("endPointY", endPointY * heightRatio);

                    if (networkHandler.isPusherConnected()) {
                        networkHandler.publishDiceThrownEvent(messageObject);
                    } else {
                        // While offline the dice message keeps its id and coordinates and is
                        // queued with type 1 for replay on reconnection.
                        outboundMessageQueue.add(messageObject.put("type", 1));
                    }
                    turnOffSelfTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showChatDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chat dialog is shown through runOnUiThread, as dialogs must be shown on the
                // main thread.
                chatPopup.show();
            }
        });
    }

    @Override
    public void selfPlayerToRollDice() {
        // Each prompt for the local player to act starts a fresh 90-second idle window.
        restartSelfTimer();
    }

    @Override
    public void selfPlayerToChooseCoin() {
        restartSelfTimer();
    }

    @Override
    public void selfPlayerToCutCoin() {
        restartSelfTimer();
    }

    @Override
    public void guestToRollDice(GameData.CoinType coinType) {
        // The colour now awaited is remembered for timeout handling and chat matching, then its
        // 90-second timer starts.
        currentOpponentCoinType = coinType;
        restartOppoTimer();
    }

    @Override
    public void guestToChooseCoin(GameData.CoinType coinType, List<Integer> coinIndices, int[] possibleMoves) {
        currentOpponentCoinType = coinType;
        restartOppoTimer();
    }

    @Override
    public void guestToRetireCoin(GameData.CoinType towards, GameData.CoinType coinMoved) {
        // For a retire, the colour that must act is the one the coin moves towards, not the one
        // whose coin moved.
        currentOpponentCoinType = towards;
        restartOppoTimer();
    }

    /** Private methods */

    private void publishChatData(final JSONObject messageObject) {
        // Chat goes out at once when connected, and otherwise joins the outbound queue with type
        // 4. Sending during the own turn restarts the self timer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkHandler.isPusherConnected()) {
                    networkHandler.publishChatEvent(messageObject);
                } else {
                    try {
                        outboundMessageQueue.add(messageObject.put("type", 4));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                if (isSelfPlayerTurn) {
                    restartSelfTimer();
                }
            }
        });
    }

    /** End Private methods */

    /** Other game related callbacks */

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The sound dialog lists "Turn Off" then "Turn On", so index 1 enables sound and any other
        // index disables it.
        ludoGame.data.isSoundEnabled = (which == 1);
    }

    /** Options  menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appcontextmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The more menu opens a store search. The sound option shows a two-item chooser whose
        // clicks reach onClick above.
        switch (item.getItemId()) {
            case R.id.moreMenu:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example+Developer"));
                startActivity(intent);
                break;
            case R.id.soundOption:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Set Sound Mode");
                String[] vibrateOptions = {"Turn Off", "Turn On"};
                builder.setItems(vibrateOptions, this);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving here writes pending dice stats whenever the activity leaves the foreground.
        saveDiceOutcomesStatsData();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        /** Back pressed as user selected action*/
        saveDiceOutcomesStatsData();
        // Back closes the chat popup first, then the stats popup. Only after that does it leave
        // when the game is over, or hand control to the game otherwise.
        if (chatPopup != null && chatPopup.isShowing()) {
            chatPopup.dismiss();
        } else if (statsPopup != null && statsPopup.isShowing()) {
            statsPopup.dismiss();
            // handleShowStats builds a new stats popup each time, so the old reference is dropped.
            statsPopup = null;
        } else {
            if (ludoGame.isGameOver()) {
                handleUserExit();
            } else {
                ludoGame.backPressedByUser();
            }
        }
    }

    /** private methods */

    private void setActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The full-screen flag is set and the force-not-fullscreen flag cleared, so the game view
        // covers the status bar area.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private int roomNo;
    private int totalPlayers;

    private List<AnonymousPlayer> matchPlayers;

    private List<JSONObject> outboundMessageQueue;

    /**
     * Builds a six-digit room number with a non-zero first digit, giving 100000 to 999999, as
     * libGDX MathUtils.random(int, int) includes both bounds.
     */
    private int generateMatchNo() {
        StringBuffer matchName = new StringBuffer();
        matchName.append(MathUtils.random(1, 9));
        matchName.append(MathUtils.random(0, 9));
        matchName.append(MathUtils.random(0, 9));
        matchName.append(MathUtils.random(0, 9));
        matchName.append(MathUtils.random(0, 9));
        matchName.append(MathUtils.random(0, 9));
        return Integer.parseInt(matchName.toString());
    }

    /**
     * Restores each colour's name, status and type from the onCreate snapshot and resets its coin
     * indices.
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

    private LudoGame ludoGame;
    private LudoApplication ludoApp;
    private PrivateNetworkHandler networkHandler;
    private int statsTotalPlayersWon; //  Used to form stats data about the match winning sequence

    /**
     * Writes the app's online dice stats only when a throw has happened since the last write.
     */
    public void saveDiceOutcomesStatsData() {
        if (!hasDiceStatsDataSaved) {
            ludoApp.saveDiceOutcomesOnlineStatsData();
            hasDiceStatsDataSaved = true;
        }
    }

    private void handleShowStats() {
        // The popup gets this match's counts, flagged as online according to the game.
        partStatsData.isOnlineMatch = ludoGame.isOnlineMatch;
        statsPopup = new StatsPopup(this, partStatsData);
        statsPopup.show();
    }

    /**
     * User exit: the timers stop and the connection closes before the ad-or-finish step.
     */
    private void handleUserExit() {
        turnOffSelfTimer();
        turnOffOppoTimer();
        networkHandler.closeConnection();
        handleInterstitalAdBeforeExit();
    }

    /**
     * Shows the interstitial only if one has loaded; otherwise nothing happens and the activity
     * stays.
     */
    private void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        hasInterstitalAdShown = true;
                    }
                }
            }
        });
    }

    /**
     * Marks the exit so the ad's close listener finishes the activity. It finishes now if an ad
     * was already shown, none exists or none is loaded; otherwise it shows the loaded ad and lets
     * closing it finish.
     */
    private void handleInterstitalAdBeforeExit() {
        isExitRequested = true;
        if (hasInterstitalAdShown) {
            finish();
        } else {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    hasInterstitalAdShown = true;
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Stops the match before the popup appears. The close button, cancel and OK all lead to the
     * same ad-or-finish exit. The popup and its listeners are set up only while the activity is
     * not finishing.
     */
    private void informUserAndClose(String title, String message) {
        turnOffSelfTimer();
        turnOffOppoTimer();
        networkHandler.closeConnection();

        informClosePopup = new CustomPopup(this, 1);
        informClosePopup.setTitle(title);
        informClosePopup.setMessage(message);

        if (this != null && !isFinishing()) {
            informClosePopup.show();
            informClosePopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    informClosePopup.dismiss();
                    handleInterstitalAdBeforeExit();
                }
            });
            informClosePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    informClosePopup.dismiss();
                    handleInterstitalAdBeforeExit();
                }
            });
            informClosePopup.setPopupButton(0, "OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    informClosePopup.dismiss();
                    handleInterstitalAdBeforeExit();
                }
            });
        }
    }

    /**
     * Clears other popups first: the chat popup is hidden rather than dismissed, and the stats
     * popup is dismissed. The reconnect popup cannot be cancelled; playerReconnected or the end of
     * the attempt loop dismisses it.
     */
    private void informUserForReconnection(String title, String message) {
        if (chatPopup != null && chatPopup.isShowing()) {
            chatPopup.hide();
        } else if (statsPopup != null && statsPopup.isShowing()) {
            statsPopup.dismiss();
        }

        rejoiningPopup = new CustomPopup(this, 0);
        rejoiningPopup.setTitle(title);
        rejoiningPopup.setMessage(message);
        rejoiningPopup.setCancelable(false);

        // The countdown popup is shown only while the activity is not finishing, while the attempt
        // loop runs either way.
        if (this != null && !isFinishing()) {
            rejoiningPopup.show();
        }
    }
    /** End private methods */

    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Close and No both keep playing by passing false to the game, and Yes passes
                // true; promo buttons 0-4 open store pages.
                final ExitPopup exitPopup = new ExitPopup(PrivateRoomActivity.this);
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
                exitPopup.setPromoAppButton(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoAppPressed(4);
                    }
                });
            }
        });
    }

    /**
     * Same slot-to-store-page and analytics mapping as appOptionPressedOnExitPopup.
     */
    private void promoAppPressed(final int appNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                switch (appNo) {
                    case 0:
                        intent.setData(Uri.parse("market://details?id=com.console.apps.coin.matcher"));
                        sendFirebaseEvent("COIN_MATCHER_CLICKED");
                        break;
                    case 1:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.boxfree"));
                        sendFirebaseEvent("BOX_FREE_CLICKED");
                        break;
                    case 2:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        sendFirebaseEvent("CLASSIC_SNAKES_CLICKED");
                        break;
                    case 3:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        sendFirebaseEvent("SNAKES_LADDERS_CLICKED");
                        break;
                    case 4:
                        intent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        sendFirebaseEvent("SPACE_AGE_CLICKED");
                        break;
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Yes and No report the cut choice as true and false; the popup cannot be
                // cancelled, so one of them must be pressed.
                coinCutPopup = new CustomPopup(PrivateRoomActivity.this, 2);
                coinCutPopup.setCancelable(false);
                coinCutPopup.setTitle("Coin Cut");
                coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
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
            }
        });
    }

    @Override
    public void showLastOpponentDropPopup(final int opponentDrops) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The winning score is saved as soon as the popup is built, before either button
                // is pressed, with opponentDrops + 1 passed to the app.
                ludoApp.saveTotalWinsData(opponentDrops+1);
                setGPGSScore();
                saveSelfPlayer();
                lastOppoDropPopup = new CustomPopup(PrivateRoomActivity.this, 2);
                lastOppoDropPopup.setCancelable(false);
                lastOppoDropPopup.setTitle("Opponent Dropped");
                lastOppoDropPopup.setMessage("All your opponents got dropped from match, You will be given the winning score. \nDo you want to continue the same match with Android?");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
                    lastOppoDropPopup.show();
                    lastOppoDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lastOppoDropPopup.dismiss();
                            // Continue plays on against the device and records the local player as
                            // offline in the chat log; Exit passes false and closes any open chat.
                            ludoGame.popupLastOpponentDropPressed(true);
                            chatPopup.queueMessage(new ChatData(networkHandler.selfPlayer.playerName, "[[[ OFFLINE ]]]", "Just now", networkHandler.selfPlayer.avatarURI, true));
                        }
                    });
                    lastOppoDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lastOppoDropPopup.dismiss();
                            ludoGame.popupLastOpponentDropPressed(false);
                            if (chatPopup != null && chatPopup.isShowing()) {
                                chatPopup.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showSelfPlayerDropPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same Continue or Exit choice as the last-opponent popup, but without saving
                // wins.
                selfPlayerDropPopup = new CustomPopup(PrivateRoomActivity.this, 2);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup.setMessage("You are dropped from the match. Do you want to continue the same match with Android?");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
                    selfPlayerDropPopup.show();
                    selfPlayerDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selfPlayerDropPopup.dismiss();
                            ludoGame.popupSelfPlayerDropPressed(true);
                            chatPopup.queueMessage(new ChatData(networkHandler.selfPlayer.playerName, "[[[ OFFLINE ]]]", "Just now", networkHandler.selfPlayer.avatarURI, true));
                        }
                    });
                    selfPlayerDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selfPlayerDropPopup.dismiss();
                            ludoGame.popupSelfPlayerDropPressed(false);
                            if (chatPopup != null && chatPopup.isShowing()) {
                                chatPopup.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showWhichCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Place 1 passes true to the game, and Place 53 passes false.
                whichCoinPopup = new CustomPopup(PrivateRoomActivity.this, 2);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
                    whichCoinPopup.show();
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
            }
        });
    }

    @Override
    public void showCannotMoveCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A single OK button whose press is reported through popupCannotMoveCoinPressed.
                cannotMovePopup = new CustomPopup(PrivateRoomActivity.this, 1);
                cannotMovePopup.setCancelable(false);
                cannotMovePopup.setTitle("Cannot Move");
                cannotMovePopup.setMessage("You cannot move the selected coin, choose some other coin please.");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
                    cannotMovePopup.show();
                    cannotMovePopup.setPopupButton(0, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cannotMovePopup.dismiss();
                            ludoGame.popupCannotMoveCoinPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showCannotEnterPopup(final boolean hasChoices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Two buttons when there are choices (Continue passes false, Cancel passes true);
                // otherwise a single OK passes true.
                cannotEnterPopup = new CustomPopup(PrivateRoomActivity.this, ((hasChoices)? 2: 1));
                cannotEnterPopup.setCancelable(false);
                cannotEnterPopup.setTitle("Cannot Enter");
                cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");
                if (PrivateRoomActivity.this != null && !isFinishing()) {
                    cannotEnterPopup.show();
                    if (hasChoices) {
                        cannotEnterPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cannotEnterPopup.dismiss();
                                ludoGame.popupCannotEnterPressed(false);
                            }
                        });
                        cannotEnterPopup.setPopupButton(1, "Cancel", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cannotEnterPopup.dismiss();
                                ludoGame.popupCannotEnterPressed(true);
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
            }
        });
    }

    /** Chat popup callbacks */

    @Override
    public void chatCloseButtonPressed(ChatPopup chatPopup) {
        // Closing the chat sets every stored message's time label to "Few mins ago".
        chatPopup.dismiss();
        for (ChatData chat: chats) {
            chat.time = "Few mins ago";
        }
    }

    @Override
    public void chatMessageSent(final ArrayList<Boolean> checkedPositions, final String message, int messageIndex) {
        // The own message appears locally at once, before any truncation or recipient check.
        chatPopup.queueMessage(new ChatData(networkHandler.selfPlayer.playerName, message, "Just now", networkHandler.selfPlayer.avatarURI, true));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String chatMessage = message;
                    // Messages longer than 512 characters are cut to 512 plus "...", so at most
                    // 515 characters follow the name prefix.
                    if (message.length() > 512) {
                        chatMessage = message.substring(0, 512)+"...";
                    }
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("message", networkHandler.selfPlayer.playerName + ": " + chatMessage);
                    messageObject.put("playerId", networkHandler.selfPlayer.objectID);
                    JSONArray recipientIds = new JSONArray();
                    // Opponents are listed in seat order without the local player, the same order
                    // used for chatPopup.init, so checkbox i maps to the i-th opponent. Tagged
                    // players who are disconnected are left out of the recipients.
                    List<AnonymousPlayer> randomMatchPlayers = new ArrayList<>();
                    for (AnonymousPlayer matchPlayer: matchPlayers) {
                        if (!matchPlayer.objectID.equals(networkHandler.selfPlayer.objectID)) {
                            randomMatchPlayers.add(matchPlayer);
                        }
                    }
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        boolean isThisPlayerTagged = checkedPositions.get(i);
                        if (isThisPlayerTagged && randomMatchPlayers.get(i).isConnected) {
                            recipientIds.put(randomMatchPlayers.get(i).objectID);
                        }
                    }
                    messageObject.put("recipients", recipientIds);
                    publishChatData(messageObject);
                    if (isSelfPlayerTurn) {
                        restartSelfTimer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /** End Chat popup callbacks */
}
