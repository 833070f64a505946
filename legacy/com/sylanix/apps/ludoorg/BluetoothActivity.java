/*
 * Runs a Ludo match between paired Android devices over Bluetooth, showing the libGDX game view
 * with an ad banner on top. One device hosts as green and accepts up to three guests through
 * BTService. Each guest first receives its colour, then a serialized game state, then
 * '~'-separated text commands. BTService events reach messageHandler, which moves them to the UI
 * thread; btMessageReceived and executeBtMessage decode them and drive LudoGame, and the host
 * relays each guest's command to the other connected guests. LudoGame calls back through
 * IGameListener for local moves, popups, stats and exits, and those callbacks send commands out
 * through sendPlayDataToParticipants or the chat and emoji paths.
 */
package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.ludoorg.data.BTService;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOManager;
import com.sylanix.apps.ludoorg.util.IZipFileDownloader;
import com.sylanix.apps.ludoorg.util.ZipFileDownloader;
import com.sylanix.apps.ludoorg.view.BTAcceptDialog;
import com.sylanix.apps.ludoorg.view.BTConnectDialog;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.EmojiPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.GameDataBT;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.data.ShorterGameData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the game's listener, the sound chooser's click listener and the chat and emoji popups'
 * listener at once. Its fields hold the state of a single match and are not shared with other
 * screens, except through ludoApp.gameData.
 */
