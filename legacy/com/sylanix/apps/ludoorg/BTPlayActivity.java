/*
 * Runs a Bluetooth Ludo match in a libGDX Android activity, either as the host, which plays green
 * and accepts up to three guests, or as a guest, which connects to one paired host. BTService
 * reports connection and data events to messageHandler on the UI thread, and that handler routes
 * received bytes to btMessageReceived. The host applies each move and relays it to the other
 * linked guests, while a guest only applies it. A guest must receive its messages in a fixed
 * order: a "-1~index" colour assignment, then one serialized GameDataBT blob, then "~"-separated
 * text moves. LudoGame callbacks turn local moves into the same text format through
 * sendPlayDataToParticipants, and closeActivity writes the pre-match player names, statuses and
 * types back into the shared LudoApplication game data.
 */
package com.sylanix.apps.ludoorg;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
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
import com.sylanix.apps.ludoorg.data.BTService;
import com.sylanix.apps.ludoorg.data.ChatData;
import com.sylanix.apps.ludoorg.data.PartStatsData;
import com.sylanix.apps.ludoorg.util.DOSaveScoreAsyncTask;
import com.sylanix.apps.ludoorg.view.BTAcceptDialog;
import com.sylanix.apps.ludoorg.view.BTConnectDialog;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.ExitPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.StatsPopup;
import com.sylanix.games.ludo.main.GameConstants;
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
 * Acts as the LudoGame listener: the game calls back here for local moves, popups, stats and wins,
 * and this class turns them into Bluetooth text, dialogs and saved data.
 */
public class BTPlayActivity extends AndroidApplication implements IGameListener, DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, IChatPopup {
    /**
     * Chat window built once in onCreate; showChatDialog shows it, and both the sending and the
     * receiving paths feed it through queueMessage.
     */
    private ChatPopup chatPopup;
    /**
     * Colour the host gave this guest through the "-1~index" message; it stays null on the host
     * and until that message arrives, and getCurrentPlayerColorIndex reads it for every outgoing
     * guest message.
     */
    private GameData.CoinType thisGuestAssignedColor;
    /**
     * Message list handed to ChatPopup in onCreate; chatCloseButtonPressed rewrites the time label
     * of each entry.
     */
    private List<ChatData> chats;
    /**
     * Playing players other than self, in green, red, blue, yellow order; position i matches flag
     * i of the list that chatMessageSent receives.
     */
    private List<PlayerData> chattingOpponents;
    private boolean isHostingTheMatch = false;
	/**
	 * True only on a guest once its link to the host succeeds; guest chat goes to the host only
	 * while it is set.
	 */
	private boolean hasHostPlayerConnected = false;
    /**
     * Guest-only switch, false until the first message after the colour assignment, which is read
     * as binary game data; once set, every message is parsed as text.
     */
    private boolean hasThisGuestReceivedData;
    /**
     * Values of the "BT_MODE" intent extra; the three host modes fix the player count at 2, 3 or 4
     * including the host.
     */
    public static final int BT_MODE_GUEST_CONNECT = 4;
	public static final int BT_MODE_HOST_2_PLAYERS = 1;
	public static final int BT_MODE_HOST_3_PLAYERS = 2;
	public static final int BT_MODE_HOST_4_PLAYERS = 3;
	/**
	 * Codes that BTService posts in Message.what for messageHandler.
	 */
	public static final int BT_SRVC_DATA_FAILED = 0;
	public static final int BT_SRVC_CONNECT_FAILED = 1;
	public static final int BT_SRVC_CONNECT_SUCCESS = 2;
	public static final int BT_SRVC_ALL_GUESTS_ACCEPTED = 3;
	public static final int BT_SRVC_MESSAGE_RECEIVED = 4;
	public static final int BT_SRVC_MESSAGE_SENT = 5;
    public static final int BT_SRVC_MESSAGE_SENT_FAILED = 6;
    private static final String TAG = "WHILOGS";
    private String thisGuestPlayerName = "";
    /**
     * On the host, whether each guest link is open, which decides who gets relayed moves, chat and
     * disconnect notices. On a guest, set from the received game data and cleared by disconnect
     * notices.
     */
    private boolean hasBluePlayerConnected = false;
	private boolean hasRedPlayerConnected = false;
	private boolean hasYellowPlayerConnected = false;
	private BTAcceptDialog acceptDialog;
	private BTConnectDialog connectDialog;
	private String thisHostPlayerName = "";
	/**
	 * Both equal 100 divided by the screen size from screenDimensionsSet, turning pixel positions
	 * into percentages so dice paths line up on screens of different sizes.
	 */
	private float heightRatio;
	private float widthRatio;
    /**
     * Set once an interstitial has been shown, so a later exit closes at once instead of showing
     * another.
     */
    private boolean hasInterstitalAdShown;
    /**
     * Set only when an ad is shown on the exit path; closeActivity then finishes even after game
     * over.
     */
    private boolean hasUserRequestedExit;
    /**
     * Dice counts for this match only, shown by the stats popup; lifetime counts live in
     * ludoApp.statsData.
     */
    private PartStatsData partStatsData;
    /**
     * False while dice counts have changed since the last save; saveDiceOutcomesStatsData sets it
     * back to true.
     */
    private boolean hasDiceStatsDataSaved;
    /**
     * Object read by closeActivity to put back each colour's name, status and type.
     */
    private ShorterGameData duplicateGameData;
    private int playMode;
    /**
     * This device's player record: green for the host, the assigned colour's record for a guest.
     * Chat uses it to label own messages and to leave self out of the opponent list.
     */
    private PlayerData selfPlayerData;
    /**
     * How many players have finished so far; playerHasWon reads it to tell first, second and third
     * place.
     */
    private int totalPlayersWon;
	/**
	 * Guest-only: false until the first message arrives, which btMessageReceived treats as the
	 * colour assignment whatever index it carries.
	 */
	private boolean hasThisGuestAssignedColor = false;
	private BTService btService;
    private LudoApplication ludoApp;
    private FirebaseAnalytics mFirebaseAnalytics;
	private CustomPopup connectionFailPopup;
    private CustomPopup cannotEnterPopup;
    private CustomPopup cannotMovePopup;
    private CustomPopup coinCutPopup;
    private CustomPopup opponentDropPopup;
    private CustomPopup selfPlayerDropPopup;
    private CustomPopup whichCoinPopup;
    private InterstitialAd interstitialAd;
    private LudoGame ludoGame;
    /**
     * Set when the signing certificate check in onCreate fails; onResume then finishes the
     * activity.
     */
    private boolean hasNotCleared = false;

