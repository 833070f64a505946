/*
 * Shows a waiting lounge for a private Ludo room of two or four players. It joins the room through
 * a PrivateNetworkHandler stored on the application, and tracks who is present from
 * presence-channel subscribe and unsubscribe callbacks. joinedPlayers is the shared state: the
 * local user is added first when subscription succeeds, others are appended as they arrive, and
 * the list order decides which on-screen slot each player fills and, for the host, which colour
 * they get. Every change repaints the slots through refreshPlayersGUI; once the room is full the
 * host publishes a start event and assigns colours, while guests assign colours from that event's
 * payload. Receiving the start event finishes with RESULT_OK, and network failures, authentication
 * failures, a dropped host or backing out end with RESULT_CANCELED after closing the connection.
 */
package com.sylanix.apps.ludoorg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.util.IPrivateNetworkListener;
import com.sylanix.apps.ludoorg.util.PrivateNetworkHandler;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.games.ludo.main.data.GameData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IPrivateNetworkListener so the handler created in prepareRoom delivers room and
 * connection events here; game-play callbacks such as dice and coin events are ignored in the
 * lounge.
 */
public class PrivateLoungeActivity extends Activity implements IPrivateNetworkListener {

    /**
     * Room size from the MODE extra; it decides the slot layout, how many joined players start the
     * match and which colours are assigned.
     */
    public enum RoomMode {
        PLAYERS_2,
        PLAYERS_4
    }

    // Image loader variables
    private ImageLoader imageLoader;
    /**
     * Rounded avatars with the default player drawable shown while loading, on failure and for
     * empty URIs.
     */
    private DisplayImageOptions displayImageOptions;

    private LudoApplication ludoApp;
    private RoomMode roomMode;

    /**
     * Presence users in arrival order; onSubscriptionSucceeded puts the local user at index 0,
     * which slot 0 and setPlayerObjects treat as self. A user's position in this list is the index
     * passed to setPlayerJoined.
     */
    private List<User> joinedPlayers;

    private CustomPopup userBackPopup;
    private CustomPopup informUserPopup;

    /**
     * Local player's profile from the application, drawn in slot 0 and handed to the network
     * handler.
     */
    private AnonymousPlayer selfPlayer;

    /**
     * From the HOST extra: only the host gets the share button, publishes the start event and
     * assigns colours from its own list.
     */
    private boolean isHostingMatch;
    /**
     * Room number from the ROOM extra, 0 if absent; shown in the header, shared, and passed to
     * joinMatch.
     */
    private int roomId;

