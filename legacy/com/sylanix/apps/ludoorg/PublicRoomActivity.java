/*
 * Runs a LibGDX Ludo match inside an Android activity in which the local player faces simulated
 * opponents whose turns are driven from this class. The game calls a guestTo* callback, which
 * schedules a delayed ServerAsyncTask; on an HTTP 200 the task calls diceRolled, coinChosen or
 * coinRetired, and these decide the move and hand it back to LudoGame. Setup runs in stages:
 * onCreate builds the game and the ads, the game's screenDimensionsSet opens the lounge activity,
 * and the player list in its result feeds startMatch, which seats everyone by colour. The
 * guestPlayers list, currentGuestCoinType and lastQueuedTask are shared between the callbacks and
 * the delayed tasks, so each guest action overwrites the state that the next task reads. Idle
 * detection for the local player uses one Runnable that is posted on the handler and cancelled by
 * every self action, and results are written to the application's stats, preferences, an upload
 * task and Play Games.
 */
package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOSaveScoreAsyncTask;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.GameConstants;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicRoomActivity extends AndroidApplication implements IGameListener,
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener, IChatPopup {

    /**
     * Marker that ServerAsyncTask returns on an HTTP 200; onPostExecute compares against it with
     * equals and treats any other value as a failure.
     */
    private static String SUCCESS = "SUCCESS";
    private static String FAILURE = "FAILURE";
    /**
     * Application object that owns the shared GameData, the stats and the win totals; the game and
     * this activity both read and write through it.
     */
    private LudoApplication ludoApp;
    private LudoGame ludoGame;
    /**
     * Set once an interstitial has been shown, so the exit path shows at most one ad per activity
     * and afterwards finishes directly.
     */
    private boolean hasInterstitalAdShown = false;
    private StatsPopup statsPopup = null;
    /**
     * Request code for the lounge activity; onActivityResult ignores results carrying any other
     * code.
     */
    private int REQUEST_CODE = 99;
    /**
     * Colour of the opponent whose action is pending; the guestTo* callbacks set it and the
     * delayed diceRolled, coinChosen and coinRetired read it, which works because only one guest
     * acts at a time.
     */
    private GameData.CoinType currentGuestCoinType;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Screen size reported by screenDimensionsSet; diceRolled draws its simulated swipe start and
     * end points within this area.
     */
    private float width;
    private float height;
    /**
     * Movable coin indices for the pending guest move, stored by guestToChooseCoin and read later
     * by coinChosen.
     */
    private List<Integer> coinIndices;
    private List<ChatData> chats;
    /**
     * Board positions of the guest's coins, indexed by the values in coinIndices; coinChosen
     * passes one of these positions to the game.
     */
    private int[] coinPositions;
    /**
     * Idle watchdog created in startMatch; when it fires after 30 to 60 seconds without a self
     * action, the local player is disconnected.
     */
    private Runnable selfPlayerMonitor;
    private ChatPopup chatPopup;
    /**
     * Everyone in the match, the local player included. Before startMatch it holds only the local
     * player; afterwards it is rebuilt in seat order green, red, blue, yellow with empty seats
     * skipped.
     */
    private List<GuestPlayer> guestPlayers;
    private CustomPopup coinCutPopup;
    private CustomPopup oppoDropPopup;
    private CustomPopup whichCoinPopup;
    private CustomPopup selfDropPopup;
    private CustomPopup cannotEnterPopup;
    private CustomPopup disconnectPopup;
    private CustomPopup cannotMoveCoinPopup;
    private int totalPlayers;
    /**
     * Consecutive failed server tasks for the current guest action; each guestTo* callback resets
     * it to zero, and serverTaskFailed gives up on the third failure.
     */
    private int serverAttempts = 0;
    /**
     * Set when the signing-certificate check fails; onResume then finishes the activity.
     */
    private boolean hasNotCleared = false;

    /**
     * Snapshot of the seat names, statuses and types, taken after the game is built;
     * copyDuplicateData restores it when the interstitial closes.
     */
    private ShorterGameData duplicateGameData;
    /**
     * Dice counts for this match only; the stats popup shows it, while the lifetime counts go to
     * the application's statsData.
     */
    private PartStatsData partStatsData;
    /**
     * False until the first guest dice roll of the match has run handleMatchStartEvent, so that
     * opening reaction happens only once.
     */
    private boolean hasMatchStartHandled;
    /**
     * Dirty flag for the dice stats: diceIsThrown clears it and saveDiceOutcomesStatsData sets it
     * after writing, so repeated saves without new rolls do nothing.
     */
    private boolean hasDiceStatsDataSaved;
    private AnonymousPlayer selfAnonymousPlayer;
    /**
     * Number of players who have finished so far; playerHasWon uses it to count the match once and
     * to record the local player's placing.
     */
    private int statsTotalPlayersWon;
    /**
     * Kind of the most recent guest action; startServerTask reads it when its delay elapses, not
     * when it is scheduled, and retries reuse it.
     */
    private ServerTask lastQueuedTask;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Making Activity Full-screen
        setActivityWindow();

        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Requested seat count for the lounge; four when the launching intent carries no value.
        totalPlayers = getIntent().getIntExtra("TOTAL_PLAYERS", 4);

        // Preparing Game Data
        ludoApp = (LudoApplication) getApplication();
        // Online data is reset before LudoGame is built because the game is constructed around
        // this same GameData instance.
        ludoApp.resetGameDataForOnlineMatches();

        ludoGame = new LudoGame(ludoApp.gameData, true, this);
        ludoGame.displayMetrics = getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();

        if (ludoApp.getAvatarsPreference()) {
            ludoGame.enableAvatars();
        }

        guestPlayers = new ArrayList<>();

        // The local player must be in guestPlayers before startMatch, which takes it from index 0
        // when seating.
        initializeSelfPlayer();

        // Taken after the game is built so that the snapshot reflects the data the game starts
        // with.
        duplicateGameData = ludoGame.data.getDuplicateData();

        statsTotalPlayersWon = 0;
        partStatsData = new PartStatsData();
        hasDiceStatsDataSaved = false;

        chats = new ArrayList<>();

        chatPopup = new ChatPopup(this, this, chats, true);
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the chat from outside the popup goes through the same dismiss call as
                // the close button.
                chatPopup.dismiss();
            }
        });

        // Preparing LibGDX and AdView
        RelativeLayout gameLayout = new RelativeLayout(this);
        // The LibGDX view is added first, so the banner added by createAdView is drawn above it in
        // the RelativeLayout.
        gameLayout.addView(initializeForView(ludoGame));
        createAdView(gameLayout);
        createInterstitial();
        setContentView(gameLayout);

        // When Play Games is signed in, the stored win total is replaced by the leaderboard score
        // as soon as that result arrives.
        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()) {
            loadCurrentPlayerLeaderBoardScore();
        }

        // Compares the app's signing-certificate fingerprint with a fixed value; on a mismatch it
        // logs an analytics event, opens the store listing and marks the activity so that onResume
        // closes it.
        if (!ludoApp.getSHA1Certificate().equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")) {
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

        // onResume also runs right after onCreate, so a failed certificate check closes this
        // screen once the store page has been launched.
        if (hasNotCleared) {
            finish();
        }
    }

    private void setActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Logs a SELECT_CONTENT analytics event with the given key as its content type; every
     * analytics call in this class goes through here.
     */
    private void sendFirebaseEvent(String key) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, key);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Adds a smart banner anchored to the bottom-right corner and tints its background to match
     * the board; a board type outside the three cases leaves the default background.
     */
    private void createAdView(RelativeLayout gameLayout) {
        // Preparing Ad View
        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        gameLayout.addView(adView, adParams);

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
     * Loads one interstitial at start-up. Its close listener restores the seat data from the
     * snapshot and finishes the activity unless the game is over, which is how the exit path
     * finishes after showing an ad.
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
                copyDuplicateData();
                if (!ludoGame.isGameOver()) {
                    finish();
                }
            }
        });
    }

    /**
     * Copies the stored anonymous profile into a GuestPlayer flagged as the local player and adds
     * it to guestPlayers; startMatch later looks it up at index 0.
     */
    private void initializeSelfPlayer() {
        GuestPlayer selfPlayer = new GuestPlayer();
        selfAnonymousPlayer = ludoApp.fetchAnonymousPlayer();

        selfPlayer.id = selfAnonymousPlayer.objectID;
        selfPlayer.name = selfAnonymousPlayer.playerName;
        selfPlayer.country = selfAnonymousPlayer.countryID;
        selfPlayer.internal = selfAnonymousPlayer.type;
        selfPlayer.totalWins = selfAnonymousPlayer.totalWins;
        selfPlayer.profileId = selfAnonymousPlayer.profileID;
        selfPlayer.profileURI = selfAnonymousPlayer.profileURI;

        selfPlayer.isSelfPlayer = true;

        guestPlayers.add(selfPlayer);
    }

    /**
     * Reads the all-time public leaderboard score and, when the status is OK and a score exists,
     * overwrites the local win total with it, cast from long to int.
     */
    private void loadCurrentPlayerLeaderBoardScore() {
        Games.Leaderboards
                .loadCurrentPlayerLeaderboardScore(ludoApp.gpgsHelper.getApiClient(), getString(R.string.leaderboard_main),
                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                        LeaderboardVariant.COLLECTION_PUBLIC)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult scoreResult) {

                        if (isScoreResultValid(scoreResult)) {
                            long gpgsPlayerScore = scoreResult.getScore().getRawScore();
                            Log.d("GPGSC", "Fetching and updating leaderboard score: " + gpgsPlayerScore);

                            ludoApp.setTotalWins((int) gpgsPlayerScore);
                            Log.d("GPGSC", "loadCurrentPlayerLeaderBoardScore TotalWins: " + ludoApp.getTotalWins());
                        }
                    }

                    private boolean isScoreResultValid(
                            final Leaderboards.LoadPlayerScoreResult scoreResult) {
                        return scoreResult != null && scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK
                                && scoreResult.getScore() != null;
                    }
                });
    }

    /**
     * Submits the current win total to the leaderboard and increments each of five achievements by
     * one step per call; it does nothing beyond logging when Play Games is not signed in.
     */
    private void setGPGSScore() {
        Log.d("GPGSC", "Setting GPGS Score");

        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()) {
            // The submitted score is the application's running win total, so the total must be
            // updated before this call, as savePlayerScore does.
            Games.Leaderboards.submitScore(ludoApp.gpgsHelper.getApiClient(),
                    getString(R.string.leaderboard_main), ludoApp.getTotalWins());

            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(), getString(R.string.achievement_one), 1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(), getString(R.string.achievement_two), 1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(), getString(R.string.achievement_three), 1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(), getString(R.string.achievement_four), 1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(), getString(R.string.achievement_five), 1);
        } else {
            Log.d("GPGSC", "Not signed-in");
        }
    }

    /**
     * Persists the win total to private preferences, then sends the player id and win total to
     * DOSaveScoreAsyncTask; a JSON error skips only the upload.
     */
    private void saveSelfPlayer() {
        SharedPreferences preferences = getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AppConstants.ANONYM_USER_WINS, ludoApp.getTotalWins());
        editor.apply();

        try {
            JSONObject data = new JSONObject();
            // getSelfPlayer returns null when no local player is in guestPlayers, so this expects
            // the local player to be seated.
            data.put("playerId", getSelfPlayer().id);
            data.put("wins", ludoApp.getTotalWins());
            DOSaveScoreAsyncTask asyncTask = new DOSaveScoreAsyncTask(this);
            asyncTask.execute(data);
        } catch (JSONException e) {
        }
    }

    /**
     * Opens the lounge activity for a result, passing the seat count as MODE and forwarding the
     * filter extras from this activity's own intent unchanged.
     */
    private void gameBoardIsPrepared() {

        Intent intent = new Intent(this, PublicLoungeActivity.class);
        intent.putExtra("MODE", totalPlayers);
        intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
        intent.putExtra("countryId", getIntent().getIntExtra("countryId", 0));
        intent.putExtra("newPlayers", getIntent().getBooleanExtra("newPlayers", false));
        intent.putExtra("topPlayers", getIntent().getBooleanExtra("topPlayers", false));
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String httpResponse = data.getStringExtra("httpResponse");
                Log.d("WHILOGS", "httpResponse: " + httpResponse);

                try {
                    JSONObject responseJSON = new JSONObject(httpResponse);
                    JSONArray playersJSON = responseJSON.getJSONArray("players");
                    List<GuestPlayer> oppoPlayers = new ArrayList<GuestPlayer>();

                    // Each array entry is parsed by GuestPlayer.setObject, which stops silently at
                    // the first missing key, so a malformed entry still yields a partly filled
                    // opponent.
                    for (int i = 0; i < playersJSON.length(); i++) {
                        GuestPlayer guestPlayer = new GuestPlayer();
                        guestPlayer.setObject(playersJSON.getJSONObject(i));
                        oppoPlayers.add(guestPlayer);
                    }

                    startMatch(oppoPlayers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                finish();
            }
        }
    }

    /**
     * Seats the local player and one to three opponents on colours at random, records the
     * opponents, rebuilds guestPlayers in seat order and starts the match with green to move. With
     * three opponents the local player lands on each colour with chance 1/4; greenPlayer must end
     * up non-null for the final check.
     */
    private void startMatch(List<GuestPlayer> oppoPlayers) {

        // Coin indices are reset both before and after the seats are assigned, so no coins from an
        // earlier match carry over.
        ludoApp.resetGameCoinIndices();
        GuestPlayer greenPlayer = null, redPlayer = null, bluePlayer = null, yellowPlayer = null;

        switch (oppoPlayers.size()) {
            // Two-player match uses the opposite corners green and blue, and a coin flip decides
            // which one is the local player.
            case 1:
                boolean rndVal = MathUtils.randomBoolean();
                if (rndVal) {
                    greenPlayer = guestPlayers.get(0);
                    bluePlayer = oppoPlayers.get(0);
                } else {
                    bluePlayer = guestPlayers.get(0);
                    greenPlayer = oppoPlayers.get(0);
                }
                break;
            case 2:
                // Three players: the coin flip picks the seat set green, blue, yellow or green,
                // red, blue, and rndIndx, from 0 to 2 inclusive, picks the local player's slot
                // within that set.
                int rndIndx = MathUtils.random(0, 2);
                rndVal = MathUtils.randomBoolean();

                if (rndVal) {
                    switch (rndIndx) {
                        case 0:
                            greenPlayer = guestPlayers.get(0);
                            bluePlayer = oppoPlayers.get(0);
                            yellowPlayer = oppoPlayers.get(1);
                            break;
                        case 1:
                            greenPlayer = oppoPlayers.get(0);
                            bluePlayer = guestPlayers.get(0);
                            yellowPlayer = oppoPlayers.get(1);
                            break;
                        case 2:
                            greenPlayer = oppoPlayers.get(0);
                            bluePlayer = oppoPlayers.get(1);
                            yellowPlayer = guestPlayers.get(0);
                            break;
                    }
                } else {
                    switch (rndIndx) {
                        case 0:
                            greenPlayer = guestPlayers.get(0);
                            redPlayer = oppoPlayers.get(0);
                            bluePlayer = oppoPlayers.get(1);
                            break;
                        case 1:
                            greenPlayer = oppoPlayers.get(0);
                            redPlayer = guestPlayers.get(0);
                            bluePlayer = oppoPlayers.get(1);
                            break;
                        case 2:
                            greenPlayer = oppoPlayers.get(0);
                            redPlayer = oppoPlayers.get(1);
                            bluePlayer = guestPlayers.get(0);
                            break;
                    }
                }
                break;
            case 3:
                // Four players fill every colour; MathUtils.random(0, 3) is inclusive at both
                // ends, so each of the four cases can occur.
                rndIndx = MathUtils.random(0, 3);

                switch (rndIndx) {
                    case 0:
                        greenPlayer = guestPlayers.get(0);
                        redPlayer = oppoPlayers.get(0);
                        bluePlayer = oppoPlayers.get(1);
                        yellowPlayer = oppoPlayers.get(2);
                        break;
                    case 1:
                        greenPlayer = oppoPlayers.get(0);
                        redPlayer = guestPlayers.get(0);
                        bluePlayer = oppoPlayers.get(1);
                        yellowPlayer = oppoPlayers.get(2);
                        break;
                    case 2:
                        greenPlayer = oppoPlayers.get(0);
                        redPlayer = oppoPlayers.get(1);
                        bluePlayer = guestPlayers.get(0);
                        yellowPlayer = oppoPlayers.get(2);
                        break;
                    case 3:
                        greenPlayer = oppoPlayers.get(0);
                        redPlayer = oppoPlayers.get(1);
                        bluePlayer = oppoPlayers.get(2);
                        yellowPlayer = guestPlayers.get(0);
                        break;
                }
                // Only matches with three opponents are recorded as four-player public games.
                ludoApp.setPublic4PlayersPlayed();
                break;
        }

        // Each opponent is added to the anonymous profile's opponent history, and the four save
        // calls below then persist the ids, names, avatars and flags from that history.
        for (GuestPlayer oppoPlayer : oppoPlayers) {
            selfAnonymousPlayer.addOpponentPlayer(oppoPlayer.id, oppoPlayer.name,
                    String.valueOf(oppoPlayer.profileId), String.valueOf(oppoPlayer.country));
        }

        ludoApp.saveOpponentIDs(selfAnonymousPlayer.getOpponentIDs());
        ludoApp.saveOpponentNames(selfAnonymousPlayer.getOpponentNames());
        ludoApp.saveOpponentProfiles(selfAnonymousPlayer.getOpponentAvatars());
        ludoApp.saveOpponentFlags(selfAnonymousPlayer.getOpponentFlags());

        // guestPlayers is emptied and refilled by handleGuestPlayer in colour order, so seat
        // order, not join order, decides later scans such as getLowScorePlayer and the
        // first-responder search in chatMessageSent.
        guestPlayers.clear();

        handleGuestPlayer(greenPlayer, GameData.CoinType.GREEN, ludoApp.gameData.greenPlayerData);
        handleGuestPlayer(redPlayer, GameData.CoinType.RED, ludoApp.gameData.redPlayerData);
        handleGuestPlayer(bluePlayer, GameData.CoinType.BLUE, ludoApp.gameData.bluePlayerData);
        handleGuestPlayer(yellowPlayer, GameData.CoinType.YELLOW, ludoApp.gameData.yellowPlayerData);

        GuestPlayer opponentPlayer1 = null;
        GuestPlayer opponentPlayer2 = null;
        GuestPlayer opponentPlayer3 = null;

        // Collects the opponents in seat order into up to three slots; the local player is
        // skipped, so with three opponents all slots are filled.
        for (GuestPlayer guestPlayer : guestPlayers) {

            if (!guestPlayer.isSelfPlayer) {
                if (opponentPlayer1 == null) {
                    opponentPlayer1 = guestPlayer;
                } else if (opponentPlayer2 == null) {
                    opponentPlayer2 = guestPlayer;
                } else if (opponentPlayer3 == null) {
                    opponentPlayer3 = guestPlayer;
                }
            }
        }

        // The size counts the local player too, so 2, 3 and 4 mean one, two and three opponents;
        // unused chat slots are passed as an empty name with colour -1.
        switch (guestPlayers.size()) {
            case 2:
                chatPopup.init(opponentPlayer1.name, opponentPlayer1.coinType.getValue(),
                        "", -1, "", -1);
                break;
            case 3:
                chatPopup.init(opponentPlayer1.name, opponentPlayer1.coinType.getValue(),
                        opponentPlayer2.name, opponentPlayer2.coinType.getValue(),
                        "", -1);
                break;
            case 4:
                chatPopup.init(opponentPlayer1.name, opponentPlayer1.coinType.getValue(),
                        opponentPlayer2.name, opponentPlayer2.coinType.getValue(),
                        opponentPlayer3.name, opponentPlayer3.coinType.getValue());
                break;
        }

        ludoApp.resetGameCoinIndices();

        // Green always moves first, which is why the idle watchdog starts here only when the local
        // player sits on green.
        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();
        hasMatchStartHandled = false;

        // One Runnable instance is kept so that cancelTimerForSelfPlayer can remove exactly the
        // posts made by startTimerForSelfPlayer.
        selfPlayerMonitor = new Runnable() {
            @Override
            public void run() {
                disconnectSelfPlayer();
            }
        };

        if (greenPlayer.isSelfPlayer) {
            startTimerForSelfPlayer();
        }
    }

    /**
     * Fills one colour's PlayerData: a seated player gets an avatar, a colour, a random
     * coin-choosing profile and a SELF or OPPONENT status and joins guestPlayers; an empty seat is
     * marked NOT_PLAYING with a null avatar so the game keeps one avatar slot per colour.
     */
    private void handleGuestPlayer(GuestPlayer guestPlayer, GameData.CoinType coinType, PlayerData playerData) {
        playerData.resetCoinIndices();

        if (guestPlayer != null) {
            // A positive profileId selects a built-in avatar; zero or less falls back to the
            // player's profile URI through the application's image lookup.
            if (guestPlayer.profileId > 0) {
                guestPlayer.avatarURI = ludoApp.getAvatarImageURI(guestPlayer.profileId);
            } else {
                guestPlayer.avatarURI = ludoApp.getFacebookProfileImageURI(guestPlayer.profileURI);
            }
            guestPlayer.coinType = coinType;

            // The profile is drawn for the local player too, but it only matters for opponents
            // because only their moves pass through coinChosen.
            guestPlayer.setRandomProfile();
            playerData.setData(guestPlayer.name, GameData.PlayerType.PLAYER,
                    (guestPlayer.isSelfPlayer) ? GameData.PlayerStatus.SELF : GameData.PlayerStatus.OPPONENT,
                    guestPlayer.avatarURI);
            guestPlayers.add(guestPlayer);
            ludoGame.addAvatar(guestPlayer.avatarURI, ludoApp.getFlagImageURI(guestPlayer.country));

        } else {
            playerData.setData("", GameData.PlayerType.NONE, GameData.PlayerStatus.NOT_PLAYING, "");
            ludoGame.addAvatar(null, null);
        }
    }

    /**
     * Picks a dice value from 1 to 6, updates the guest's frustration, and feeds the game a
     * simulated swipe whose length depends on the guest's mood.
     */
    private void diceRolled() {
        int diceResult = MathUtils.random(1, 6);

        GuestPlayer guestPlayer = getGuestPlayer(currentGuestCoinType);

        // The counter holds consecutive rolls that moved nothing; any roll that can move a coin
        // clears it.
        if (ludoGame.canMoveCoinsForDiceResult(diceResult)) {
            guestPlayer.timesDiceThrownWithNoCoinMove = 0;
        } else {
            guestPlayer.timesDiceThrownWithNoCoinMove++;

            // The threshold is redrawn from 5 to 10 on every roll and a coin flip must also pass,
            // so anger arrives after an unpredictable streak; for example, a 7th blocked roll
            // against a threshold of 6 has a 1/2 chance.
            if (guestPlayer.timesDiceThrownWithNoCoinMove > MathUtils.random(5, 10) && MathUtils.randomBoolean()) {
                guestPlayer.moveToAngryMood();
            }
        }

        float touchFactor;

        // touchFactor scales how far the swipe end may fall from its start: 0.5 when angry, 0.05
        // half the time for a dice-touch player, otherwise 0.25.
        if (guestPlayer.isInAngryMood) {
            touchFactor = 0.5f;
        } else if (guestPlayer.isDiceTouchGuy && MathUtils.randomBoolean()) {
            touchFactor = 0.05f;
        } else {
            touchFactor = 0.25f;
        }

        float diceStartX = MathUtils.random(0, width);
        // For example, width 1000, factor 0.25 and start x 400 give an end x drawn from 150 to
        // 650; the same rule applies on the y axis.
        float diceEndX = MathUtils.random(diceStartX - touchFactor * width, diceStartX + touchFactor * width);

        float diceStartY = MathUtils.random(0, height);
        float diceEndY = MathUtils.random(diceStartY - touchFactor * height, diceStartY + touchFactor * height);

        ludoGame.diceIsThrown(diceResult, diceStartX, diceStartY, diceEndX, diceEndY);

        // Rolling the game's magic number calms the guest, and with chance 1/10 a HAPPY emoticon
        // follows after 2 to 5 seconds.
        if (diceResult == ludoGame.data.magicDiceNo) {
            guestPlayer.moveToNormalMood();

            if (MathUtils.random(0, 9) == 0) {
                changeEmoticon(currentGuestCoinType, GameEmoticon.Emotion.HAPPY, 2000, 5000);
            }
        }
    }

    /**
     * Chooses which coin the pending guest moves according to its current profile, then passes
     * that coin's board position to the game. coinIndices must be non-empty, because every
     * fallback picks a random entry from it.
     */
    private void coinChosen() {

        int pos = -1;
        GuestPlayer guestPlayer = getGuestPlayer(currentGuestCoinType);

        switch (guestPlayer.profile) {
            case A:
                // The game's helpers return a coin index, or a negative value when nothing fits,
                // so each profile tries its rules in order and falls back to a random movable
                // coin.
                pos = ludoGame.isThereOpponentCoinsToCut(coinIndices);
                if (pos < 0) {
                    pos = coinIndices.get(MathUtils.random(0, coinIndices.size()-1));
                }
                break;

            case B:
                pos = ludoGame.isThereOpponentCoinsToCut(coinIndices);
                if (pos < 0) {
                    int maxCoinIndex = -1;

                    // Looks for the movable coin with the largest position below
                    // HOUSE_ENTRY_POSITION.
                    for (int i : coinIndices) {
                        // Example: movable indices 0 and 2 at positions 10 and 30, both short of
                        // the house entry, give index 2; coins at or past the entry are never
                        // chosen by this rule.
                        if (coinPositions[i] < GameConstants.HOUSE_ENTRY_POSITION &&
                                (maxCoinIndex < 0 || coinPositions[i] > coinPositions[maxCoinIndex])) {
                            maxCoinIndex = i;
                        }
                    }

                    // No such coin falls back to a random choice.
                    pos = maxCoinIndex;

                    if (pos < 0) {
                        pos = coinIndices.get(MathUtils.random(0, coinIndices.size()-1));
                    }
                }
                break;

            case C:
                pos = ludoGame.isThereOpponentCoinsToCut(coinIndices);

                if (pos < 0) {
                    int minCoinIndex = -1;

                    for (int i : coinIndices) {
                        // Picks the movable coin with the smallest position, keeping the first one
                        // found on ties.
                        if (minCoinIndex < 0 || coinPositions[i] < coinPositions[minCoinIndex]) {
                            minCoinIndex = i;
                        }
                    }

                    pos = minCoinIndex;

                    if (pos < 0) {
                        pos = coinIndices.get(MathUtils.random(0, coinIndices.size()-1));
                    }
                }
                break;

            case E:
                // Unlike the other profiles this one never checks for a cut first; it protects a
                // threatened coin before anything else.
                pos = ludoGame.isThereAnyCoinsInDanger(coinIndices);
                if (pos < 0) {
                    pos = ludoGame.isThereAnyCoinsToMoveToMountains(coinIndices);

                    if (pos < 0) {
                        pos = ludoGame.isThereAnyCoinToLaunch(coinIndices);

                        if (pos < 0) {
                            pos = coinIndices.get(MathUtils.random(0, coinIndices.size()-1));
                        }
                    }
                }
                break;

            case D:
                pos = ludoGame.isThereOpponentCoinsToCut(coinIndices);
                if (pos < 0) {
                    pos = ludoGame.isThereAnyCoinsInDanger(coinIndices);
                    if (pos < 0) {
                        pos = ludoGame.isThereAnyCoinToLaunch(coinIndices);

                        if (pos < 0) {
                            pos = ludoGame.isThereAnyCoinsToMoveToMountains(coinIndices);

                            if (pos < 0) {
                                pos = coinIndices.get(MathUtils.random(0, coinIndices.size()-1));
                            }
                        }
                    }
                }
                break;
        }

        // Any index outside coinPositions, including -1, falls back to a random movable coin
        // instead of failing.
        if (pos >=0 && pos < coinPositions.length) {
            ludoGame.coinIsChosen(coinPositions[pos]);
        } else {
            ludoGame.coinIsChosen(coinPositions[coinIndices.get(MathUtils.random(0, coinIndices.size()-1))]);
        }
    }

    /**
     * Completes a guest retire move: with chance 5/6 it is reported as a cut, the guest calms
     * down, and it may react with an emoticon (chance 1/5) or a chat message (chance 1/9).
     */
    private void coinRetired() {

        boolean hasCut = MathUtils.random(0, 5) > 0;
        ludoGame.retireCoin(hasCut);

        GuestPlayer guestPlayer = getGuestPlayer(currentGuestCoinType);
        guestPlayer.moveToNormalMood();

        if (MathUtils.random(0, 4) == 0) {
            changeEmoticon(currentGuestCoinType,
                    ((hasCut) ? GameEmoticon.Emotion.HAPPY : GameEmoticon.Emotion.BAD),
                    2000, 8000);
        }

        // Message numbers index the chat_messages string array; a cut chooses among six entries, a
        // non-cut among three.
        if (MathUtils.random(0, 8) == 4) {
            if (hasCut) {
                int i = MathUtils.random(0, 5);
                switch (i) {
                    case 0:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 4, -1, -1);
                        break;
                    case 1:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 8, 4, -1);
                        break;
                    case 2:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 14, -1, -1);
                        break;
                    case 3:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 18, -1, -1);
                        break;
                    case 4:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 22, -1, -1);
                        break;
                    case 5:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 23, -1, -1);
                        break;
                }
            } else {
                int i = MathUtils.random(0, 2);
                switch (i) {
                    case 0:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 12, -1, -1);
                        break;
                    case 1:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 3, -1, -1);
                        break;
                    case 2:
                        sendChatMessageToSelfPlayer(currentGuestCoinType, 5, -1, -1);
                        break;
                }
            }
        }
    }

    /**
     * Sets a player's emoticon after a random delay between durationStart and durationEnd
     * milliseconds; the guest's stored emotion changes only when the delay ends, so
     * deEmoteGuestPlayerForRandom sees the old value until then.
     */
    private void changeEmoticon(final GameData.CoinType playerCoinType, final GameEmoticon.Emotion emotion, int durationStart, int durationEnd) {

        Log.d("WHILOGS", "changeEmoticon called for [" + playerCoinType + "] with [" + emotion + "]!..");

        // Posting from the UI thread lets this be called from the game's rendering thread as well.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PublicRoomActivity.this.getGuestPlayer(playerCoinType).emotion = emotion;
                        ludoGame.emoticonsChosen(playerCoinType.getValue(), emotion.getValue());
                    }
                }, MathUtils.random(durationStart, durationEnd));
            }
        });
    }

    /**
     * Scores the players who are still in the game and, when the gap between the best and the
     * worst is large and the worst is an opponent, may drop that opponent. Each else-if branch
     * draws its own number, so a gap above 90 gets up to four chances in one call: 1/16, then
     * 1/31, 1/71 and 1/121.
     */
    private void checkForPlayerDisconnection() {

        float topScore = 0;
        float bottomScore = 0;
        int totalPlayersPlaying = 0;

        for (GuestPlayer player : guestPlayers) {
            if (!player.hasPlayerWon) {
                totalPlayersPlaying++;
                player.score = ludoGame.getPlayerScore(player.coinType);

                // A topScore of 0 means no score has been taken yet, so the first non-zero score
                // seeds both bounds.
                if (topScore == 0) {
                    topScore = player.score;
                    bottomScore = player.score;
                } else {
                    if (player.score > topScore) topScore = player.score;
                    if (player.score < bottomScore) bottomScore = player.score;
                }
            }
        }

        GuestPlayer lowScorer = getLowScorePlayer();

        if (!lowScorer.isSelfPlayer) {
            float difference = topScore - bottomScore;

            if (difference > 90 && MathUtils.random(0, 15) == 8) {

                disconnectForPoorPerformance(lowScorer);
            } else if (difference > 80 && MathUtils.random(0, 30) == 15) {

                disconnectForPoorPerformance(lowScorer);
            } else if (difference > 70 && MathUtils.random(0, 70) == 35) {

                disconnectForPoorPerformance(lowScorer);
            } else if (difference > 60 && MathUtils.random(0, 120) == 51) {

                disconnectForPoorPerformance(lowScorer);
            } else if (bottomScore == 0 && difference >= 35 && MathUtils.random(0, 19) == 7) {

                disconnectForPoorPerformance(lowScorer);
            } else if (topScore >= 95 && totalPlayersPlaying == 2 && bottomScore <= 60 && MathUtils.random(0, 21) == 6) {

                disconnectForPoorPerformance(lowScorer);
            }
        }
    }

    /**
     * Starts from the first seated player, even one who has finished, and replaces it only with an
     * unfinished player whose score is strictly lower; ties keep the earlier seat.
     */
    private GuestPlayer getLowScorePlayer() {
        GuestPlayer lowScorer = guestPlayers.get(0);

        for (GuestPlayer guestPlayer : guestPlayers) {
            if (!guestPlayer.hasPlayerWon && guestPlayer.score < lowScorer.score) {
                lowScorer = guestPlayer;
            }
        }

        return lowScorer;
    }

    /**
     * Half the time the drop is silent; otherwise one of seven picks sends zero, one or two chat
     * lines before the drop, with two of the seven also silent.
     */
    private void disconnectForPoorPerformance(GuestPlayer lowScorer) {
        boolean sendMessage = MathUtils.randomBoolean();

        if (sendMessage) {
            disconnectPlayer(lowScorer, -1, -1);
        } else {
            int selectedMessage = MathUtils.random(0, 6);
            switch (selectedMessage) {
                case 0:
                case 1:
                    disconnectPlayer(lowScorer, -1, -1);
                    break;
                case 2:
                    disconnectPlayer(lowScorer, 4, -1);
                    break;
                case 3:
                    disconnectPlayer(lowScorer, 15, -1);
                    break;
                case 4:
                    disconnectPlayer(lowScorer, 15, 2);
                    break;
                case 5:
                    disconnectPlayer(lowScorer, 3, -1);
                    break;
                case 6:
                    disconnectPlayer(lowScorer, 2, -1);
                    break;
            }
        }
    }

    /**
     * Marks the player as finished right away, so later random picks skip it, then after 10 to 20
     * seconds queues the chosen lines and tells the game that this colour's player dropped.
     */
    private void disconnectPlayer(final GuestPlayer guestPlayer, final int messageId1, final int messageId2) {

        final int playerIndex = guestPlayer.coinType.getValue();
        final String[] chatMessages = getResources().getStringArray(R.array.chat_messages);

        guestPlayer.hasPlayerWon = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only positive message ids are queued, and the second is sent only when the first
                // was, so 0 and -1 both mean no message.
                if (messageId1 > 0) {
                    chatPopup.queueMessage(new ChatData(guestPlayer.name, chatMessages[messageId1],
                            "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                    if (messageId2 > 0) {
                        chatPopup.queueMessage(new ChatData(guestPlayer.name, chatMessages[messageId2],
                                "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                    }
                    ludoGame.newMessageHasCome(guestPlayer.coinType);
                }
                ludoGame.opponentPlayerGotDisconnected(playerIndex);
            }
        }, MathUtils.random(10000, 20000));
    }

    /**
     * Retries a failed guest action twice with growing delays, 1 to 2 seconds and then 2 to 3
     * seconds, and on the third failure disconnects the local player. serverAttempts is reset by
     * each new guest action.
     */
    private void serverTaskFailed() {
        Log.d("WHILOGS", "Server Task[" + lastQueuedTask + "] failed..");

        if (lastQueuedTask == ServerTask.ROLL_DICE ||
                lastQueuedTask == ServerTask.COIN_CHOOSE ||
                lastQueuedTask == ServerTask.COIN_RETIRE) {
            serverAttempts++;

            if (serverAttempts == 1) {
                startServerTask(1000, 2000);
            } else if (serverAttempts == 2) {
                startServerTask(2000, 3000);
            } else {
                // Mark self player as disconnected here
                disconnectSelfPlayer();
            }
        }
    }

    /**
     * Marks every player, the local player included, as finished so that no further drops, chats
     * or emoticon replies pick anyone, tells the game, and shows a one-button notice unless the
     * activity is finishing.
     */
    private void disconnectSelfPlayer() {
        for (GuestPlayer guestPlayer : guestPlayers) {
            guestPlayer.hasPlayerWon = true;
        }

        ludoGame.selfPlayerGotDisconnected();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnectPopup = new CustomPopup(PublicRoomActivity.this, 1);
                disconnectPopup.setTitle("You are disconnected");
                disconnectPopup.setMessage("As you are idle for a moment during your turn, you are forced out from the online match.");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    disconnectPopup.show();
                    disconnectPopup.setCloseButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            disconnectPopup.dismiss();
                        }
                    });
                    disconnectPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            disconnectPopup.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Schedules one server task after a random delay between startDuration and endDuration
     * milliseconds; the task kind is read from lastQueuedTask when the delay ends.
     */
    private void startServerTask(int startDuration, int endDuration) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ServerAsyncTask serverAsyncTask = new ServerAsyncTask(lastQueuedTask);
                serverAsyncTask.execute();
            }
        }, MathUtils.random(startDuration, endDuration));
    }

    /**
     * Arms the idle watchdog for 30 to 60 seconds; each self action cancels it through
     * cancelTimerForSelfPlayer.
     */
    private void startTimerForSelfPlayer() {
        handler.postDelayed(selfPlayerMonitor, MathUtils.random(30000, 60000));
    }

    private void cancelTimerForSelfPlayer() {
        // removeCallbacks removes every pending post of this Runnable, so several starts in a row
        // are all cleared by one call.
        handler.removeCallbacks(selfPlayerMonitor);
    }

    /**
     * Sends up to three chat lines from a guest after 2 to 5 seconds; an index of -1 skips that
     * line, other indices refer to the chat_messages array. The guest's message counters change at
     * once, before the delay.
     */
    private void sendChatMessageToSelfPlayer(final GameData.CoinType guestCoinType, final int chatIndex1, final int chatIndex2, final int chatIndex3) {
        final String[] chatMessages = getResources().getStringArray(R.array.chat_messages);
        final GuestPlayer guestPlayer = PublicRoomActivity.this.getGuestPlayer(guestCoinType);

        guestPlayer.totalTimesMessagesSent++;
        guestPlayer.hasSentFirstMessage = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (chatIndex1 > -1) {
                            chatPopup.queueMessage(new ChatData(guestPlayer.name, chatMessages[chatIndex1],
                                    "" + "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                        }
                        if (chatIndex2 > -1) {
                            chatPopup.queueMessage(new ChatData(guestPlayer.name, chatMessages[chatIndex2],
                                    "" + "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                        }
                        if (chatIndex3 > -1) {
                            chatPopup.queueMessage(new ChatData(guestPlayer.name, chatMessages[chatIndex3],
                                    "" + "Just now", guestPlayer.avatarURI, guestPlayer.isSelfPlayer));
                        }
                        ludoGame.newMessageHasCome(guestCoinType);
                    }
                }, MathUtils.random(2000, 5000));
            }
        });
    }

    /**
     * Decides whether an opponent answers a message picked from the chat list: a reply happens
     * only when a draw from 0 to maxPossibility is 0, which is 1/4 with three possible responders,
     * 1/6 with two and 1/8 with one. It returns a chat index, or -1 for no reply or for a message
     * number without a mapped reply.
     */
    private int respondToSelfPlayer(int messageIndex, int totalPlayersCanRespond) {
        int indexToAsk = -1, maxPossibility = 3;

        if (totalPlayersCanRespond == 2) {
            maxPossibility = 5;
        } else if (totalPlayersCanRespond == 1) {
            maxPossibility = 7;
        }

        int botInitialReply = MathUtils.random(0, maxPossibility);

        if (botInitialReply == 0) {
            switch (messageIndex) {
                case 0:
                    indexToAsk = getRandomValue(new int[]{0, 1});
                    break;
                case 1:
                    indexToAsk = getRandomValue(new int[]{0, 1, 2, 3});
                    break;
                case 2:
                    indexToAsk = getRandomValue(new int[]{1, 2, 3});
                    break;
                case 3:
                    indexToAsk = getRandomValue(new int[]{2, 3});
                    break;
                case 4:
                    indexToAsk = getRandomValue(new int[]{5, 12, 13, 14, 18, 20});
                    break;
                case 5:
                case 6:
                    indexToAsk = 2;
                    break;
                case 7:
                    indexToAsk = getRandomValue(new int[]{1, 2, 13, 14});
                    break;
                case 8:
                    indexToAsk = getRandomValue(new int[]{4, 5, 12, 13, 14});
                    break;
                case 9:
                    indexToAsk = 2;
                    break;
                case 11:
                    indexToAsk = getRandomValue(new int[]{2});
                    break;
                case 10:
                    indexToAsk = getRandomValue(new int[]{10, 2});
                    break;
                case 12:
                case 13:
                    indexToAsk = getRandomValue(new int[]{2, 1});
                    break;
                case 14:
                    indexToAsk = getRandomValue(new int[]{3, 4, 5, 6});
                    break;
                case 15:
                    indexToAsk = getRandomValue(new int[]{18, 21, 16, 17});
                    break;
                case 17:
                    indexToAsk = getRandomValue(new int[]{2, 3, 4, 5});
                    break;
                case 18:
                    indexToAsk = getRandomValue(new int[]{2, 3, 4, 5, 6, 14, 19});
                    break;
                case 19:
                    indexToAsk = getRandomValue(new int[]{2, 3, 5, 6});
                    break;
                case 20:
                    indexToAsk = getRandomValue(new int[]{4, 5, 8});
                    break;
                case 21:
                    indexToAsk = getRandomValue(new int[]{2, 4, 5});
                    break;
                case 22:
                case 23:
                    indexToAsk = getRandomValue(new int[]{3, 4, 5, 6});
                    break;
            }
        }

        return indexToAsk;
    }

    /**
     * Returns a uniformly chosen element of a non-empty array.
     */
    private int getRandomValue(int[] indices) {
        int index = MathUtils.random(0, indices.length-1);
        return indices[index];
    }

    @Override
    public void appOptionPressedOnExitPopup(int appIndex) {
        final int appNo = appIndex;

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

                PublicRoomActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void exitPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveDiceOutcomesStatsData();
                handleUserExit();
            }
        });
    }

    @Override
    public void ratingButtonPressed() {
        sendFirebaseEvent("game_screen_rating");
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

    }

    @Override
    public void coinIsRetired(boolean wasSelfTurn) {

    }

    @Override
    public void coinIsMoved(boolean wasSelfTurn) {

    }

    @Override
    public void diceIsThrown(int diceResult, boolean wasSelfTurn) {
        if (wasSelfTurn) {
            switch (diceResult) {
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
            switch (diceResult) {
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
        }

        hasDiceStatsDataSaved = false;
    }

    @Override
    public void screenDimensionsSet(float w, float h) {
        width = w;
        height = h;

        gameBoardIsPrepared();
    }

    @Override
    public void gameOver(GameData gameData) {
        saveDiceOutcomesStatsData();
        ludoApp.saveGameOverData(0);
        Log.d("GPGSC", "gameOver: TotalWins: " + ludoApp.getTotalWins());

        showInterstitialAd();

        if (!ludoGame.isOnlineMatch) {
            savePlayerScore(1);
        }
    }

    @Override
    public void onlinePlayerSelfHasWon(int pendingPlayers) {
        for (GuestPlayer guestPlayer : guestPlayers) {
            if (guestPlayer.isSelfPlayer) {
                guestPlayer.hasPlayerWon = true;
            }
        }

        if (MathUtils.random(0, 5) == 2) {
            GuestPlayer guestPlayer = guestPlayers.get(MathUtils.random(0, guestPlayers.size()-1));

            if (!guestPlayer.isSelfPlayer && !guestPlayer.hasPlayerWon) {
                int messageRandom = MathUtils.random(0, 4);

                switch (messageRandom) {
                    case 0:
                        sendChatMessageToSelfPlayer(guestPlayer.coinType, 12, -1, -1);
                        break;
                    case 1:
                        sendChatMessageToSelfPlayer(guestPlayer.coinType, 13, -1, -1);
                        break;
                    case 2:
                        sendChatMessageToSelfPlayer(guestPlayer.coinType, 7, -1, -1);
                        break;
                    case 3:
                        sendChatMessageToSelfPlayer(guestPlayer.coinType, 3, -1, -1);
                        break;
                    case 4:
                        sendChatMessageToSelfPlayer(guestPlayer.coinType, 2, -1, -1);
                        break;
                }
            }
        }

        savePlayerScore(pendingPlayers);
        cancelTimerForSelfPlayer();
    }

    /**
     * saveTotalWinsData runs first because saveSelfPlayer and setGPGSScore both read the updated
     * win total.
     */
    private void savePlayerScore(int pendingPlayers) {
        ludoApp.saveTotalWinsData(pendingPlayers);
        saveSelfPlayer();
        setGPGSScore();
    }

    @Override
    public void playerHasWon(GameData.CoinType coinType, boolean isAndroid, boolean isOnlineSelf) {

        saveDiceOutcomesStatsData();
        GuestPlayer guestPlayer = getGuestPlayer(coinType);
        guestPlayer.hasPlayerWon = true;

        // The fixed text is added to the chat log as a finish notice from that player.
        chatPopup.queueMessage(new ChatData(guestPlayer.name, "[[[ WON ]]]", "Just now",
                guestPlayer.avatarURI, guestPlayer.isSelfPlayer));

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

            ludoApp.statsData.totalOnlineMatchesPlayed++;
            ludoApp.saveMatchWinningStatsData();
        }

        if (isOnlineSelf) {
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

    @Override
    public void onlineEventEmoticonsChosen(int playerIndex, int emotion) {
        if (emotion < 4 && MathUtils.random(0, 3) == 0) {
            List<GuestPlayer> players = new ArrayList<>();

            for (GuestPlayer guestPlayer : guestPlayers) {
                if (!guestPlayer.isSelfPlayer && !guestPlayer.hasPlayerWon) {
                    players.add(guestPlayer);
                }
            }

            if (players.size() > 0) {
                GuestPlayer respondingPlayer = players.get(MathUtils.random(0, players.size()-1));
                int randomEmoticon = MathUtils.random(0, 3);
                changeEmoticon(respondingPlayer.coinType, GameEmoticon.Emotion.values()[randomEmoticon], 10000, 20000);
            }
        }
    }

    @Override
    public void onlineEventRetireCoin(boolean hasCut, GameData.CoinType retiredCoinType) {
        cancelTimerForSelfPlayer();

        GuestPlayer guestPlayer = getGuestPlayer(retiredCoinType);

        if (MathUtils.randomBoolean()) {
            guestPlayer.moveToAngryMood();
        }

        if (MathUtils.random(0, 4) == 0) {
            // A cut gives ANGRY or SAD with equal chance; otherwise HAPPY.
            changeEmoticon(retiredCoinType,
                    ((hasCut) ? ((MathUtils.randomBoolean()) ? GameEmoticon.Emotion.ANGRY : GameEmoticon.Emotion.SAD) : GameEmoticon.Emotion.HAPPY),
                    2000, 8000);
        }

        if (MathUtils.random(0, 6) == 3) {
            if (hasCut) {
                int i = MathUtils.random(0, 4);
                switch (i) {
                    case 0:
                        sendChatMessageToSelfPlayer(retiredCoinType, 8, -1, -1);
                        break;
                    case 1:
                        sendChatMessageToSelfPlayer(retiredCoinType, 20, -1, -1);
                        break;
                    case 2:
                        sendChatMessageToSelfPlayer(retiredCoinType, 18, -1, -1);
                        break;
                    case 3:
                        sendChatMessageToSelfPlayer(retiredCoinType, 23, -1, -1);
                        break;
                    case 4:
                        sendChatMessageToSelfPlayer(retiredCoinType, 14, -1, -1);
                        break;
                }
            } else {
                int i = MathUtils.random(0, 5);
                switch (i) {
                    case 0:
                        sendChatMessageToSelfPlayer(retiredCoinType, 4, 2, -1);
                        break;
                    case 1:
                        sendChatMessageToSelfPlayer(retiredCoinType, 2, -1, -1);
                        break;
                    case 2:
                        sendChatMessageToSelfPlayer(retiredCoinType, 7, 2, -1);
                        break;
                    case 3:
                        sendChatMessageToSelfPlayer(retiredCoinType, 7, -1, -1);
                        break;
                    case 4:
                        sendChatMessageToSelfPlayer(retiredCoinType, 13, -1, -1);
                        break;
                    case 5:
                        sendChatMessageToSelfPlayer(retiredCoinType, 22, 2, -1);
                        break;
                }
            }
        }
    }

    @Override
    public void onlineEventCoinIsChosen(int coinPosition) {
        cancelTimerForSelfPlayer();
    }

    @Override
    public void onlineEventDiceIsThrown(int diceResult, float startPointX, float startPointY, float endPointX, float endPointY) {
        // A roll by the local player stops the watchdog and, one time in four, runs the drop check
        // on the trailing opponent.
        cancelTimerForSelfPlayer();

        if (MathUtils.random(0, 3) == 2) {
            checkForPlayerDisconnection();
        }
    }

    @Override
    public void showChatDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The chat opens only for an online match, because its players are set up by
                // startMatch.
                if (ludoGame.isOnlineMatch) {
                    chatPopup.show();
                }
            }
        });
    }

    @Override
    public void guestToRollDice(GameData.CoinType guestCoinType) {
        currentGuestCoinType = guestCoinType;
        GuestPlayer guestPlayer = getGuestPlayer(guestCoinType);

        guestPlayer.totalTimesDiceThrown++;

        serverAttempts = 0;
        lastQueuedTask = ServerTask.ROLL_DICE;

        if (guestPlayer.totalTimesDiceThrown < 4) {
            if (totalPlayers == 4) {
                switch (guestPlayer.totalTimesDiceThrown) {
                    case 1:
                        startServerTask(3000, 6000);
                        break;
                    case 2:
                        startServerTask(2000, 5000);
                        break;
                    case 3:
                        startServerTask(1000, 3000);
                        break;
                    default:
                        startServerTaskOnProbableDelay();
                        break;
                }
            } else {
                if (guestPlayer.totalTimesDiceThrown == 1) {
                    startServerTask(2000, 5000);
                } else {
                    startServerTaskOnProbableDelay();
                }
            }
        } else {
            startServerTaskOnProbableDelay();
        }

        if (!hasMatchStartHandled) {
            handleMatchStartEvent(guestCoinType);
        }

        deEmoteGuestPlayerForRandom(guestCoinType);

        // Opponents who have never chatted get a chance to speak at their 20th, 40th, 50th and
        // 60th throws, each with its own odds.
        if (!guestPlayer.hasSentFirstMessage) {
            if (guestPlayer.totalTimesDiceThrown == 20) {
                if (MathUtils.random(0, 5) == 2) {
                    sendChatMessageToSelfPlayer(guestCoinType, 0, -1,-1);
                } else if (MathUtils.random(0, 9) == 4) {
                    sendChatMessageToSelfPlayer(guestCoinType, 23, -1,-1);
                } else if (MathUtils.random(0, 12) == 6) {
                    sendChatMessageToSelfPlayer(guestCoinType, 7, -1,-1);
                }
            } else if (guestPlayer.totalTimesDiceThrown == 40) {
                if (MathUtils.random(0, 9) == 5) {
                    sendChatMessageToSelfPlayer(guestCoinType, 14, -1,-1);
                }
            } else if (guestPlayer.totalTimesDiceThrown == 50) {
                if (MathUtils.random(0, 12) == 5) {
                    sendChatMessageToSelfPlayer(guestCoinType, 9, -1,-1);
                }
            } else if (guestPlayer.totalTimesDiceThrown == 60) {
                if (MathUtils.random(0, 15) == 5) {
                    sendChatMessageToSelfPlayer(guestCoinType, 8, -1,-1);
                }
            }
        }

        // With chance 1/1001 per guest roll, that guest drops out silently.
        if (MathUtils.random(0, 1000) == 500) {
            disconnectPlayer(guestPlayer, -1, -1);
        }
    }

    /**
     * Usual delay is 1 to 2 seconds; with chance 1/6 the upper bound becomes 3 seconds.
     */
    private void startServerTaskOnProbableDelay() {
        if (MathUtils.random(0, 5) == 4) {
            startServerTask(1000, 3000);
        } else {
            startServerTask(1000, 2000);
        }
    }

    @Override
    public void selfPlayerToCutCoin() {
        startTimerForSelfPlayer();
    }

    @Override
    public void selfPlayerToChooseCoin() {
        startTimerForSelfPlayer();
    }

    @Override
    public void selfPlayerToRollDice() {
        startTimerForSelfPlayer();
    }

    @Override
    public void guestToChooseCoin(GameData.CoinType guestCoinType, List<Integer> coinIndices, int[] coinPositions) {
        currentGuestCoinType = guestCoinType;
        this.coinIndices = coinIndices;
        this.coinPositions = coinPositions;
        lastQueuedTask = ServerTask.COIN_CHOOSE;

        serverAttempts = 0;
        startServerTask(500, 3000);
    }

    @Override
    public void guestToRetireCoin(GameData.CoinType guestCoinType, GameData.CoinType oppoCoinType) {
        currentGuestCoinType = guestCoinType;

        GuestPlayer guestPlayer = getGuestPlayer(guestCoinType);
        guestPlayer.moveToNormalMood();

        guestPlayer = getGuestPlayer(oppoCoinType);

        if (!guestPlayer.isSelfPlayer) {
            if (MathUtils.randomBoolean()) {
                guestPlayer.moveToAngryMood();
            }
        }

        lastQueuedTask = ServerTask.COIN_RETIRE;
        serverAttempts = 0;
        startServerTask(500, 3000);
    }

    @Override
    protected void onPause() {
        // Unsaved dice counts are written when the activity leaves the foreground.
        saveDiceOutcomesStatsData();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        saveDiceOutcomesStatsData();

        if (chatPopup != null && chatPopup.isShowing()) {
            chatPopup.dismiss();
        } else if (statsPopup != null && statsPopup.isShowing()) {
            statsPopup.dismiss();
            statsPopup = null;
        } else if (ludoGame.isGameOver()) {
            handleUserExit();
        } else {
            ludoGame.backPressedByUser();
        }
    }

    /**
     * Shows the interstitial on the UI thread only if it has loaded, and marks it shown so the
     * exit path will not show it again.
     */
    private void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    hasInterstitalAdShown = true;
                }
            }
        });
    }

    private void handleShowStats() {
        // The stats popup reads this flag to know which kind of match the counts belong to.
        partStatsData.isOnlineMatch = ludoGame.isOnlineMatch;

        statsPopup = new StatsPopup(this, partStatsData);
        statsPopup.show();
    }

    private void handleUserExit() {
        handleInterstitalAdBeforeExit();
    }

    /**
     * Finishes directly if an ad was already shown or none is loaded; when the ad is shown here,
     * finishing is left to the ad's close listener.
     */
    private void handleInterstitalAdBeforeExit() {
        if (hasInterstitalAdShown) {
            finish();
        } else {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                hasInterstitalAdShown = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Gives a guest that shows a non-neutral emoticon a 1/11 chance per roll of returning to
     * NORMAL after 20 to 50 seconds.
     */
    private void deEmoteGuestPlayerForRandom(GameData.CoinType guestCoinType) {
        GuestPlayer guestPlayer = getGuestPlayer(guestCoinType);

        if (guestPlayer.emotion != GameEmoticon.Emotion.NORMAL) {
            if (MathUtils.random(0, 10) == 0) {
                changeEmoticon(guestCoinType, GameEmoticon.Emotion.NORMAL, 20000, 50000);
            }
        }
    }

    /**
     * First guest roll of the match: with chance 1/6 that guest shows HAPPY, ANGRY or BAD (1/4,
     * 1/4 and 1/2), otherwise ten of the 181 possible draws send an opening chat line.
     */
    private void handleMatchStartEvent(GameData.CoinType guestCoinType) {
        boolean canEmote = (MathUtils.random(0, 5) == 2);

        if (canEmote) {
            int i = MathUtils.random(0, 3);
            GameEmoticon.Emotion emotion;

            if (i == 0) {
                emotion = GameEmoticon.Emotion.HAPPY;
            } else if (i == 1) {
                emotion = GameEmoticon.Emotion.ANGRY;
            } else {
                emotion = GameEmoticon.Emotion.BAD;
            }

            changeEmoticon(guestCoinType, emotion, 10000, 20000);
        } else {
            int i = MathUtils.random(0, 180);

            switch (i) {
                case 10:
                    sendChatMessageToSelfPlayer(guestCoinType, 0, -1, -1);
                    break;
                case 21:
                    sendChatMessageToSelfPlayer(guestCoinType, 1, -1, -1);
                    break;
                case 6:
                    sendChatMessageToSelfPlayer(guestCoinType, 3, -1,-1);
                    break;
                case 54:
                    sendChatMessageToSelfPlayer(guestCoinType, 0, 14, -1);
                    break;
                case 36:
                    sendChatMessageToSelfPlayer(guestCoinType, MathUtils.random(0, 1), MathUtils.random(0, 1), -1);
                    break;
                case 27:
                    sendChatMessageToSelfPlayer(guestCoinType, 23, -1, -1);
                    break;
                case 65:
                    sendChatMessageToSelfPlayer(guestCoinType, 3, 14, -1);
                    break;
                case 83:
                    sendChatMessageToSelfPlayer(guestCoinType, 19, -1, -1);
                    break;
                case 71:
                    sendChatMessageToSelfPlayer(guestCoinType, 18, -1, -1);
                    break;
                case 44:
                    sendChatMessageToSelfPlayer(guestCoinType, 0, 3, -1);
                    break;
            }
        }

        hasMatchStartHandled = true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Item 1 of the sound dialog is the on option, so any other item turns sound off.
        ludoGame.data.isSoundEnabled = (i == 1);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appcontextmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sound item opens a two-choice dialog whose clicks come back to onClick; the more
        // item opens a publisher search in the store.
        switch (item.getItemId()) {
            case R.id.soundOption:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Set Sound Mode");
                String[] vibrateOptions = {"Turn Off", "Turn On"};
                builder.setItems(vibrateOptions, this);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.moreMenu:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Writes the lifetime dice stats only when diceIsThrown has added counts since the last write.
     */
    public void saveDiceOutcomesStatsData() {
        if (!hasDiceStatsDataSaved) {
            ludoApp.saveDiceOutcomesOnlineStatsData();
            hasDiceStatsDataSaved = true;
        }
    }

    /**
     * Finds the player seated on a colour; when none matches it returns a fresh, unattached
     * GuestPlayer, so changes made to it do not reach guestPlayers.
     */
    private GuestPlayer getGuestPlayer(GameData.CoinType playerCoinType) {
        for (GuestPlayer player : guestPlayers) {
            if (player.coinType == playerCoinType) {
                return player;
            }
        }

        return new GuestPlayer();
    }

    /**
     * Restores each colour's name, status and type from the snapshot taken in onCreate and clears
     * its coin indices, undoing the online seat data after the interstitial.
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

    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ExitPopup exitPopup = new ExitPopup(PublicRoomActivity.this);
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
                    public void onClick(View view) {
                        promoAppPressed(0);
                    }
                });

                exitPopup.setPromoAppButton(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promoAppPressed(1);
                    }
                });

                exitPopup.setPromoAppButton(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promoAppPressed(2);
                    }
                });

                exitPopup.setPromoAppButton(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promoAppPressed(3);
                    }
                });

                exitPopup.setPromoAppButton(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promoAppPressed(4);
                    }
                });
            }
        });
    }

    /**
     * Same mapping as appOptionPressedOnExitPopup, used by the promo buttons of the exit popup.
     */
    private void promoAppPressed(int appNo) {
        final int appIndex = appNo;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                switch (appIndex) {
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

                PublicRoomActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The second CustomPopup argument matches the number of buttons set afterwards,
                // two here.
                coinCutPopup = new CustomPopup(PublicRoomActivity.this, 2);
                coinCutPopup.setCancelable(false);
                coinCutPopup.setTitle("Coin Cut");
                coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");

                // Buttons are set only after show(), and nothing is shown while the activity is
                // finishing.
                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    coinCutPopup.show();
                    coinCutPopup.setPopupButton(0, "Yes", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            coinCutPopup.dismiss();
                            ludoGame.popupCoinCutPressed(true);
                        }
                    });
                    coinCutPopup.setPopupButton(1, "No", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            coinCutPopup.dismiss();
                            ludoGame.popupCoinCutPressed(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showLastOpponentDropPopup(final int totalDroppedPlayers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ludoApp.saveTotalWinsData(totalDroppedPlayers + 1);
                setGPGSScore();
                saveSelfPlayer();

                oppoDropPopup = new CustomPopup(PublicRoomActivity.this, 2);
                oppoDropPopup.setCancelable(false);
                oppoDropPopup.setTitle("Opponent Dropped");
                oppoDropPopup.setMessage("All your opponents got dropped from match," +
                        " You will be given the winning score. \n" +
                        "Do you want to continue the same match with Android?");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    oppoDropPopup.show();
                    oppoDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            oppoDropPopup.dismiss();
                            ludoGame.popupLastOpponentDropPressed(true);
                        }
                    });
                    oppoDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            oppoDropPopup.dismiss();
                            ludoGame.popupLastOpponentDropPressed(false);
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

                selfDropPopup = new CustomPopup(PublicRoomActivity.this, 2);
                selfDropPopup.setCancelable(false);
                selfDropPopup.setTitle("Internet Problem");
                selfDropPopup.setMessage("You are dropped from the match. Do you want to continue the same match with Android?");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    selfDropPopup.show();
                    selfDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selfDropPopup.dismiss();
                            ludoGame.popupSelfPlayerDropPressed(true);
                        }
                    });
                    selfDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selfDropPopup.dismiss();
                            ludoGame.popupSelfPlayerDropPressed(false);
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

                whichCoinPopup = new CustomPopup(PublicRoomActivity.this, 2);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    whichCoinPopup.show();
                    whichCoinPopup.setPopupButton(0, "Place 1", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            whichCoinPopup.dismiss();
                            ludoGame.popupWhichCoinPressed(true);
                        }
                    });
                    whichCoinPopup.setPopupButton(1, "Place 53", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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

                cannotMoveCoinPopup = new CustomPopup(PublicRoomActivity.this, 1);
                cannotMoveCoinPopup.setCancelable(false);
                cannotMoveCoinPopup.setTitle("Cannot Move");
                cannotMoveCoinPopup.setMessage("You cannot move the selected coin, choose some other coin please.");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    cannotMoveCoinPopup.show();
                    cannotMoveCoinPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cannotMoveCoinPopup.dismiss();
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

                cannotEnterPopup = new CustomPopup(PublicRoomActivity.this, ((hasChoices) ? 2 : 1));
                cannotEnterPopup.setCancelable(false);
                cannotEnterPopup.setTitle("Cannot Enter");
                cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");

                if (PublicRoomActivity.this != null && !PublicRoomActivity.this.isFinishing()) {
                    cannotEnterPopup.show();

                    if (hasChoices) {
                        cannotEnterPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cannotEnterPopup.dismiss();
                                ludoGame.popupCannotEnterPressed(false);
                            }
                        });
                        cannotEnterPopup.setPopupButton(1, "Cancel", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cannotEnterPopup.dismiss();
                                ludoGame.popupCannotEnterPressed(true);
                            }
                        });
                    } else {
                        cannotEnterPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cannotEnterPopup.dismiss();
                                ludoGame.popupCannotEnterPressed(true);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void chatCloseButtonPressed(ChatPopup chatPopup) {
        chatPopup.dismiss();

        for (ChatData chat : chats) {
            chat.time = "Few mins ago";
        }
    }

    /**
     * Any chat by the self player restarts the idle timer while the self player is still playing.
     */
    @Override
    public void chatMessageSent(ArrayList<Boolean> chattingPlayerIndex, String message, int messageIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelTimerForSelfPlayer();
                if (!getSelfPlayer().hasPlayerWon) {
                    startTimerForSelfPlayer();
                }
            }
        });

        // The watchdog restart above runs even for an empty message; only the chat handling below
        // is skipped.
        if (message == null || message.length() <= 0) return;

        // A message longer than 256 characters is cut to its first 255 and gets "..." appended, so
        // a 300-character message becomes 258 characters.
        if (message.length() > 256) {
            message = message.substring(0, 255) + "...";
        }

        GuestPlayer guestPlayer = getSelfPlayer();
        chatPopup.queueMessage(new ChatData(guestPlayer.name, message, "Just now", guestPlayer.avatarURI, true));
        guestPlayer.totalTimesMessagesSent++;

        boolean hasNotResponded = true;

        // From the local player's fourth message on, if no opponent has said anything yet, the
        // first unfinished opponent in seat order answers with chance 3/12.
        if (guestPlayer.totalTimesMessagesSent > 3) {
            int totalTimesOthersMessaged = 0;

            for (GuestPlayer player : guestPlayers) {
                if (!player.isSelfPlayer) {
                    totalTimesOthersMessaged += player.totalTimesMessagesSent;
                }
            }

            if (totalTimesOthersMessaged == 0) {
                GuestPlayer respondingPlayer = null;

                for (GuestPlayer player : guestPlayers) {
                    if (!player.isSelfPlayer && !player.hasPlayerWon) {
                        // Any seated opponent has one of the four colours, so this picks the first
                        // unfinished opponent found.
                        if ((!player.hasPlayerWon && player.coinType == GameData.CoinType.BLUE) ||
                                (!player.hasPlayerWon && player.coinType == GameData.CoinType.RED) ||
                                (!player.hasPlayerWon && player.coinType == GameData.CoinType.GREEN) ||
                                (!player.hasPlayerWon && player.coinType == GameData.CoinType.YELLOW)) {
                            respondingPlayer = player;
                            break;
                        }
                    }
                }

                if (respondingPlayer != null) {
                    int random = MathUtils.random(0, 11);
                    if (random == 3) {
                        hasNotResponded = false;
                        sendChatMessageToSelfPlayer(respondingPlayer.coinType, 6, 2, -1);
                    } else if (random == 5) {
                        hasNotResponded = false;
                        sendChatMessageToSelfPlayer(respondingPlayer.coinType, 6, -1, -1);
                    } else if (random == 7) {
                        hasNotResponded = false;
                        sendChatMessageToSelfPlayer(respondingPlayer.coinType, 4, 6, -1);
                    }
                }
            }
        }

        // Without that answer, the message's chat index is passed to respondToSelfPlayer, and a
        // reply comes from a random unfinished opponent.
        if (hasNotResponded) {
            List<GuestPlayer> respondingPlayers = new ArrayList<>();

            for (GuestPlayer player : guestPlayers) {
                if (!player.isSelfPlayer && !player.hasPlayerWon) {
                    respondingPlayers.add(player);
                }
            }

            if (respondingPlayers.size() > 0) {
                int responseIndex = respondToSelfPlayer(messageIndex, respondingPlayers.size());
                if (responseIndex > -1) {
                    int random = MathUtils.random(0, respondingPlayers.size() - 1);
                    GuestPlayer respondingPlayer = respondingPlayers.get(random);
                    sendChatMessageToSelfPlayer(respondingPlayer.coinType, responseIndex, -1, -1);
                }
            }
        }
    }

    /**
     * Returns the local player, or null when guestPlayers holds none.
     */
    private GuestPlayer getSelfPlayer() {

        for (GuestPlayer player : guestPlayers) {
            if (player.isSelfPlayer) {
                return player;
            }
        }

        return null;
    }

    /**
     * Kind of guest action carried by a ServerAsyncTask; it selects both the request path and the
     * handler that runs after success.
     */
    private enum ServerTask {
        ROLL_DICE,
        COIN_CHOOSE,
        COIN_RETIRE
    }

    // Coin choosing strategies used by the simulated opponents
    enum PlayerProfile {
        A, // cuts if possible, otherwise a random coin
        B, // cuts if possible, otherwise the farthest coin short of the house entry
        C, // cuts if possible, otherwise the rearmost coin
        D, // cuts, then saves a coin in danger, launches, or moves to the mountains
        E // saves a coin in danger, moves to the mountains, or launches
    }

    /**
     * Per-player state used for seating, chat and the simulated opponents' behaviour; the local
     * player has the same type with isSelfPlayer set.
     */
    class GuestPlayer {

        public String id;
        public int internal;
        public String name;
        public String avatarURI;
        public int country;
        public int profileId;
        public String profileURI;
        public int totalWins;
        /**
         * Last score read from the game by checkForPlayerDisconnection; getLowScorePlayer compares
         * these stored values.
         */
        public float score;
        /**
         * Profile to return to after anger; set by setRandomProfile and by the first
         * moveToAngryMood.
         */
        public PlayerProfile originalProfile;
        public GameData.CoinType coinType;
        public GameEmoticon.Emotion emotion = GameEmoticon.Emotion.NORMAL;
        public boolean isInAngryMood = false;
        public boolean hasSentFirstMessage = false;
        /**
         * Also set for dropped players and, on a self disconnect, for everyone; every random pick
         * skips players with this flag.
         */
        public boolean hasPlayerWon = false;
        public boolean isSelfPlayer = false;
        public int totalTimesMessagesSent = 0;
        public int totalTimesDiceThrown = 0;
        public int timesDiceThrownWithNoCoinMove = 0;
        public PlayerProfile profile = PlayerProfile.E;
        /**
         * Drawn once per player, with chance 1/5; such a player makes a short swipe on half of its
         * rolls.
         */
        public boolean isDiceTouchGuy = MathUtils.random(0, 4) == 0;

        public GuestPlayer() {

        }

        /**
         * Saves the current profile only when not already angry, so repeated anger keeps the real
         * profile, then switches to the aggressive profile D.
         */
        public void moveToAngryMood() {
            Log.d("WHILOGS", coinType + " Player " + name + " is angry now");
            if (!isInAngryMood) {
                originalProfile = profile;
            }
            isInAngryMood = true;
            profile = PlayerProfile.D;
        }

        /**
         * Restores the saved profile; a player whose original profile was never set ends up with a
         * null profile.
         */
        public void moveToNormalMood() {
            Log.d("WHILOGS", coinType + " Player " + name + " is normal now");
            isInAngryMood = false;
            profile = originalProfile;
        }

        /**
         * Reads the server fields in order; a missing or mistyped key ends parsing at that key and
         * leaves the remaining fields at their defaults.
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
            } catch (JSONException e) {

            }
        }

        /**
         * Draws 0 to 9: 0 to 3 give D (40%), 4 to 6 give A (30%), and 7, 8 and 9 give B, C and E
         * at 10% each.
         */
        public void setRandomProfile() {
            int i = MathUtils.random(0, 9);

            if (i < 4) {
                profile = PlayerProfile.D;
            } else if (i < 7) {
                profile = PlayerProfile.A;
            } else if (i == 7) {
                profile = PlayerProfile.B;
            } else if (i == 8) {
                profile = PlayerProfile.C;
            } else if (i == 9) {
                profile = PlayerProfile.E;
            }

            originalProfile = profile;

            Log.d("WHILOGS", "Player[" + coinType + "] Profile[" + profile + "] set..");
        }
    }

    /**
     * Runs one guest action's request off the UI thread and, on the UI thread, calls the matching
     * move handler on success or serverTaskFailed otherwise.
     */
    class ServerAsyncTask extends AsyncTask<JSONObject, Void, String> {

        private ServerTask task;

        public ServerAsyncTask(ServerTask task) {
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            HttpURLConnection httpURLConnection = null;
            String serverURL = AppConstants.DO_BOX_PUBLIC_URL, httpMethod = "GET";
            OutputStream outputStream = null;

            try {
                switch (task) {
                    case COIN_CHOOSE:
                        serverURL = serverURL + "choosecoin";
                        break;
                    case COIN_RETIRE:
                        serverURL = serverURL + "retirecoin";
                        break;
                    case ROLL_DICE:
                        serverURL = serverURL + "rolldice";
                        break;
                }

                URL url = new URL(serverURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod(httpMethod);
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(10000);

                // A body is written only when a JSON object is passed; startServerTask calls
                // execute() without arguments, so no body is sent.
                if (jsonObjects != null && jsonObjects.length > 0) {
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(jsonObjects[0].toString().getBytes("UTF-8"));
                    outputStream.flush();
                }

                if (httpURLConnection.getResponseCode() == 200) {
                    // SUCCESS
                } else {
                    return FAILURE;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return FAILURE;
            } catch (IOException e) {
                e.printStackTrace();
                return FAILURE;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }

                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            return SUCCESS;
        }

        public String readStream(InputStream in) {
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            StringBuffer sb = new StringBuffer();

            try {
                inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return sb.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.equals(SUCCESS)) {
                switch (task) {
                    case COIN_CHOOSE:
                        coinChosen();
                        break;
                    case COIN_RETIRE:
                        coinRetired();
                        break;
                    case ROLL_DICE:
                        diceRolled();
                        break;
                }
            } else {
                serverTaskFailed();
            }
        }
    }
}