public class BluetoothActivity extends AndroidApplication implements IGameListener,
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        IChatPopup, IEmojiPopup {

    private static final String TAG = "WHILOGS";

    /**
     * Values of Message.what posted by BTService. DATA_FAILED carries a "THREAD" int,
     * CONNECT_SUCCESS carries a "NAME" string, and MESSAGE_RECEIVED carries the bytes in obj with
     * their length in arg1. MESSAGE_SENT and MESSAGE_SENT_FAILED have no case in messageHandler,
     * so they are ignored.
     */
    public static final int BT_SRVC_DATA_FAILED = 0;
    public static final int BT_SRVC_CONNECT_FAILED = 1;
    public static final int BT_SRVC_CONNECT_SUCCESS = 2;
    public static final int BT_SRVC_ALL_GUESTS_ACCEPTED = 3;
    public static final int BT_SRVC_MESSAGE_RECEIVED = 4;
    public static final int BT_SRVC_MESSAGE_SENT = 5;
    public static final int BT_SRVC_MESSAGE_SENT_FAILED = 6;

    /**
     * Values of the "BT_MODE" intent extra read in onCreate. The three host modes give the number
     * of seats including the host, so BT_MODE_HOST_3_PLAYERS accepts 3 - 1 = 2 guests.
     */
    public static final int BT_MODE_HOST_2_PLAYERS = 1;
    public static final int BT_MODE_HOST_3_PLAYERS = 2;
    public static final int BT_MODE_HOST_4_PLAYERS = 3;
    public static final int BT_MODE_GUEST_CONNECT = 4;

    /**
     * Assigned only in onCreate from the mode. The send, receive and relay paths all branch on it.
     */
    private boolean isHostingTheMatch = false;

    /**
     * True on a guest once its link to the host is up; guest-side chat and emoji sends are dropped
     * while it is false. On the host it is set back to false at each guest join.
     */
    private boolean hasHostPlayerConnected = false;
    private String thisGuestPlayerName = "";

    /**
     * On the host, these flags say whether each guest link is live. On a guest, they say whether
     * that colour is playing in the received game state. Every relay to a colour checks its flag
     * first, and disconnect messages clear it.
     */
    private boolean hasBluePlayerConnected = false;
    private boolean hasRedPlayerConnected = false;
    private boolean hasYellowPlayerConnected = false;

    /**
     * Host's own Bluetooth display name, put in front of every chat line the host sends.
     */
    private String thisHostPlayerName = "";

    /**
     * Handshake stage on a guest. The first packet received sets the colour, the second is read as
     * serialized game state, and every later packet is a text command. Only the order of arrival
     * tells these apart, so the host must send the colour before the data.
     */
    private boolean hasThisGuestAssignedColor = false;
    private boolean hasThisGuestReceivedData = false;
    /**
     * Null until the colour packet arrives. Until then getCurrentPlayerColorIndex returns -1 and
     * every outgoing command is skipped.
     */
    private GameData.CoinType thisGuestAssignedColor;

    private LudoGame ludoGame;
    private LudoApplication ludoApp;
    private BTService btService;
    private BTAcceptDialog acceptDialog;
    private BTConnectDialog connectDialog;
    private PartStatsData partStatsData;

    private CustomPopup whichCoinPopup;
    private CustomPopup cannotMovePopup;
    private CustomPopup cannotEnterPopup;
    private CustomPopup coinCutPopup;
    private CustomPopup connectionFailPopup;
    private CustomPopup opponentDropPopup;
    private CustomPopup selfPlayerDropPopup;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Factors of 100 divided by the screen size, set in screenDimensionsSet. Multiplying turns
     * pixel coordinates into percent of the screen for sending; dividing turns received percent
     * back into this device's pixels.
     */
    private float widthRatio, heightRatio;
    /**
     * Number of players who have finished so far; playerHasWon uses it to tell first place from
     * later places.
     */
    private int totalPlayersWon;

    private InterstitialAd interstitialAd;
    /**
     * Snapshot of the player names, statuses and types taken in onCreate. closeActivity copies it
     * back into the shared game data.
     */
    private ShorterGameData duplicateGameData;

    /**
     * The chats list is handed to ChatPopup at construction; chatCloseButtonPressed relabels the
     * times of its entries.
     */
    private ChatPopup chatPopup;
    private EmojiPopup emojiPopup;
    private List<ChatData> chats;

    /**
     * Opponents who are actually playing, kept in the fixed order green, red, blue, yellow with
     * self left out. Chat target lists from the popup are matched to it by index, so the order
     * must not change after the match starts.
     */
    private List<PlayerData> chattingOpponents;
    /**
     * PlayerData of this device's own colour: green on the host, the assigned colour on a guest.
     * It stays null until the match starts, and chatMessageSent does nothing while it is null.
     */
    private PlayerData selfPlayerData;

    /**
     * Set once the interstitial has been shown; after that, exits skip the ad and finish directly.
     */
    private boolean hasInterstitalAdShown;
    /**
     * Dirty flag for the dice counts. diceIsThrown clears it, and saveDiceOutcomesStatsData writes
     * once and sets it, so repeated pauses and exits do not rewrite unchanged data.
     */
    private boolean hasDiceStatsDataSaved;
    /**
     * Set when the signing-certificate check in onCreate fails; onResume then finishes the
     * activity.
     */
    private boolean hasNotCleared=false;

    /**
     * Index recorded by the emoji callbacks and sent as the emoji number in "6~" messages.
     */
    private int lastEmojiIndex;
    /**
     * Last 20-percent step reported for the emoji download, from 0 to 100. It is reset to 0 when
     * the download ends either way.
     */
    private int lastEmojiDownloadPercentage = 0;
    /**
     * Guards downloadEmojis so that a second prompt cannot start a parallel download.
     */
    private boolean isEmojiDownloadInProgress = false;
    /**
     * Makes the download prompt for a received emoji appear at most once per activity.
     */
    private boolean downloadEmojiAlertShowed;

    /**
     * Sets up the theme, game, chat, ads and Bluetooth, in that order. It then starts hosting or
     * device selection, depending on the "BT_MODE" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        setActivityWindow();

        super.onCreate(savedInstanceState);
        totalPlayersWon = 0;
        partStatsData = new PartStatsData();
        ludoApp = (LudoApplication) getApplication();
        ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        // A non-default theme that fails the parity check is deleted, and the app falls back to
        // theme 0. The theme is then reloaded so that gameData.theme points at a theme that
        // exists.
        if (!ludoApp.currentTheme.isDefault() && !ludoApp.checkThemesParity()) {
            ludoApp.themeDeleted(ludoApp.currentTheme.id);
            ludoApp.setCurrentTheme(0);
            ludoApp.loadCurrentTheme();
            ludoApp.gameData.theme = ludoApp.loadAndGetCurrentTheme();
        }
        // Every Bluetooth match starts with green, the host's colour, to move.
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoApp.resetGameDataForOnlineMatches();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ludoGame = new LudoGame(ludoApp.gameData, true, this);
        ludoGame.displayMetrics = getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();
        // Captured before any joins or received state overwrite the player data, so that
        // closeActivity can put the original values back.
        duplicateGameData = ludoGame.data.getDuplicateData();

        chats = new ArrayList<>();
        chattingOpponents = new ArrayList<>();
        chatPopup = new ChatPopup(this, this, chats, false, ludoApp.currentTheme);
        // However the chat popup is dismissed, the closed state is reported to every opponent.
        chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                chatPopup.dismiss();
                sendChatStatusToAllOpponents();
            }
        });

        emojiPopup = new EmojiPopup(this, this, ludoApp.currentTheme);

        // The game view is added first, so the banner added after it is drawn above it.
        RelativeLayout root = new RelativeLayout(this);
        root.addView(initializeForView(ludoGame));

        // Mobile Ads is initialized before the banner and the interstitial make their first
        // requests.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        createAdView(root);
        createInterstitial();

        setContentView(root);

        hasInterstitalAdShown = false;
        hasDiceStatsDataSaved = false;

        // The service reports every connection event and received packet to messageHandler.
        btService = new BTService(messageHandler);
        // A missing "BT_MODE" value falls back to hosting two players. An unknown value matches no
        // case and leaves isHostingTheMatch false, so the device behaves as a guest.
        int mode = getIntent().getExtras().getInt("BT_MODE", BT_MODE_HOST_2_PLAYERS);
        int hostingPlayerCount = 0;
        switch (mode) {
            case BT_MODE_HOST_2_PLAYERS:
                isHostingTheMatch = true;
                hostingPlayerCount = 2;
                break;
            case BT_MODE_HOST_3_PLAYERS:
                isHostingTheMatch = true;
                hostingPlayerCount = 3;
                break;
            case BT_MODE_HOST_4_PLAYERS:
                isHostingTheMatch = true;
                hostingPlayerCount = 4;
                break;
            case BT_MODE_GUEST_CONNECT:
                isHostingTheMatch = false;
                break;
        }

        if (isHostingTheMatch) {
            hostForBTDevicesConnection(hostingPlayerCount);
        } else {
            askPlayerForHostDevice();
        }

        // The leaderboard total is only fetched when a Play Games account is signed in.
        if (ludoApp.googleSignInAccount != null) {
            loadCurrentPlayerLeaderBoardScore();
        }
        // Records that Bluetooth play has been used.
        ludoApp.setBluethoothPlayed();

        // Compares the app's signing fingerprint with a fixed value. On a mismatch it logs an
        // event, opens the store listing and sets the flag that makes onResume close this screen.
        if(!ludoApp.getSHA1Certificate().equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")){
            hasNotCleared=true;
            sendFirebaseEvent("wrong_certificate");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
            startActivity(i);
        }
    }

    /**
     * Finishes the activity whenever it resumes after a failed certificate check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(hasNotCleared){
            finish();
        }
    }

    /**
     * Any exception thrown while handling a key event is swallowed, and the event is reported as
     * consumed, so a failing key handler cannot crash the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try{
            return super.dispatchKeyEvent(event);
        }catch (Exception e){
            return true;
        }
    }

    /**
     * Chains two Play Games tasks: it fetches the current player, then that player's score on the
     * main leaderboard. Only when both succeed is the raw score, cast to int, stored as the local
     * total wins. Failures have no listener and leave the stored total as it was.
     */
    private void loadCurrentPlayerLeaderBoardScore() {
        Games.getPlayersClient(this, ludoApp.googleSignInAccount).getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Games.getLeaderboardsClient(BluetoothActivity.this, ludoApp.googleSignInAccount)
                                .loadCurrentPlayerLeaderboardScore(
                                        getString(R.string.leaderboard_main), 2, 0)
                                .addOnSuccessListener(
                                        new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                                            @Override
                                            public void onSuccess(
                                                    AnnotatedData<LeaderboardScore> data) {
                                                if (data != null) {
                                                    LeaderboardScore score = data.get();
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

    /**
     * Builds a bottom-aligned banner whose background matches the board. Default themes use a
     * fixed colour for the paper, white and wood boards; custom themes use the theme's light text
     * colour. A board type outside those three keeps the default background.
     */
    private void createAdView(RelativeLayout root) {
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        root.addView(adView, adParams);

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
            }
        } else {
            adView.setBackgroundColor(Color.parseColor(ludoApp.currentTheme.textColorLite));
        }
    }

    /**
     * The interstitial is loaded up front so it is ready at game over or exit; closing it always
     * calls closeActivity.
     */
    private void createInterstitial() {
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

    /**
     * Makes the window full screen with no title bar.
     */
    private void setActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                        .FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Logs a select-content analytics event whose content type is the given label.
     */
    private void sendFirebaseEvent(String item) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, item);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Lists the paired devices as single-choice rows; picking one connects to that device as the
     * host. With no paired devices, the dialog only explains pairing, and OK stops the service and
     * leaves.
     */
    private void askPlayerForHostDevice() {
        if (isFinishing())
            return;

        final Set<BluetoothDevice> pairedDevices = ludoApp.getPairedDevices();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Hosting Device Selection");
        if (pairedDevices.size() == 0) {
            mBuilder.setMessage("Please pair your device with all your opponent devices in bluetooth!..");
            mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    btService.exit();
                    finish();
                }
            });
        } else {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout
                    .select_dialog_singlechoice);
            for (BluetoothDevice device : pairedDevices) {
                adapter.add(device.getName());
            }
            mBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row index is mapped back through toArray. This relies on the
                    // adapter having been filled by iterating the same unchanged set in the same
                    // order.
                    connectAHostBTDevice((BluetoothDevice) pairedDevices.toArray()[which]);
                }
            });
        }
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Shows the connect dialog with this device's name and keeps that name for chat prefixes, then
     * starts the connection. The outcome arrives later as CONNECT_SUCCESS or CONNECT_FAILED.
     */
    private void connectAHostBTDevice(BluetoothDevice device) {
        if (isFinishing())
            return;

        connectDialog = new BTConnectDialog(this, ludoApp.currentTheme);
        connectDialog.show();
        thisGuestPlayerName = ludoApp.getBTSelfName(btService.getSelfDeviceName());
        connectDialog.setSelfDeviceName(thisGuestPlayerName);
        btService.connect(device);
    }

    /**
     * The host always plays green: its own name is written into the green seat before it starts
     * listening. The service accepts playerCount - 1 guests, so 4 players means 3 guests.
     */
    private void hostForBTDevicesConnection(int playerCount) {
        if (isFinishing())
            return;

        thisHostPlayerName = ludoApp.getBTSelfName(btService.getSelfDeviceName());
        ludoApp.gameData.greenPlayerData.setData(thisHostPlayerName, thisHostPlayerName,
                GameData.PlayerType.PLAYER, GameData.PlayerStatus.SELF, "");
        acceptDialog = new BTAcceptDialog(this, playerCount, ludoApp.currentTheme);
        acceptDialog.show();
        acceptDialog.setSelfDeviceName(thisHostPlayerName);
        btService.accept(playerCount - 1);
    }

    /**
     * Handles each BTService event inside runOnUiThread, so dialog and game updates happen on the
     * UI thread.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (msg.what) {
                        // Handles a lost link. On the host, THREAD 0 means its own side failed,
                        // and the whole service stops. THREAD 1, 2 and 3 are the red, blue and
                        // yellow guest links; each is marked as dropped in the game and reported
                        // to the remaining guests as "-2~n". For example, if blue fails, red and
                        // yellow each receive "-2~2" and drop BLUE in executeBtMessage. A guest
                        // that loses its single host link treats itself as dropped.
                        case BT_SRVC_DATA_FAILED:
                            if (isHostingTheMatch) {
                                int threadFailed = msg.getData().getInt("THREAD");
                                switch (threadFailed) {
                                    case 0: //host failed
                                        ludoGame.selfPlayerGotDisconnected();
                                        btService.exit();
                                        break;
                                    case 1: //Red Guest Failed
                                        ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED
                                                .getValue());
                                        hasRedPlayerConnected = false;
                                        if (hasBluePlayerConnected)
                                            btService.sendStringToBlueGuest("-2~1");
                                        if (hasYellowPlayerConnected)
                                            btService.sendStringToYellowGuest("-2~1");
                                        break;
                                    case 2: //Blue Guest Failed
                                        ludoGame.opponentPlayerGotDisconnected(GameData.CoinType
                                                .BLUE.getValue());
                                        hasBluePlayerConnected = false;
                                        if (hasRedPlayerConnected)
                                            btService.sendStringToRedGuest("-2~2");
                                        if (hasYellowPlayerConnected)
                                            btService.sendStringToYellowGuest("-2~2");
                                        break;
                                    case 3: //Yellow Guest Failed
                                        ludoGame.opponentPlayerGotDisconnected(GameData.CoinType
                                                .YELLOW.getValue());
                                        hasYellowPlayerConnected = false;
                                        if (hasBluePlayerConnected)
                                            btService.sendStringToBlueGuest("-2~3");
                                        if (hasRedPlayerConnected)
                                            btService.sendStringToRedGuest("-2~3");
                                        break;
                                }
                            } else {
                                ludoGame.selfPlayerGotDisconnected();
                                btService.exit();
                            }
                            break;
                        case BT_SRVC_CONNECT_FAILED:
                            btConnectionFailed();
                            break;
                        // On the host, the accept dialog assigns the next colour to the joining
                        // name. The guest is then seated as an opponent and sent "-1~n", where n
                        // is 1 for red, 2 for blue or 3 for yellow, which that guest reads as its
                        // colour. GREEN is the host's own seat and needs nothing.
                        case BT_SRVC_CONNECT_SUCCESS:
                            if (isHostingTheMatch) {
                                String name = msg.getData().getString("NAME");
                                GameData.CoinType color = acceptDialog.playerHadJoined(name);
                                hasHostPlayerConnected = false;
                                switch (color) {
                                    case GREEN:
                                        break;
                                    case BLUE:
                                        hasBluePlayerConnected = true;
                                        ludoApp.gameData.bluePlayerData.setData(name, name,
                                                GameData.PlayerType.PLAYER,
                                                GameData.PlayerStatus.OPPONENT, "");
                                        btService.sendStringToBlueGuest("-1~2");
                                        break;
                                    case RED:
                                        hasRedPlayerConnected = true;
                                        ludoApp.gameData.redPlayerData.setData(name, name,
                                                GameData.PlayerType.PLAYER,
                                                GameData.PlayerStatus.OPPONENT, "");
                                        btService.sendStringToRedGuest("-1~1");
                                        break;
                                    case YELLOW:
                                        hasYellowPlayerConnected = true;
                                        ludoApp.gameData.yellowPlayerData.setData(name, name,
                                                GameData.PlayerType.PLAYER,
                                                GameData.PlayerStatus.OPPONENT, "");
                                        btService.sendStringToYellowGuest("-1~3");
                                        break;
                                }
                            } else {
                                // On a guest, success means the host link is up. The other colour
                                // flags are cleared until the game state says who plays.
                                Bundle b = msg.getData();
                                connectDialog.playerHadJoined(b.getString("NAME"));
                                hasHostPlayerConnected = true;
                                hasBluePlayerConnected = false;
                                hasRedPlayerConnected = false;
                                hasYellowPlayerConnected = false;
                            }
                            break;
                        case BT_SRVC_ALL_GUESTS_ACCEPTED:
                            allGuestsHaveJoinedTheMatch();
                            break;
                        case BT_SRVC_MESSAGE_RECEIVED:
                            btMessageReceived((byte[]) msg.obj, msg.arg1);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Closes whichever waiting dialog is showing, stops the Bluetooth service and finishes.
     */
    public void playerCanceledTheMatch() {
        if (acceptDialog != null && acceptDialog.isShowing())
            acceptDialog.dismiss();
        if (connectDialog != null && connectDialog.isShowing())
            connectDialog.dismiss();
        btService.exit();
        finish();
    }

    /**
     * Does nothing; the match only begins when hostWantsToStartTheMatch runs.
     */
    private void allGuestsHaveJoinedTheMatch() {
    }

    /**
     * Closes the waiting dialog for this role and shows a one-button failure popup. The popup is
     * built even while the activity is finishing, but it is only shown otherwise.
     */
    private void btConnectionFailed() {
        if (isHostingTheMatch)
            acceptDialog.dismiss();
        else
            connectDialog.dismiss();
        connectionFailPopup = new CustomPopup(this, 1, ludoApp.currentTheme);
        connectionFailPopup.setTitle("Bluetooth Connection Failed!");
        connectionFailPopup.setMessage("Please ensure you are already paired with your opponent devices and you have opened the game & waiting to connect in all the opponent devices.");
        if (isFinishing())
            return;

        connectionFailPopup.show();
        connectionFailPopup.setCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionFailPopup.dismiss();
            }
        });
        connectionFailPopup.setPopupButton(0, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionFailPopup.dismiss();
            }
        });
    }

    /**
     * Decodes one received packet. On the host, chat ("4~") and emoji ("6~") packets carrying a
     * recipient list are handled first, then the disconnect form, and anything else is run as a
     * play command and relayed. A guest goes through the colour, game-state and command stages
     * described on hasThisGuestAssignedColor.
     */
    private void btMessageReceived(byte[] buffer, int length) {
        if (isHostingTheMatch) { //self is host.
            // Only the first length bytes of the buffer form the message.
            String message = new String(buffer, 0, length);
            // A guest's chat packet is "4~sender~recipients~text", where recipients is a string of
            // colour digits. Digit 1 is the host itself. Digits 0, 2 and 3 are forwarded as
            // "4~sender~text" to yellow, red and blue, the same digit table that getCoinType uses.
            if (message.startsWith("4~")) { //Chat message received
                String[] messageChunks = message.split("~");
                GameData.CoinType playerSentIt = getCoinType(Integer.parseInt(messageChunks[1]));
                // The line separator is appended so each chat entry ends its own line, both here
                // and in the forwarded copy.
                String chatText = messageChunks[3] + System.getProperty("line.separator");
                if (messageChunks[2].contains("1")) {
                    updateOnlineChatMessage(selfPlayerData, chatText);
                    // The in-game message bubble only appears when the chat popup is not already
                    // open.
                    if (chatPopup == null || !chatPopup.isShowing()) {
                        ludoGame.newMessageHasCome(playerSentIt, chatText);
                    }
                }
                if (messageChunks[2].contains("0")) {
                    if (hasYellowPlayerConnected)
                        btService.sendStringToYellowGuest("4~" + messageChunks[1] + "~" +
                                chatText);
                }
                if (messageChunks[2].contains("2")) {
                    if (hasRedPlayerConnected)
                        btService.sendStringToRedGuest("4~" + messageChunks[1] + "~" + chatText);
                }
                if (messageChunks[2].contains("3")) {
                    if (hasBluePlayerConnected)
                        btService.sendStringToBlueGuest("4~" + messageChunks[1] + "~" + chatText);
                }
            } else if (message.startsWith("6~")) { //Emoji received
                // Emoji packets have the same layout as chat: "6~sender~recipients~emoji". For
                // example, "6~2~10~7" shows emoji 7 from RED here and forwards "6~2~7" to yellow
                // if yellow is connected.
                String[] messageChunks = message.split("~");
                GameData.CoinType playerSentIt = getCoinType(Integer.parseInt(messageChunks[1]));
                int emojiSentIt = Integer.parseInt(messageChunks[3]);
                if (messageChunks[2].contains("1")) {
                    onlineEventEmojiReceived(playerSentIt, emojiSentIt);
                }
                if (messageChunks[2].contains("0")) {
                    if (hasYellowPlayerConnected)
                        btService.sendStringToYellowGuest("6~" + messageChunks[1] + "~" +
                                emojiSentIt);
                }
                if (messageChunks[2].contains("2")) {
                    if (hasRedPlayerConnected)
                        btService.sendStringToRedGuest("6~" + messageChunks[1] + "~" + emojiSentIt);
                }
                if (messageChunks[2].contains("3")) {
                    if (hasBluePlayerConnected)
                        btService.sendStringToBlueGuest("6~" + messageChunks[1] + "~" + emojiSentIt);
                }
            } else if (message.startsWith("\\-2~")) { //Player Disconnected message received
                // Disconnect notice with the colour in the third field: 1 for red, 2 for blue, 3
                // for yellow. Each marks that opponent as dropped and clears its relay flag. RED
                // is only the starting value here, and an unknown code changes nothing.
                GameData.CoinType playerGotDisconnected = GameData.CoinType.RED;
                String[] messageChunks = message.split("~");
                switch (Integer.parseInt(messageChunks[2])) {
                    case 1:
                        playerGotDisconnected = GameData.CoinType.RED;
                        ludoGame.opponentPlayerGotDisconnected(playerGotDisconnected.getValue());
                        hasRedPlayerConnected = false;
                        break;
                    case 2:
                        playerGotDisconnected = GameData.CoinType.BLUE;
                        ludoGame.opponentPlayerGotDisconnected(playerGotDisconnected.getValue());
                        hasBluePlayerConnected = false;
                        break;
                    case 3:
                        playerGotDisconnected = GameData.CoinType.YELLOW;
                        ludoGame.opponentPlayerGotDisconnected(playerGotDisconnected.getValue());
                        hasYellowPlayerConnected = false;
                        break;
                }
            } else { //execute the message
                // executeBtMessage returns the sender's colour. The command is then relayed to
                // every other connected guest, never back to the sender. For example, red's
                // "1~2~3" runs here as RED choosing coin 3 and then goes to yellow and blue. A
                // GREEN result is not relayed; a message whose numbers fail to parse also yields
                // GREEN.
                GameData.CoinType playerWhoInitiated = executeBtMessage(message);
                switch (playerWhoInitiated) {
                    case GREEN:
                        break;
                    case BLUE:
                        if (hasRedPlayerConnected)
                            btService.sendStringToRedGuest(message);
                        if (hasYellowPlayerConnected)
                            btService.sendStringToYellowGuest(message);
                        break;
                    case RED:
                        if (hasYellowPlayerConnected)
                            btService.sendStringToYellowGuest(message);
                        if (hasBluePlayerConnected)
                            btService.sendStringToBlueGuest(message);
                        break;
                    case YELLOW:
                        if (hasRedPlayerConnected)
                            btService.sendStringToRedGuest(message);
                        if (hasBluePlayerConnected)
                            btService.sendStringToBlueGuest(message);
                        break;
                }
            }
        } else { //self is guest
            // First packet: the colour code sits in the second field, with 0 for green, 1 for red,
            // 2 for blue and 3 for yellow. For example, "-1~2" makes this guest blue. The flag is
            // set even for an unknown code, which leaves the colour null.
            if (!hasThisGuestAssignedColor) {
                String message = new String(buffer, 0, length);
                String[] messageChunks = message.split("~");
                switch (Integer.parseInt(messageChunks[1])) {
                    case 0:
                        thisGuestAssignedColor = GameData.CoinType.GREEN;
                        if (connectDialog != null)
                            connectDialog.playerColorAssigned(GameData.CoinType.GREEN);
                        break;
                    case 1:
                        thisGuestAssignedColor = GameData.CoinType.RED;
                        if (connectDialog != null)
                            connectDialog.playerColorAssigned(GameData.CoinType.RED);
                        break;
                    case 2:
                        thisGuestAssignedColor = GameData.CoinType.BLUE;
                        if (connectDialog != null)
                            connectDialog.playerColorAssigned(GameData.CoinType.BLUE);
                        break;
                    case 3:
                        thisGuestAssignedColor = GameData.CoinType.YELLOW;
                        if (connectDialog != null)
                            connectDialog.playerColorAssigned(GameData.CoinType.YELLOW);
                        break;
                }
                hasThisGuestAssignedColor = true;
            } else {
                // Second packet: the host's serialized game state. The flag is set before parsing,
                // so a packet that fails to deserialize is only logged, and the next packet is
                // treated as a command.
                if (!hasThisGuestReceivedData) {
                    hasThisGuestReceivedData = true;
                    try {
                        GameDataBT dataReceived = GameDataBT.deserialize(buffer);
                        ludoApp.gameData.setBluetoothData(dataReceived);
                        // Green is the host and becomes an opponent, and this guest's own colour
                        // becomes SELF. Every other colour found playing is marked as connected,
                        // so chat and emoji know who is in the match.
                        ludoApp.gameData.greenPlayerData.status = GameData.PlayerStatus.OPPONENT;
                        switch (thisGuestAssignedColor) {
                            case BLUE:
                                ludoApp.gameData.bluePlayerData.status = GameData.PlayerStatus.SELF;
                                selfPlayerData = ludoApp.gameData.bluePlayerData;
                                if (ludoApp.gameData.redPlayerData.isPlaying())
                                    hasRedPlayerConnected = true;
                                if (ludoApp.gameData.yellowPlayerData.isPlaying())
                                    hasYellowPlayerConnected = true;
                                break;
                            case RED:
                                ludoApp.gameData.redPlayerData.status = GameData.PlayerStatus.SELF;
                                selfPlayerData = ludoApp.gameData.redPlayerData;
                                if (ludoApp.gameData.yellowPlayerData.isPlaying())
                                    hasYellowPlayerConnected = true;
                                if (ludoApp.gameData.bluePlayerData.isPlaying())
                                    hasBluePlayerConnected = true;
                                break;
                            case YELLOW:
                                ludoApp.gameData.yellowPlayerData.status =
                                        GameData.PlayerStatus.SELF;
                                selfPlayerData = ludoApp.gameData.yellowPlayerData;
                                if (ludoApp.gameData.redPlayerData.isPlaying())
                                    hasRedPlayerConnected = true;
                                if (ludoApp.gameData.bluePlayerData.isPlaying())
                                    hasBluePlayerConnected = true;
                                break;
                        }
                        // Starting the match only after selfPlayerData is set keeps this guest out
                        // of its own chat list.
                        guestIsReadyToStartTheMatch();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while deserializing game data..", e);
                    }
                } else {
                    // Third and later packets are play commands; a guest never relays them.
                    executeBtMessage(new String(buffer, 0, length));
                }
            }
        }
    }

    /**
     * Parses a '~'-separated command, applies it to LudoGame and returns the sender's colour.
     * Field 0 is the action and field 1 usually the sender. The actions are -2 disconnect, 0 dice
     * throw, 1 coin chosen, 2 coin retired, 3 emoticon, 4 and 6 chat and emoji (guests only), and
     * 5 chat open state. Only number-format errors are caught; the sender then keeps its starting
     * value of 1, which getCoinType turns into GREEN.
     */
    private GameData.CoinType executeBtMessage(String message) {
        int player = 1;
        try {
            String[] messageChunks = message.split("~");
            int action = Integer.parseInt(messageChunks[0]);
            switch (action) {
                case -2: //Disconnected
                    player = Integer.parseInt(messageChunks[1]);
                    switch (player) {
                        case 1:
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
                            hasRedPlayerConnected = false;
                            break;
                        case 2:
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue
                                    ());
                            hasBluePlayerConnected = false;
                            break;
                        case 3:
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW
                                    .getValue());
                            hasYellowPlayerConnected = false;
                            break;
                    }
                    break;
                // Dice format is "0~sender~distance~x1~y1~x2~y2", with coordinates in percent of
                // the screen. For example, 50.0 on a 720-pixel-wide receiver divides by widthRatio
                // 100/720 to give 360 pixels.
                case 0: //Dice Is Thrown
                    player = Integer.parseInt(messageChunks[1]);
                    ludoGame.diceIsThrown(Integer.parseInt(messageChunks[2]),
                            Float.parseFloat(messageChunks[3]) / widthRatio,
                            Float.parseFloat(messageChunks[4]) / heightRatio,
                            Float.parseFloat(messageChunks[5]) / widthRatio,
                            Float.parseFloat(messageChunks[6]) / heightRatio);
                    break;
                case 1: //Coin is chosen
                    player = Integer.parseInt(messageChunks[1]);
                    ludoGame.coinIsChosen(Integer.parseInt(messageChunks[2]));
                    break;
                case 2: //Coin retired
                    player = Integer.parseInt(messageChunks[1]);
                    ludoGame.retireCoin(Boolean.parseBoolean(messageChunks[2]));
                    break;
                case 3: //emoticons
                    player = Integer.parseInt(messageChunks[1]);
                    ludoGame.emoticonsChosen(Integer.parseInt(messageChunks[2]),
                            Integer.parseInt(messageChunks[3]));
                    break;
                // On a guest, the chat format is "4~sender~text", already cut down by the host to
                // this guest's copy. The sender digit picks the PlayerData using the getCoinType
                // table.
                case 4: //Chat message received
                    if (!isHostingTheMatch) {
                        player = Integer.parseInt(messageChunks[1]);
                        switch (player) {
                            case 0:
                                updateOnlineChatMessage(ludoApp.gameData.yellowPlayerData,
                                        messageChunks[2] + System.getProperty("line.separator"));
                                break;
                            case 1:
                                updateOnlineChatMessage(ludoApp.gameData.greenPlayerData,
                                        messageChunks[2] + System.getProperty("line.separator"));
                                break;
                            case 2:
                                updateOnlineChatMessage(ludoApp.gameData.redPlayerData,
                                        messageChunks[2] + System.getProperty("line.separator"));
                                break;
                            case 3:
                                updateOnlineChatMessage(ludoApp.gameData.bluePlayerData,
                                        messageChunks[2] + System.getProperty("line.separator"));
                                break;
                        }
                        if (chatPopup == null || !chatPopup.isShowing()) {
                            ludoGame.newMessageHasCome(getCoinType(player), messageChunks[2]);
                        }
                    }
                    break;
                // "5~sender~open" tells whether that player's chat popup is open. The sender value
                // is not read into player here, so the return value stays GREEN and the host does
                // not relay it.
                case 5: //Chat Status message received
                    final int playerWhoResponded = Integer.parseInt(messageChunks[1]);
                    final boolean isChatOpened = Boolean.parseBoolean(messageChunks[2]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (playerWhoResponded) {
                                case 0:
                                    ludoGame.chatStatusHasCome(GameData.CoinType.YELLOW,
                                            isChatOpened);
                                    break;
                                case 1:
                                    ludoGame.chatStatusHasCome(GameData.CoinType.GREEN,
                                            isChatOpened);
                                    break;
                                case 2:
                                    ludoGame.chatStatusHasCome(GameData.CoinType.RED,
                                            isChatOpened);
                                    break;
                                case 3:
                                    ludoGame.chatStatusHasCome(GameData.CoinType.BLUE,
                                            isChatOpened);
                                    break;
                            }
                        }
                    });
                    break;
                // Guest emoji format is "6~sender~emoji", again using the getCoinType colour
                // table.
                case 6: //Emoji received
                    if (!isHostingTheMatch) {
                        player = Integer.parseInt(messageChunks[1]);
                        final int emoji = Integer.parseInt(messageChunks[2]);
                        switch (player) {
                            case 0:
                                onlineEventEmojiReceived(GameData.CoinType.YELLOW, emoji);
                                break;
                            case 1:
                                onlineEventEmojiReceived(GameData.CoinType.GREEN, emoji);
                                break;
                            case 2:
                                onlineEventEmojiReceived(GameData.CoinType.RED, emoji);
                                break;
                            case 3:
                                onlineEventEmojiReceived(GameData.CoinType.BLUE, emoji);
                                break;
                        }
                    }
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return getCoinType(player);
    }

    /**
     * Single table from sender digit to colour for every received command: 0 yellow, 1 green, 2
     * red, 3 blue. Any other value is treated as green.
     */
    private GameData.CoinType getCoinType(int player) {
        switch (player) {
            case 0:
                return GameData.CoinType.YELLOW;
            case 1:
                return GameData.CoinType.GREEN;
            case 2:
                return GameData.CoinType.RED;
            case 3:
                return GameData.CoinType.BLUE;
        }
        return GameData.CoinType.GREEN;
    }

    /**
     * Guest-side start once the game state has arrived. It closes the connect dialog, builds the
     * chat targets and tells the game that all players have joined, with green to move first.
     */
    private void guestIsReadyToStartTheMatch() {
        if (connectDialog != null)
            connectDialog.dismiss();
        ludoApp.resetGameCoinIndices();
        initializeChatPopup();
        ludoApp.resetGameCoinIndices();
        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();
    }

    /**
     * Host-side start: serializes the current game state and sends a copy to each connected guest,
     * which reads it as its second packet. The host then starts locally as green. A serialization
     * error is only logged, and the host still starts.
     */
    public void hostWantsToStartTheMatch() {
        acceptDialog.dismiss();
        try {
            GameDataBT gameDataToSend = ludoApp.gameData.getBluetoothData();
            if (hasBluePlayerConnected)
                btService.sendDataToBlueGuest(gameDataToSend.serialize());
            if (hasRedPlayerConnected)
                btService.sendDataToRedGuest(gameDataToSend.serialize());
            if (hasYellowPlayerConnected)
                btService.sendDataToYellowGuest(gameDataToSend.serialize());
        } catch (Exception e) {
            Log.e(TAG, "Exception while serializing game data..", e);
        }
        ludoApp.resetGameCoinIndices();
        // selfPlayerData must be green before initializeChatPopup so that the host is left out of
        // its own opponents.
        selfPlayerData = ludoApp.gameData.greenPlayerData;
        initializeChatPopup();
        ludoApp.resetGameCoinIndices();
        ludoGame.isOnlineMatch = true;
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoGame.allPlayersJoined();
    }

    /**
     * Builds the opponent list from the seats that are playing and are not self. It then hands
     * one, two or three of them to both popups; with no opponents, neither popup is initialized.
     */
    private void initializeChatPopup() {
        if (ludoApp.gameData.greenPlayerData != selfPlayerData && ludoApp.gameData.greenPlayerData.isPlaying()) {
            chattingOpponents.add(ludoApp.gameData.greenPlayerData);
        }
        if (ludoApp.gameData.redPlayerData != selfPlayerData && ludoApp.gameData.redPlayerData.isPlaying())
            chattingOpponents.add(ludoApp.gameData.redPlayerData);
        if (ludoApp.gameData.bluePlayerData != selfPlayerData && ludoApp.gameData.bluePlayerData.isPlaying())
            chattingOpponents.add(ludoApp.gameData.bluePlayerData);
        if (ludoApp.gameData.yellowPlayerData != selfPlayerData && ludoApp.gameData.yellowPlayerData.isPlaying())
            chattingOpponents.add(ludoApp.gameData.yellowPlayerData);

        // Popup slots follow list order, and chatMessageSent maps the popup's choices back by the
        // same index.
        if (chattingOpponents.size() == 1) {
            chatPopup.init(chattingOpponents.get(0), null, null);
            emojiPopup.init(chattingOpponents.get(0), null, null);
        } else if (chattingOpponents.size() == 2) {
            chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), null);
            emojiPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), null);
        } else if (chattingOpponents.size() == 3) {
            chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), chattingOpponents.get(2));
            emojiPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), chattingOpponents.get(2));
        }
    }

    /**
     * The host broadcasts to every connected guest. A guest sends only to the host, which runs the
     * command and relays it to the others in btMessageReceived.
     */
    private void sendPlayDataToParticipants(String dataToSend) {
        if (isHostingTheMatch) {
            if (hasRedPlayerConnected)
                btService.sendStringToRedGuest(dataToSend);
            if (hasBluePlayerConnected)
                btService.sendStringToBlueGuest(dataToSend);
            if (hasYellowPlayerConnected)
                btService.sendStringToYellowGuest(dataToSend);
        } else {
            btService.sendDataToHost(dataToSend);
        }
    }

    /**
     * Shows a non-cancellable exit confirmation with close, yes and no buttons plus five promotion
     * buttons; only yes tells the game to exit.
     */
    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                final ExitPopup exitPopup = new ExitPopup(BluetoothActivity.this, ludoApp.currentTheme);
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
     * Each index opens a store listing for another app and logs an event naming it. An index
     * outside 0 to 4 starts a view intent with no data.
     */
    private void promoAppPressed(final int app) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                switch(app){
                    case 0:
                        sendFirebaseEvent("exit_more_apps_solitaire");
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
                    case 4:
                        sendFirebaseEvent("exit_more_apps_coin");
                        intent.setData(Uri.parse("market://details?id=com.console.apps.coin.matcher"));
                        break;
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Asks whether to cut an opponent's coin and passes the yes or no answer to the game. Like the
     * other game popups, it is built inside runOnUiThread, so the game can call it from any
     * thread, and it is not shown once the activity is finishing.
     */
    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coinCutPopup = new CustomPopup(BluetoothActivity.this, 2, ludoApp.currentTheme);
                coinCutPopup.setCancelable(false);
                coinCutPopup.setTitle("Coin Cut");
                coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
                if (isFinishing())
                    return;

                coinCutPopup.show();
                coinCutPopup.setPopupButton(0, "YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        coinCutPopup.dismiss();
                        ludoGame.popupCoinCutPressed(true);
                    }
                });
                coinCutPopup.setPopupButton(1, "NO", new View.OnClickListener() {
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
    public void showLastOpponentDropPopup(final int totalPlayers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Awards totalPlayers + 1 to the score before asking, so three players give 4.
                savePlayerScore(totalPlayers + 1);
                opponentDropPopup = new CustomPopup(BluetoothActivity.this, 2, ludoApp
                        .currentTheme);
                opponentDropPopup.setCancelable(false);
                opponentDropPopup.setTitle("Opponent Dropped");
                opponentDropPopup.setMessage("All your opponents got dropped from match, You will" +
                        " be given the winning score. \nDo you want to continue the same match " +
                        "with Android?");
                if (isFinishing())
                    return;

                opponentDropPopup.show();
                // Continue keeps the match going against the device's own player; Exit ends it.
                opponentDropPopup.setPopupButton(0, "Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        opponentDropPopup.dismiss();
                        ludoGame.popupLastOpponentDropPressed(true);
                    }
                });
                opponentDropPopup.setPopupButton(1, "Exit", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        opponentDropPopup.dismiss();
                        ludoGame.popupLastOpponentDropPressed(false);
                    }
                });
            }
        });
    }

    /**
     * Shown when this device is dropped; the user can continue the match against the device's own
     * player or exit.
     */
    @Override
    public void showSelfPlayerDropPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selfPlayerDropPopup = new CustomPopup(BluetoothActivity.this, 2, ludoApp
                        .currentTheme);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup.setMessage("You are dropped from the match. Do you want to " +
                        "continue the same match with Android?");
                if (isFinishing())
                    return;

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

    /**
     * Offers a choice between the coin at place 1, which passes true, and the coin at place 53,
     * which passes false.
     */
    @Override
    public void showWhichCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whichCoinPopup = new CustomPopup(BluetoothActivity.this, 2, ludoApp
                        .currentTheme);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
                if (isFinishing())
                    return;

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
        });
    }

    /**
     * One-button notice; OK tells the game to go back to choosing.
     */
    @Override
    public void showCannotMoveCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cannotMovePopup = new CustomPopup(BluetoothActivity.this, 1, ludoApp.currentTheme);
                cannotMovePopup.setCancelable(false);
                cannotMovePopup.setTitle("Cannot Move");
                cannotMovePopup.setMessage("You cannot move the selected coin, choose some other " +
                        "coin please.");
                if (isFinishing())
                    return;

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
    public void showCannotEnterPopup(final boolean canContinue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button count follows canContinue. With it, Continue passes false and Cancel
                // passes true; without it, a single OK passes true.
                cannotEnterPopup = new CustomPopup(BluetoothActivity.this, canContinue ? 2 : 1,
                        ludoApp.currentTheme);
                cannotEnterPopup.setCancelable(false);
                cannotEnterPopup.setTitle("Cannot Enter");
                cannotEnterPopup.setMessage("You cannot enter house without cutting your " +
                        "opponent's coins.");
                if (isFinishing())
                    return;

                cannotEnterPopup.show();
                if (canContinue) {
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
        });
    }

    /**
     * Does nothing in this activity.
     */
    public void syncActionExecuted() {
    }

    /**
     * Unsaved dice counts are written whenever the activity pauses.
     */
    @Override
    protected void onPause() {
        saveDiceOutcomesStatsData();
        super.onPause();
    }

    /**
     * Back first closes an open chat popup and reports it as closed. After the game is over it
     * exits; otherwise the game decides, which may lead to showExitPopup.
     */
    @Override
    public void onBackPressed() {
        saveDiceOutcomesStatsData();
        if (chatPopup != null && chatPopup.isShowing()) {
            chatPopup.dismiss();
            sendChatStatusToAllOpponents();
        } else if (ludoGame.isGameOver()) {
            handleUserExit();
        } else {
            ludoGame.backPressedByUser();
        }
    }

    /**
     * Called by the game once the user confirms leaving. It saves stats and runs the exit flow on
     * the UI thread.
     */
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

    /**
     * An online match stops Bluetooth before the ad decision.
     */
    private void handleUserExit() {
        if (ludoGame.isOnlineMatch)
            btService.exit();
        handleInterstitalAdBeforeExit();
    }

    /**
     * Finishes at once if the interstitial was already shown or is not ready. Otherwise it shows
     * the ad once, and closing the ad runs closeActivity.
     */
    private void handleInterstitalAdBeforeExit() {
        if (hasInterstitalAdShown) {
            btService.exit();
            finish();
        } else
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                hasInterstitalAdShown = true;
            } else {
                btService.exit();
                finish();
            }
    }

    /**
     * Copies back the names, statuses and types saved in duplicateGameData and zeroes all four
     * coin positions of every colour. It finishes only if the game is not over. After a game-over
     * ad the user stays on the result screen, and a later back press or exit finishes through
     * handleInterstitalAdBeforeExit.
     */
    private void closeActivity() {
        ludoApp.gameData.bluePlayerData.name = duplicateGameData.bluePlayerName;
        ludoApp.gameData.bluePlayerData.status = duplicateGameData.bluePlayerStatus;
        ludoApp.gameData.bluePlayerData.type = duplicateGameData.bluePlayerType;
        ludoApp.gameData.bluePlayerData.positions[0] = 0;
        ludoApp.gameData.bluePlayerData.positions[1] = 0;
        ludoApp.gameData.bluePlayerData.positions[2] = 0;
        ludoApp.gameData.bluePlayerData.positions[3] = 0;

        ludoApp.gameData.greenPlayerData.name = duplicateGameData.greenPlayerName;
        ludoApp.gameData.greenPlayerData.status = duplicateGameData.greenPlayerStatus;
        ludoApp.gameData.greenPlayerData.type = duplicateGameData.greenPlayerType;
        ludoApp.gameData.greenPlayerData.positions[0] = 0;
        ludoApp.gameData.greenPlayerData.positions[1] = 0;
        ludoApp.gameData.greenPlayerData.positions[2] = 0;
        ludoApp.gameData.greenPlayerData.positions[3] = 0;

        ludoApp.gameData.redPlayerData.name = duplicateGameData.redPlayerName;
        ludoApp.gameData.redPlayerData.status = duplicateGameData.redPlayerStatus;
        ludoApp.gameData.redPlayerData.type = duplicateGameData.redPlayerType;
        ludoApp.gameData.redPlayerData.positions[0] = 0;
        ludoApp.gameData.redPlayerData.positions[1] = 0;
        ludoApp.gameData.redPlayerData.positions[2] = 0;
        ludoApp.gameData.redPlayerData.positions[3] = 0;

        ludoApp.gameData.yellowPlayerData.name = duplicateGameData.yellowPlayerName;
        ludoApp.gameData.yellowPlayerData.status = duplicateGameData.yellowPlayerStatus;
        ludoApp.gameData.yellowPlayerData.type = duplicateGameData.yellowPlayerType;
        ludoApp.gameData.yellowPlayerData.positions[0] = 0;
        ludoApp.gameData.yellowPlayerData.positions[1] = 0;
        ludoApp.gameData.yellowPlayerData.positions[2] = 0;
        ludoApp.gameData.yellowPlayerData.positions[3] = 0;

        if (!ludoGame.isGameOver()) {
            btService.exit();
            finish();
        }
    }

    /**
     * Shows this match's dice stats, marked as online or not according to the game.
     */
    private void handleShowStats() {
        if (isFinishing())
            return;
        partStatsData.isOnlineMatch = ludoGame.isOnlineMatch;
        StatsPopup popup = new StatsPopup(this, partStatsData, ludoApp.currentTheme);
        popup.show();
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
     * Opens this app's store page when some app can handle the intent; the rated flag is set
     * either way.
     */
    @Override
    public void ratingButtonPressed() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        ludoApp.setUserRated();
    }

    /**
     * For example, a 1080-pixel width gives 100 / 1080, so x = 540 is sent as 50.0.
     */
    @Override
    public void screenDimensionsSet(float screenPixelsWidth, float screenPixelsHeight) {
        widthRatio = 100f / screenPixelsWidth;
        heightRatio = 100f / screenPixelsHeight;
    }

    /**
     * Counts values 1 to 6 into both the lifetime online stats and this match's stats, split by
     * whether this device threw. Any other value is ignored but still marks the data as unsaved.
     */
    @Override
    public void diceIsThrown(int diceValue, boolean isSelfThrown) {
        if (isSelfThrown) {
            switch (diceValue) {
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
            switch (diceValue) {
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

    /**
     * Writes the lifetime dice counts only when something has changed since the last write.
     */
    private void saveDiceOutcomesStatsData() {
        if (!hasDiceStatsDataSaved) {
            ludoApp.saveDiceOutcomesOnlineStatsData();
            hasDiceStatsDataSaved = true;
        }
    }

    /**
     * Unlocks an achievement, only when a Play Games account is signed in.
     */
    @Override
    public void magicNo3TimesThrown() {
        if (ludoApp.googleSignInAccount != null) {
            Games.getAchievementsClient(this, ludoApp.googleSignInAccount)
                    .unlock(getString(R.string.achievement_magic_magnet));
        }
    }

    @Override
    public void playerDecidesOnCoinCut(boolean coinCut) {
        ludoApp.unlockAchievementsForCoinCut(coinCut);
    }

    /**
     * The first win of the match records the winning colour and counts the match as played. When
     * singlePlayerWon is true, the finishing place picks the counter: with 0 earlier winners it
     * counts as first, with 1 as second, with 2 as third; later places are not counted.
     * totalPlayersWon rises on every call.
     */
    @Override
    public void playerHasWon(GameData.CoinType playerWon, boolean isMatchOver, boolean
            singlePlayerWon) {
        saveDiceOutcomesStatsData();
        if (totalPlayersWon == 0) {
            switch (playerWon) {
                case GREEN:
                    ludoApp.statsData.totalOnlineMatchesWonGreen++;
                    break;
                case YELLOW:
                    ludoApp.statsData.totalOnlineMatchesWonYellow++;
                    break;
                case RED:
                    ludoApp.statsData.totalOnlineMatchesWonRed++;
                    break;
                case BLUE:
                    ludoApp.statsData.totalOnlineMatchesWonBlue++;
                    break;
            }
            ludoApp.statsData.totalOnlineMatchesPlayed++;
            ludoApp.saveMatchWinningStatsData();
        }
        if (singlePlayerWon) {
            if (totalPlayersWon == 0)
                ludoApp.statsData.totalOnlineMatchesWon1++;
            else if (totalPlayersWon == 1)
                ludoApp.statsData.totalOnlineMatchesWon2++;
            else if (totalPlayersWon == 2)
                ludoApp.statsData.totalOnlineMatchesWon3++;
            ludoApp.saveCoinWinningStatsData();
        }
        totalPlayersWon++;
    }

    @Override
    public void onlinePlayerSelfHasWon(int score) {
        savePlayerScore(score);
    }

    /**
     * Adds to the total wins, saves the player record and then submits the total to Play Games.
     */
    private void savePlayerScore(int additionalScore) {
        ludoApp.addTotalWinsData(additionalScore);
        saveSelfPlayer();
        ludoApp.setGPGSScore();
    }

    /**
     * Stores the current total again and saves the local player object. It then sends the player's
     * id and win count to DOManager.editPlayer with no callback. A JSON error is only printed.
     */
    private void saveSelfPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ludoApp.setTotalWins(ludoApp.getTotalWins());
                    ludoApp.saveDOPlayer();
                    JSONObject playerJson = new JSONObject();
                    playerJson.put("playerId", ludoApp.selfDOPlayer.objectID);
                    playerJson.put("wins", ludoApp.getTotalWins());
                    DOManager manager = new DOManager(BluetoothActivity.this);
                    manager.editPlayer(playerJson, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the interstitial only if it is loaded; otherwise nothing happens, and a later exit can
     * still try.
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

    /**
     * At game end, saves the stats and game-over data, then shows the ad. Closing the ad does not
     * leave the screen, because the game is over.
     */
    @Override
    public void gameOver(GameData gameData) {
        saveDiceOutcomesStatsData();
        ludoApp.saveGameOverData(0);
        showInterstitialAd();
    }

    /**
     * These callbacks are left empty; in this activity, moves reach other devices only through the
     * onlineEvent callbacks.
     */
    @Override
    public void selfPlayerToRollDice() {
    }

    @Override
    public void scoreUpdated(GameData gameData) {
    }

    @Override
    public void selfPlayerToChooseCoin(List<Integer> opponentCoinIndices, int[] coinLocations) {
    }

    @Override
    public void coinIsRetired(boolean isSelfCoin, GameData.CoinType coinToRetire) {
    }

    @Override
    public void selfPlayerToCutCoin() {
    }

    @Override
    public void opponentToRollDice(GameData.CoinType playerType, int diceValue, int newLocation) {
    }

    @Override
    public void opponentToRetireCoin(GameData.CoinType playerType, GameData.CoinType toBeRetired) {
    }

    @Override
    public void coinMoveStarted(boolean isSelfPlayer, int coinIndex, int playerCoinIndex) {
    }

    @Override
    public void coinIsMoved(boolean isSelfPlayer, boolean coinCutAnimate, int totalStepsToMove,
                            int fromLocation) {
    }

    @Override
    public void opponentToChooseCoin(GameData.CoinType
                                             playerType, List<Integer> opponentCoinIndices, int[]
                                             coinLocations) {
    }

    @Override
    public void diceRollStarted(int distanceToTravel, boolean isHorizantal) {
    }

    /**
     * Ignored while a download is running; otherwise, pressing OK on the prompt starts the
     * download.
     */
    @Override
    public void downloadEmojis() {
        if (isEmojiDownloadInProgress)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertUser(true, "Download Emojis Pack", "Please download the latest pack (1 MB size) to send emojis to your opponents.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEmojisDownload();
                    }
                });
            }
        });
    }

    /**
     * Remembers the target and opens the emoji picker; sending happens in emojiMessageSent.
     */
    @Override
    public void askForOpponentsToSendEmoji(int playerIndex) {
        lastEmojiIndex = playerIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                emojiPopup.show();
            }
        });
    }

    /**
     * Shows a received emoji only when the pack is present. Otherwise the user is asked to
     * download it, only once, and the emoji is not shown.
     */
    private void onlineEventEmojiReceived(final GameData.CoinType playerIndex, final int emojiIndex) {
        if (ludoGame.data.emojiFilesExist) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ludoGame.emojiReceived(playerIndex, emojiIndex);
                }
            });
        } else {
            if (!downloadEmojiAlertShowed) {
                downloadEmojiAlertShowed = true;
                alertUser(true, "Download Emoji Pack", "You received an emoji from your opponent, please download the latest pack (1 MB size) to send / receive emojis.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEmojisDownload();
                    }
                });
            }
        }
    }

    /**
     * Quick emoji: logs the choice and sends it to every chatting opponent.
     */
    @Override
    public void onlineEventEmojiChosen(int playerIndex) {
        sendFirebaseEvent("emoji_"+playerIndex);
        lastEmojiIndex = playerIndex;
        sendEmojiToOpponents(chattingOpponents);
    }

    /**
     * The host sends "6~1~emoji" straight to each chosen guest. A guest sends one
     * "6~sender~digits~emoji" packet to the host, with one getValue digit per chosen player;
     * targets with values 1 and 3 give "6~2~13~5" from sender 2. The host then shows the emoji and
     * forwards it. Nothing is sent before this device has a colour.
     */
    private void sendEmojiToOpponents(final List<PlayerData> picks) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int playerType = getCurrentPlayerColorIndex();
                if (playerType == -1)
                    return;
                if (isHostingTheMatch) {
                    String dataToSend = "6~" + playerType + "~" + lastEmojiIndex;
                    for (int i = 0; i < picks.size(); i++) {
                        switch (picks.get(i).coinType) {
                            case GREEN:
                                break;
                            case BLUE:
                                btService.sendStringToBlueGuest(dataToSend);
                                break;
                            case RED:
                                btService.sendStringToRedGuest(dataToSend);
                                break;
                            case YELLOW:
                                btService.sendStringToYellowGuest(dataToSend);
                                break;
                        }
                    }
                } else {
                    StringBuilder str = new StringBuilder();
                    for (int i = 0; i < picks.size(); i++) {
                        str.append(picks.get(i).coinType.getValue());
                    }
                    String dataToSend = "6~" + playerType + "~" + str + "~" + lastEmojiIndex;
                    if (hasHostPlayerConnected)
                        btService.sendDataToHost(dataToSend);
                }
            }
        });

    }

    /**
     * Sends "1~colour~coin" to the other devices.
     */
    @Override
    public void onlineEventCoinIsChosen(int coinIndex) {
        int playerType = getCurrentPlayerColorIndex();
        if (playerType == -1)
            return;
        sendPlayDataToParticipants("1~" + playerType + "~" + coinIndex);
    }

    /**
     * Sends "2~colour~isRetiring"; the receiver passes the boolean to retireCoin.
     */
    @Override
    public void onlineEventRetireCoin(boolean isRetiring, GameData.CoinType coinToRetire) {
        int playerType = getCurrentPlayerColorIndex();
        if (playerType == -1)
            return;
        sendPlayDataToParticipants("2~" + playerType + "~" + isRetiring);
    }

    /**
     * Sends "3~colour~player~emoticon" to the other devices.
     */
    @Override
    public void onlineEventEmoticonsChosen(int playerIndex, int emoticonIndex) {
        int playerType = getCurrentPlayerColorIndex();
        if (playerType == -1)
            return;
        sendPlayDataToParticipants("3~" + playerType + "~" + playerIndex + "~" + emoticonIndex);
    }

    /**
     * Coordinates are multiplied by the ratios so they travel as percent of the screen; the
     * receiver divides by its own ratios.
     */
    @Override
    public void onlineEventDiceIsThrown(int distanceToTravel, float swipeStartedX, float
            swipeStartedY, float
                                                swipeEndedX, float swipeEndedY) {
        int playerType = getCurrentPlayerColorIndex();
        if (playerType == -1)
            return;
        sendPlayDataToParticipants("0~" + playerType + "~" + distanceToTravel + "~" +
                swipeStartedX * widthRatio + "~" + swipeStartedY * heightRatio + "~" +
                swipeEndedX * widthRatio + "~" + swipeEndedY * heightRatio);
    }

    /**
     * Sends "5~colour~open" with the popup's current visibility, so it must be called after the
     * popup is shown or dismissed.
     */
    private void sendChatStatusToAllOpponents() {
        int playerType = getCurrentPlayerColorIndex();
        if (playerType == -1)
            return;
        sendPlayDataToParticipants("5~" + playerType + "~" + chatPopup.isShowing());
    }

    /**
     * The host is always 1, which is green in the getCoinType table. A guest uses its colour's
     * value, or -1 before the colour packet, and every sender returns early on -1.
     */
    private int getCurrentPlayerColorIndex() {
        if (isHostingTheMatch) {
            return 1;
        } else {
            if (thisGuestAssignedColor != null)
                return thisGuestAssignedColor.getValue();
            else
                return -1;
        }
    }

    /**
     * Opens the chat and reports it as open; the status is sent after show, so isShowing reads
     * true.
     */
    @Override
    public void showChatDialog() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatPopup.show();
                sendChatStatusToAllOpponents();
            }
        });
    }

    /**
     * Sound chooser: item 0 is Turn Off and item 1 is Turn On, so sound is on only for index 1.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ludoGame.data.isSoundEnabled = which == 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appcontextmenu, menu);
        return true;
    }

    /**
     * Sound opens the two-item chooser handled by onClick; More opens a store search.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.soundOption:
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                mBuilder.setTitle("Set Sound Mode");
                mBuilder.setItems(new CharSequence[]{"Turn Off", "Turn On"}, this);
                AlertDialog dialog = mBuilder.create();
                dialog.show();
                break;
            case R.id.moreMenu:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Example+Developer"));
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Closing through the button reports the closed state and relabels every existing message time
     * as "Few mins ago".
     */
    @Override
    public void chatCloseButtonPressed(ChatPopup popUp) {
        popUp.dismiss();
        sendChatStatusToAllOpponents();
        for (ChatData chatData : chats) {
            chatData.time = "Few mins ago";
        }
    }

    /**
     * Shows preset messages in a list; tapping one puts its text into the chat field without
     * sending it.
     */
    @Override
    public void chatMessagePicked() {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.chat_picker_messages, R.layout.fragment_chat_picker);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick chat");

        View chatPickerView = getLayoutInflater().inflate(R.layout.layout_chat_picker, null);
        builder.setView(chatPickerView);
        final AlertDialog alertDialog = builder.create();

        ListView listView = (ListView) chatPickerView.findViewById(R.id.list_view_chat_picker);
        listView.setAdapter(adapter);
        alertDialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chatPopup.setChatText(adapter.getItem(position).toString());
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Queues the message locally, then sends it; chatOpponents is matched to chattingOpponents by
     * index. The host sends "4~1~Name: text" to each chosen guest. A guest sends
     * "4~colour~digits~Name: text" to the host, which fans it out.
     */
    @Override
    public void chatMessageSent(final ArrayList<Boolean> chatOpponents, final String message) {
        // Nothing is queued or sent before the match starts, because selfPlayerData is only set
        // then.
        if (selfPlayerData == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatData chatData = new ChatData(selfPlayerData.name, message, "Just now", selfPlayerData.avatarURI, true);
                queueChatMessage(chatData);
                String chatText = message;
                if (chatText != null && chatText.length() > 0) {
                    // Texts over 256 characters are cut to the first 255 plus "...", so 300
                    // characters become 258.
                    if (chatText.length() > 256) {
                        chatText = chatText.substring(0, 255) + "...";
                    }
                    int playerType = getCurrentPlayerColorIndex();
                    if (playerType == -1)
                        return;
                    if (isHostingTheMatch) {
                        String dataToSend = "4~" + playerType + "~" + thisHostPlayerName + ": " + chatText;
                        for (int i = 0; i < chatOpponents.size(); i++) {
                            if (chatOpponents.get(i)) {
                                switch (chattingOpponents.get(i).coinType) {
                                    case GREEN:
                                        break;
                                    case BLUE:
                                        btService.sendStringToBlueGuest(dataToSend);
                                        break;
                                    case RED:
                                        btService.sendStringToRedGuest(dataToSend);
                                        break;
                                    case YELLOW:
                                        btService.sendStringToYellowGuest(dataToSend);
                                        break;
                                }
                            }
                        }
                    } else {
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < chatOpponents.size(); i++) {
                            if (chatOpponents.get(i)) {
                                str.append(chattingOpponents.get(i).coinType.getValue());
                            }
                        }
                        String dataToSend = "4~" + playerType + "~" + str + "~" + thisGuestPlayerName + ": " + chatText;
                        if (hasHostPlayerConnected)
                            btService.sendDataToHost(dataToSend);
                    }
                }
            }
        });
    }

    @Override
    public void emojiCloseButtonPressed(EmojiPopup popUp) {
        popUp.dismiss();
    }

    /**
     * Matches the picked ids against the chatting opponents. Unknown ids are dropped, and each
     * pick adds at most one player.
     */
    @Override
    public void emojiMessageSent(final List<String> picks) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<PlayerData> justPicks = new ArrayList<>();
                for (int i = 0; i < picks.size(); i++) {
                    for (int j = 0; j < chattingOpponents.size(); j++) {
                        if (picks.get(i).equals(chattingOpponents.get(j).id)) {
                            justPicks.add(chattingOpponents.get(j));
                            break;
                        }
                    }
                }
                sendEmojiToOpponents(justPicks);
            }
        });
    }

    /**
     * Strips the "Name:" prefix the sender added and shows the rest under the sender's name and
     * avatar. For "Name: hi" the colon is at index 4 and "hi" remains. A colon at index 0 or as
     * the last character leaves the text unchanged.
     */
    private void updateOnlineChatMessage(final PlayerData whoSent, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatData chatData;
                String actualMessage = message;
                int index = actualMessage.indexOf(":");
                if (index > 0) {
                    if ((index + 1) < actualMessage.length())
                        actualMessage = actualMessage.substring(index + 1).trim();
                }
                chatData = new ChatData(whoSent.name, actualMessage, "Just now", whoSent.avatarURI,
                        whoSent == selfPlayerData);
                queueChatMessage(chatData);
            }
        });
    }

    /**
     * All chat entries reach the popup's queue on the UI thread.
     */
    private void queueChatMessage(final ChatData chatData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatPopup.queue(chatData);
            }
        });
    }

    /**
     * Shows a one-button themed popup; OK runs the listener, if there is one, before closing.
     * Nothing is shown once the activity is finishing.
     */
    private void alertUser(final boolean isCancellable, final String title, final String message,
                           final View.OnClickListener listener) {

        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CustomPopup alertPopup = new CustomPopup(BluetoothActivity.this, 1,
                        ludoApp.currentTheme);
                alertPopup.setCancelable(isCancellable);
                alertPopup.setTitle(title);
                alertPopup.setMessage(message);
                alertPopup.show();
                alertPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(v);
                        }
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
     * Downloads and unpacks the emoji archive; progress, completion and failure come back through
     * the callbacks.
     */
    private void startEmojisDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ZipFileDownloader(BluetoothActivity.this, "emojiv1.zip",
                        1600000, "data", new IZipFileDownloader() {
                    @Override
                    public void zipFileDownloading(int percentage) {
                        // Progress is reported in 20-percent steps, at most one step per callback.
                        // A jump from 0 to 65 reports 20 now, with 40 and 60 reported only on
                        // later callbacks.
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

                    // Completion and failure both clear the in-progress flag and the step, so
                    // another download can start.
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
                }).execute("https://emoji-host.example/ludo/emojis/emojiv1.zip");
                // Set right after starting; the completion and failure callbacks clear it.
                isEmojiDownloadInProgress = true;
            }
        });
    }

    private void emojisDownloading(final int percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloading(percentage);
            }
        });
    }

    /**
     * The flag set here lets emojis received later be displayed instead of triggering the prompt.
     */
    private void emojisDownloaded() {
        ludoGame.data.emojiFilesExist = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloadedSuccessfully();
            }
        });
    }

    /**
     * Tells the game the download failed and shows a notice asking the user to retry.
     */
    private void emojiDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.emojiDownloadFailed();
                alertUser(true, "Download Failed", "Please ensure proper internet connection and try again.", null);
            }
        });
    }
}