    /**
     * Created as a field of the activity, so it is bound to the main looper; BTService threads
     * post here and every game and UI update below runs on the main thread.
     */
    private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage invoked with " + msg.what);
			switch (msg.what) {
			case BT_SRVC_DATA_FAILED:
				// For the host, the THREAD extra names the failed link: 1, 2 and 3 are the red,
				// blue and yellow guests, and 0 is the host's own side.
				if (isHostingTheMatch) {
                    int whichThread = msg.getData().getInt("THREAD");
                    switch (whichThread) {
                        case 1:
                            // Drops red in the game, clears its link flag and sends "-2~1" to each
                            // remaining guest, whose executeBtMessage then drops red too; the blue
                            // and yellow cases follow the same pattern.
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
                            hasRedPlayerConnected = false;
                            if(hasBluePlayerConnected) {
                                btService.sendStringToBlueGuest("-2~1");
                            }
                            if(hasYellowPlayerConnected) {
                                btService.sendStringToYellowGuest("-2~1");
                            }
                            break;
                        case 2:
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue());
                            hasBluePlayerConnected = false;
                            if(hasRedPlayerConnected) {
                                btService.sendStringToRedGuest("-2~2");
                            }
                            if(hasYellowPlayerConnected) {
                                btService.sendStringToYellowGuest("-2~2");
                            }
                            break;
                        case 3:
                            ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW.getValue());
                            hasYellowPlayerConnected = false;
                            if(hasBluePlayerConnected) {
                                btService.sendStringToBlueGuest("-2~3");
                            }
                            if(hasRedPlayerConnected) {
                                btService.sendStringToRedGuest("-2~3");
                            }
                            break;
                        // Losing the host's own side ends this device's part in the match and
                        // stops the service.
                        case 0:
                            ludoGame.selfPlayerGotDisconnected();
                            btService.exit();
                            break;
                        default:
                            break;
                    }
                }
                else {
                    // A guest has one link, to the host, so any data failure drops this device
                    // from the match.
                    ludoGame.selfPlayerGotDisconnected();
                    btService.exit();
                }
				break;
			case BT_SRVC_CONNECT_FAILED:
                Log.d(TAG, "Connection Failed!..");
                btConnectionFailed();
				break;
            case BT_SRVC_CONNECT_SUCCESS:
                Log.d(TAG, "Connection Success!..");
                // On the host, the accept dialog picks the joining guest's colour; the guest then
                // gets "-1~index" with 1 red, 2 blue, 3 yellow, which the first-message branch of
                // btMessageReceived decodes.
                if (isHostingTheMatch) {
                    String playerName = msg.getData().getString("NAME");
                    GameData.CoinType coinType = acceptDialog.playerHadJoined(playerName);
                    Log.d(TAG, "Assigned Coin Type: " + coinType);
                    // The host has no host of its own, so this flag stays false on this side.
                    hasHostPlayerConnected = false;
                    switch (coinType) {
                        case BLUE:
                            hasBluePlayerConnected = true;
                            ludoApp.gameData.bluePlayerData.setData(playerName,
                                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT, "");
							btService.sendStringToBlueGuest("-1~2");
                            break;
                        case RED:
                            hasRedPlayerConnected = true;
                            ludoApp.gameData.redPlayerData.setData(playerName,
                                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT, "");
							btService.sendStringToRedGuest("-1~1");
                            break;
                        case YELLOW:
                            hasYellowPlayerConnected = true;
                            ludoApp.gameData.yellowPlayerData.setData(playerName,
                                    GameData.PlayerType.PLAYER, GameData.PlayerStatus.OPPONENT, "");
							btService.sendStringToYellowGuest("-1~3");
                            break;
                        default:
                            break;
                    }
                } else {
					// On a guest the NAME extra is the host's name; only the host link exists, so
					// the per-guest flags start cleared until the game data arrives.
					Bundle bundle = msg.getData();
					connectDialog.playerHadJoined(bundle.getString("NAME"));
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
                // msg.obj holds the raw bytes and arg1 the valid length. Parse errors from a
                // malformed or short text message are logged and that message is dropped while the
                // connection stays open.
                try {
                    btMessageReceived((byte[]) msg.obj, msg.arg1);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Malformed message received..", e);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Incomplete message received..", e);
                }
                break;
            // Send results need no action here.
            case BT_SRVC_MESSAGE_SENT:
                break;
            case BT_SRVC_MESSAGE_SENT_FAILED:
                break;
            default:
                break;
            }
        }
	};
	/**
	 * Sets up the shared game data, the libGDX view with ads, the chat popup and BTService, then
	 * starts hosting or joining according to the BT_MODE extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and setContentView.
        setActivityWindow();
        super.onCreate(savedInstanceState);
        totalPlayersWon = 0;
        hasInterstitalAdShown = false;
        partStatsData = new PartStatsData();
        ludoApp = (LudoApplication) getApplication();
        // Green moves first; host and guest both set this again when the match starts.
        ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
        ludoApp.resetGameDataForOnlineMatches();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ludoGame = new LudoGame(ludoApp.gameData,true, this);
        ludoGame.displayMetrics = getResources().getDisplayMetrics();
        ludoGame.rootLocalPath = getFilesDir().getAbsolutePath();
        duplicateGameData = ludoGame.data.getDuplicateData();
        chats = new ArrayList<ChatData>();
        chattingOpponents = new ArrayList<PlayerData>();
		chatPopup = new ChatPopup(this, this, chats, false);
		chatPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				chatPopup.dismiss();
			}
		});
        RelativeLayout gameLayout = new RelativeLayout(this);
		gameLayout.addView(initializeForView(ludoGame));
        createAdView(gameLayout);
        createInterstitial();
        setContentView(gameLayout);
        hasDiceStatsDataSaved = false;
		// BTService gets messageHandler so that its events come back on the UI thread.
		btService = new BTService(messageHandler);
        Bundle extras = getIntent().getExtras();
        // An unknown mode leaves isHostingTheMatch false and totalPlayers at 0, so the activity
        // acts as a guest.
        playMode = extras.getInt("BT_MODE");
        int totalPlayers = 0;
        switch (playMode) {
            case BT_MODE_GUEST_CONNECT:
                isHostingTheMatch = false;
                break;
            case BT_MODE_HOST_2_PLAYERS:
                isHostingTheMatch = true;
                totalPlayers = 2;
                break;
            case BT_MODE_HOST_3_PLAYERS:
                isHostingTheMatch = true;
                totalPlayers = 3;
                break;
            case BT_MODE_HOST_4_PLAYERS:
                isHostingTheMatch = true;
                totalPlayers = 4;
                break;
            default:
                break;
        }
        // For a host, totalPlayers includes itself; a 3-player host, for example, waits for 2
        // guests.
        if (isHostingTheMatch) {
            hostForBTDevicesConnection(totalPlayers);
        } else {
            askPlayerForHostDevice();
        }
        sendFirebaseEvent("bluetooth_match");
        // Loads the leaderboard score only when the Play Games helper exists and is signed in.
        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()) {
            loadCurrentPlayerLeaderBoardScore();
        }
        ludoApp.setBluethoothPlayed();
       // Compares the app's signing certificate fingerprint with a fixed value; on a mismatch it
       // logs an event, opens the store listing and sets hasNotCleared so onResume finishes this
       // activity.
       if (!ludoApp.getSHA1Certificate().equals("FF:9E:37:B3:5E:44:81:53:47:B0:CA:25:36:A5:F1:7A:FA:4D:3F:19")){
            hasNotCleared = true;
            sendFirebaseEvent("wrong_certificate");
            Intent marketIntent = new Intent("android.intent.action.VIEW");
            marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludoorg"));
            startActivity(marketIntent);
        }
	}

    /**
     * Finishes the activity on resume when the certificate check in onCreate failed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hasNotCleared){
            finish();
        }
    }

    /**
     * Asks Play Games for the signed-in player's all-time public score on the main leaderboard
     * and, when the result is valid, overwrites the local total wins with it cast to int.
     */
    private void loadCurrentPlayerLeaderBoardScore() {
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(ludoApp.gpgsHelper.getApiClient(),
                getString(R.string.leaderboard_main),LeaderboardVariant.TIME_SPAN_ALL_TIME,LeaderboardVariant.COLLECTION_PUBLIC)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                        if (isScoreResultValid(scoreResult)) {
                            long gpgsPlayerScore = scoreResult.getScore().getRawScore();
                            Log.d("GPGSC","Fetching and updating leaderboard score: "+gpgsPlayerScore);
                            ludoApp.setTotalWins((int)gpgsPlayerScore);
                            Log.d("GPGSC","loadCurrentPlayerLeaderBoardScore TotalWins: "+ ludoApp.getTotalWins());
                        }
                    }
                });
    }

    /**
     * Valid only when the result exists, its status is STATUS_OK and it carries a score; any other
     * outcome leaves total wins unchanged.
     */
    private boolean isScoreResultValid(Leaderboards.LoadPlayerScoreResult scoreResult) {
        return scoreResult != null && scoreResult.getStatus().getStatusCode()
                == GamesStatusCodes.STATUS_OK && scoreResult.getScore() != null;
    }

    /**
     * Places a smart banner in the bottom right corner over the game view and tints its background
     * to match the paper, white or wood board; other board types keep the default background.
     */
    private void createAdView(RelativeLayout gameLayout) {
        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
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
            default:
                break;
        }
    }

    /**
     * Loads one interstitial; closing it calls closeActivity, which is how both the exit path and
     * the game-over path continue after the ad.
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
                closeActivity();
            }
        });
    }

    /**
     * Full-screen window with no title bar.
     */
    private void setActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Logs a SELECT_CONTENT analytics event with the given text as its content type.
     */
    private void sendFirebaseEvent(String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Guest entry point: lists paired devices by name and connects to the chosen one. With none
     * paired, the only button stops the service and closes the activity.
     */
    private void askPlayerForHostDevice() {
        final Set<BluetoothDevice> pairedDevices = ludoApp.getPairedDevices();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Hosting Device Selection");
		if (pairedDevices.size() == 0) {
			builder.setMessage("Please pair your device with all your opponent devices in bluetooth!..");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					btService.exit();
					finish();
				}
            });
        } else {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_singlechoice);
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                arrayAdapter.add(bluetoothDevice.getName());
            }
            // The chosen index maps into toArray of the same unchanged set, whose order matches
            // the for-each loop that filled the adapter.
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    connectAHostBTDevice((BluetoothDevice) pairedDevices.toArray()[which]);
                }
            });
        }
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Creates and shows the connect dialog before starting the connection, so the CONNECT_SUCCESS
	 * and CONNECT_FAILED handlers find connectDialog set.
	 */
	private void connectAHostBTDevice(BluetoothDevice hostedBTDevice) {
		connectDialog = new BTConnectDialog(this);
		connectDialog.show();
		thisGuestPlayerName = ludoApp.getBTSelfName(btService.getSelfDeviceName());
		connectDialog.setSelfDeviceName(thisGuestPlayerName);
		btService.connect(hostedBTDevice);
	}

	/**
	 * Host entry point: the host always plays green as SELF, acceptDialog exists before accept
	 * starts, and BTService waits for totalPlayers minus one guests, 3 for a 4-player match.
	 */
	private void hostForBTDevicesConnection(int totalPlayers) {
        thisHostPlayerName = ludoApp.getBTSelfName(btService.getSelfDeviceName());
        ludoApp.gameData.greenPlayerData.setData(thisHostPlayerName,
                GameData.PlayerType.PLAYER, GameData.PlayerStatus.SELF, "");
        acceptDialog = new BTAcceptDialog(this, totalPlayers);
        acceptDialog.show();
        acceptDialog.setSelfDeviceName(thisHostPlayerName);
        btService.accept(totalPlayers - 1);
	}

    /**
     * Dismisses whichever of the accept or connect dialog this role opened, then shows a
     * one-button failure popup unless the activity is finishing.
     */
    private void btConnectionFailed() {
        if (isHostingTheMatch) {
            acceptDialog.dismiss();
        } else {
            connectDialog.dismiss();
        }
        connectionFailPopup = new CustomPopup(BTPlayActivity.this, 1);
        connectionFailPopup.setTitle("Bluetooth Connection Failed!");
        connectionFailPopup.setMessage("Please ensure you are already paired with your opponent devices and you have opened the game & waiting to connect in all the opponent devices.");
        if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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
    }

    private void allGuestsHaveJoinedTheMatch() {
		// Will be invoked when everybody has joined the game
        Log.d(TAG, "all players have joined the match");
	}
	
	/**
	 * Cancels setup from either dialog: closes any dialog that is showing, stops the service and
	 * finishes.
	 */
	public void playerCanceledTheMatch() {
		if (acceptDialog != null && acceptDialog.isShowing()) {
			acceptDialog.dismiss();
		}
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		btService.exit();
		finish();
	}

	/**
	 * Decodes one received buffer. The host handles chat itself and relays any other move to the
	 * guests other than its sender. A guest reads its first message as the colour assignment, its
	 * second as serialized game data and every later one as a text move.
	 */
	private void btMessageReceived(byte[] readBuf, int messageLength) {
        if (isHostingTheMatch) {
            // Only the first messageLength bytes of the buffer form this message.
            String readMessage = new String(readBuf, 0, messageLength);
            Log.d(TAG, "Message Received: " + readMessage);
            // Guest chat arrives as "4~sender~recipients~text", where recipients is a run of index
            // digits such as "23".
            if (readMessage.startsWith("4~")) {
				String[] messageData = readMessage.split("~");
				GameData.CoinType senderCoinType = getCoinType(Integer.parseInt(messageData[1]));
				String chatText = messageData[3] + System.getProperty("line.separator");
                // Digit 1 is the host's own index, since getCurrentPlayerColorIndex returns 1 on
                // the host, so the host shows the message itself.
                if (messageData[2].contains("1")) {
                    updateOnlineChatMessage(senderCoinType == GameData.CoinType.RED ? ludoApp.gameData.redPlayerData
                            : senderCoinType == GameData.CoinType.BLUE ? ludoApp.gameData.bluePlayerData
                            : senderCoinType == GameData.CoinType.YELLOW ? ludoApp.gameData.yellowPlayerData
                            : ludoApp.gameData.greenPlayerData, chatText);
                    // When the chat window is closed, the game marks the sender as having a new
                    // message instead.
                    if (chatPopup == null || !chatPopup.isShowing()) {
                        ludoGame.newMessageHasCome(senderCoinType);
                    }
                }
                // Digits 0, 2 and 3 forward the message to yellow, red and blue if that guest is
                // still linked, as "4~sender~text" with the recipient list removed, the shape a
                // guest parses in executeBtMessage.
                if (messageData[2].contains("0")) {
					// Sending yellow..
                    if (hasYellowPlayerConnected) {
                        btService.sendStringToYellowGuest("4~" + messageData[1] + "~" + chatText);
                    }
                }
                if (messageData[2].contains("2")) {
					// Sending red..
                    if (hasRedPlayerConnected) {
                        btService.sendStringToRedGuest("4~" + messageData[1] + "~" + chatText);
                    }
                }
                if (messageData[2].contains("3")) {
					// Sending blue..
                    if (hasBluePlayerConnected) {
                        btService.sendStringToBlueGuest("4~" + messageData[1] + "~" + chatText);
                    }
                }
            } else if (readMessage.startsWith("\\-2~")) {
				String[] messageData = readMessage.split("~");
				int whoGotDisconnected = Integer.parseInt(messageData[2]);
				switch (whoGotDisconnected) {
				case 1:
					ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
					hasRedPlayerConnected = false;
					break;
				case 2:
					ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue());
					hasBluePlayerConnected = false;
					break;
				case 3:
					ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW.getValue());
					hasYellowPlayerConnected = false;
					break;
				default:
					break;
				}
            } else {
                // Any other text is a move: executeBtMessage applies it and returns the colour of
                // its sender index, and the host forwards the unchanged text to the other linked
                // guests. A GREEN result, which is also the default for unknown kinds, is not
                // relayed.
                GameData.CoinType coinType = executeBtMessage(readMessage);
                // dataType + "~" + getCurrentPlayerColorIndex() + "~" ...
                switch (coinType) {
                    case BLUE:
                        if(hasRedPlayerConnected){
                            // Will send message to Red
                            btService.sendStringToRedGuest(readMessage);
                        }
                        if(hasYellowPlayerConnected){
							// Will send message to Yellow
							btService.sendStringToYellowGuest(readMessage);
                        }
                        break;
                    case RED:
                        if(hasYellowPlayerConnected){
                            // Will send message to Yellow
                            btService.sendStringToYellowGuest(readMessage);
                        }
                        if(hasBluePlayerConnected){
                            // Will send message to Blue
							btService.sendStringToBlueGuest(readMessage);
                        }
                        break;
                    case YELLOW:
                        if(hasRedPlayerConnected){
                            // Will send message to Red
							btService.sendStringToRedGuest(readMessage);
                        }
                        if(hasBluePlayerConnected){
                            // Will send message to Blue
							btService.sendStringToBlueGuest(readMessage);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else { // is Guest
			// After the colour assignment, the next buffer must be the GameDataBT blob from
			// hostWantsToStartTheMatch; every buffer after it is text.
			if (hasThisGuestAssignedColor) {
				if(hasThisGuestReceivedData) {
					String readMessage = new String(readBuf, 0, messageLength);
					Log.d(TAG, "Message Received: " + readMessage);
					executeBtMessage(readMessage);
				} else {
					// Set before parsing, so a blob that fails to deserialize is only logged and
					// the next message is read as text.
					hasThisGuestReceivedData = true;
					try {
						GameDataBT dataBT = GameDataBT.deserialize(readBuf);
						ludoApp.gameData.setBluetoothData(dataBT);
						// The host is always green, so after loading the shared data green becomes
						// an opponent and this guest's own colour becomes SELF.
						ludoApp.gameData.greenPlayerData.status = GameData.PlayerStatus.OPPONENT;
						switch (thisGuestAssignedColor) {
							case BLUE:
								ludoApp.gameData.bluePlayerData.status = GameData.PlayerStatus.SELF;
								selfPlayerData = ludoApp.gameData.bluePlayerData;
								// Other playing guests are marked linked so later disconnect
								// notices from the host can clear them.
								if(ludoApp.gameData.redPlayerData.isPlaying()) {
									hasRedPlayerConnected = true;
								}
								if(ludoApp.gameData.yellowPlayerData.isPlaying()) {
									hasYellowPlayerConnected = true;
								}
								break;
							case RED:
								ludoApp.gameData.redPlayerData.status = GameData.PlayerStatus.SELF;
								selfPlayerData = ludoApp.gameData.redPlayerData;
								if(ludoApp.gameData.yellowPlayerData.isPlaying()) {
									hasYellowPlayerConnected = true;
								}
								if(ludoApp.gameData.bluePlayerData.isPlaying()) {
									hasBluePlayerConnected = true;
								}
								break;
							case YELLOW:
								ludoApp.gameData.yellowPlayerData.status = GameData.PlayerStatus.SELF;
								selfPlayerData = ludoApp.gameData.yellowPlayerData;
								if(ludoApp.gameData.redPlayerData.isPlaying()) {
									hasRedPlayerConnected = true;
								}
								if(ludoApp.gameData.bluePlayerData.isPlaying()) {
									hasBluePlayerConnected = true;
								}
								break;
							default:
								break;
						}
						Log.d(TAG, "Game Data Received : " + ludoApp.gameData.toString());
						// Starts the match only after the data is loaded and selfPlayerData is
						// known, since initializeChatPopup depends on it.
						guestIsReadyToStartTheMatch();
					} catch (Exception e) {
						Log.e(TAG, "Exception while deserializing game data..", e);
					}
				}
            } else {
                // First message to a guest: "-1~index" from the host, with 1 red, 2 blue, 3 yellow
                // and 0 green. Any index still marks the colour as assigned, so the next buffer is
                // read as game data.
                String readMessage = new String(readBuf, 0, messageLength);
                Log.d(TAG, "Message Received: " + readMessage);
				String[] messageData = readMessage.split("~");
                int colorType = Integer.parseInt(messageData[1]);
                switch (colorType) {
				case 0:
					thisGuestAssignedColor = GameData.CoinType.GREEN;
					if (connectDialog != null) {
						connectDialog.playerColorAssigned(GameData.CoinType.GREEN);
					}
					break;
				case 1:
					thisGuestAssignedColor = GameData.CoinType.RED;
					if (connectDialog != null) {
						connectDialog.playerColorAssigned(GameData.CoinType.RED);
					}
					break;
				case 2:
					thisGuestAssignedColor = GameData.CoinType.BLUE;
					if (connectDialog != null) {
						connectDialog.playerColorAssigned(GameData.CoinType.BLUE);
					}
					break;
				case 3:
					thisGuestAssignedColor = GameData.CoinType.YELLOW;
					if (connectDialog != null) {
						connectDialog.playerColorAssigned(GameData.CoinType.YELLOW);
					}
					break;
				default:
					break;
				}
				hasThisGuestAssignedColor = true;
            }
        }

    }

    /**
     * Splits a text move on "~": field 0 picks the kind and field 1 is the sender index (for -2,
     * the dropped player), which is returned as a colour through getCoinType. Kinds are -2
     * disconnect, 0 dice, 1 coin choice, 2 retire, 3 emoticon and 4 chat; unknown kinds change
     * nothing and return GREEN.
     */
    private GameData.CoinType executeBtMessage(String readMessage) {
        String[] messageData = readMessage.split("~");
		int dataType = Integer.parseInt(messageData[0]);
		// Index 1 maps to GREEN, the host's colour, when no branch sets it.
		int coinType = 1;
		switch (dataType) {
			case -2:
				// Disconnected player
				coinType = Integer.parseInt(messageData[1]);
				switch (coinType) {
					case 1:
						ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.RED.getValue());
						hasRedPlayerConnected = false;
						break;
					case 2:
						ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.BLUE.getValue());
						hasBluePlayerConnected = false;
						break;
					case 3:
						ludoGame.opponentPlayerGotDisconnected(GameData.CoinType.YELLOW.getValue());
						hasYellowPlayerConnected = false;
						break;
					default:
						break;
				}
				break;
			case 0:
				// DiceData
				coinType = Integer.parseInt(messageData[1]);
				// Fields 3 to 6 are percentages of the sender's screen, and dividing by this
				// device's ratio turns them back into pixels. Example: a start x of 540 on a
				// 1080-wide sender is sent as 50.0; on a 720-wide receiver, 50 / (100 / 720) =
				// 360. This relies on screenDimensionsSet having run.
				ludoGame.diceIsThrown(Integer.parseInt(messageData[2]),
						Float.parseFloat(messageData[3]) / widthRatio,
						Float.parseFloat(messageData[4]) / heightRatio,
						Float.parseFloat(messageData[5]) / widthRatio,
						Float.parseFloat(messageData[6]) / heightRatio);
				break;
			case 1:
				// Coin Data
				coinType = Integer.parseInt(messageData[1]);
				ludoGame.coinIsChosen(Integer.parseInt(messageData[2]));
				break;
			case 2:
				// Retire coin Data
				coinType = Integer.parseInt(messageData[1]);
				ludoGame.retireCoin(Boolean.parseBoolean(messageData[2]));
				break;
			case 3:
				coinType = Integer.parseInt(messageData[1]);
				ludoGame.emoticonsChosen(Integer.parseInt(messageData[2]),
						Integer.parseInt(messageData[3]));
				break;
			case 4:
				// Chat messages
                if (!isHostingTheMatch) {
                    coinType = Integer.parseInt(messageData[1]);
                    switch (coinType) {
				case 0:
					// yellow
					updateOnlineChatMessage(ludoApp.gameData.yellowPlayerData,
							messageData[2] + System.getProperty("line.separator"));
					break;
				case 1:
					// green
					updateOnlineChatMessage(ludoApp.gameData.greenPlayerData,
							messageData[2] + System.getProperty("line.separator"));
					break;
				case 2:
					// red
					updateOnlineChatMessage(ludoApp.gameData.redPlayerData,
							messageData[2] + System.getProperty("line.separator"));
					break;
				case 3:
					// blue
					updateOnlineChatMessage(ludoApp.gameData.bluePlayerData,
							messageData[2] + System.getProperty("line.separator"));
					break;
				}
					// An unmatched sender index queues nothing but still flags a new message for
					// the colour getCoinType gives it.
					if (chatPopup == null || !chatPopup.isShowing()) {
                        ludoGame.newMessageHasCome(getCoinType(coinType));
                    }
                }
                break;
        }
        return getCoinType(coinType);
    }

	/**
	 * Maps a wire index to a colour: 0 yellow, 1 green, 2 red, 3 blue; any other value gives
	 * GREEN.
	 */
	private GameData.CoinType getCoinType(int coinTypeIndex) {
		GameData.CoinType type;
		switch (coinTypeIndex) {
			case 0:
				type = GameData.CoinType.YELLOW;
				break;
			case 1:
				type = GameData.CoinType.GREEN;
				break;
			case 2:
				type = GameData.CoinType.RED;
				break;
			case 3:
				type = GameData.CoinType.BLUE;
				break;
			default:
				type = GameData.CoinType.GREEN;
				break;
		}
		return type;
	}

	
	/**
	 * Closes the connect dialog, builds the chat opponent list and starts the match with green to
	 * move, once btMessageReceived has loaded the game data.
	 */
	private void guestIsReadyToStartTheMatch() {
		if (connectDialog != null) {
			connectDialog.dismiss();
		}
		ludoApp.resetGameCoinIndices();
		initializeChatPopup();
		ludoApp.resetGameCoinIndices();
        ludoGame.isOnlineMatch = true;
		ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
		ludoGame.allPlayersJoined();
	}
	
	/**
	 * Sends the same serialized game data to each linked guest, which becomes that guest's second
	 * message, then starts the match locally with green as self. A serialization error is logged
	 * and the host still starts.
	 */
	public void hostWantsToStartTheMatch() {
		acceptDialog.dismiss();
		try {
			GameDataBT dataBT = ludoApp.gameData.getBluetoothData();
			if (hasBluePlayerConnected) {
				Log.d(TAG, "sending Data To B Guest");
				btService.sendDataToBlueGuest(dataBT.serialize());
			}
			if (hasRedPlayerConnected) {
				Log.d(TAG, "sending Data To R Guest");
				btService.sendDataToRedGuest(dataBT.serialize());
			}
			if (hasYellowPlayerConnected) {
				Log.d(TAG, "sending Data To Y Guest");
				btService.sendDataToYellowGuest(dataBT.serialize());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while serializing game data..", e);
		}
		ludoApp.resetGameCoinIndices();
		selfPlayerData = ludoApp.gameData.greenPlayerData;
		initializeChatPopup();
		ludoApp.resetGameCoinIndices();
		ludoGame.isOnlineMatch = true;
		ludoApp.gameData.whoIsTurnNow = GameData.CoinType.GREEN;
		ludoGame.allPlayersJoined();
	}

	/**
	 * Adds every playing player other than selfPlayerData in green, red, blue, yellow order and
	 * passes up to three of them to the popup; with no opponents, init is not called. It adds
	 * without clearing the list first.
	 */
	private void initializeChatPopup() {
		if (ludoApp.gameData.greenPlayerData != selfPlayerData) {
			if (ludoApp.gameData.greenPlayerData.isPlaying()) {
				chattingOpponents.add(ludoApp.gameData.greenPlayerData);
			}
		}
		if (ludoApp.gameData.redPlayerData != selfPlayerData) {
			if (ludoApp.gameData.redPlayerData.isPlaying()) {
				chattingOpponents.add(ludoApp.gameData.redPlayerData);
			}
		}
		if (ludoApp.gameData.bluePlayerData != selfPlayerData) {
			if (ludoApp.gameData.bluePlayerData.isPlaying()) {
				chattingOpponents.add(ludoApp.gameData.bluePlayerData);
			}
		}
		if (ludoApp.gameData.yellowPlayerData != selfPlayerData) {
			if (ludoApp.gameData.yellowPlayerData.isPlaying()) {
				chattingOpponents.add(ludoApp.gameData.yellowPlayerData);
			}
		}
		if (chattingOpponents.size() == 1) {
			chatPopup.init(chattingOpponents.get(0), null, null);
		} else if (chattingOpponents.size() == 2) {
			chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), null);
		} else if (chattingOpponents.size() == 3) {
			chatPopup.init(chattingOpponents.get(0), chattingOpponents.get(1), chattingOpponents.get(2));
		}
	}

	/**
	 * The host sends the move to every linked guest; a guest sends only to the host, which relays
	 * it.
	 */
	private void sendPlayDataToParticipants(String data) {
        if (isHostingTheMatch) {
            if(hasRedPlayerConnected) {
                btService.sendStringToRedGuest(data);
            }
            if(hasBluePlayerConnected) {
                btService.sendStringToBlueGuest(data);
            }
            if(hasYellowPlayerConnected) {
                btService.sendStringToYellowGuest(data);
            }
        } else { // is Guest
            btService.sendDataToHost(data);
        }
	}

    /**
     * Opens the store page of the promoted app at index 0 to 4 and logs a matching event; any
     * other index starts the view intent with no data. The mapping is the same as in
     * promoAppPressed.
     */
    @Override
    public void appOptionPressedOnExitPopup(int appIndex) {
        final int appNo = appIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                switch (appNo) {
                    case 0:
                        marketIntent.setData(Uri.parse("market://details?id=com.console.apps.coin.matcher"));
                        sendFirebaseEvent("COIN_MATCHER_CLICKED");
                        break;
                    case 1:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.boxfree"));
                        sendFirebaseEvent("BOX_FREE_CLICKED");
                        break;
                    case 2:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        sendFirebaseEvent("CLASSIC_SNAKES_CLICKED");
                        break;
                    case 3:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        sendFirebaseEvent("SNAKES_LADDERS_CLICKED");
                        break;
                    case 4:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        sendFirebaseEvent("SPACE_AGE_CLICKED");
                        break;
                    default:
                        break;
                }
                startActivity(marketIntent);
            }
        });
    }

	/**
	 * Moves to the UI thread before saving dice stats and starting the exit flow.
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
	 * Saves pending dice counts whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		saveDiceOutcomesStatsData();
		super.onPause();
	}
	
	/**
	 * After game over, back starts the exit flow; during a match the game itself handles the back
	 * press.
	 */
	@Override
	public void onBackPressed() {
		saveDiceOutcomesStatsData();
		if (ludoGame.isGameOver()) {
            handleUserExit();
		} else {
			ludoGame.backPressedByUser();
		}
	}

	/**
	 * Stops Bluetooth for an online match, then goes through the interstitial step before
	 * finishing.
	 */
	private void handleUserExit() {
        if(ludoGame.isOnlineMatch) {
            btService.exit();
        }
        handleInterstitalAdBeforeExit();
	}

    /**
     * Shows the interstitial at most once per activity. If one was already shown or none is
     * loaded, it closes at once; otherwise it flags the user exit so the ad's close callback,
     * closeActivity, finishes even after game over.
     */
    private void handleInterstitalAdBeforeExit() {
        if (hasInterstitalAdShown) {
            btService.exit();
            finish();
        } else {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                hasUserRequestedExit = true;
                interstitialAd.show();
                hasInterstitalAdShown = true;
            } else {
                btService.exit();
                finish();
            }
        }
    }

    /**
     * Puts back the pre-match names, types and statuses in the shared game data, and sends every
     * coin to the launch pad. This keeps later screens from inheriting Bluetooth players. After
     * game over the activity stays open, unless the user asked to exit.
     */
    private void closeActivity() {
        ludoApp.gameData.bluePlayerData.name = duplicateGameData.bluePlayerName;
        ludoApp.gameData.bluePlayerData.status = duplicateGameData.bluePlayerStatus;
        ludoApp.gameData.bluePlayerData.type = duplicateGameData.bluePlayerType;
        ludoApp.gameData.bluePlayerData.positions[0] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.bluePlayerData.positions[1] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.bluePlayerData.positions[2] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.bluePlayerData.positions[3] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.greenPlayerData.name = duplicateGameData.greenPlayerName;
        ludoApp.gameData.greenPlayerData.status = duplicateGameData.greenPlayerStatus;
        ludoApp.gameData.greenPlayerData.type = duplicateGameData.greenPlayerType;
        ludoApp.gameData.greenPlayerData.positions[0] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.greenPlayerData.positions[1] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.greenPlayerData.positions[2] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.greenPlayerData.positions[3] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.redPlayerData.name = duplicateGameData.redPlayerName;
        ludoApp.gameData.redPlayerData.status = duplicateGameData.redPlayerStatus;
        ludoApp.gameData.redPlayerData.type = duplicateGameData.redPlayerType;
        ludoApp.gameData.redPlayerData.positions[0] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.redPlayerData.positions[1] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.redPlayerData.positions[2] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.redPlayerData.positions[3] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.yellowPlayerData.name = duplicateGameData.yellowPlayerName;
        ludoApp.gameData.yellowPlayerData.status = duplicateGameData.yellowPlayerStatus;
        ludoApp.gameData.yellowPlayerData.type = duplicateGameData.yellowPlayerType;
        ludoApp.gameData.yellowPlayerData.positions[0] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.yellowPlayerData.positions[1] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.yellowPlayerData.positions[2] = GameConstants.LAUNCH_PAD_POSITION;
        ludoApp.gameData.yellowPlayerData.positions[3] = GameConstants.LAUNCH_PAD_POSITION;
        if (!ludoGame.isGameOver() || hasUserRequestedExit) {
            btService.exit();
            finish();
        }
    }

    /**
     * Copies whether the match is online into the per-match stats before showing them.
     */
    private void handleShowStats() {
        partStatsData.isOnlineMatch = ludoGame.isOnlineMatch;
        StatsPopup statsPopup = new StatsPopup(this, partStatsData);
        statsPopup.show();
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
	 * Opens this app's own store page, logs the event and records that the user rated.
	 */
	@Override
	public void ratingButtonPressed() {
		sendFirebaseEvent("game_screen_rating");
		Intent marketIntent = new Intent("android.intent.action.VIEW");
		marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(marketIntent);
		ludoApp.setUserRated();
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

	/**
	 * Counts each face from 1 to 6 in both the lifetime online stats and this match's stats, split
	 * by whether it was this player's throw; other values count nothing. Every call marks the
	 * stats as unsaved.
	 */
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

	/**
	 * Writes the online dice stats only when a throw was counted since the last save, so the many
	 * callers (pause, back, exit, game over, win) do no work when nothing changed.
	 */
	public void saveDiceOutcomesStatsData() {
		if (!hasDiceStatsDataSaved) {
			ludoApp.saveDiceOutcomesOnlineStatsData();
			hasDiceStatsDataSaved = true;
		}
	}
	
	/**
	 * The ratios turn pixels into percentages of the screen: for w = 1080, widthRatio = 100 /
	 * 1080, about 0.0926, so x = 540 becomes 50.
	 */
	@Override
	public void screenDimensionsSet(float w, float h) {
		widthRatio = 100f / w;
		heightRatio = 100f / h;
	}

    /**
     * Saves dice stats and game-over data, then shows the interstitial; since hasUserRequestedExit
     * is not set here, closing that ad leaves the activity open.
     */
    @Override
    public void gameOver(GameData gameData) {
        saveDiceOutcomesStatsData();
        ludoApp.saveGameOverData(0);
        Log.d("GPGSC", "gameOver: TotalWins: " + ludoApp.getTotalWins());
        showInterstitialAd();
    }

    /**
     * Shows the ad only if it is loaded; otherwise nothing happens and the activity stays open.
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
     * Passes pendingPlayers to the win tally, then saves the new total to preferences and the
     * score task and submits it to Play Games.
     */
    @Override
    public void onlinePlayerSelfHasWon(int pendingPlayers) {
        Log.d("GPGSC","onlinePlayerSelfHasWon: pendingPlayers: "+ pendingPlayers);
        ludoApp.saveTotalWinsData(pendingPlayers);
        saveSelfPlayer();
        setGPGSScore();
    }

    /**
     * Acts only when an anonymous player record exists: stores total wins in private preferences
     * and sends playerId and wins as JSON through DOSaveScoreAsyncTask. A JSON error skips the
     * upload, but the preference is already saved by then.
     */
    private void saveSelfPlayer(){
        AnonymousPlayer anonymousPlayer = ludoApp.fetchAnonymousPlayer();
        if (anonymousPlayer != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("sylanix.ludonew.pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(AppConstants.ANONYM_USER_WINS, ludoApp.getTotalWins());
            editor.apply();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("playerId", anonymousPlayer.objectID);
                jsonObject.put("wins", ludoApp.getTotalWins());
                DOSaveScoreAsyncTask asyncTask = new DOSaveScoreAsyncTask(this);
                asyncTask.execute(jsonObject);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * When signed in, submits total wins to the main leaderboard and adds one step to each of five
     * achievements; otherwise it only logs.
     */
    private void setGPGSScore() {
        Log.d("GPGSC","Setting GPGS Score");
        if (ludoApp.gpgsHelper != null && ludoApp.gpgsHelper.isSignedIn()){
            Games.Leaderboards.submitScore(ludoApp.gpgsHelper.getApiClient(), getString(R.string.leaderboard_main), ludoApp.getTotalWins());
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),getString(R.string.achievement_one),1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),getString(R.string.achievement_two),1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),getString(R.string.achievement_three),1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),getString(R.string.achievement_four),1);
            Games.Achievements.increment(ludoApp.gpgsHelper.getApiClient(),getString(R.string.achievement_five),1);
        } else {
            Log.d("GPGSC","Not signed-in");
        }
    }

	/**
	 * Called for each finishing player. The first finisher adds a win for its colour and one match
	 * played. When this device's player finishes, its place comes from how many finished before:
	 * none is first, one is second, two is third, and a later place counts nothing. Example: red
	 * and blue finish, then self; totalPlayersWon is 2, so Won3 rises.
	 */
	@Override
	public void playerHasWon(GameData.CoinType coinType, boolean isAndroid, boolean isOnlineSelf) {
		saveDiceOutcomesStatsData();
		if (totalPlayersWon == 0) {
			switch (coinType) {
				case BLUE:
					ludoApp.statsData.totalOnlineMatchesWonBlue++;
					break;
				case RED:
					ludoApp.statsData.totalOnlineMatchesWonRed++;
					break;
				case YELLOW:
					ludoApp.statsData.totalOnlineMatchesWonYellow++;
					break;
				case GREEN:
					ludoApp.statsData.totalOnlineMatchesWonGreen++;
					break;
			}
			ludoApp.statsData.totalOnlineMatchesPlayed++;
			ludoApp.saveMatchWinningStatsData();
		}
		if (isOnlineSelf) {
			if (totalPlayersWon == 0) {
				ludoApp.statsData.totalOnlineMatchesWon1++;
			} else if (totalPlayersWon == 1) {
				ludoApp.statsData.totalOnlineMatchesWon2++;
			} else if (totalPlayersWon == 2) {
				ludoApp.statsData.totalOnlineMatchesWon3++;
			}
			ludoApp.saveCoinWinningStatsData();
		}
		totalPlayersWon++;
	}

	/**
	 * Sends "3~sender~player~emotion", which emoticonsChosen applies on the other devices.
	 */
	@Override
	public void onlineEventEmoticonsChosen(int playerIndex, int emotionIndex) {
		sendPlayDataToParticipants("3~" + getCurrentPlayerColorIndex() + "~" + playerIndex
				+ "~" + emotionIndex);
	}

	/**
	 * Sends "2~sender~isPositionEnd"; the playerType argument is not sent.
	 */
	@Override
	public void onlineEventRetireCoin(boolean isPositionEnd, GameData.CoinType playerType) {
		sendPlayDataToParticipants("2~" + getCurrentPlayerColorIndex()+ "~" + isPositionEnd);
	}

	/**
	 * Sends "1~sender~moveIndex" for coinIsChosen on the other devices.
	 */
	@Override
	public void onlineEventCoinIsChosen(int validMoveIndex) {
		sendPlayDataToParticipants("1~" + getCurrentPlayerColorIndex() + "~" + validMoveIndex);
	}

	/**
	 * Sends "0~sender~result~x1~y1~x2~y2" with positions as screen percentages, so each receiver
	 * rescales them in executeBtMessage.
	 */
	@Override
	public void onlineEventDiceIsThrown(int diceResult, float startX, float startY, float endX, float endY) {
        sendPlayDataToParticipants("0~" + getCurrentPlayerColorIndex() + "~" +
                diceResult
				+ "~" + (widthRatio * startX) + "~" + (heightRatio * startY) + "~" +
                (widthRatio * endX) + "~" + (heightRatio * endY));
    }

    /**
     * The host is always index 1, green in getCoinType; a guest sends its assigned colour's value,
     * which is set only after the colour assignment arrives.
     */
    private int getCurrentPlayerColorIndex() {
        return isHostingTheMatch ? 1 : thisGuestAssignedColor.getValue();
    }
	
	/**
	 * Shows the chat window on the UI thread.
	 */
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
	public void guestToRollDice(GameData.CoinType guestCoinType) {
		// Host says to the guest, you can roll your dice..
	}
	
	@Override
	public void selfPlayerToCutCoin() {
		// Self player can cut coin..
	}
	
	@Override
	public void selfPlayerToChooseCoin() {
		// Self player can choose the coin..
	}
	
	@Override
	public void selfPlayerToRollDice() {
		// Self player can roll dice..
	}

	@Override
	public void guestToChooseCoin(GameData.CoinType guestCoinType, List<Integer> validMoveIndexes,
			int[] validMovePositions) {
		// Host says to the guest, you can choose your coin..
	}

	@Override
	public void guestToRetireCoin(GameData.CoinType guestCoinType, GameData.CoinType oppoCoinType) {
		// Host says to the guest, you can retire your coin..
	}

    /**
     * Handles the sound dialog built in onOptionsItemSelected: item 0, "Turn Off", disables sound
     * and item 1, "Turn On", enables it.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int selection) {
        switch (selection) {
            case 0:
                ludoGame.data.isSoundEnabled = false;
                break;
            case 1:
                ludoGame.data.isSoundEnabled = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appcontextmenu, menu);
        return true;
    }

    /**
     * The more item opens a store search and the sound item opens a two-choice dialog handled by
     * onClick; the method returns true whatever the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent marketIntent;
        switch (item.getItemId()) {
            case R.id.moreMenu:
                marketIntent = new Intent("android.intent.action.VIEW");
                marketIntent.setData(Uri.parse("market://search?q=pub:Example+Developer"));
                startActivity(marketIntent);
                break;
            case R.id.soundOption:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Set Sound Mode");
                String[] vibrateOptions = {"Turn Off", "Turn On"};
                builder.setItems(vibrateOptions, this);
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
        return true;
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }

    /**
     * Builds a non-cancelable exit dialog: Yes reports true to the game, Close and No report
     * false, and five promo buttons open store pages through promoAppPressed.
     */
    @Override
    public void showExitPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ExitPopup exitPopup = new ExitPopup(BTPlayActivity.this);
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
     * Same index-to-store mapping and events as appOptionPressedOnExitPopup.
     */
    private void promoAppPressed(int appIndex) {
        final int appNo = appIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                switch (appNo) {
                    case 0:
                        marketIntent.setData(Uri.parse("market://details?id=com.console.apps.coin.matcher"));
                        sendFirebaseEvent("COIN_MATCHER_CLICKED");
                        break;
                    case 1:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.boxfree"));
                        sendFirebaseEvent("BOX_FREE_CLICKED");
                        break;
                    case 2:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.classic.snakes"));
                        sendFirebaseEvent("CLASSIC_SNAKES_CLICKED");
                        break;
                    case 3:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.apps.ludov2.free"));
                        sendFirebaseEvent("SNAKES_LADDERS_CLICKED");
                        break;
                    case 4:
                        marketIntent.setData(Uri.parse("market://details?id=com.sylanix.games.spaceage"));
                        sendFirebaseEvent("SPACE_AGE_CLICKED");
                        break;
                    default:
                        break;
                }
                startActivity(marketIntent);
            }
        });
    }

    /**
     * Asks whether to cut the opponent's coin and passes the answer to popupCoinCutPressed. The
     * popup and its buttons are set up only when the activity is not finishing.
     */
    @Override
    public void showCoinCutPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coinCutPopup = new CustomPopup(BTPlayActivity.this, 2);
                coinCutPopup.setCancelable(false);
                coinCutPopup.setTitle("Coin Cut");
                coinCutPopup.setMessage("Do you want to cut your opponent's coin / token?");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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
            }
        });
    }

    /**
     * Before asking, credits the win with totalDroppedPlayers + 1 (two dropped gives 3), submits
     * the score and saves it. Continue passes true and Exit false to popupLastOpponentDropPressed.
     */
    @Override
    public void showLastOpponentDropPopup(final int totalDroppedPlayers) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoApp.saveTotalWinsData(totalDroppedPlayers + 1);
                setGPGSScore();
                saveSelfPlayer();
                opponentDropPopup = new CustomPopup(BTPlayActivity.this, 2);
                opponentDropPopup.setCancelable(false);
                opponentDropPopup.setTitle("Opponent Dropped");
                opponentDropPopup.setMessage("All your opponents got dropped from match, You will be given the winning score. \nDo you want to continue the same match with Android?");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
                    opponentDropPopup.show();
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
            }
        });
    }

    /**
     * Continue passes true and Exit false to popupSelfPlayerDropPressed.
     */
    @Override
    public void showSelfPlayerDropPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selfPlayerDropPopup = new CustomPopup(BTPlayActivity.this, 2);
                selfPlayerDropPopup.setCancelable(false);
                selfPlayerDropPopup.setTitle("Internet Problem");
                selfPlayerDropPopup.setMessage("You are dropped from the match. Do you want to continue the same match with Android?");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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
            }
        });
    }

    /**
     * Place 1 passes true and Place 53 false to popupWhichCoinPressed.
     */
    @Override
    public void showWhichCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whichCoinPopup = new CustomPopup(BTPlayActivity.this, 2);
                whichCoinPopup.setCancelable(false);
                whichCoinPopup.setTitle("Which coin?");
                whichCoinPopup.setMessage("Do you want to choose the coin at place 1 or 53?");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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

    /**
     * One OK button; its press goes to popupCannotMoveCoinPressed.
     */
    @Override
    public void showCannotMoveCoinPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cannotMovePopup = new CustomPopup(BTPlayActivity.this, 1);
                cannotMovePopup.setCancelable(false);
                cannotMovePopup.setTitle("Cannot Move");
                cannotMovePopup.setMessage("You cannot move the selected coin, choose some other coin please.");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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

    /**
     * With hasChoices, two buttons: Continue passes false and Cancel true; otherwise a single OK
     * passes true.
     */
    @Override
    public void showCannotEnterPopup(final boolean hasChoices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cannotEnterPopup = new CustomPopup(BTPlayActivity.this, hasChoices ? 2 : 1);
                cannotEnterPopup.setCancelable(false);
                cannotEnterPopup.setTitle("Cannot Enter");
                cannotEnterPopup.setMessage("You cannot enter house without cutting your opponent's coins.");
                if ((BTPlayActivity.this != null) && (!BTPlayActivity.this.isFinishing())) {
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

    /**
     * Closes the given popup and relabels every kept message, so reopened chat no longer shows
     * them as just now.
     */
    @Override
    public void chatCloseButtonPressed(ChatPopup chatPopup) {
        chatPopup.dismiss();
        for (ChatData chatData : chats) {
            chatData.time = "Few mins ago";
        }
    }

    /**
     * Queues the message as this player's own, cuts text longer than 256 characters to its first
     * 255 plus "..." (300 characters become 258) and sends it. The host sends "4~1~name: text"
     * straight to each chosen guest; a guest sends "4~index~recipientDigits~name: text" to the
     * host, which delivers or relays it. Flag i selects chattingOpponents.get(i).
     */
    @Override
    public void chatMessageSent(final ArrayList<Boolean> chattingPlayerIndex, final String message, int messageIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatPopup.queueMessage(new ChatData(selfPlayerData.name, message, "Just now",
                        selfPlayerData.avatarURI, true));
                String chatText = message;
                // Null or empty text is queued locally but not sent.
                if (chatText != null && chatText.length() > 0) {
                    if (chatText.length() > 256) {
                        chatText = chatText.substring(0, 255) + "...";
                    }
                    // Need to send message to the chosen players..
                    if (isHostingTheMatch) {
                        String chatMessage = "4~" + getCurrentPlayerColorIndex() + "~" + thisHostPlayerName + ": " + chatText;
                        for (int i = 0; i < chattingPlayerIndex.size(); i++) {
                            if (chattingPlayerIndex.get(i)) {
                                switch (chattingOpponents.get(i).coinType) {
                                    case BLUE:
                                        btService.sendStringToBlueGuest(chatMessage);
                                        break;
                                    case RED:
                                        btService.sendStringToRedGuest(chatMessage);
                                        break;
                                    case YELLOW:
                                        btService.sendStringToYellowGuest(chatMessage);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        // Need to send message to Host..
                        String includePlayers = "";
                        // Recipient digits are the chosen opponents' colour values joined
                        // together, one per chosen player; the host tests for each digit with
                        // contains.
                        for (int i = 0; i < chattingPlayerIndex.size(); i++) {
                            if (chattingPlayerIndex.get(i)) {
                                includePlayers += chattingOpponents.get(i).coinType.getValue();
                            }
                        }
                        String chatMessage = "4~" + getCurrentPlayerColorIndex() + "~" + includePlayers + "~" + thisGuestPlayerName + ": " + chatText;
                        if (hasHostPlayerConnected) {
                            btService.sendDataToHost(chatMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops the "name:" prefix added by the sender, so "Host: hi" shows as "hi", and queues the
     * text under the sender's name and avatar on the UI thread. A colon at index 0 or as the last
     * character leaves the text whole.
     */
    private void updateOnlineChatMessage(final PlayerData whoSent, final String chatText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = chatText;
                int index = message.indexOf(":");
                if (index > 0 && index + 1 < message.length()) {
                    message = message.substring(index + 1).trim();
                }
                chatPopup.queueMessage(new ChatData(whoSent.name, message, "Just now",
                        whoSent.avatarURI, whoSent == selfPlayerData));
            }
        });
    }

}