    /**
     * One blink animation shared by every status icon of a slot that is joining or waiting.
     */
    private Animation blinkAnimation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws; the title layout
        // can only be set with setFeatureInt afterwards.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        this.setContentView(R.layout.layout_public_lounge);

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_custom_header);

        joinedPlayers = new ArrayList<>();
        ludoApp = (LudoApplication) getApplication();

        selfPlayer = ludoApp.fetchAnonymousPlayer();

        initializeImageLoader();

        roomId = getIntent().getIntExtra("ROOM", 0);

        Button buttonRight = (Button) findViewById(R.id.header_text);
        buttonRight.setText(String.valueOf(roomId));

        // Only 2 and 4 are mapped; any other value leaves roomMode null.
        int mode = getIntent().getIntExtra("MODE", 2);

        switch (mode) {
            case 2:
                roomMode = RoomMode.PLAYERS_2;
                break;
            case 4:
                roomMode = RoomMode.PLAYERS_4;
                break;
        }

        isHostingMatch = getIntent().getBooleanExtra("HOST", false);

        // Only hosts wire a share action on the right header button.
        if (isHostingMatch) {
            final Button buttonShare = (Button) findViewById(R.id.header_right_btn);
            buttonShare.setText("SHARE");
            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareRoomNo();
                }
            });
        }

        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

        // Runs last because it needs roomMode, isHostingMatch, selfPlayer and the image loader set
        // up above.
        prepareRoom();
    }

    /**
     * Sends the room number as plain text through the system chooser; runOnUiThread runs it at
     * once when already on the UI thread.
     */
    private void shareRoomNo () {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Room ID");
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(roomId));
                startActivity(Intent.createChooser(sendIntent, "Ludo Classic - Online Room"));
                }
        });
    }

    /**
     * Draws the initial lounge, then joins the room. In two-player mode the opponent is drawn in
     * slot 3 (the Player 4 views); slots 1 and 2 are only made visible in four-player mode.
     */
    private void prepareRoom () {
        if (isHostingMatch)
            ((TextView) findViewById(R.id.txt_title)).setText ("Share the challenge number " + roomId + " with your friends.");
        else
            ((TextView) findViewById(R.id.txt_title)).setText ("Waiting for your friends to join the challenge..");

        // Slot 0 shows the local player as Joining with a blinking icon until refreshPlayersGUI
        // marks it Joined.
        setPlayerImages(0, selfPlayer, true);

        setPlayerStatus(0, "You", "Joining", true, false);

        if (roomMode == RoomMode.PLAYERS_2) {
            setPlayerStatus(3, "Player 4", "Waiting", false, false);
        }
        else {
            findViewById(R.id.container_player_2).setVisibility(View.VISIBLE);
            findViewById(R.id.container_player_3).setVisibility(View.VISIBLE);

            setPlayerStatus(1, "Player 2", "Waiting", false, false);
            setPlayerStatus(2, "Player 3", "Waiting", false, false);
            setPlayerStatus(3, "Player 4", "Waiting", false, false);
        }

        // A new handler replaces any earlier one on ludoApp, which keeps it after this activity
        // ends and receives the colour assignment from setPlayerObjects. Context and this listener
        // are set before joinMatch so the join's callbacks reach this activity.
        ludoApp.privateNetworkHandler = new PrivateNetworkHandler(selfPlayer);
        ludoApp.privateNetworkHandler.setContext(this);
        ludoApp.privateNetworkHandler.setEventListener(this);
        ludoApp.privateNetworkHandler.joinMatch(roomId, isHostingMatch);
    }

    /**
     * ImageLoader is a process-wide singleton, so this configuration only applies if nothing
     * initialised it before. 20 * 1024 * 1024 gives a 20 MB LRU memory cache; LIFO loads the most
     * recently requested image first, at a thread priority two below normal.
     */
    private void initializeImageLoader () {
        ImageLoaderConfiguration imageLoaderConfiguration =
                new ImageLoaderConfiguration.Builder(this)
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .memoryCacheSize(20 * 1024 * 1024)
                        .memoryCache(new LruMemoryCache(20 * 1024 * 1024))
                        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .build();

        imageLoader = ImageLoader.getInstance();

        if (!imageLoader.isInited())
            imageLoader.init(imageLoaderConfiguration);

        displayImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(256))
                .showImageOnFail(R.drawable.player)
                .showImageForEmptyUri(R.drawable.player)
                .showImageOnLoading(R.drawable.player)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Guests map the payload's player IDs to colours; two-player rooms use only green and blue,
     * leaving red and yellow null. Hosts skip this because startMatch already assigned colours.
     * Either side then finishes with RESULT_OK; a missing key throws JSONException, which is only
     * printed and leaves the lounge open.
     */
    @Override
    public void onMatchStartEventReceived(final JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isHostingMatch) {
                        if (roomMode == RoomMode.PLAYERS_2) {
                            setPlayerObjects(data.getString("greenPlayerId"), null, data.getString("bluePlayerId"), null);
                        }
                        else {
                            setPlayerObjects(data.getString("greenPlayerId"), data.getString("redPlayerId"), data.getString("bluePlayerId"), data.getString("yellowPlayerId"));
                        }
                    }

                    allPlayersJoined();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDiceThrownEventReceived(JSONObject data) { }

    @Override
    public void onCoinSelectEventReceived(JSONObject data) { }

    @Override
    public void onCoinRetireEventReceived(JSONObject data) { }

    @Override
    public void onChatEventReceived(JSONObject data) {

    }

    @Override
    public void onEmoticonEventReceived(JSONObject data) {

    }

    /**
     * Only a move into DISCONNECTED counts as a failure; other states, such as connecting or
     * reconnecting, are ignored.
     */
    @Override
    public void onConnectionStateChange(ConnectionStateChange customData) {

        if (customData.getCurrentState() == ConnectionState.DISCONNECTED)
            networkProblem();
    }

    @Override
    public void onConnectionError(String s, Exception e) {
        networkProblem();
    }

    @Override
    public void onHTTPPostSuccess(boolean isAsyncData, int acknowledgeMessageId) { }

    /**
     * A failed HTTP post ends the lounge the same way as a lost connection.
     */
    @Override
    public void onHTTPPostFail(boolean isAsyncData) {
        networkProblem();
    }

    @Override
    public void onRollCallEventReceived(JSONObject messageObject) { }

    /**
     * A newcomer is appended, so it takes the next free slot; if this fills the room,
     * refreshPlayersGUI triggers startMatch.
     */
    @Override
    public void userSubscribed(String channel, User player) {
        joinedPlayers.add(player);
        refreshPlayersGUI();
    }

    /**
     * Finds the leaver by ID, marks its slot dropped, removes it and repaints. Removal shifts
     * later players down one index, so each moves up a slot: with four in the room, if index 1
     * leaves, index 2 is redrawn in slot 1 and slot 3 goes back to Waiting. An unknown ID changes
     * nothing.
     */
    @Override
    public synchronized void userUnsubscribed(String channel, User player) {
        int droppedPlayerIndex = -1;

        for (int i=0; i < joinedPlayers.size(); i++) {
            if (joinedPlayers.get(i).getId().equals(player.getId())) {
                droppedPlayerIndex = i;
                break;
            }
        }

        if (droppedPlayerIndex > -1) {
            setPlayerDropped(droppedPlayerIndex);
            joinedPlayers.remove(droppedPlayerIndex);

            refreshPlayersGUI();

            // Guests decode the leaver's presence info; if it carries the host flag, the room is
            // treated as cancelled and the user is asked to close.
            if (!isHostingMatch) {
                AnonymousPlayer guestPlayer = new AnonymousPlayer();
                guestPlayer.setObject(player.getId(), player.getInfo());

                if (guestPlayer.isHost) {
                    /**** The host has cancelled the match *****/
                    informUserToClose("Your host is dropped!..", "Please check with your friend who hosted the match, he / she has canceled the match.");
                }
            }
        }
    }

    /**
     * Wording depends on role: the host is pointed at connectivity, a guest at a wrong room number
     * or an already started match.
     */
    @Override
    public void onAuthenticationFailure(String s, Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHostingMatch)
                    informUserToClose("Internet Problem!..", "Sorry, we are unable to connect to server, please check your connectivity and try again.");
                else
                    informUserToClose("Can't join the challenge!..", "Sorry, we are unable to join the challenge as either the challenge id is wrong or the match is already started.");
            }
        });
    }

    // Subscription success to the given channel
    @Override
    public void onSubscriptionSucceeded(String channelName) {
        // Retrieving user instance subscribed to the channel:
        User currentUser = ludoApp.privateNetworkHandler.channel.getMe();

        // Added first so it sits at index 0, which slot 0 and setPlayerObjects treat as the local
        // player.
        joinedPlayers.add(currentUser);

        // Retrieving all previous users subscribed to the channel
        Set<User> users = ludoApp.privateNetworkHandler.channel.getUsers();

        // Members already present are appended in the Set's iteration order, skipping self by ID
        // so it is not listed twice.
        for (User user : users) {
            // Storing UIDs of all previous users subscribed to the channel.
            // Current user is also one of these users
            if (!user.getId().equals(currentUser.getId())) {
                joinedPlayers.add(user);
            }
        }

        // A guest who finds the room already full here starts the match check straight away.
        refreshPlayersGUI();
    }

    /**
     * Shared failure path for disconnects, connection errors and failed posts; shows the close
     * prompt on the UI thread.
     */
    private void networkProblem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                informUserToClose("You are disconnected!..", "Please check your internet connectivity and try again.");
            }
        });
    }

    /**
     * Repaints every slot from joinedPlayers. An empty list means even the local user is gone, so
     * it prompts to close. In two-player mode list index 1 is drawn in slot 3; in four-player mode
     * indices below the list size are Joined and the rest Waiting, e.g. three players give slots 0
     * to 2 Joined and slot 3 Waiting.
     */
    private void refreshPlayersGUI () {
        if (joinedPlayers.size() == 0) {
            informUserToClose("You are disconnected!..", "Please check your internet connectivity and try again.");
        }
        else {
            if (roomMode == RoomMode.PLAYERS_2) {
                if (joinedPlayers.size() == 1) {
                    setPlayerJoined(0);
                    setPlayerWaiting(1);
                }
                else {
                    setPlayerJoined(0);
                    setPlayerJoined(1);
                }
            }
            else {
                for (int i=0; i<4; i++) {
                    if (i < joinedPlayers.size())
                        setPlayerJoined(i);
                    else
                        setPlayerWaiting(i);
                }
            }

            // Only an exactly full room starts the match; startMatch re-checks the count because
            // it runs later on the UI thread.
            if ((roomMode == RoomMode.PLAYERS_2 && joinedPlayers.size() == 2) || (roomMode == RoomMode.PLAYERS_4 && joinedPlayers.size() == 4)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startMatch();
                    }
                });
            }
        }
    }

    /**
     * Two-player index 1 maps to slot 3, as in setPlayerWaiting and setPlayerJoined; the avatar
     * and flag are cleared.
     */
    private void setPlayerDropped (int index) {
        if (roomMode == RoomMode.PLAYERS_2 && index == 1) {
            setPlayerStatus(3, "Player 2", "Dropped", false, true);
            setPlayerImages(3, null, false);
        }
        else {
            setPlayerStatus(index, "Player 2", "Dropped", false, true);
            setPlayerImages(index, null, false);
        }
    }

    /**
     * Waiting slots blink the online icon and clear the avatar. Labels are "Player " + (index +
     * 1), e.g. index 2 gives Player 3, except two-player index 1, which is labelled Player 2 in
     * slot 3.
     */
    private void setPlayerWaiting (int index) {
        if (roomMode == RoomMode.PLAYERS_2 && index == 1) {
            setPlayerStatus(3, "Player 2", "Waiting", true, false);
            setPlayerImages(3, null, false);
        }
        else {
            setPlayerStatus(index, "Player " + (index + 1), "Waiting", true, false);
            setPlayerImages(index, null, false);
        }
    }

    /**
     * Decodes the presence user's ID and info into an AnonymousPlayer for its name and images,
     * then marks the slot Joined with a steady online icon.
     */
    private void setPlayerJoined (int index) {
        User player = joinedPlayers.get(index);

        AnonymousPlayer guestPlayer = new AnonymousPlayer();
        guestPlayer.setObject(player.getId(), player.getInfo());

        if (roomMode == RoomMode.PLAYERS_2 && index == 1) {
            setPlayerStatus(3, guestPlayer.playerName, "Joined", false, true);
            setPlayerImages(3, guestPlayer, true);
        }
        else {
            setPlayerStatus(index, guestPlayer.playerName, "Joined", false, true);
            setPlayerImages(index, guestPlayer, true);
        }
    }

    /**
     * Posts the update to the UI thread because it is also reached from network callbacks. Indices
     * 1 to 3 select the matching player views, and any other value, including 0, selects the local
     * user's views. Online gives a steady online image, offline and working a blinking online
     * image, otherwise a steady offline image.
     */
    private void setPlayerStatus (final int index, final String name, final String status, final boolean isWorking, final boolean online) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView playerName, playerStatus;
                ImageView playerOnlineStatus;

                switch (index) {
                    case 1:
                        playerName = (TextView) findViewById(R.id.txt_player_name_2);
                        playerStatus = (TextView) findViewById(R.id.txt_player_status_2);
                        playerOnlineStatus = (ImageView) findViewById(R.id.img_player_status_2);
                        break;
                    case 2:
                        playerName = (TextView) findViewById(R.id.txt_player_name_3);
                        playerStatus = (TextView) findViewById(R.id.txt_player_status_3);
                        playerOnlineStatus = (ImageView) findViewById(R.id.img_player_status_3);
                        break;
                    case 3:
                        playerName = (TextView) findViewById(R.id.txt_player_name_4);
                        playerStatus = (TextView) findViewById(R.id.txt_player_status_4);
                        playerOnlineStatus = (ImageView) findViewById(R.id.img_player_status_4);
                        break;
                    default:
                        playerName = (TextView) findViewById(R.id.txt_my_name);
                        playerStatus = (TextView) findViewById(R.id.txt_player_status_1);
                        playerOnlineStatus = (ImageView) findViewById(R.id.img_player_status_1);
                        break;
                }

                playerName.setText(name);
                playerStatus.setText(status);

                if (online) {
                    // Any earlier blink on this icon is stopped before the image is switched.
                    playerOnlineStatus.clearAnimation();
                    playerOnlineStatus.setImageResource(R.drawable.online);
                }
                else {
                    playerOnlineStatus.clearAnimation();
                    playerOnlineStatus.setImageResource(R.drawable.offline);

                    if (isWorking) {
                        playerOnlineStatus.setImageResource(R.drawable.online);
                        playerOnlineStatus.startAnimation(blinkAnimation);
                    }
                }
            }
        });
    }

    /**
     * Picks avatar and flag views by index as setPlayerStatus does. When online, player must be
     * non-null: a positive profileID loads the app avatar for that ID, otherwise the Facebook
     * picture from profileURI; the flag is loaded by profileID either way. When offline, the flag
     * is hidden and both views get an empty URI, which the options turn into the player
     * placeholder.
     */
    private void setPlayerImages (final int index, final AnonymousPlayer player, final boolean isOnline) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imgAvatar, imgFlag;

                switch (index) {
                    case 1:
                        imgAvatar = (ImageView) findViewById(R.id.img_player_2);
                        imgFlag = (ImageView) findViewById(R.id.img_player_flag_2);
                        break;
                    case 2:
                        imgAvatar = (ImageView) findViewById(R.id.img_player_3);
                        imgFlag = (ImageView) findViewById(R.id.img_player_flag_3);
                        break;
                    case 3:
                        imgAvatar = (ImageView) findViewById(R.id.img_player_4);
                        imgFlag = (ImageView) findViewById(R.id.img_player_flag_4);
                        break;
                    default:
                        imgAvatar = (ImageView) findViewById(R.id.img_player_1);
                        imgFlag = (ImageView) findViewById(R.id.img_player_flag_1);
                        break;
                }

                if (isOnline) {
                    if (player.profileID > 0) {
                        imageLoader.displayImage(ludoApp.getAvatarImageURI(player.profileID), imgAvatar, displayImageOptions);
                        imgFlag.setVisibility(View.VISIBLE);
                    }
                    else {
                        imageLoader.displayImage(ludoApp.getFacebookProfileImageURI(player.profileURI), imgAvatar, displayImageOptions);
                        imgFlag.setVisibility(View.VISIBLE);
                    }

                    imageLoader.displayImage(ludoApp.getFlagImageURI(player.profileID), imgFlag);
                }
                else {
                    imgFlag.setVisibility(View.GONE);
                    imageLoader.displayImage("", imgAvatar, displayImageOptions);
                    imageLoader.displayImage("", imgFlag, displayImageOptions);
                }
            }
        });
    }

    /**
     * Synchronized, and re-checks the count because it is posted from refreshPlayersGUI and the
     * list may shrink before it runs. Only the host publishes. Colours follow list order: green is
     * index 0, blue is index 1 in two-player or index 2 in four-player, red is index 1 and yellow
     * index 3. Guests only update the title and wait for the start event.
     */
    private synchronized void startMatch () {
        if ((roomMode == RoomMode.PLAYERS_2 && joinedPlayers.size() < 2) || (roomMode == RoomMode.PLAYERS_4 && joinedPlayers.size() < 4))
            return;

        ((TextView) findViewById(R.id.txt_title)).setText ("Starting the match, please wait!.");

        if (isHostingMatch) {

            if (roomMode == RoomMode.PLAYERS_2) {
                ludoApp.privateNetworkHandler.publishStartMatchEvent(2, joinedPlayers.get(0).getId(), null, joinedPlayers.get(1).getId(), null);
                // The host assigns colours locally because onMatchStartEventReceived skips the
                // payload for hosts and only finishes.
                setPlayerObjects(joinedPlayers.get(0).getId(), null, joinedPlayers.get(1).getId(), null);
            }
            else {
                ludoApp.privateNetworkHandler.publishStartMatchEvent(2, joinedPlayers.get(0).getId(), joinedPlayers.get(1).getId(), joinedPlayers.get(2).getId(), joinedPlayers.get(3).getId());
                setPlayerObjects(joinedPlayers.get(0).getId(), joinedPlayers.get(1).getId(), joinedPlayers.get(2).getId(), joinedPlayers.get(3).getId());
            }

        }
    }

    /**
     * Stores one AnonymousPlayer per colour on the shared handler, null where the ID is null or
     * not in joinedPlayers. selfPlayer becomes whichever colour's ID equals joinedPlayers[0]; if
     * none match, it keeps its previous value.
     */
    private void setPlayerObjects (String greenPlayerId, String redPlayerId, String bluePlayerId, String yellowPlayerId) {
        ludoApp.privateNetworkHandler.greenPlayer = getPlayer(greenPlayerId, GameData.CoinType.GREEN);
        ludoApp.privateNetworkHandler.redPlayer = getPlayer(redPlayerId, GameData.CoinType.RED);
        ludoApp.privateNetworkHandler.bluePlayer = getPlayer(bluePlayerId, GameData.CoinType.BLUE);
        ludoApp.privateNetworkHandler.yellowPlayer = getPlayer(yellowPlayerId, GameData.CoinType.YELLOW);

        String selfId = joinedPlayers.get(0).getId();

        if (greenPlayerId != null && selfId.equals(greenPlayerId))
            ludoApp.privateNetworkHandler.selfPlayer = ludoApp.privateNetworkHandler.greenPlayer;

        if (redPlayerId != null && selfId.equals(redPlayerId))
            ludoApp.privateNetworkHandler.selfPlayer = ludoApp.privateNetworkHandler.redPlayer;

        if (bluePlayerId != null && selfId.equals(bluePlayerId))
            ludoApp.privateNetworkHandler.selfPlayer = ludoApp.privateNetworkHandler.bluePlayer;

        if (yellowPlayerId != null && selfId.equals(yellowPlayerId))
            ludoApp.privateNetworkHandler.selfPlayer = ludoApp.privateNetworkHandler.yellowPlayer;
    }

    /**
     * Linear search of joinedPlayers by ID; a match is rebuilt from its presence info and marked
     * connected with the given colour. Returns null for a null or unknown ID.
     */
    private AnonymousPlayer getPlayer (String playerId, GameData.CoinType coinType) {
        AnonymousPlayer player = null;

        if (playerId != null) {
            for (User user: joinedPlayers) {
                if (user.getId().equals(playerId)) {
                    player = new AnonymousPlayer();
                    player.setObject(user.getId(), user.getInfo());
                    player.coinType = coinType;
                    player.isAttemptingToConnect = false;
                    player.isConnected = true;
                    break;
                }
            }
        }

        return player;
    }

    /**
     * Only the left header button is handled, routing to the same exit prompt as the back key;
     * other IDs are ignored.
     */
    public void onTitleButtonClick (View view) {
        switch (view.getId()) {
            case R.id.header_left_btn:
                onBackPressed();
                break;
        }
    }

    /**
     * Defers to Activity only; stopping does not close the connection.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back never finishes directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        handleUserGoingBack ();
    }

    /**
     * Each call builds a new non-cancelable popup, so only OK dismisses it. It is shown only while
     * the activity is not finishing, because showing a dialog for a finishing activity can fail.
     * OK ends the lounge with RESULT_CANCELED after closing the network connection.
     */
    private void informUserToClose (final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                informUserPopup = new CustomPopup(PrivateLoungeActivity.this, 1);
                informUserPopup.setTitle(title);
                informUserPopup.setMessage(message);
                informUserPopup.setCancelable(false);
                if (PrivateLoungeActivity.this != null && !PrivateLoungeActivity.this.isFinishing()) {
                    informUserPopup.show();

                    informUserPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            informUserPopup.dismiss();

                            setResult(RESULT_CANCELED);
                            ludoApp.privateNetworkHandler.closeConnection();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Type 2 popup with a close button, YES and NO; only YES closes the connection and finishes
     * with RESULT_CANCELED, while close and NO just dismiss.
     */
    private void handleUserGoingBack () {
        userBackPopup = new CustomPopup(PrivateLoungeActivity.this, 2);
        userBackPopup.setTitle("Exit!");
        userBackPopup.setMessage("Are you sure want to exit the player matching?");
        if ( PrivateLoungeActivity.this != null && ! PrivateLoungeActivity.this.isFinishing() ) {
            userBackPopup.show();

            userBackPopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userBackPopup.dismiss();
                }
            });

            userBackPopup.setPopupButton(0, "YES", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userBackPopup.dismiss();

                    setResult(RESULT_CANCELED);

                    ludoApp.privateNetworkHandler.closeConnection();
                    finish();
                }
            });

            userBackPopup.setPopupButton(1, "NO", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userBackPopup.dismiss();
                }
            });
        }
    }

    /**
     * Success path: finishes with RESULT_OK and an empty intent. Unlike the cancel paths it does
     * not close the connection, so the handler on ludoApp, holding the colour players and
     * selfPlayer, is left open.
     */
    private void allPlayersJoined () {
        Log.d("WHILOGS", "allPlayersJoined called");
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
