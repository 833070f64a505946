/*
 * Runs a matchmaking lounge screen that shows the local player, asks a server to join a room, then
 * asks it for opponents and reveals them slot by slot before returning the server's raw reply as
 * the activity result. onCreate reads the intent extras, builds the local player, the image loader
 * and the blink animation, and then calls prepareRoom, which schedules a JOIN_ROOM request.
 * ServerAsyncTask reports back through roomJoined or matchPlayersDataReceived, and these chain
 * Handler-delayed steps that end in allPlayersJoined. The shared taskMode field tells the
 * background task which endpoint to call and how to parse the reply, so it is set just before each
 * execute. Each delayed step checks isActivityRunningForeground and shows an interruption popup
 * instead of going on; failures, empty searches and user exits end with RESULT_CANCELED.
 */
package com.sylanix.apps.ludoorg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.badlogic.gdx.math.MathUtils;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.data.AnonymousPlayer;
import com.sylanix.apps.ludoorg.view.CustomPopup;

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

/**
 * Reads the extras "objectId", "countryId", "newPlayers", "topPlayers" and "MODE" from its
 * starting intent, and returns the server body under "httpResponse" with RESULT_OK once a match is
 * assembled.
 */
public class PublicLoungeActivity extends Activity{

    // region Enum declarations

    public enum TaskMode { JOIN_ROOM, RANDOM_MATCH, PLAYER_MATCH, COUNTRY_MATCH, NEW_PLAYERS, TOP_PLAYERS }

    /**
     * Chosen from the MODE extra, where 2 maps to PLAYERS_2 and 4 to PLAYERS_4. It decides which
     * opponent slots are used and whether oppoCount is sent as 1 or 3.
     */
    public enum RoomMode { PLAYERS_2, PLAYERS_4}

    // endregion

    // region Class members

    private static String SUCCESS = "SUCCESS";
    /**
     * Both strings are returned by doInBackground and compared in onPostExecute. Any result other
     * than SUCCESS goes to serverTaskFailed.
     */
    private static String FAILURE = "FAILURE";

    /**
     * Gives the stored anonymous player and builds the image URIs for avatars, profile pictures
     * and flags.
     */
    private LudoApplication ludoApp;

    /**
     * The UI thread writes this just before each ServerAsyncTask.execute. doInBackground then
     * reads it to pick the URL, the method and the parsing, and onPostExecute reads it to pick the
     * callback.
     */
    private TaskMode taskMode;

    /**
     * Stays null when MODE is neither 2 nor 4. prepareRoom only tests for PLAYERS_2, so it then
     * shows the four-player layout.
     */
    private RoomMode roomMode;

    /**
     * Created in onCreate on the UI thread, so every postDelayed step runs on that thread and may
     * touch views directly.
     */
    private Handler handler;

    /**
     * Profile of the local player, copied from the stored anonymous player. Its id is sent as
     * playerId in every match request except PLAYER_MATCH.
     */
    private GuestPlayer selfPlayer;

    /**
     * Set true only in onCreate and false in onStop, and never set back. Once the activity has
     * stopped, every later delayed step shows the interruption popup instead of going on.
     */
    private boolean isActivityRunningForeground;

    /**
     * Filled from the "topPlayers" and "newPlayers" extras. requestForPlayers only checks them
     * when no opponent id and no positive country id were given, and it checks the top-player flag
     * first.
     */
    private boolean isTopPlayerMatch, isNewPlayerMatch;

    /**
     * From the "countryId" extra, default 0. Any value above 0 selects COUNTRY_MATCH and is sent
     * as the country filter.
     */
    private int oppoCountryId;

    /**
     * From the "objectId" extra, null when absent. A non-empty value selects PLAYER_MATCH and is
     * sent as playerId in place of the local player's id.
     */
    private String oppoObjectId;

    /**
     * Counts responses that held zero players and is never reset. It therefore counts every empty
     * reply in this activity's life, and the fourth one ends the search.
     */
    private int noPlayerAttempts = 0;

    /**
     * Held in fields so that the click listeners created inside each popup method can dismiss the
     * popup they belong to.
     */
    private CustomPopup informPopup, closePopup, continuePopup, noPlayersPopup, informClosePopup;

