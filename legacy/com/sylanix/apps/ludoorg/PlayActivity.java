/*
 * Hosts one Ludo match. It wraps the LudoGame view in a layout with a bottom banner ad and answers
 * the game's IGameListener callbacks with popups, stats counters and score saving. For online
 * matches it also runs a Google Play Games real-time room. onCreate builds the game from the
 * application's shared gameData, then either prepares a room (signing in first if needed) or adds
 * offline avatars. When the room connects, the sorted participant ids are mapped to the green,
 * red, blue and yellow seats, and moves, chats, emojis and chat status travel as '~'-separated
 * text messages that realTimeMessageReceivedListener parses back into LudoGame calls. Exit goes
 * through handleUserExit, which leaves the room and may show an interstitial; closing that ad
 * restores the seat setup saved in duplicateGameData.
 */
package com.sylanix.apps.ludoorg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.IZipFileDownloader;
import com.sylanix.apps.ludoorg.util.ZipFileDownloader;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends AndroidApplication implements
        IGameListener, DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, IChatPopup, IEmojiPopup{

    /**
     * Used only by sendFirebaseEvent, which logs every event as a SELECT_CONTENT event whose
     * content type carries the event name.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private LudoApplication ludoApp;
    private LudoGame ludoGame;
    /**
     * Cleared by every diceIsThrown call and set once the counters are written.
     * saveDiceOutcomesStatsData therefore writes only when there are throws not yet saved, even
     * though it is called from onPause, back, exit, win and game over.
     */
    private boolean hasDiceStatsDataSaved;
    /**
     * Snapshot of each seat's name, status and type, taken at the end of onCreate. closeActivity
     * copies it back into the application-wide gameData, so the next match starts from the setup
     * the user chose.
     */
    private ShorterGameData duplicateGameData;
    /**
     * Dice counts for this activity only. These are what StatsPopup shows, while ludoApp.statsData
     * keeps the lifetime online and offline totals.
     */
    private PartStatsData partStatsData;

    /**
     * The popups are kept in fields so the anonymous click listeners created after show() can
     * dismiss the same instance.
     */
    private CustomPopup customPopup;
    private CustomPopup gpgsPopup;
    private CustomPopup signInFailPopup;
    private CustomPopup roomNotCreatedPopup;
    private CustomPopup cannotEnterPopup;
    private CustomPopup cannotMoveCoinPopup;
    private CustomPopup whichCoinPopup;
    private CustomPopup showCoinPopup;
    private CustomPopup selfPlayerDropPopup;
    private CustomPopup oppoDropPopup;
    private CustomPopup notConnectedPopup;

    /**
     * Counts playerHasWon calls in this match. A value of 0 marks the first winner, who updates
     * the match statistics, and the value also selects which finishing-position counter a
     * biggest-coin win increments.
     */
    private int totalPlayersWon;
    /**
     * Set in screenDimensionsSet to 100 / screenWidth. Dice coordinates are multiplied by it
     * before sending and divided by it on receipt, so positions travel as percentages of the
     * screen. For example, with a width of 1080, x = 540 is sent as 50, and a peer with a width of
     * 720 turns 50 back into 360.
     */
    private float widthRatio;
    private float heightRatio;
    /**
     * Emoji sprite index remembered between askForOpponentsToSendEmoji or onlineEventEmojiChosen
     * and the later sends in emojiMessageSent.
     */
    private int lastEmojiIndex;

    private InterstitialAd interstitialAd;
    /**
     * Set whenever the interstitial is shown. handleInterstitalAdBeforeExit then finishes at once
     * instead of waiting for another ad.
     */
    private boolean hasInterstitalAdShown = false;
    /**
     * Set by handleUserExit so that closeActivity, run when the ad closes, finishes the activity
     * even after the game is over.
     */
    private boolean isExitRequested = false;

    private ChatPopup chatPopup;
    /**
     * The same list instance is handed to chatPopup, so chatCloseButtonPressed can relabel the
     * times of messages the popup shows.
     */
    private List<ChatData> chats;
    private EmojiPopup emojiPopup;
    /**
     * Opponents in seat order (green, red, blue, yellow, skipping self). Index i here matches
     * index i of the flags in chatMessageSent, and the list also feeds the chat and emoji popups.
     */
    private List<PlayerData> chattingOpponents;

    /**
     * Participant id for each seat, filled by startOnlineMatch(Room). Unused seats stay empty
     * strings, so incoming sender or disconnect ids are matched against the seats that are
     * actually filled.
     */
    private String greenPlayerParticipantId = "";
    private String redPlayerParticipantId = "";
    private String bluePlayerParticipantId = "";
    private String yellowPlayerParticipantId = "";

    /**
     * The seat marked SELF once the room connects. It stays null before that, which makes
     * chatMessageSent return early.
     */
    private PlayerData selfPlayerData;

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them.
     */
    private static final int RC_WAITING_ROOM = 19992;
    private static final int RC_INVITE_PLAYERS = 19993;
    private static final int RC_INVITATION_INBOX = 19994;
    private static final int RC_LOGIN = 19995;
    /**
     * Set when the signing-certificate check in onCreate fails, so that onResume finishes the
     * activity after the store page has been opened.
     */
    private boolean hasNotCleared = false;

    /**
     * Stays null until a Google sign-in account exists, either at onCreate or after the RC_LOGIN
     * result.
     */
    private RealTimeMultiplayerClient multiplayerClient = null;
    /**
     * The last built room configuration. disconnectThePlayerFromOnlineRoom needs both it and
     * roomId before it calls leave.
     */
    private RoomConfig roomConfig;
    /**
     * Play Games player id, fetched in prepareOnlineMatch. Room.getParticipantId turns it into
     * myParticipantId.
     */
    private String selfPlayerId;
    /**
     * Refreshed from each room callback through updateRoomAndParticipantsStatus and cleared after
     * leaving. Every reliable send targets this room.
     */
    private String roomId;
    private String myParticipantId;
    /**
     * The latest participant list from the room. sendDataToAllParticipants uses it to broadcast,
     * and the resend path uses it to check whether a recipient is still connected.
     */
    private ArrayList<Participant> onlineRoomParticipants;
    /**
     * Holds the bytes of the most recent broadcast from sendDataToAllParticipants.
     */
    private byte[] lastSentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the window is set up
        // ahead of super.onCreate and setContentView.
        setActivityWindow();
        super.onCreate(savedInstanceState);
        totalPlayersWon = 0;
        partStatsData = new PartStatsData();
        ludoApp = (LudoApplication) getApplication();
        // If a non-default theme fails the application's parity check, it is deleted and theme 0
        // is reloaded, so the game and popups never start with that theme.
        ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        if(!ludoApp.currentTheme.isDefault() && !ludoApp.checkThemesParity()){
            ludoApp.themeDeleted(ludoApp.currentTheme.id);
            ludoApp.setCurrentTheme(0);
            ludoApp.loadCurrentTheme();
            ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Defaults to an offline match when the launching intent carries no flag.
        final boolean isOnlineMatch = getIntent().getBooleanExtra("IS_ONLINE_GAME", false);
        ludoGame = new LudoGame(ludoApp.gameData, isOnlineMatch, this);
        // The game receives the display metrics and the app's private files path before the libGDX
        // view is created from it.
        ludoGame.displayMetrics = PlayActivity.this.getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = this.getFilesDir().getAbsolutePath();
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // The game view is added first, so the banner added later by createAdView is drawn on top
        // of it at the bottom edge.
        relativeLayout.addView(initializeForView(ludoGame));

        //MobileAds initialization
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        // The banner and the interstitial both start loading here. The interstitial is shown later
        // at game over or on exit.
        createAdView(relativeLayout);
        createInterstitial();
        setContentView(relativeLayout);

        //chat creation
        chats = new ArrayList<>();
        // chatPopup is created with an empty list; its opponents are filled in by init once the
        // room connects in startOnlineMatch(Room).
        chattingOpponents = new ArrayList<>();
        chatPopup = new ChatPopup(PlayActivity.this, PlayActivity.this, chats,
                false, ludoApp.currentTheme);
        // Closing the chat popup by any route broadcasts the new chat status, so peers can update
        // their indicator for this player.
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                chatPopup.dismiss();
                sendChatStatusToAllParticipants();
            }
        });

        emojiPopup = new EmojiPopup(PlayActivity.this, this, ludoApp.currentTheme);

        hasDiceStatsDataSaved = false;
        boolean hasAvatarsPref = ludoApp.getAvatarsPreference();
        // Avatars are only enabled here. For offline play their images are queued in
        // addAvatarsForOfflineMatch and loaded once screenDimensionsSet reports the screen size.
        if(hasAvatarsPref) ludoGame.enableAvatars();

        // Online play needs a signed-in account. Without one, the login popup is shown and the
        // match is prepared later from onActivityResult.
        if(ludoGame.isOnlineMatch){
            //GPGS integration
            if(ludoApp.googleSignInAccount != null){
                multiplayerClient = Games.getRealTimeMultiplayerClient(PlayActivity.this,
                        ludoApp.googleSignInAccount);
                // Online shared game data is reset before the room assigns seats in
                // startOnlineMatch(Room).
                ludoApp.resetGameDataForOnlineMatches();
                // ONLINE_GAMEMODE selects the room type in startOnlineMatch(int); a missing extra
                // gives -1.
                prepareOnlineMatch(getIntent().getIntExtra("ONLINE_GAMEMODE", -1));
            }else{
                askUserToLoginToGooglePlayServies();
            }
        }else{
            if(hasAvatarsPref){
                addAvatarsForOfflineMatch();
            }
        }
        // Taken after the offline setup but before any room has assigned seats, so after an online
        // match closeActivity restores the values as they were before the room wrote player names.
        duplicateGameData = ludoGame.data.getDuplicateData();

        // Pulls the stored leaderboard score into the local win total when the user is already
        // signed in.
        if(ludoApp.googleSignInAccount != null) {
            loadCurrentPlayerLeaderBoardScore();
        }

        // The SHA-1 of the app's signing certificate is compared with a fixed string.
        String sha = ludoApp.getSHA1Certificate();
        String expectedSHA = "FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19";
        // On a mismatch an analytics event is logged and the app's store page opened.
        // hasNotCleared then makes onResume finish this activity.
        if(!sha.equals(expectedSHA)){
            hasNotCleared = true;
            sendFirebaseEvent("wrong_certificate");
            final String appPackageName = "com.sylanix.apps.ludoorg";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        }
    }

    /**
     * Counts seats that are both playing and human-controlled. Only when exactly one human plays
     * do the human seats get the signed-in avatar (from the DO player if one exists, otherwise the
     * Play Games image). With 0 or 2+ humans that URI becomes null. Computer seats get a
     * per-colour default image, and seats not playing get null. Seats are passed in the order
     * green, red, blue, yellow, the same order used when seating an online room.
     */
    private void addAvatarsForOfflineMatch(){
        PlayerData greenPlayerData = ludoGame.data.greenPlayerData;
        PlayerData redPlayerData = ludoGame.data.redPlayerData;
        PlayerData bluePlayerData = ludoGame.data.bluePlayerData;
        PlayerData yellowPlayerData = ludoGame.data.yellowPlayerData;

        String gpgsPlayerURI;
        int totalPlayers = 0;
        if(greenPlayerData.isPlaying() && greenPlayerData.isPlayerTypePlayer()){
            totalPlayers++;
        }
        if(redPlayerData.isPlaying() && redPlayerData.isPlayerTypePlayer()){
            totalPlayers++;
        }
        if(bluePlayerData.isPlaying() && bluePlayerData.isPlayerTypePlayer()){
            totalPlayers++;
        }
        if(yellowPlayerData.isPlaying() && yellowPlayerData.isPlayerTypePlayer()){
            totalPlayers++;
        }
        if(!ludoApp.isSelfDOPlayerExisting()){
            gpgsPlayerURI = ludoApp.getGPGSPlayerImageURI();
        }else{
            gpgsPlayerURI = ludoApp.selfDOPlayer.getAvatarImageURI(ludoApp.getLastSetDOAvatarType());
        }
        // With two humans on one device, showing one account's picture on both seats would
        // mislead, so those seats get no picture.
        if(totalPlayers != 1) gpgsPlayerURI = null;
        String gdURI = "http://cdn.example/ludo/avatars/greenand.png";
        String rdURI = "http://cdn.example/ludo/avatars/redand.png";
        String blURI = "http://cdn.example/ludo/avatars/blueand.png";
        String ylURI = "http://cdn.example/ludo/avatars/yellowand.png";

        addAvatarURLForPlayerData(greenPlayerData, gdURI, gpgsPlayerURI);
        addAvatarURLForPlayerData(redPlayerData, rdURI, gpgsPlayerURI);
        addAvatarURLForPlayerData(bluePlayerData, blURI, gpgsPlayerURI);
        addAvatarURLForPlayerData(yellowPlayerData, ylURI, gpgsPlayerURI);
    }

    /**
     * Adds exactly one avatar entry per call, even null, so the game receives one entry per seat
     * and the positions stay aligned with the colours.
     */
    private void addAvatarURLForPlayerData(PlayerData data, String defAvatarURL, String pAvatarURL){
        if(data.isPlaying()){
            if(data.isPlayerTypePlayer()){
                ludoGame.addAvatar(pAvatarURL, null);
            }else{
                ludoGame.addAvatar(defAvatarURL, null);
            }
        }else{
            ludoGame.addAvatar(null, null);
        }
    }

    private void sendFirebaseEvent(String msg){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, msg);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Two chained tasks: the current player first, then that player's all-time public score on the
     * main leaderboard. The raw score is cast to int and stored as total wins. A null result or a
     * failure leaves the local total unchanged, since no failure listener is attached.
     */
    private void loadCurrentPlayerLeaderBoardScore(){
        Games.getPlayersClient(PlayActivity.this, ludoApp.googleSignInAccount)
                .getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Games.getLeaderboardsClient(PlayActivity.this, ludoApp.googleSignInAccount)
                                .loadCurrentPlayerLeaderboardScore(
                                        getString(R.string.leaderboard_main),
                                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                        LeaderboardVariant.COLLECTION_PUBLIC
                        ).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                            @Override
                            public void onSuccess(AnnotatedData<LeaderboardScore> data) {
                                if(data == null) return;
                                LeaderboardScore score = data.get();
                                if(score == null) return;
                                long l = score.getRawScore();
                                ludoApp.setTotalWins((int)l);
                            }
                        });
                    }
                });
    }

    /**
     * Creates a smart banner, starts its load and adds it to the layout. Its background matches
     * the board: for the default theme one fixed colour per board type (PAPER, WOOD, WHITE),
     * otherwise the theme's textColorLite string parsed as a colour.
     */
    private void createAdView(RelativeLayout relativeLayout){
        // banner is aligned to the bottom right of the layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        AdView adView = new AdView(PlayActivity.this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        relativeLayout.addView(adView, params);
        if(ludoApp.currentTheme.isDefault()){
            switch (ludoApp.gameData.boardType){
                case PAPER:
                    adView.setBackgroundColor(Color.rgb(232, 225, 193));
                    break;
                case WOOD:
                    adView.setBackgroundColor(Color.rgb(219, 176, 127));
                    break;
                case WHITE:
                    adView.setBackgroundColor(Color.WHITE);
                    break;
            }
        }else{
            adView.setBackgroundColor(Color.parseColor(ludoApp.currentTheme.textColorLite));
        }
    }

    /**
     * Only one interstitial is created and loaded, when the activity starts. Closing it always
     * leads to closeActivity, which restores the seats and decides whether to finish.
     */
    private void createInterstitial(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closeActivity();
            }
        });
    }

    private void setActivityWindow(){
        // Runs before super.onCreate in onCreate; the title bar is removed and the window made
        // fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Shows a two-button popup. LOGIN starts the Play Games sign-in flow with RC_LOGIN, and its
     * result arrives in onActivityResult; CANCEL and close only dismiss, leaving the match
     * unstarted.
     */
    private void askUserToLoginToGooglePlayServies(){
        if(isFinishing()) return;
        gpgsPopup = new CustomPopup(PlayActivity.this, 2,
                ludoApp.currentTheme);
        gpgsPopup.setTitle("Google Play Games");
        gpgsPopup.setMessage("Please Login into your Google Play Game Account to play online.");
        if(!isFinishing()){
            gpgsPopup.show();
            gpgsPopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpgsPopup.dismiss();
                }
            });
            gpgsPopup.setPopupButton(0, "LOGIN", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpgsPopup.dismiss();
                    startActivityForResult(GoogleSignIn.getClient(PlayActivity.this,
                            GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .getSignInIntent(), RC_LOGIN);
                }
            });
            gpgsPopup.setPopupButton(1, "CANCEL", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpgsPopup.dismiss();
                }
            });
        }
    }

    /**
     * Shown only for online matches after the sign-in result throws. TRY AGAIN repeats the sign-in
     * with RC_LOGIN, and EXIT runs the normal exit path with stats save and ad.
     */
    private void onSignInFailed(){
        if(ludoGame.isOnlineMatch){
            signInFailPopup = new CustomPopup(PlayActivity.this,
                    2, ludoApp.currentTheme);
            signInFailPopup.setTitle("Login Failed!");
            signInFailPopup.setMessage("We are not able to connect to Google Play Services, " +
                    "please try again after ensuring a proper network connection.");
            if(!isFinishing()){
                signInFailPopup.show();
                signInFailPopup.setCloseButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signInFailPopup.dismiss();
                    }
                });
                signInFailPopup.setPopupButton(0, "TRY AGAIN",
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signInFailPopup.dismiss();
                        startActivityForResult(GoogleSignIn.getClient(PlayActivity.this,
                                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                                .getSignInIntent(), RC_LOGIN);
                    }
                });
                signInFailPopup.setPopupButton(1, "EXIT",
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signInFailPopup.dismiss();
                        exitPressed();
                    }
                });
            }
        }
    }

    /**
     * The player id has to be known before any room starts, because onRoomConnected and
     * startOnlineMatch(Room) look up myParticipantId with it. On failure the user is told and the
     * activity finishes when the alert is closed.
     */
    private void prepareOnlineMatch(final int gameMode){
        Games.getPlayersClient(PlayActivity.this, ludoApp.googleSignInAccount)
                .getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        selfPlayerId = player.getPlayerId();
                        startOnlineMatch(gameMode);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        alertUserAndExit("Sorry", "Cannot establish the room now, please try again!.");
                    }
                });
    }

    /**
     * Each branch either creates or joins a room directly, or opens a Play Games screen whose
     * result continues in onActivityResult. Unknown mode values do nothing.
     */
    private void startOnlineMatch(int gameMode){
        switch (gameMode){
            case -1: // no mode given: quick two-player game
                startQuickGame(1, 1);
                break;
            case 0: // quick two-player game
                startQuickGame(1, 1);
                break;
            case 1: // quick four-player game
                startQuickGame(3, 3);
                break;
            case 2: // open the invitation inbox
                Games.getInvitationsClient(PlayActivity.this, ludoApp.googleSignInAccount)
                        .getInvitationInboxIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_INVITATION_INBOX);
                            }
                        });
                break;
            case 3: // pick opponents to invite
                // Lets the user pick between 1 and 3 opponents; the chosen players come back in
                // the RC_INVITE_PLAYERS result.
                multiplayerClient.getSelectOpponentsIntent(1, 3).addOnSuccessListener(
                        new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_INVITE_PLAYERS);
                    }
                });
                break;
            case 4: // accept the invitation passed in the intent
                RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
                Intent intent = getIntent();
                // The invitation id comes from the launching intent's ONLINE_INVITATION extra.
                // Joining reports back through roomUpdateCallback.onJoinedRoom, not through the
                // empty success listener.
                String invitationId = intent.getStringExtra("ONLINE_INVITATION");
                roomConfigBuilder.setInvitationIdToAccept(invitationId);
                roomConfig = roomConfigBuilder.build();
                multiplayerClient.join(roomConfig)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) { }
                        });
                // Keeps the screen awake while the room forms; failure paths later clear the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    /**
     * Equal min and max mean a fixed room size. For example, (1, 1) looks for exactly one opponent
     * for a two-player game and (3, 3) for three, for four players in total. The third argument
     * passes 0 as the exclusive bitmask. The create result arrives in
     * roomUpdateCallback.onRoomCreated.
     */
    private void startQuickGame(int minOpponents, int maxOpponents){
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minOpponents, maxOpponents, 0);
        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        roomConfig = roomConfigBuilder.build();
        multiplayerClient.create(roomConfig);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every room this activity builds shares the same three listeners, so room updates, status
     * changes and messages are handled the same way whether the room was created, invited or
     * joined. Variant 30 is set so automatch groups only players asking for the same variant
     * value.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(roomUpdateCallback)
                .setOnMessageReceivedListener(realTimeMessageReceivedListener)
                .setRoomStatusUpdateCallback(roomStatusUpdateCallback);
        roomConfigBuilder.setVariant(30);
        return roomConfigBuilder;
    }

    /**
     * Any exception thrown while dispatching a key event is swallowed, and the event is reported
     * as handled.
     */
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
        // Finishes after returning from the store page opened by the certificate check in
        // onCreate.
        if(hasNotCleared) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // getResult throws ApiException when sign-in failed or was cancelled, which routes to
        // onSignInFailed. On success the account and player info are stored, and an online match
        // then gets its multiplayer client and starts preparing the room.
        if(requestCode == RC_LOGIN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                ludoApp.googleSignInAccount = task.getResult(ApiException.class);
                ludoApp.setPlayerLoggedGPGS();
                Games.getPlayersClient(PlayActivity.this, ludoApp.googleSignInAccount)
                        .getCurrentPlayer()
                        .addOnSuccessListener(new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                ludoApp.setGPGSPlayerInfo(player.getDisplayName(),
                                        player.getIconImageUrl());
                                if(ludoGame.isOnlineMatch){
                                    multiplayerClient = Games.getRealTimeMultiplayerClient(PlayActivity.this,
                                            ludoApp.googleSignInAccount);
                                    prepareOnlineMatch(getIntent()
                                            .getIntExtra("ONLINE_GAMEMODE", -1));
                                }
                            }
                        });
            } catch (ApiException apiException) {
                onSignInFailed();
            }
        }else if(requestCode == RC_INVITE_PLAYERS){
            // A cancelled picker creates no room.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Invited player ids plus optional automatch slots. Automatch criteria are attached
            // only when the picker asked for at least one automatch player; for example, min 1 and
            // max 2 add one or two strangers to the invitees.
            final ArrayList<String> invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
            int minAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
            int maxAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

            Bundle autoMatchCriteria = null;
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            }
            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.addPlayersToInvite(invitees);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            roomConfig = roomConfigBuilder.build();
            multiplayerClient.create(roomConfig);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else if(requestCode == RC_INVITATION_INBOX){
            // A cancelled inbox clears the keep-screen-on flag and starts nothing.
            if (resultCode != Activity.RESULT_OK) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            Bundle extras = intent.getExtras();
            Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
            // Accepting an invitation reuses the shared room builder, so onJoinedRoom and the
            // waiting room follow just as for case 4 in startOnlineMatch.
            if (invitation != null) {
                roomConfig = makeBasicRoomConfigBuilder()
                        .setInvitationIdToAccept(invitation.getInvitationId())
                        .build();

                multiplayerClient.join(roomConfig)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) { }
                        });
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }else if(requestCode == RC_WAITING_ROOM){
            // A successful waiting room needs no action here; the match starts from
            // roomUpdateCallback.onRoomConnected.
            if (resultCode != Activity.RESULT_OK) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Leaves only when both a configuration and a room id are known; any exception from leave is
     * logged. roomId is cleared in every case.
     */
    private void disconnectThePlayerFromOnlineRoom(){
        if(roomConfig != null && roomId != null){
            try {
                multiplayerClient.leave(roomConfig, roomId);
            }catch (Exception e){
                Log.e("GPGSC", "LEAVE_ROOM", e);
            }
        }
        roomId = null;
    }

    /**
     * Copies the match type into the per-activity dice counts so the stats popup can label them.
     */
    private void handleShowStats(){
        if(isFinishing()) return;
        partStatsData.isOnlineMatch = ludoGame.isOnlineMatch;
        new StatsPopup(PlayActivity.this, partStatsData, ludoApp.currentTheme).show();
    }

    /**
     * The popup is created on the UI thread, since the game may call this listener from another
     * thread.
     */
    @Override
    public void statsButtonPressed() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleShowStats();
            }
        });
    }

    /**
     * Opens the store page only if some app can handle the market URI. The user is marked as
     * having rated either way.
     */
    @Override
    public void ratingButtonPressed() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        ludoApp.setUserRated();
    }

    /**
     * Saves pending dice stats, then runs the exit path on the UI thread.
     */
    @Override
    public void exitPressed() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveDiceOutcomesStatsData();
                handleUserExit();
            }
        });
    }

    /**
     * Saving here keeps dice counts when the app is backgrounded or killed. The saved flag makes
     * repeated calls cheap.
     */
    @Override
    protected void onPause() {
        saveDiceOutcomesStatsData();
        super.onPause();
    }

    /**
     * Back first closes an open chat popup and announces the closed status. Otherwise it exits
     * once the game is over, or hands the key to the game while a match is running.
     */
    @Override
    public void onBackPressed() {
        saveDiceOutcomesStatsData();
        if(chatPopup != null && chatPopup.isShowing()){
            chatPopup.dismiss();
            sendChatStatusToAllParticipants();
        }else{
            if(ludoGame.isGameOver()) {
                handleUserExit();
            } else {
                ludoGame.backPressedByUser();
            }
        }
    }

    /**
     * isExitRequested must be set before the ad is shown, because the ad's close handler
     * closeActivity only finishes a game-over activity when it is set.
     */
    private void handleUserExit(){
        isExitRequested = true;
        if(ludoGame.isOnlineMatch){
            disconnectThePlayerFromOnlineRoom();
        }
        handleInterstitalAdBeforeExit();
    }

    /**
     * If an interstitial was already shown, the activity finishes now. Otherwise a loaded ad is
     * shown and finishing is left to closeActivity via onAdClosed; if no ad is loaded, the
     * activity finishes at once.
     */
    private void handleInterstitalAdBeforeExit(){
        if(hasInterstitalAdShown){
            finish();
        }else{
            if(interstitialAd != null && interstitialAd.isLoaded()){
                interstitialAd.show();
                hasInterstitalAdShown = true;
            }else{
                finish();
            }
        }
    }

    /**
     * gameData lives in the application and outlives this activity, so each seat's name, status
     * and type are copied back from the snapshot and its coin indices reset. This runs each time
     * the interstitial closes.
     */
    private void closeActivity() {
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
        // After the game-over ad the activity stays open on the result screen unless the user had
        // asked to exit. For example, a game-over ad closing with isExitRequested false does not
        // finish the activity.
        if(!ludoGame.isGameOver() || isExitRequested) finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item positions follow the sound dialog's array: 0 is "Turn Off" and 1 is "Turn On", so
        // only position 1 enables sound.
        ludoGame.data.isSoundEnabled = which == 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.appcontextmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.moreMenu:
                // Opens the store search for the publisher's other apps.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
                startActivity(intent);
                break;
            case R.id.soundOption:
                AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this);
                menuBuilder.setTitle("Set Sound Mode");
                String sounds[] = {"Turn Off" , "Turn On"};
                // This activity is the dialog's click listener, so the choice arrives in
                // onClick(DialogInterface, int).
                menuBuilder.setItems(sounds, this);
                AlertDialog soundAlert = menuBuilder.create();
                soundAlert.show();
                break;
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void screenDimensionsSet(float screenWidth, float screenHeight) {
        // Both ratios turn pixel coordinates into percentages of the screen for the dice messages.
        // A height of 1920 gives 100 / 1920 ≈ 0.052, so y = 960 becomes 50.
        widthRatio = 100 / screenWidth;
        heightRatio = 100 / screenHeight;
        boolean hasAvatarsPref = ludoApp.getAvatarsPreference();
        // Offline avatar images were queued in onCreate; they are loaded only now, once the screen
        // size is known.
        if(!ludoGame.isOnlineMatch && hasAvatarsPref){
            ludoGame.loadAvatars();
        }
    }

    public void syncActionExecuted() {

    }

    @Override
    public void scoreUpdated(GameData data) {
        // Only offline matches save the shared game data on every score change.
        if(!ludoGame.isOnlineMatch){
            ludoApp.saveGameData();
        }
    }

    /**
     * Every throw increments both a lifetime counter (online or offline, self or other) and the
     * per-activity counter shown in StatsPopup. Offline non-self throws go to the "And" counters.
     * Values outside 1..6 increment nothing, but still mark the stats as unsaved.
     */
    @Override
    public void diceIsThrown(int diceValue, boolean isSelf) {
        if(ludoGame.isOnlineMatch){
            if(isSelf){
                switch (diceValue){
                    case 1: ludoApp.statsData.diceCountOnlineYou1++; partStatsData.diceCountYou1++; break;
                    case 2: ludoApp.statsData.diceCountOnlineYou2++; partStatsData.diceCountYou2++; break;
                    case 3: ludoApp.statsData.diceCountOnlineYou3++; partStatsData.diceCountYou3++; break;
                    case 4: ludoApp.statsData.diceCountOnlineYou4++; partStatsData.diceCountYou4++; break;
                    case 5: ludoApp.statsData.diceCountOnlineYou5++; partStatsData.diceCountYou5++; break;
                    case 6: ludoApp.statsData.diceCountOnlineYou6++; partStatsData.diceCountYou6++; break;
                }
            }else{
                switch (diceValue){
                    case 1: ludoApp.statsData.diceCountOnlineOppo1++; partStatsData.diceCountOppo1++;  break;
                    case 2: ludoApp.statsData.diceCountOnlineOppo2++; partStatsData.diceCountOppo2++;  break;
                    case 3: ludoApp.statsData.diceCountOnlineOppo3++; partStatsData.diceCountOppo3++;  break;
                    case 4: ludoApp.statsData.diceCountOnlineOppo4++; partStatsData.diceCountOppo4++;  break;
                    case 5: ludoApp.statsData.diceCountOnlineOppo5++; partStatsData.diceCountOppo5++;  break;
                    case 6: ludoApp.statsData.diceCountOnlineOppo6++; partStatsData.diceCountOppo6++;  break;
                }
            }
        }else{
            if(isSelf){
                switch (diceValue){
                    case 1: ludoApp.statsData.diceCountOfflineYou1++; partStatsData.diceCountYou1++; break;
                    case 2: ludoApp.statsData.diceCountOfflineYou2++; partStatsData.diceCountYou2++; break;
                    case 3: ludoApp.statsData.diceCountOfflineYou3++; partStatsData.diceCountYou3++; break;
                    case 4: ludoApp.statsData.diceCountOfflineYou4++; partStatsData.diceCountYou4++; break;
                    case 5: ludoApp.statsData.diceCountOfflineYou5++; partStatsData.diceCountYou5++; break;
                    case 6: ludoApp.statsData.diceCountOfflineYou6++; partStatsData.diceCountYou6++; break;
                }
            }else{
                switch (diceValue){
                    case 1: ludoApp.statsData.diceCountOfflineAnd1++; partStatsData.diceCountOppo1++; break;
                    case 2: ludoApp.statsData.diceCountOfflineAnd2++; partStatsData.diceCountOppo2++; break;
                    case 3: ludoApp.statsData.diceCountOfflineAnd3++; partStatsData.diceCountOppo3++; break;
                    case 4: ludoApp.statsData.diceCountOfflineAnd4++; partStatsData.diceCountOppo4++; break;
                    case 5: ludoApp.statsData.diceCountOfflineAnd5++; partStatsData.diceCountOppo5++; break;
                    case 6: ludoApp.statsData.diceCountOfflineAnd6++; partStatsData.diceCountOppo6++; break;
                }
            }
        }
        // Marks the counters dirty so the next saveDiceOutcomesStatsData call writes them.
        hasDiceStatsDataSaved = false;
    }

    @Override
    public void diceRollStarted(int diceValue, boolean hasBig) {

    }

    /**
     * Writes only the set of counters that matches the match type, and at most once between
     * throws.
     */
    private void saveDiceOutcomesStatsData(){
        if(!hasDiceStatsDataSaved){
            if(ludoGame.isOnlineMatch){
                ludoApp.saveDiceOutcomesOnlineStatsData();
            }else{
                ludoApp.saveDiceOutcomesOfflineStatsData();
            }
            hasDiceStatsDataSaved = true;
        }
    }

    /**
     * Called once per finishing player. Online, a "[[[ WON ]]]" line is added to the chat under
     * the winner's name. Match statistics are recorded only for the first winner, and the
     * biggest-coin counter is chosen by how many players have already finished.
     */
    @Override
    public void playerHasWon(GameData.CoinType coinType, boolean isPartnerLeft, boolean biggestCoinWon) {
        saveDiceOutcomesStatsData();
        if(ludoGame.isOnlineMatch) {
            switch (coinType){
                case RED:
                    updateOnlineChatMessage(ludoGame.data.redPlayerData, "[[[ WON ]]]");
                    break;
                case BLUE:
                    updateOnlineChatMessage(ludoGame.data.bluePlayerData, "[[[ WON ]]]");
                    break;
                case GREEN:
                    updateOnlineChatMessage(ludoGame.data.greenPlayerData, "[[[ WON ]]]");
                    break;
                case YELLOW:
                    updateOnlineChatMessage(ludoGame.data.yellowPlayerData, "[[[ WON ]]]");
                    break;
            }
        }
        // Only the first winner of a match counts a colour win and a played match. Offline,
        // isPartnerLeft turns the result into a loss instead of a win.
        if (totalPlayersWon == 0) {
            if (ludoGame.isOnlineMatch) {
                switch (coinType) {
                    case RED:
                        ludoApp.statsData.totalOnlineMatchesWonRed++;
                        break;
                    case GREEN:
                        ludoApp.statsData.totalOnlineMatchesWonGreen++;
                        break;
                    case YELLOW:
                        ludoApp.statsData.totalOnlineMatchesWonYellow++;
                        break;
                    case BLUE:
                        ludoApp.statsData.totalOnlineMatchesWonBlue++;
                        break;
                }
                ludoApp.statsData.totalOnlineMatchesPlayed++;
            } else {
                switch (coinType) {
                    case RED:
                        ludoApp.statsData.totalOfflineMatchesWonRed++;
                        break;
                    case GREEN:
                        ludoApp.statsData.totalOfflineMatchesWonGreen++;
                        break;
                    case YELLOW:
                        ludoApp.statsData.totalOfflineMatchesWonYellow++;
                        break;
                    case BLUE:
                        ludoApp.statsData.totalOfflineMatchesWonBlue++;
                        break;
                }
                ludoApp.statsData.totalOfflineMatchesPlayed++;
                if (isPartnerLeft) ludoApp.statsData.totalOfflineMatchesLost++;
                else ludoApp.statsData.totalOfflineMatchesWon++;
            }
            ludoApp.saveMatchWinningStatsData();
        }
        // totalPlayersWon picks the counter: the first finisher increments Won1, the second Won2
        // and the third Won3. Later finishers increment nothing, though the save still runs.
        if (biggestCoinWon) {
            switch (totalPlayersWon) {
                case 0:
                    ludoApp.statsData.totalOnlineMatchesWon1++;
                    break;
                case 1:
                    ludoApp.statsData.totalOnlineMatchesWon2++;
                    break;
                case 2:
                    ludoApp.statsData.totalOnlineMatchesWon3++;
                    break;
            }
            ludoApp.saveCoinWinningStatsData();
        }
        // Incremented after both blocks above, so the checks in this call see the count from
        // before this winner.
        totalPlayersWon++;
    }

    @Override
    public void gameOver(GameData data) {
        // Online game over saves game-over data with 0, while offline saves the score as rank 1.
        // An interstitial follows either way, without finishing the activity.
        saveDiceOutcomesStatsData();
        if(ludoGame.isOnlineMatch){
            ludoApp.saveGameOverData(0);
        }else{
            savePlayerScore(1);
        }
        showInterstitialAd();
    }

    /**
     * Chat exists only in online matches. Opening it tells peers this player is now chatting.
     */
    @Override
    public void showChatDialog() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing()) return;
                if(ludoGame.isOnlineMatch){
                    chatPopup.show();
                    sendChatStatusToAllParticipants();
                }
            }
        });
    }

    /**
     * Only messages written by this player are sent out; isSelf false sends nothing.
     */
    private void sendOnlineChatMessage(boolean isSelf, String id, String message){
        if(isSelf) sendChatMessageToAParticipant(id, message);
    }

    @Override
    public void onlinePlayerSelfHasWon(int playerRank){
        // The rank given by the game goes straight into the win total and leaderboard update
        // through savePlayerScore.
        savePlayerScore(playerRank);
    }

    /**
     * Shows a loaded interstitial without finishing. Because the shown flag is set, a later exit
     * finishes without waiting for another ad.
     */
    private void showInterstitialAd(){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(interstitialAd != null && interstitialAd.isLoaded()){
                    interstitialAd.show();
                    hasInterstitalAdShown = true;
                }
            }
        });
    }

    /**
     * Adds to the win total by rank, then pushes it to the player backend through saveSelfPlayer
     * and to the Play Games leaderboard.
     */
    private void savePlayerScore(int playerRank){
        ludoApp.addTotalWinsData(playerRank);
        saveSelfPlayer();
        ludoApp.setGPGSScore();
    }

    /**
     * Runs on the UI thread. The win total is written back and the local player saved, then the
     * player's object id and wins are sent to DOManager.editPlayer with no callback. A JSON build
     * error is only logged.
     */
    private void saveSelfPlayer(){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ludoApp.setTotalWins(ludoApp.getTotalWins());
                    ludoApp.saveDOPlayer();
                    JSONObject requestParams = new JSONObject();
                    requestParams.put("playerId", ludoApp.selfDOPlayer.objectID);
                    requestParams.put("wins", ludoApp.getTotalWins());
                    DOManager manager = new DOManager(PlayActivity.this);
                    manager.editPlayer(requestParams, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every device in the room sorts the same ids the same way, so all of them agree on the seats.
     * For example, ids "b" and "a" sort to ["a", "b"], making "a" green and "b" blue. Two players
     * take green and blue, three take green, red and blue, and any other count fills all four
     * seats. Unused seats are cleared, avatars are added in green, red, blue, yellow order, and
     * the seat matching myParticipantId is marked SELF.
     */
    private void startOnlineMatch(Room room){
        ludoApp.resetGameCoinIndices();
        ArrayList<String> participantIds = room.getParticipantIds();
        // Plain lexicographic order of the id strings.
        Collections.sort(participantIds, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        myParticipantId = room.getParticipantId(selfPlayerId);
        if(participantIds.size() == 2){
            greenPlayerParticipantId = participantIds.get(0);
            bluePlayerParticipantId = participantIds.get(1);
            ludoApp.gameData.greenPlayerData.setData(
                    greenPlayerParticipantId,
                    room.getParticipant(participantIds.get(0)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(0)).getIconImageUrl());
            ludoApp.gameData.bluePlayerData.setData(
                    bluePlayerParticipantId,
                    room.getParticipant(participantIds.get(1)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(1)).getIconImageUrl());
            ludoApp.gameData.redPlayerData.setData("", "", GameData.PlayerType.NONE,
                    GameData.PlayerStatus.NOT_PLAYING, "");
            ludoApp.gameData.yellowPlayerData.setData("", "", GameData.PlayerType.NONE,
                    GameData.PlayerStatus.NOT_PLAYING, "");

            ludoGame.addAvatar(room.getParticipant(participantIds.get(0)).getIconImageUrl(), null);
            ludoGame.addAvatar(null, null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(1)).getIconImageUrl(), null);
            ludoGame.addAvatar(null, null);
            if(myParticipantId.equals(participantIds.get(0))){
                ludoApp.gameData.greenPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.greenPlayerData;
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
            }else{
                ludoApp.gameData.bluePlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.bluePlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
            }
        }else if(participantIds.size() == 3){
            greenPlayerParticipantId = participantIds.get(0);
            redPlayerParticipantId = participantIds.get(1);
            bluePlayerParticipantId = participantIds.get(2);
            ludoApp.gameData.greenPlayerData.setData(
                    greenPlayerParticipantId,
                    room.getParticipant(participantIds.get(0)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(0)).getIconImageUrl());
            ludoApp.gameData.redPlayerData.setData(
                    redPlayerParticipantId,
                    room.getParticipant(participantIds.get(1)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(1)).getIconImageUrl());
            ludoApp.gameData.bluePlayerData.setData(
                    bluePlayerParticipantId,
                    room.getParticipant(participantIds.get(2)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(2)).getIconImageUrl());
            ludoApp.gameData.yellowPlayerData.setData("", "", GameData.PlayerType.NONE,
                    GameData.PlayerStatus.NOT_PLAYING, "");

            ludoGame.addAvatar(room.getParticipant(participantIds.get(0)).getIconImageUrl(), null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(1)).getIconImageUrl(), null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(2)).getIconImageUrl(), null);
            ludoGame.addAvatar(null, null);
            if(myParticipantId.equals(participantIds.get(0))){
                ludoApp.gameData.greenPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.greenPlayerData;
                chattingOpponents.add(ludoApp.gameData.redPlayerData);
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
            }else if(myParticipantId.equals(participantIds.get(1))){
                ludoApp.gameData.redPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.redPlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
            }else{
                ludoApp.gameData.bluePlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.bluePlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
                chattingOpponents.add(ludoApp.gameData.redPlayerData);
            }
        }else{
            greenPlayerParticipantId = participantIds.get(0);
            redPlayerParticipantId = participantIds.get(1);
            bluePlayerParticipantId = participantIds.get(2);
            yellowPlayerParticipantId = participantIds.get(3);
            ludoApp.gameData.greenPlayerData.setData(
                    greenPlayerParticipantId,
                    room.getParticipant(participantIds.get(0)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(0)).getIconImageUrl());
            ludoApp.gameData.redPlayerData.setData(
                    redPlayerParticipantId,
                    room.getParticipant(participantIds.get(1)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(1)).getIconImageUrl());
            ludoApp.gameData.bluePlayerData.setData(
                    bluePlayerParticipantId,
                    room.getParticipant(participantIds.get(2)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(2)).getIconImageUrl());
            ludoApp.gameData.yellowPlayerData.setData(
                    yellowPlayerParticipantId,
                    room.getParticipant(participantIds.get(3)).getDisplayName(),
                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT,
                    room.getParticipant(participantIds.get(3)).getIconImageUrl());

            ludoGame.addAvatar(room.getParticipant(participantIds.get(0)).getIconImageUrl(), null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(1)).getIconImageUrl(), null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(2)).getIconImageUrl(), null);
            ludoGame.addAvatar(room.getParticipant(participantIds.get(3)).getIconImageUrl(), null);
            if(myParticipantId.equals(participantIds.get(0))){
                ludoApp.gameData.greenPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.greenPlayerData;
                chattingOpponents.add(ludoApp.gameData.redPlayerData);
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
                chattingOpponents.add(ludoApp.gameData.yellowPlayerData);
            }else if(myParticipantId.equals(participantIds.get(1))){
                ludoApp.gameData.redPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.redPlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
                chattingOpponents.add(ludoApp.gameData.yellowPlayerData);
            }else if(myParticipantId.equals(participantIds.get(2))){
                ludoApp.gameData.bluePlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.bluePlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
                chattingOpponents.add(ludoApp.gameData.redPlayerData);
                chattingOpponents.add(ludoApp.gameData.yellowPlayerData);
            }else{
                ludoApp.gameData.yellowPlayerData.status = GameData.PlayerStatus.SELF;
                selfPlayerData = ludoApp.gameData.yellowPlayerData;
                chattingOpponents.add(ludoApp.gameData.greenPlayerData);
                chattingOpponents.add(ludoApp.gameData.redPlayerData);
                chattingOpponents.add(ludoApp.gameData.bluePlayerData);
            }
        }
        // The chat and emoji popups get the opponents in seat order, padded with nulls up to
        // three.
        if(chattingOpponents.size() == 1){
            chatPopup.init(chattingOpponents.get(0), null, null);
            emojiPopup.init(chattingOpponents.get(0), null, null);
        }else if(chattingOpponents.size() == 2){
            chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), null);
            emojiPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), null);
        }else if(chattingOpponents.size() == 3){
            chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), chattingOpponents.get(2));
            emojiPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), chattingOpponents.get(2));
        }
        // Coin indices are reset again after the seats are rewritten, then green moves first and
        // the game is told all players are present.
        ludoApp.resetGameCoinIndices();
        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();
    }

    /**
     * A null room shows the room-not-created popup. Otherwise the room id and participants are
     * stored. A non-OK status clears keep-screen-on, while OK opens the Play Games waiting room
     * with Integer.MAX_VALUE as the minimum participant count; its result returns as
     * RC_WAITING_ROOM.
     */
    private final RoomUpdateCallback roomUpdateCallback = new RoomUpdateCallback() {
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            if(room == null){
                roomNotCreated();
                return;
            }
            updateRoomAndParticipantsStatus(room);
            if (statusCode != GamesCallbackStatusCodes.OK) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                multiplayerClient.getWaitingRoomIntent(room, Integer.MAX_VALUE)
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_WAITING_ROOM);
                            }
                        });
            }
        }

        // Same handling as onRoomCreated, for players who joined through an invitation.
        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {
            if(room == null){
                roomNotCreated();
                return;
            }
            updateRoomAndParticipantsStatus(room);
            if (statusCode != GamesCallbackStatusCodes.OK) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                multiplayerClient.getWaitingRoomIntent(room, Integer.MAX_VALUE)
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_WAITING_ROOM);
                            }
                        });
            }
        }

        @Override
        public void onLeftRoom(int statusCode, @NonNull String s) { }

        // myParticipantId is refreshed before seating, because startOnlineMatch(Room) compares it
        // with the sorted ids to find the SELF seat. A non-OK status only clears keep-screen-on.
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {
            if(room == null){
                roomNotCreated();
                return;
            }
            myParticipantId = room.getParticipantId(selfPlayerId);
            updateRoomAndParticipantsStatus(room);
            if (statusCode != GamesCallbackStatusCodes.OK) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                startOnlineMatch(room);
            }
        }
    };

    /**
     * Most callbacks only refresh roomId and the participant list, so broadcasts and the resend
     * check see current connection states. Null rooms are ignored, except in onConnectedToRoom,
     * which shows the room-not-created popup.
     */
    private final RoomStatusUpdateCallback roomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        @Override
        public void onRoomConnecting(@Nullable Room room) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onConnectedToRoom(@Nullable Room room) {
            if(room == null){
                roomNotCreated();
                return;
            }
            updateRoomAndParticipantsStatus(room);
            myParticipantId = room.getParticipantId(selfPlayerId);
        }

        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {
            // Room data is refreshed here only after the game is over.
            if(room == null) return;
            if(ludoGame.isGameOver())
                updateRoomAndParticipantsStatus(room);
        }

        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
        }

        // Each disconnected id is mapped to its seat colour and the game is told, so play can go
        // on without that player. Ids matching no seat are ignored.
        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> list) {
            if(room == null) return;
            updateRoomAndParticipantsStatus(room);
            for(String id : list){
                if(id.equals(yellowPlayerParticipantId)){
                    ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW.getValue());
                }else if(id.equals(greenPlayerParticipantId)){
                    ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.GREEN.getValue());
                }else if(id.equals(redPlayerParticipantId)){
                    ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
                }else if(id.equals(bluePlayerParticipantId)){
                    ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue());
                }
            }
        }

        @Override
        public void onP2PConnected(@NonNull String s) { }

        @Override
        public void onP2PDisconnected(@NonNull String s) { }
    };

    /**
     * Messages are UTF text "type~field~...". The sender is mapped to a seat by participant id
     * (null when it matches none) and the type number picks the action. A non-numeric type or
     * field is caught and logged. For example, "1~2" chooses coin 2, and "3~0~5" shows sprite 5
     * from sender 0.
     */
    private final OnRealTimeMessageReceivedListener realTimeMessageReceivedListener =
            new OnRealTimeMessageReceivedListener() {
        @Override
        public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {
            byte[] b = realTimeMessage.getMessageData();
            // Empty messages and messages with fewer than two fields are dropped; this check also
            // means strings[1] exists in every case below.
            if(b == null || b.length == 0) return;
            String str = new String(b);
            String[] strings = str.split("~");
            if(strings.length < 2) return;
            String senderId = realTimeMessage.getSenderParticipantId();
            if(senderId == null) return;
            GameData.CoinType senderCoinType = null;
            PlayerData senderPlayerData = null;
            if(senderId.equals(greenPlayerParticipantId)){
                senderCoinType = GameData.CoinType.GREEN;
                senderPlayerData = ludoApp.gameData.greenPlayerData;
            }else if(senderId.equals(redPlayerParticipantId)){
                senderCoinType = GameData.CoinType.RED;
                senderPlayerData = ludoApp.gameData.redPlayerData;
            }else if(senderId.equals(bluePlayerParticipantId)){
                senderCoinType = GameData.CoinType.BLUE;
                senderPlayerData = ludoApp.gameData.bluePlayerData;
            }else if(senderId.equals(yellowPlayerParticipantId)){
                senderCoinType = GameData.CoinType.YELLOW;
                senderPlayerData = ludoApp.gameData.yellowPlayerData;
            }
            try {
            switch (Integer.parseInt(strings[0])){
                case 0://Dice is thrown
                    // Needs the value plus four coordinates. Non-finite coordinates are dropped
                    // before division, and each percentage is turned back into this device's
                    // pixels. For example, 50 on a 720-pixel-wide screen becomes 50 / (100 / 720)
                    // = 360.
                    if(strings.length < 6) break;
                    int diceValue = Integer.parseInt(strings[1]);
                    if(diceValue < 1 || diceValue > 6) break;
                    float endXCoordinate = Float.parseFloat(strings[2]);
                    float endYCoordinate = Float.parseFloat(strings[3]);
                    float startXCoordinate = Float.parseFloat(strings[4]);
                    float startYCoordinate = Float.parseFloat(strings[5]);
                    if(!isFiniteValue(endXCoordinate) || !isFiniteValue(endYCoordinate)
                            || !isFiniteValue(startXCoordinate) || !isFiniteValue(startYCoordinate)) break;
                    endXCoordinate = endXCoordinate / widthRatio;
                    endYCoordinate = endYCoordinate / heightRatio;
                    startXCoordinate = startXCoordinate / widthRatio;
                    startYCoordinate = startYCoordinate / heightRatio;
                    ludoGame.diceIsThrown(diceValue, endXCoordinate, endYCoordinate,
                            startXCoordinate, startYCoordinate);
                    break;
                case 1: //Coin is chosen
                    int index = Integer.parseInt(strings[1]);
                    // Negative coin indices are ignored; the upper bound is left to the game.
                    if(index < 0) break;
                    ludoGame.coinIsChosen(index);
                    break;
                case 2: //Coin is retired
                    boolean isLostCoin = Boolean.parseBoolean(strings[1]);
                    ludoGame.retireCoin(isLostCoin);
                    break;
                case 3: //Emoticons received
                    if(strings.length < 3) break;
                    int senderIndex = Integer.parseInt(strings[1]);
                    int spriteIndex = Integer.parseInt(strings[2]);
                    if(senderIndex < 0 || spriteIndex < 0) break;
                    ludoGame.emoticonsChosen(senderIndex, spriteIndex);
                    break;
                case 4: //Chat message received
                    if(senderPlayerData == null) break;
                    // Takes everything after the first '~', so a chat text that contains '~' is
                    // kept whole. The game shows a new-message hint only while the chat popup is
                    // closed.
                    String chatText = str.substring(str.indexOf('~') + 1);
                    updateOnlineChatMessage(senderPlayerData, chatText);
                    if(chatPopup != null && !chatPopup.isShowing()){
                        ludoGame.newMessageHasCome(senderCoinType, chatText);
                    }
                    break;
                case 5: //Chat status has come
                    // Boolean.parseBoolean yields false for anything but "true", so a malformed
                    // status reads as "not chatting". The game call is posted to the UI thread.
                    boolean chatStatus = Boolean.parseBoolean(strings[1]);
                    final GameData.CoinType finalSenderCoinType = senderCoinType;
                    final boolean finalChatStatus = chatStatus;
                    final Activity activityX = PlayActivity.this;
                    activityX.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ludoGame.chatStatusHasCome(finalSenderCoinType, finalChatStatus);
                        }
                    });
                    break;
                case 6: //Emoji received
                    // With the emoji pack present, the emoji is shown for the sender's colour.
                    // Without it, the download offer is shown only for the first such message
                    // during this activity.
                    if(ludoGame.data.emojiFilesExist){
                        final int indexValue = Integer.parseInt(strings[1]);
                        if(indexValue < 0) break;
                        final GameData.CoinType csType = senderCoinType;
                        final Activity activity = PlayActivity.this;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ludoGame.emojiReceived(csType, indexValue);
                            }
                        });
                    }else{
                        if(!downloadEmojiAlertShowed){
                            downloadEmojiAlertShowed = true;
                            alertUser(true, "Download Emoji Pack",
                                    "You received an emoji from your opponent, please download the " +
                                            "latest pack (1 MB size) to send / receive emojis.", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startEmojisDownload();
                                }
                            });
                        }
                    }
                    break;
            }
            } catch (NumberFormatException e) {
                Log.e("GPGSC", "MESSAGE_RECEIVED", e);
            }
        }
    };

    /**
     * Rejects NaN and both infinities, which Float.parseFloat accepts from strings such as "NaN"
     * or "Infinity".
     */
    private static boolean isFiniteValue(float value){
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Last progress step reported to the game, in steps of 20. It resets to 0 when a download
     * completes or fails.
     */
    private int lastEmojiDownloadPercentage = 0;
    /**
     * Blocks downloadEmojis from offering a second download while one is running.
     */
    private boolean isEmojiDownloadInProgress = false;
    /**
     * Limits the download offer triggered by incoming emoji messages to once per activity.
     */
    private boolean downloadEmojiAlertShowed = false;
    /**
     * Starts a zip download on the UI thread. Progress goes up at most one 20 % step per callback:
     * with the last step at 0, a callback at 65 reports 20, and the next callback at 70 reports
     * 40. Completion or failure clears the in-progress flag and the step so that a retry starts
     * from 0.
     */
    private void startEmojisDownload(){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZipFileDownloader downloader = new ZipFileDownloader(
                        PlayActivity.this, "emojiv1.zip",
                        1600000, "data", new IZipFileDownloader() {
                    @Override
                    public void zipFileDownloading(int progress) {
                        switch (lastEmojiDownloadPercentage){
                            case 0:
                                if(progress >= 20){
                                    lastEmojiDownloadPercentage = 20;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 20:
                                if(progress >= 40) {
                                    lastEmojiDownloadPercentage = 40;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 40:
                                if(progress >= 60) {
                                    lastEmojiDownloadPercentage = 60;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 60:
                                if(progress >= 80) {
                                    lastEmojiDownloadPercentage = 80;
                                    emojisDownloading(lastEmojiDownloadPercentage);
                                }
                                break;
                            case 80:
                                if(progress >= 100) {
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
                downloader.execute("http://cdn.example/ludo/emojis/emojiv1.zip");
                // Set after execute is called; the download callbacks clear it again.
                isEmojiDownloadInProgress = true;
            }
        });
    }

    /**
     * Forwards the stepped percentage to the game on the UI thread.
     */
    private void emojisDownloading(final int progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloading(progress);
            }
        });
    }

    /**
     * The flag is set at once, so an emoji message arriving after the download is shown instead of
     * triggering the download offer.
     */
    private void emojisDownloaded(){
        ludoGame.data.emojiFilesExist = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloadedSuccessfully();
            }
        });
    }

    /**
     * Tells the game the download failed and shows a cancelable alert with no OK action.
     */
    private void emojiDownloadFailed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloadFailed();
                alertUser(true, "Download Failed", "Please ensure proper internet connection " +
                        "and try again.", null);
            }
        });
    }

    /**
     * Chat uses message type 4. The receiver keeps everything after the first '~' as the text.
     */
    private void sendChatMessageToAParticipant(String id, String message){
        String msg = "4~" + message;
        sendDataToAParticipant(id, msg.getBytes());
    }

    /**
     * Sends one reliable message to one participant in the current roomId. In the callback, status
     * 26601 resends the same bytes if the recipient is still marked connected in the last
     * participant list, which can repeat as long as that status returns. Status 26604 for this
     * player's own id shows a popup that finishes on OK; for another id, that seat's colour is
     * reported as disconnected.
     */
    private void sendDataToAParticipant(final String id, final byte[] messageBytes){

        multiplayerClient.sendReliableMessage(messageBytes, roomId, id,
                new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
            @Override
            public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
                switch (statusCode) {
                    case 26601:
                        // resend the data if the recipient is still connected
                        boolean hasSentStatus = false;
                        for(Participant participant : onlineRoomParticipants){
                            if(participant.getParticipantId().equals(recipientParticipantId)){
                                hasSentStatus = participant.isConnectedToRoom();
                                break;
                            }
                        }
                        if(hasSentStatus){
                            sendDataToAParticipant(recipientParticipantId, messageBytes);
                        }
                        break;
                    case 26604:
                        if(myParticipantId != null && myParticipantId.equals(recipientParticipantId)){
                            //Look into how to handle self player disconnection while sending a message.
                            notConnectedPopup = new CustomPopup(PlayActivity.this,
                                    1, ludoApp.currentTheme);
                            notConnectedPopup.setTitle("Not connected!");
                            notConnectedPopup.setMessage("You are not connected to the online room, " +
                                    "please try again setting up a new match.");
                            if(!isFinishing()){
                                notConnectedPopup.show();
                                notConnectedPopup.setCloseButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        notConnectedPopup.dismiss();
                                    }
                                });
                                notConnectedPopup.setPopupButton(0, "OK",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                notConnectedPopup.dismiss();
                                                finish();
                                            }
                                        });
                            }
                        }else{
                            if(recipientParticipantId.equals(yellowPlayerParticipantId)){
                                ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW.getValue());
                            }else if(recipientParticipantId.equals(greenPlayerParticipantId)){
                                ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.GREEN.getValue());
                            }else if(recipientParticipantId.equals(redPlayerParticipantId)){
                                ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
                            }else if(recipientParticipantId.equals(bluePlayerParticipantId)){
                                ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue());
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Type 1 carries the chosen coin index and goes to every other participant.
     */
    @Override
    public void onlineEventCoinIsChosen(int index) {
        String msg = "1~" + index;
        sendDataToAllParticipants(msg.getBytes());
    }

    /**
     * Type 2 carries only the boolean. The receiver passes it to retireCoin; the coin type is not
     * sent.
     */
    @Override
    public void onlineEventRetireCoin(boolean isLastCoin, GameData.CoinType type) {
        String msg = "2~" + isLastCoin;
        sendDataToAllParticipants(msg.getBytes());
    }

    /**
     * Type 0 carries the dice value followed by startX, startY, endX and endY as screen
     * percentages. For example, startX 540 on a 1080-wide screen is sent as 50.0.
     */
    @Override
    public void onlineEventDiceIsThrown(int diceValue, float startX, float startY,
                                        float endX, float endY) {
        String msg = "0~" + diceValue + "~" + (startX * widthRatio) + "~"
                + (startY * heightRatio) + "~" + (endX * widthRatio) + "~"
                + (endY * heightRatio);
        sendDataToAllParticipants(msg.getBytes());
    }

    /**
     * Type 3 carries the sender index and the sprite index.
     */
    @Override
    public void onlineEventEmoticonsChosen(int senderIndex, int spriteIndex) {
        String msg = "3~" + senderIndex + "~" + spriteIndex;
        sendDataToAllParticipants(msg.getBytes());
    }

    /**
     * Type 5 carries "true" or "false" from the chat popup's current visibility, so it is called
     * after show or dismiss.
     */
    private void sendChatStatusToAllParticipants(){
        String msg = "5~" + chatPopup.isShowing();
        sendDataToAllParticipants(msg.getBytes());
    }

    /**
     * Does nothing until a room callback has filled the participant list, and skips this player's
     * own id. Each recipient gets its own reliable send.
     */
    private void sendDataToAllParticipants(byte[] messageBytes){
        if(onlineRoomParticipants == null) return;
        lastSentData = messageBytes;
        for(Participant participant : onlineRoomParticipants){
            if(!participant.getParticipantId().equals(myParticipantId)){
                sendDataToAParticipant(participant.getParticipantId(), messageBytes);
            }
        }
    }

    /**
     * Both values are replaced together whenever a non-null room is reported.
     */
    private void updateRoomAndParticipantsStatus(Room room){
        if(room != null){
            onlineRoomParticipants = room.getParticipants();
            roomId = room.getRoomId();
        }
    }

    /**
     * Shown when a room callback delivers a null room. Its only button leaves through exitPressed,
     * so stats are saved and the ad path runs.
     */
    private void roomNotCreated(){
        roomNotCreatedPopup = new CustomPopup(PlayActivity.this, 1,
                ludoApp.currentTheme);
        roomNotCreatedPopup.setTitle("Room not created!");
        roomNotCreatedPopup.setMessage( "We are not able to connect to Google Play Services, " +
                "please try again after ensuring a proper network connection.");
        if(!isFinishing()){
            roomNotCreatedPopup.show();
            roomNotCreatedPopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roomNotCreatedPopup.dismiss();
                }
            });
            roomNotCreatedPopup.setPopupButton(0, "EXIT",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            roomNotCreatedPopup.dismiss();
                            exitPressed();
                        }
                    });
        }
    }

    /**
     * The exit popup cannot be cancelled, so the game always gets an answer. Yes passes true,
     * while No and close both pass false. The four promo buttons open other store pages and leave
     * the popup open.
     */
    @Override
    public void showExitPopup() {
        if(isFinishing()) return;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ExitPopup exitPopup = new ExitPopup(PlayActivity.this, ludoApp.currentTheme);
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

    /**
     * Each index logs its own analytics event and opens one store page. Index 0 also reports the
     * redirect through the application before the page opens.
     */
    private void promoAppPressed(final int appNo){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appPackageName;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                switch (appNo){
                    case 0:
                        sendFirebaseEvent("exit_more_apps_solitaire");
                        ludoApp.sendRedirectDataToSolitaireServer(PlayActivity.this);
                        appPackageName = "com.sylanix.apps.kcg.solitaire";
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        break;
                    case 1:
                        sendFirebaseEvent("exit_more_apps_snl");
                        appPackageName = "com.sylanix.apps.ludov2.free";
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        break;
                    case 2:
                        sendFirebaseEvent("exit_more_apps_nokia");
                        appPackageName = "com.sylanix.apps.classic.snakes";
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        break;
                    case 3:
                        sendFirebaseEvent("exit_more_apps_space");
                        appPackageName = "com.sylanix.games.spaceage";
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        break;
                }
                startActivity(intent);
            }
        });
    }

    /**
     * The question cannot be cancelled. Yes passes true to the game and No passes false.
     */
    @Override
    public void showCoinCutPopup() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCoinPopup = new CustomPopup(PlayActivity.this, 2,
                        ludoApp.currentTheme);
                showCoinPopup.setCancelable(false);
                showCoinPopup.setTitle("Coin Cut");
                showCoinPopup.setMessage("Do you want to cut your opponent's coin / token?");
                if(!isFinishing()){
                    showCoinPopup.show();
                    showCoinPopup.setPopupButton(0,
                            "Yes", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCoinPopup.dismiss();
                                    ludoGame.popupCoinCutPressed(true);
                                }
                            });
                    showCoinPopup.setPopupButton(1,
                            "No", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCoinPopup.dismiss();
                                    ludoGame.popupCoinCutPressed(false);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void showLastOpponentDropPopup(final int droppedPlayers) {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The score is saved before the user chooses, with rank droppedPlayers + 1. For
                // example, three dropped opponents give savePlayerScore(4).
                savePlayerScore(droppedPlayers + 1);
                oppoDropPopup = new CustomPopup(PlayActivity.this,
                        2, ludoApp.currentTheme);
                oppoDropPopup.setCancelable(false);
                oppoDropPopup.setTitle("Opponent Dropped");
                oppoDropPopup.setMessage("All your opponents got dropped from match, You will be " +
                        "given the winning score. \nDo you want to continue the same match with Android?");
                if(!isFinishing()){
                    oppoDropPopup.show();
                    oppoDropPopup.setPopupButton(0,
                            "Continue", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    oppoDropPopup.dismiss();
                                    ludoGame.popupLastOpponentDropPressed(true);
                                }
                            });
                    oppoDropPopup.setPopupButton(1,
                            "Exit", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    oppoDropPopup.dismiss();
                                    ludoGame.popupLastOpponentDropPressed(false);
                                }
                            });
                }
            }
        });
    }

    /**
     * Asks whether to keep playing after this player was dropped. Continue passes true and Exit
     * passes false to the game.
     */
    @Override
    public void showSelfPlayerDropPopup() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selfPlayerDropPopup = new CustomPopup(PlayActivity.this,
                        2, ludoApp.currentTheme);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup.setMessage("You are dropped from the match. " +
                        "Do you want to continue the same match with Android?");
                if(!isFinishing()){
                    selfPlayerDropPopup.show();
                    selfPlayerDropPopup.setPopupButton(0,
                            "Continue", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selfPlayerDropPopup.dismiss();
                                    ludoGame.popupSelfPlayerDropPressed(true);
                                }
                            });
                    selfPlayerDropPopup.setPopupButton(1,
                            "Exit", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selfPlayerDropPopup.dismiss();
                                    ludoGame.popupSelfPlayerDropPressed(false);
                                }
                            });
                }
            }
        });
    }

    /**
     * Place 1 passes true and Place 53 passes false to the game.
     */
    @Override
    public void showWhichCoinPopup() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whichCoinPopup = new CustomPopup(PlayActivity.this,
                        2, ludoApp.currentTheme);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
                if(!isFinishing()){
                    whichCoinPopup.show();
                    whichCoinPopup.setPopupButton(0,
                            "Place 1", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    whichCoinPopup.dismiss();
                                    ludoGame.popupWhichCoinPressed(true);
                                }
                            });
                    whichCoinPopup.setPopupButton(1,
                            "Place 53", new View.OnClickListener() {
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

    /**
     * A single OK button, whose press lets the game continue.
     */
    @Override
    public void showCannotMoveCoinPopup() {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cannotMoveCoinPopup = new CustomPopup(PlayActivity.this,
                        1, ludoApp.currentTheme);
                cannotMoveCoinPopup.setCancelable(false);
                cannotMoveCoinPopup.setTitle("Cannot Move");
                cannotMoveCoinPopup.setMessage("You cannot move the selected coin, " +
                        "choose some other coin please.");
                if(!isFinishing()){
                    cannotMoveCoinPopup.show();
                    cannotMoveCoinPopup.setPopupButton(0,
                            "OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cannotMoveCoinPopup.dismiss();
                                    ludoGame.popupCannotMoveCoinPressed();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void magicNo3TimesThrown() {
        // The achievement is unlocked only when signed in; otherwise the event is ignored.
        if(ludoApp.googleSignInAccount != null){
            Games.getAchievementsClient(PlayActivity.this, ludoApp.googleSignInAccount)
                    .unlock(getString(R.string.achievement_magic_magnet));
        }
    }

    @Override
    public void playerDecidesOnCoinCut(boolean isCut) {
        // Whether the coin was cut or spared is passed on to the application's achievement logic.
        ludoApp.unlockAchievementsForCoinCut(isCut);
    }

    @Override
    public void coinIsMoved(boolean isSelf, boolean reachFinalPlace, int startIndex, int endIndex) {

    }

    @Override
    public void coinMoveStarted(boolean isSelfPlayer, int diceValue, int startIndex) {

    }

    @Override
    public void downloadEmojis() {
        // Ignored while a download runs. Otherwise an alert offers the pack, and its OK button
        // starts startEmojisDownload.
        if(isEmojiDownloadInProgress) return;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertUser(true, "Download Emojis Pack", "Please download the latest pack " +
                        "(1 MB size) to send emojis to your opponents.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEmojisDownload();
                    }
                });
            }
        });
    }

    @Override
    public void askForOpponentsToSendEmoji(int index) {
        // Remembers the emoji so emojiMessageSent can send it once the user picks recipients in
        // emojiPopup.
        lastEmojiIndex = index;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing()) return;
                emojiPopup.show();
            }
        });
    }

    /**
     * Logs the emoji index, stores it, then sends it as a type 6 message to each chat opponent's
     * id in seat order.
     */
    @Override
    public void onlineEventEmojiChosen(final int lastEmojiIndex) {
        sendFirebaseEvent("emoji_" + lastEmojiIndex);
        this.lastEmojiIndex = lastEmojiIndex;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<chattingOpponents.size(); i++){
                    sendEmojiToAParticipant(chattingOpponents.get(i).id, PlayActivity.this.lastEmojiIndex);
                }
            }
        });
    }

    /**
     * Type 6 carries only the emoji index.
     */
    private void sendEmojiToAParticipant(String participantId, int index){
        String msg = "6~" + index;
        sendDataToAParticipant(participantId, msg.getBytes());
    }

    @Override
    public void selfPlayerToChooseCoin(List<Integer> selectableIndices, int[] coinIndices) {

    }

    @Override
    public void selfPlayerToCutCoin() {

    }

    @Override
    public void selfPlayerToRollDice() {

    }

    @Override
    public void coinIsRetired(boolean isOpponentSide, GameData.CoinType coinType) {

    }

    @Override
    public void opponentToChooseCoin(GameData.CoinType selfCoinType,
                                     List<Integer> selectableIndices, int[] coinIndices) {

    }

    @Override
    public void opponentToRollDice(GameData.CoinType coinType, int diceValue, int startIndex) {

    }

    /**
     * With a coin that has no lock, two buttons are offered: Continue passes false and Cancel
     * passes true. Otherwise a single OK passes true.
     */
    @Override
    public void showCannotEnterPopup(final boolean hasCoinWithoutLock) {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cannotEnterPopup = new CustomPopup(PlayActivity.this,
                        hasCoinWithoutLock ? 2 : 1,
                        ludoApp.currentTheme);
                cannotEnterPopup.setCancelable(false);
                cannotEnterPopup.setTitle("Cannot Enter");
                cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");
                if(!isFinishing()){
                    cannotEnterPopup.show();
                    if(hasCoinWithoutLock){
                        cannotEnterPopup.setPopupButton(0,
                                "Continue", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cannotEnterPopup.dismiss();
                                        ludoGame.popupCannotEnterPressed(false);
                                    }
                                });
                        cannotEnterPopup.setPopupButton(1,
                                "Cancel", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cannotEnterPopup.dismiss();
                                        ludoGame.popupCannotEnterPressed(true);
                                    }
                                });
                    }else{
                        cannotEnterPopup.setPopupButton(0,
                                "OK", new View.OnClickListener() {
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

    @Override
    public void opponentToRetireCoin(GameData.CoinType selfCoinType, GameData.CoinType coinType) {

    }

    /**
     * Drops a leading "name:" prefix, which chatMessageSent adds to outgoing text. For example,
     * "P1: hi" becomes "hi". A ':' at position 0 or as the last character leaves the text whole,
     * as does text with no ':', such as "[[[ WON ]]]". The entry counts as this player's own when
     * the seat is selfPlayerData.
     */
    private void updateOnlineChatMessage(final PlayerData playerData, final String message){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = message;
                int index = msg.indexOf(":");
                if(index > 0 && index + 1 < msg.length()){
                    msg = msg.substring(index + 1).trim();
                }
                ChatData data = new ChatData(playerData.name, msg, "Just now",
                        playerData.avatarURI, playerData == selfPlayerData);
                queueChatMessage(data);
            }
        });
    }

    /**
     * Adds to the popup's queue on the UI thread.
     */
    private void queueChatMessage(final ChatData data){
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatPopup.queue(data);
            }
        });
    }

    /**
     * Used when the room cannot be prepared. Both OK and cancelling the popup finish the activity.
     */
    private void alertUserAndExit(String title, String message){
        if(isFinishing()) return;
        customPopup = new CustomPopup(this, 1, ludoApp.currentTheme);
        customPopup.setTitle(title);
        customPopup.setMessage(message);
        customPopup.show();
        customPopup.setPopupButton(0, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customPopup.dismiss();
                finish();
            }
        });
        customPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Returns early when the activity is finishing, otherwise builds the popup on the UI thread.
     * The optional listener runs before the popup is dismissed, and cancelling only dismisses
     * without calling it.
     */
    private void alertUser(final boolean cancelable, final String title, final String message,
                           final View.OnClickListener listener){
        if(isFinishing()) return;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomPopup popup = new CustomPopup(PlayActivity.this,
                        1, ludoApp.currentTheme);
                popup.setCancelable(cancelable);
                popup.setTitle(title);
                popup.setMessage(message);
                popup.show();
                popup.setPopupButton(0, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) listener.onClick(v);
                        popup.dismiss();
                    }
                });
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void emojiCloseButtonPressed(EmojiPopup popup) {
        popup.dismiss();
    }

    /**
     * Dismisses the popup, sends the remembered emoji index to each selected id, then lets the
     * game show it locally.
     */
    @Override
    public void emojiMessageSent(final List<String> selectedPlayerIds) {
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emojiPopup.dismiss();
                for (int i=0; i<selectedPlayerIds.size(); i++){
                    sendEmojiToAParticipant(selectedPlayerIds.get(i), lastEmojiIndex);
                }
                ludoGame.opponentsSelectedForEmoji(selectedPlayerIds, lastEmojiIndex);
            }
        });
    }

    /**
     * Announces the closed status and relabels every shown message time from "Just now".
     */
    @Override
    public void chatCloseButtonPressed(ChatPopup popup) {
        popup.dismiss();
        sendChatStatusToAllParticipants();
        for (ChatData chat : chats) {
            chat.time = "Few mins ago";
        }
    }

    /**
     * Shows the preset chat lines from resources in a list dialog. Picking one only fills the chat
     * input and does not send it.
     */
    @Override
    public void chatMessagePicked() {
        final ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.chat_picker_messages, R.layout.fragment_chat_picker);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PlayActivity.this);
        dialogBuilder.setTitle("Pick chat");
        View view = getLayoutInflater().inflate(R.layout.layout_chat_picker, null);
        dialogBuilder.setView(view);
        final AlertDialog dialog = dialogBuilder.create();
        final ListView listView = (ListView) view.findViewById(R.id.list_view_chat_picker);
        listView.setAdapter(adapter);
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String message = adapter.getItem(position).toString();
                chatPopup.setChatText(message);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void chatMessageSent(final ArrayList<Boolean> chattingPlayerIndex, final String message) {
        // Nothing is sent until a seat is marked SELF.
        if(selfPlayerData == null) return;
        final Activity activity = PlayActivity.this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The local chat shows the full text, but the sent copy is cut when over 256
                // characters: the first 255 plus "...", so a 300-character text goes out as 258
                // characters, then prefixed with "name: ".
                queueChatMessage(new ChatData(selfPlayerData.name, message, "Just now",
                        selfPlayerData.avatarURI, true));
                String msg = message;
                if(msg != null && msg.length() > 0){
                    if(msg.length() > 256){
                        msg = msg.substring(0, 255) + "...";
                    }
                    String chatMessage = selfPlayerData.name + ": " + msg;
                    // Flag i belongs to chattingOpponents.get(i). That opponent's colour picks the
                    // participant id, and each flagged opponent gets a separate type 4 message.
                    for(int i=0; i<chattingPlayerIndex.size(); i++){
                        if(chattingPlayerIndex.get(i)){
                            switch (chattingOpponents.get(i).coinType){
                                case RED:
                                    sendOnlineChatMessage(true, redPlayerParticipantId, chatMessage);
                                    break;
                                case GREEN:
                                    sendOnlineChatMessage(true, greenPlayerParticipantId, chatMessage);
                                    break;
                                case BLUE:
                                    sendOnlineChatMessage(true, bluePlayerParticipantId, chatMessage);
                                    break;
                                case YELLOW:
                                    sendOnlineChatMessage(true, yellowPlayerParticipantId, chatMessage);
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

}