    // Universal image loader initialization
    private DisplayImageOptions displayImageOptions;
    /**
     * ImageLoader.getInstance() is a process-wide singleton, shared with any other screen that
     * uses it.
     */
    private ImageLoader imageLoader;

    /**
     * Loaded in onCreate before prepareRoom, because setPlayerStatus starts this animation on any
     * slot shown as connecting.
     */
    private Animation blinkAnimation;

    // endregion

    // region Inners classes - GuestPlayer

    private class GuestPlayer {
        /**
         * One player record. For opponents it is filled from one element of the server's "players"
         * array, and for the local player from the stored anonymous player.
         */
        public String id;
        public String name;
        public int totalWins;
        /**
         * A value above 0 makes setPlayerImages load the avatar image; 0 or below makes it use
         * profileURI instead.
         */
        public int avatarId;
        public String profileURI;
        public int countryId;

        /**
         * Filled from the "type" key for opponents; initializeSelfPlayer leaves it at 0 for the
         * local player.
         */
        public int internal;

        /**
         * Reads the keys in the order written. A missing or wrongly typed key throws
         * JSONException, which is caught silently, so fields read before it keep their values and
         * the rest keep their defaults. For example, a reply without "wins" leaves totalWins at 0
         * and internal is never read.
         */
        public void setObject(JSONObject playerSource) {

            try {
                id = playerSource.getString("_id");
                name = playerSource.getString("name");
                countryId = playerSource.getInt("country");
                avatarId = playerSource.getInt("profile");
                profileURI = playerSource.getString("profileUri");
                totalWins = playerSource.getInt("wins");
                internal = playerSource.getInt("type");
            } catch (JSONException e) {
            }
        }
    }

    // endregion

    // region Activity event methods

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
        // custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.layout_public_lounge);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_custom_header);

        // The order of steps below matters: selfPlayer needs ludoApp, and prepareRoom needs
        // selfPlayer, the image loader, roomMode and blinkAnimation to be ready first.
        oppoObjectId = getIntent().getStringExtra("objectId");
        oppoCountryId = getIntent().getIntExtra("countryId", 0);
        isNewPlayerMatch = getIntent().getBooleanExtra("newPlayers", false);
        isTopPlayerMatch = getIntent().getBooleanExtra("topPlayers", false);

        handler = new Handler();
        isActivityRunningForeground = true;

        ludoApp = (LudoApplication)getApplication();

        initializeSelfPlayer();

        initializeImageLoader();

        // Defaults to 2 when the extra is missing, so a bare intent gives a two-player room.
        int mode = getIntent().getIntExtra("MODE", 2);

        switch (mode) {
            case 2:
                roomMode = RoomMode.PLAYERS_2;
                break;

            case 4:
                roomMode = RoomMode.PLAYERS_4;
                break;
        }

        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

        // Starts the delayed join; it must stay last because it reads every field set above.
        prepareRoom();
    }

    // endregion

    // region Initialization methods

    private void initializeSelfPlayer() {

        selfPlayer = new GuestPlayer();

        // The local player's internal field is not copied and stays 0.
        final AnonymousPlayer anonymousPlayer = ludoApp.fetchAnonymousPlayer();
        selfPlayer.id = anonymousPlayer.objectID;
        selfPlayer.name = anonymousPlayer.playerName;
        selfPlayer.countryId = anonymousPlayer.countryID;
        selfPlayer.avatarId = anonymousPlayer.profileID;
        selfPlayer.totalWins = anonymousPlayer.totalWins;
        selfPlayer.profileURI = anonymousPlayer.profileURI;
    }

    /**
     * Slot 0 is always the local player. A two-player room uses only slot 3 for the opponent,
     * while a four-player room also shows the containers for slots 1 and 2. After a random wait of
     * 2000 to 5000 ms it sends the JOIN_ROOM request, unless the activity has stopped in the
     * meantime.
     */
    private void prepareRoom() {

        // Set header text
        TextView headerText = (TextView)findViewById(R.id.txt_title);
        headerText.setText("Matching Online Players..");

        // Display self player
        setPlayerImages(0, selfPlayer);
        setPlayerStatus(0, "You","Joining", true, false);

        if (this.roomMode == RoomMode.PLAYERS_2) {
            // Labelled "Player 4" here; selfPlayerJoined later relabels the same slot as "Player
            // 2" once the room is joined.
            setPlayerStatus(3, "Player 4", "Waiting", false, false);
        }
        else {
            findViewById(R.id.container_player_2).setVisibility(View.VISIBLE);
            findViewById(R.id.container_player_3).setVisibility(View.VISIBLE);

            setPlayerStatus(1, "Player 2", "Waiting", false, false);
            setPlayerStatus(2, "Player 3", "Waiting", false, false);
            setPlayerStatus(3, "Player 4", "Waiting", false, false);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(isActivityRunningForeground) {
                    taskMode = TaskMode.JOIN_ROOM;
                    // Executes with no JSON argument, so doInBackground writes no body and uses
                    // GET for this request.
                    new ServerAsyncTask().execute();
                }
                else {
                    informUserForInterruption();
                }
            }

        }, MathUtils.random(2000, 5000));
    }

    /**
     * The memory cache is 20 * 1024 * 1024 = 20,971,520 bytes. Loader threads run at NORM_PRIORITY
     * - 2, which is 3, and LIFO order loads the most recently requested image first.
     */
    private void initializeImageLoader() {

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(20 * 1024 * 1024)
                .memoryCache(new LruMemoryCache(20 * 1024 * 1024))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // Initiate ImageLoader with the above created configuration
        imageLoader = ImageLoader.getInstance();
        // Only the first screen to get here in the process applies its configuration; any later
        // screen reuses the one that is already set.
        if (!imageLoader.isInited()) {
            imageLoader.init(imageLoaderConfiguration);
        }

        // These options are used only for avatars. They round the corners with radius 256, show
        // the default player drawable while loading, on failure and for an empty URI, and cache
        // images in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(256))
                .showImageOnFail(R.drawable.player)
                .showImageForEmptyUri(R.drawable.player)
                .showImageOnLoading(R.drawable.player)
                .cacheInMemory(true)
                .cacheOnDisk(true);

        displayImageOptions = builder.build();
    }

    // endregion

    // region GUI related methods

    private void setPlayerStatus(int playerId, String playerName, String playerMsg, boolean isConnecting, boolean isOnline) {

        // Slots 1 to 3 map to the views suffixed _2 to _4. Slot 0, and any other value, falls to
        // the default case and uses the local player's views.
        TextView nameText, statusText;
        ImageView statusImage;

        switch (playerId) {
            case 1:
                nameText = (TextView)findViewById(R.id.txt_player_name_2);
                statusText = (TextView)findViewById(R.id.txt_player_status_2);
                statusImage = (ImageView)findViewById(R.id.img_player_status_2);
                break;
            case 2:
                nameText = (TextView)findViewById(R.id.txt_player_name_3);
                statusText = (TextView)findViewById(R.id.txt_player_status_3);
                statusImage = (ImageView)findViewById(R.id.img_player_status_3);
                break;
            case 3:
                nameText = (TextView)findViewById(R.id.txt_player_name_4);
                statusText = (TextView)findViewById(R.id.txt_player_status_4);
                statusImage = (ImageView)findViewById(R.id.img_player_status_4);
                break;
            default:
                nameText = (TextView)findViewById(R.id.txt_my_name);
                statusText = (TextView)findViewById(R.id.txt_player_status_1);
                statusImage = (ImageView)findViewById(R.id.img_player_status_1);
                break;
        }

        nameText.setText(playerName);
        statusText.setText(playerMsg);

        // There are three visual states: online gives a still online icon, connecting gives a
        // blinking online icon, and anything else gives the offline icon. isOnline wins over
        // isConnecting. clearAnimation runs first on every path so that a previous blink stops.
        if (isOnline) {
            statusImage.clearAnimation();
            statusImage.setImageResource(R.drawable.online);
        }
        else {
            statusImage.clearAnimation();
            statusImage.setImageResource(R.drawable.offline);

            // The offline icon set just above is replaced at once here, so a connecting slot shows
            // the blinking online icon.
            if (isConnecting == true) {
                statusImage.setImageResource(R.drawable.online);
                statusImage.startAnimation(blinkAnimation);
            }
        }
    }

    private void setPlayerImages(int playerId, GuestPlayer player) {

        // Uses the same slot mapping as setPlayerStatus, with slot 0 and any value outside 1 to 3
        // going to the local player's views.
        ImageView imgAvatar;
        ImageView imgCountry;

        switch (playerId) {
            case 1:
                imgAvatar = (ImageView)findViewById(R.id.img_player_2);
                imgCountry = (ImageView)findViewById(R.id.img_player_flag_2);
                break;
            case 2:
                imgAvatar = (ImageView)findViewById(R.id.img_player_3);
                imgCountry = (ImageView)findViewById(R.id.img_player_flag_3);
                break;
            case 3:
                imgAvatar = (ImageView)findViewById(R.id.img_player_4);
                imgCountry = (ImageView)findViewById(R.id.img_player_flag_4);
                break;
            default:
                imgAvatar = (ImageView)findViewById(R.id.img_player_1);
                imgCountry = (ImageView)findViewById(R.id.img_player_flag_1);
                break;
        }

        // Both branches make the flag visible; they differ only in where the avatar comes from,
        // the avatar id or the stored profile URI.
        if (player.avatarId > 0) {
            imageLoader.displayImage(ludoApp.getAvatarImageURI(player.avatarId), imgAvatar, displayImageOptions);
            imgCountry.setVisibility(View.VISIBLE);
        }
        else {
            imageLoader.displayImage(ludoApp.getFacebookProfileImageURI(player.profileURI), imgAvatar, displayImageOptions);
            imgCountry.setVisibility(View.VISIBLE);
        }

        // Fetch the country flag
        imageLoader.displayImage(ludoApp.getFlagImageURI(player.countryId), imgCountry);
    }

    // endregion

    // region UI event methods

    public void onTitleButtonClick(View view) {

        // Only the header's left button is handled. It goes through onBackPressed, so it asks for
        // confirmation just as the back key does.
        final int viewId = view.getId();

        switch (viewId) {
            case R.id.header_left_btn:
                onBackPressed();
                break;
        }
    }

    // endregion

    // region Server Task related

    private void roomJoined() {

        // Set the status
        selfPlayerJoined();
    }

    /**
     * Reached for any failed request, whether join or match, so both end with the same server
     * error popup.
     */
    private void serverTaskFailed() {

        // Inform the server error to the user and close the activity immediately
        informUserToClose();
    }

    /**
     * The match criteria are checked in a fixed order: opponent id, then positive country, then
     * top players, then new players, and otherwise random. For example, countryId 5 with
     * topPlayers true gives COUNTRY_MATCH with country 5, totalWins -1 and winsAbove -1. The
     * request is sent after the given wait, but only while the activity is still in the
     * foreground.
     */
    private void requestForPlayers(int wait) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(isActivityRunningForeground) {

                    int country = -1, wins = -1, above = -1;

                    ServerAsyncTask serverAsyncTask = new ServerAsyncTask();

                    try {
                        JSONObject requestJSON = new JSONObject();

                        if ((oppoObjectId != null) && (oppoObjectId.length() > 0)) {
                            taskMode = TaskMode.PLAYER_MATCH;
                            requestJSON.put("playerId", oppoObjectId);
                        }
                        else if (oppoCountryId > 0) {
                            taskMode = TaskMode.COUNTRY_MATCH;
                            country = oppoCountryId;
                            requestJSON.put("playerId", selfPlayer.id);
                        }
                        else if (isTopPlayerMatch) {
                            taskMode = TaskMode.TOP_PLAYERS;
                            // TOP_PLAYERS sends a winsAbove filter of 3600 and leaves the other
                            // filters at -1.
                            above = 3600;
                            requestJSON.put("playerId", selfPlayer.id);
                        }
                        else if (isNewPlayerMatch) {
                            taskMode = TaskMode.NEW_PLAYERS;
                            // NEW_PLAYERS asks for players whose totalWins is 0.
                            wins = 0;
                            requestJSON.put("playerId", selfPlayer.id);
                        }
                        else {
                            taskMode = TaskMode.RANDOM_MATCH;
                            requestJSON.put("playerId", selfPlayer.id);
                        }

                        // Set the other players count
                        if (roomMode == RoomMode.PLAYERS_4) {
                            // The number of opponents wanted: 3 for PLAYERS_4 and 1 otherwise,
                            // which includes a null roomMode.
                            requestJSON.put("oppoCount", 3);
                        }
                        else {
                            requestJSON.put("oppoCount", 1);
                        }

                        // Match filters, -1 when not used
                        requestJSON.put("country", country);
                        requestJSON.put("totalWins", wins);
                        requestJSON.put("winsAbove", above);

                        // taskMode was written above on the UI thread before execute, so the task
                        // reads the mode chosen for this request.
                        serverAsyncTask.execute(requestJSON);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // If the activity has stopped, the request is skipped and the user is told the
                    // process was interrupted.
                    informUserForInterruption();
                }
            }

        }, wait);

    }

    /**
     * Runs after a successful join. It shows the local player as online with a win count and makes
     * the first opponent slot blink as joining: slot 3 for two players, slot 1 for four. Then it
     * waits 3000 to 10000 ms before requesting opponents.
     */
    private void selfPlayerJoined() {

        // Set self player status and show the next player as joining
        setPlayerStatus(0, "You",selfPlayer.totalWins + " wins", false, true);

        if (this.roomMode == RoomMode.PLAYERS_2) {
            setPlayerStatus(3, "Player 2",  "Joining..", true, false);
        }
        else {
            setPlayerStatus(1, "Player 2",  "Joining..", true, false);
        }

        // Request the opponents after a random delay
        requestForPlayers(MathUtils.random(3000, 10000));
    }

    /**
     * Branches on how many players came back. With 0 it retries, or gives up on the fourth empty
     * reply. With 1 it finishes a two-player room, or asks the user in a four-player room. With 2
     * or more it starts the slot-by-slot reveal. serverData is the whole raw body and is passed on
     * unchanged to the result.
     */
    private void matchPlayersDataReceived(final List<GuestPlayer> players, final String serverData) {

        final int playersCount = players.size();

        Log.d("WHILOGS", "totalPlayers fetched: " + playersCount);

        if (playersCount == 0) {
            // For example, three empty replies push the count to 3 and each one retries; a fourth
            // empty reply makes it 4 and shows the no-players popup.
            noPlayerAttempts++;

            // After 4 continuous failures, inform the user and close
            if (noPlayerAttempts >= 4) {
                informUserForNoPlayersFound();
            }
            else {
                // Each retry waits a random 5000 to 10000 ms.
                requestForPlayers(MathUtils.random(5000, 10000));
            }
        }
        // Only 1 player is found, decide whether to continue or cancel if the mode is 4 player match
        else if (playersCount == 1) {

            if (roomMode == RoomMode.PLAYERS_4) {
                // The user chooses between starting with this single opponent and waiting for
                // more.
                askUserToContinue(serverData);
            }
            else {
                // Set header text
                TextView headerText = (TextView)findViewById(R.id.txt_title);
                headerText.setText("Starting match, please wait!..");

                // Update the user that both players joined
                final GuestPlayer player2 = players.get(0);
                // Slot 3 is the only opponent slot in the two-player layout.
                setPlayerImages(3, player2);
                setPlayerStatus(3, player2.name,player2.totalWins + " wins", false, true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run () {

                        if (isActivityRunningForeground) {
                            // The match starts 2000 to 4000 ms after the opponent is shown, but
                            // only if the activity is still in the foreground.
                            allPlayersJoined(serverData);
                        }
                        else {
                            informUserForInterruption();
                        }
                    }

                }, MathUtils.random(2000, 4000));
            }
        }
        else {
            // More players found..go with them
            set2ndPlayerJoined(players, serverData);
        }
    }

    /**
     * Each instance sends one request. It fills guestPlayers and httpResponse on the background
     * thread, and onPostExecute reads them on the UI thread.
     */
    class ServerAsyncTask extends AsyncTask<JSONObject, Void, String> {

        /**
         * The raw reply body. onPostExecute passes it on as serverData, which becomes the
         * activity's result.
         */
        private String httpResponse;

        private List<GuestPlayer> guestPlayers = new ArrayList<>();

        public ServerAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {

            // The endpoint is the base URL plus a suffix. JOIN_ROOM uses "joinroom" with GET,
            // PLAYER_MATCH uses "getplayer", and the other match modes use "startmatch", all with
            // POST.
            String completeURL = AppConstants.DO_BOX_PUBLIC_URL;
            String method = "POST";

            HttpURLConnection conn = null;
            OutputStream os = null;

            try {
                switch (taskMode) {
                    case JOIN_ROOM:
                        completeURL += "joinroom";
                        method = "GET";
                        break;
                    case RANDOM_MATCH:
                    case COUNTRY_MATCH:
                    case NEW_PLAYERS:
                    case TOP_PLAYERS:
                        completeURL += "startmatch";
                        break;
                    case PLAYER_MATCH:
                        completeURL += "getplayer";
                        break;
                }

                URL url = new URL(completeURL);
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Connect and read each time out after 10 seconds. A timeout shows up as an
                // IOException, which returns FAILURE.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                if (taskMode != TaskMode.JOIN_ROOM) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                }

                conn.setRequestMethod(method);

                // A body is written only when a JSON argument was passed. JOIN_ROOM executes with
                // no arguments, which gives an empty array, so nothing is written for it.
                if ((jsonObjects != null) && (jsonObjects.length > 0)) {
                    Log.d("WHILOGS", "Request: " + jsonObjects[0].toString());

                    os = conn.getOutputStream();
                    os.write(jsonObjects[0].toString().getBytes("UTF-8"));
                    os.flush();
                }

                // Any status other than 200 returns FAILURE without reading the body. The finally
                // block still runs and disconnects.
                if (conn.getResponseCode() != 200) {
                    return FAILURE;
                }

                // Read response from the buffer
                httpResponse = readStream(conn.getInputStream());
                Log.d("WHILOGS", "response: " + httpResponse);

                // Even the JOIN_ROOM reply must parse as a JSON object, otherwise the
                // JSONException turns it into FAILURE.
                JSONObject jsonObject = new JSONObject(httpResponse);
                // Starts as an empty array so that JOIN_ROOM, which has no players to parse, runs
                // the loop below zero times.
                JSONArray playersArray = new JSONArray();

                switch (taskMode) {
                    case JOIN_ROOM:
                        break;

                    case RANDOM_MATCH:
                    case COUNTRY_MATCH:
                    case NEW_PLAYERS:
                    case TOP_PLAYERS:
                    case PLAYER_MATCH:
                        // A match reply without a "players" array throws here and returns FAILURE.
                        playersArray = jsonObject.getJSONArray("players");
                        break;
                }

                for (int i = 0; i < playersArray.length(); ++i) {
                    GuestPlayer player = new GuestPlayer();
                    // Each element must be a JSON object or the whole task fails; a missing field
                    // inside an element only leaves that field at its default.
                    player.setObject(playersArray.getJSONObject(i));
                    guestPlayers.add(player);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                return FAILURE;
            }
            catch (MalformedURLException me) {
                me.printStackTrace();
                return FAILURE;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                return FAILURE;
            }
            finally {
                // Runs on every path, including the early FAILURE returns, to close the request
                // stream and release the connection.
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (IOException e) {
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }

            return SUCCESS;
        }

        /**
         * Joins the lines with no separators, which does not change a JSON body. The reader uses
         * the platform default charset. If reading fails partway, it returns whatever was read so
         * far.
         */
        public String readStream(InputStream in) {
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;

            StringBuffer response = new StringBuffer();

            try {
                reader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }
            finally {

                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            return response.toString();
        }

        /**
         * Runs on the UI thread, so the callbacks below may update views. It uses the same
         * taskMode that was set before execute.
         */
        @Override
        protected void onPostExecute(String result) {

            // Based on the task result do further process
            if (result.equals(SUCCESS)) {
                switch (taskMode) {
                    case JOIN_ROOM:
                        roomJoined();
                        break;

                    case RANDOM_MATCH:
                    case COUNTRY_MATCH:
                    case NEW_PLAYERS:
                    case TOP_PLAYERS:
                    case PLAYER_MATCH:
                        matchPlayersDataReceived(guestPlayers, httpResponse);
                        break;
                }
            }
            else {
                serverTaskFailed();
            }
        }
    }

    // endregion

    // region Player joining related methods

    // Ask user to confirm exit on back pressed
    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes the screen directly; only the popup's
        // YES button does.
        askUserToClose();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Delayed steps that are still pending keep firing after this point; they see the flag
        // false and show the interruption popup.
        isActivityRunningForeground = false;
    }

    /**
     * Shows the first opponent slot as joining (slot 3 for two players, slot 1 for four) and,
     * after 3000 to 8000 ms, moves on to set2ndPlayerJoined if still in the foreground.
     */
    private void set2ndPlayerJoining(final List<GuestPlayer> players, final String serverData) {

        if (roomMode == RoomMode.PLAYERS_2) {
            setPlayerStatus(3, "Player 2",  "Joining..", true, false);
        }
        else {
            setPlayerStatus(1, "Player 2",  "Joining..", true, false);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isActivityRunningForeground) {
                    set2ndPlayerJoined(players, serverData);
                }
                else {
                    informUserForInterruption();
                }
            }

        }, MathUtils.random(3000, 8000));
    }

    /**
     * Reads players 0 and 1 here, and the chain through set4thPlayerJoined reads index 2 when the
     * list holds a third player.
     */
    private void set2ndPlayerJoined(final List<GuestPlayer> players, final String serverData) {

        // Show the 2nd player as joined and the 3rd as joining
        final GuestPlayer player2 = players.get(0);
        // matchPlayersDataReceived only calls this with two or more players, so both get calls in
        // this method find an element.
        setPlayerStatus(1, player2.name,player2.totalWins + " wins", false, true);
        setPlayerImages(1, player2);
        setPlayerStatus(2, players.get(1).name, "Joining..", true, false);

        // Each reveal step waits a random 1000 to 3000 ms before the next one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {

                if (isActivityRunningForeground) {
                    set3rdPlayerJoined(players, serverData);
                }
                else {
                    informUserForInterruption();
                }
            }

        }, MathUtils.random(1000, 3000));
    }

    /**
     * Reads index 1 here and, when there is a third player, index 2 for the joining slot.
     */
    private void set3rdPlayerJoined(final List<GuestPlayer> players, final String serverData) {

        // Show the 3rd player as joined and the 4th as joining
        final GuestPlayer player3 = players.get(1);
        // The player at index 1 moves from joining to joined in slot 2.
        setPlayerStatus(2, player3.name,player3.totalWins + " wins", false, true);
        setPlayerImages(2, player3);
        // With only two opponents, slot 3 keeps whatever it showed before, which in the
        // four-player layout is "Player 4 Waiting".
        if (players.size() > 2) setPlayerStatus(3, players.get(2).name, "Joining..", true, false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run () {

                if (isActivityRunningForeground) {
                    set4thPlayerJoined(players, serverData);
                }
                else {
                    informUserForInterruption();
                }
            }

        }, MathUtils.random(1000, 3000));
    }

    private void set4thPlayerJoined(final List<GuestPlayer> players, final String serverData) {

        // Set header text
        TextView headerText = (TextView)findViewById(R.id.txt_title);
        headerText.setText("Starting match, please wait!..");

        // Show the 4th player as joined, when there is one (two opponents make a 3-player match)
        if (players.size() > 2) {
            // With two opponents the match goes ahead with three players and slot 3 is left
            // unchanged.
            final GuestPlayer player4 = players.get(2);
            setPlayerStatus(3, player4.name,player4.totalWins + " wins", false, true);
            setPlayerImages(3, player4);
        }
        // The match is handed back 2000 to 4000 ms after the last player is shown, giving time to
        // see the full room.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {

                if (isActivityRunningForeground) {
                    allPlayersJoined(serverData);
                }
                else {
                    informUserForInterruption();
                }
            }

        }, MathUtils.random(2000, 4000));
    }

    /**
     * Returns the untouched server body with RESULT_OK, and finish hands it to the activity that
     * started this one for a result.
     */
    private void allPlayersJoined(final String serverData) {

        Log.d("WHILOGS", "allPlayersJoined called");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("httpResponse", serverData);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    // endregion

    // region Popup methods

    private void informUserForInterruption() {

        // Wraps the popup work in runOnUiThread. It is shown only while the activity is not
        // finishing, and its OK button ends the screen with RESULT_CANCELED.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                informPopup = new CustomPopup(PublicLoungeActivity.this, 1);
                informPopup.setTitle("Players joining interrupted");
                informPopup.setMessage("Sorry, the process is interrupted and the game server is disconnected, please try again.");
                informPopup.setCancelable(false);

                if ((PublicLoungeActivity.this != null) && (!PublicLoungeActivity.this.isFinishing())) {
                    informPopup.show();
                    informPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            informPopup.dismiss();

                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from onPostExecute, which already runs on the UI thread, so it builds the popup
     * directly. Its OK button ends the screen with RESULT_CANCELED.
     */
    private void informUserToClose() {

        informClosePopup = new CustomPopup(PublicLoungeActivity.this, 1);
        informClosePopup.setTitle("Server Error");
        informClosePopup.setMessage("We are unable to communicate with our game servers, please check your internet connection and try again.");
        informClosePopup.setCancelable(false);

        if ((PublicLoungeActivity.this != null) && (!PublicLoungeActivity.this.isFinishing())) {
            informClosePopup.show();
            informClosePopup.setPopupButton(0, "OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    informClosePopup.dismiss();

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /**
     * Reached after the fourth empty reply. OK ends the screen with RESULT_CANCELED.
     */
    private void informUserForNoPlayersFound() {

        noPlayersPopup = new CustomPopup(PublicLoungeActivity.this, 1);
        noPlayersPopup.setTitle("No players found");
        noPlayersPopup.setMessage("At the moment, there are no players available for a new match, kindly try again few minutes later.");
        noPlayersPopup.setCancelable(false);

        if ((PublicLoungeActivity.this != null) && (!PublicLoungeActivity.this.isFinishing())) {
            noPlayersPopup.show();
            noPlayersPopup.setPopupButton(0, "OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noPlayersPopup.dismiss();

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /**
     * YES ends the screen with RESULT_CANCELED. NO and the close button only dismiss the popup,
     * and any delayed matching step already scheduled keeps running while the popup is open.
     */
    private void askUserToClose() {

        closePopup = new CustomPopup(this, 2);
        closePopup.setTitle("Exit!");
        closePopup.setMessage("Are you sure want to exit the player matching?");

        if ((PublicLoungeActivity.this != null) && (!PublicLoungeActivity.this.isFinishing())) {

            closePopup.show();
            closePopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopup.dismiss();
                }
            });

            closePopup.setPopupButton(0, "YES", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopup.dismiss();

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            closePopup.setPopupButton(1, "NO", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopup.dismiss();
                }
            });
        }
    }

    /**
     * Only reached in a four-player room when exactly one opponent came back. OK starts the match
     * with that single opponent's reply, even though roomMode stays PLAYERS_4.
     */
    private void askUserToContinue(final String serverData) {

        continuePopup = new CustomPopup(this, 2);
        continuePopup.setTitle("Only 1 player found online!");
        continuePopup.setMessage("Please wait, at the moment, there are not enough players to join the 4 players match. Do you want to start 2 Players match instead?");

        if ((PublicLoungeActivity.this != null) && (!PublicLoungeActivity.this.isFinishing())) {

            continuePopup.show();
            continuePopup.setCloseButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continuePopup.dismiss();

                    requestForPlayers(MathUtils.random(10000, 20000));
                }
            });

            continuePopup.setPopupButton(0, "OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continuePopup.dismiss();

                    // Passes the one-player reply straight to the result, without the foreground
                    // check the delayed steps use.
                    allPlayersJoined(serverData);
                }
            });

            continuePopup.setPopupButton(1, "I'll Wait", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    continuePopup.dismiss();

                    // Waits longer than the empty-reply retry, 10000 to 20000 ms. If that search
                    // also returns one player, this popup appears again.
                    requestForPlayers(MathUtils.random(10000, 20000));
                }
            });
        }
    }

    // endregion
}
