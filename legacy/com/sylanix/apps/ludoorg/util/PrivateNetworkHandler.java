/*
 * Connects the local player to a per-room Pusher presence channel, sends game messages to the
 * server over HTTP, and passes received events to an IPrivateNetworkListener. Callers set the
 * context, room and listener with init, then call joinMatch or rejoinMatch, which authorise,
 * subscribe, bind one handler per event name and connect. Dice, coin-select and coin-retire moves
 * go through a FIFO queue that postSync sends one post at a time. Start, chat, emoticon and
 * roll-call messages go straight out through postAsync. Incoming events other than match start are
 * passed on only when they come from a connected opponent in one of the four colour slots, and
 * fetchCacheMessages replays moves the server returns for the room.
 */
package com.sylanix.apps.ludoorg.util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.sylanix.apps.ludoorg.AppConstants;
import com.sylanix.apps.ludoorg.data.DOPlayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateNetworkHandler {

    public Context context;
    public int roomId;
    /**
     * Created anew by each auth call and null until joinMatch or rejoinMatch runs.
     */
    private Pusher pusher;
    /**
     * One shared instance serves as both the presence-channel listener and the connection
     * listener.
     */
    private PusherNetworkListener networkListener;
    private IPrivateNetworkListener eventListener;
    /**
     * Server endpoints. The start-match URL takes the match start with its room object, the two
     * push URLs carry sync moves and other messages, and the pull URL returns cached moves.
     */
    private final String URL_START_MATCH = AppConstants.DO_BOX_PRIVATE_URL+"startmatch";
    private final String URL_PUSH_SYNC_MESSAGE = AppConstants.DO_BOX_PRIVATE_URL+"pushsyncmessage";
    private final String URL_PUSH_ASYNC_MESSAGE = AppConstants.DO_BOX_PRIVATE_URL+"pushasyncmessage";
    private final String URL_PULL_SYNC_MESSAGE = AppConstants.DO_BOX_PRIVATE_URL+"pullsyncmessage";
    /**
     * Pusher event names. Senders put them in the payload's event field, and auth binds a handler
     * to each name on the channel.
     */
    private final String EVENT_MATCH_START = "publishStartMatchEvent";
    private final String EVENT_THROW_DICE = "throwDice";
    private final String EVENT_SELECT_COIN = "selectCoin";
    private final String EVENT_RETIRE_COIN = "retireCoin";
    private final String EVENT_CHAT = "sendChat";
    private final String EVENT_EMOTICON = "ChangeEmoticon";
    private final String EVENT_ROLL_CALL = "callRoll";
    /**
     * JSON key that every outgoing message gets, set to the local player's objectID, and that
     * isMessageFromOpponent reads to filter incoming ones.
     */
    private final String PLAYER_OBJECT_ID = "playerId";
    /**
     * Set by auth. The send methods read its name, so they need a prior join.
     */
    public PresenceChannel channel;
    /**
     * The colour slots are filled by other code. isPlayerConnected only accepts a slot whose
     * player is non-null and marked connected.
     */
    public DOPlayer selfPlayer, redPlayer, bluePlayer, yellowPlayer, greenPlayer;

    /**
     * Numeric value stored in each message's type field. postSync and fetchCacheMessages map types
     * 1 to 3 back to the move events.
     */
    public static final int TYPE_MATCH_START = 0;
    public static final int TYPE_THROW_DICE = 1;
    public static final int TYPE_SELECT_COIN = 2;
    public static final int TYPE_RETIRE_COIN = 3;
    public static final int TYPE_CHAT = 4;
    public static final int TYPE_EMOTICON = 5;
    public static final int TYPE_ROLL_CALL = 99;

    /**
     * True while one sync post is in flight. postSync refuses to start another until that post's
     * callback clears it.
     */
    public boolean isSyncMessageBeingPushed;
    /**
     * Pending moves in send order. postSync takes from index 0, and a failed post is put back at
     * index 0.
     */
    public List<JSONObject> syncMessageQueue;
    /**
     * Set to true by closeConnection just before disconnecting. Nothing in this class sets it back
     * to false.
     */
    public boolean selfInitiatedDisconnection;

    public PrivateNetworkHandler(DOPlayer player){
        selfPlayer = player;
        syncMessageQueue = new ArrayList<>();
        isSyncMessageBeingPushed = false;
        networkListener = new PusherNetworkListener();
        selfInitiatedDisconnection = false;
    }

    /**
     * Needs to be called before publishing, because roomId goes into the sync and cache payloads
     * and context is passed to every HTTP post.
     */
    public void init(Context context, int roomId, IPrivateNetworkListener eventListener){
        this.context = context;
        this.roomId = roomId;
        this.eventListener = eventListener;
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Replacing the listener redirects all later callbacks. While it is null, received events and
     * HTTP results are dropped, though a successful sync post still advances the queue.
     */
    public void setEventListener(IPrivateNetworkListener eventListener){
        this.eventListener = eventListener;
    }

    /**
     * Room 42 gives the channel presence-42. The presence- prefix makes Pusher authorise the
     * subscription through the given endpoint, which receives the player's details.
     */
    public void joinMatch(int room, boolean isHost) {
        String privateAuthURL = AppConstants.DO_BOX_PRIVATE_URL + "auth";
        String channelName = "presence-" + room;
        auth(privateAuthURL, channelName, isHost);
    }

    /**
     * Differs from joinMatch only in authorising through the reauth endpoint.
     */
    public void rejoinMatch(int room, boolean isHost) {
        String privateReauthURL = AppConstants.DO_BOX_PRIVATE_URL + "reauth";
        String channel = "presence-" + room;
        auth(privateReauthURL, channel, isHost);
    }

    /**
     * Builds a fresh Pusher client on every call. All handlers are bound before connect, so each
     * event name already has a handler when the connection opens.
     */
    private void auth(String authUrl, String channelName, boolean isHost) {

        // Sent as HTTP headers on the authorisation request. The mode header is 0 for the host and
        // 1 otherwise, and ishost repeats the same flag as true or false.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("mode", isHost ? "0" : "1");
        headers.put("objectid", selfPlayer.objectID);
        headers.put("playername", selfPlayer.playerName);
        headers.put("countryid", String.valueOf(selfPlayer.countryID));
        headers.put("profileid", String.valueOf(selfPlayer.profileID));
        headers.put("profileuri", selfPlayer.profileURI);
        headers.put("totalwins", String.valueOf(selfPlayer.totalWins));
        headers.put("type", String.valueOf(selfPlayer.type));
        headers.put("isios", String.valueOf(selfPlayer.isIOS));
        headers.put("ishost", String.valueOf(isHost));

        HttpAuthorizer authorizer = new HttpAuthorizer(authUrl);
        authorizer.setHeaders(headers);

        PusherOptions options = new PusherOptions();
        options.setCluster("ap2");
        options.setAuthorizer(authorizer);

        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        // networkListener receives the subscription success, authentication failure and member
        // join and leave callbacks for this channel.
        channel = pusher.subscribePresence(channelName, networkListener);

        // Start-match events are passed on whatever their playerId. Every other handler below
        // requires a connected opponent.
        channel.bind(EVENT_MATCH_START, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    JSONObject event;
                    try {
                        event = new JSONObject(data);
                        eventListener.onMatchStartEventReceived(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Each handler is an anonymous PusherNetworkListener whose onEvent parses the data and
        // forwards it only when isMessageFromOpponent agrees. Malformed JSON is printed and
        // dropped.
        channel.bind(EVENT_THROW_DICE, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    try {
                        JSONObject event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "ROLL_DICE_EVENT with data: " + data);
                            eventListener.onDiceThrownEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        channel.bind(EVENT_SELECT_COIN, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    try {
                        JSONObject event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "CHOOSE_COIN_EVENT with data: " + data);
                            eventListener.onCoinSelectEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        channel.bind(EVENT_RETIRE_COIN, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    try {
                        JSONObject event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "RETIRE_COIN_EVENT with data: " + data);
                            eventListener.onCoinRetireEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        channel.bind(EVENT_CHAT, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    try {
                        JSONObject event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "CHAT_EVENT with data: " + data);
                            eventListener.onChatEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        channel.bind(EVENT_EMOTICON, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    JSONObject event;
                    try {
                        event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "EMOTICON_EVENT with data: " + data);
                            eventListener.onEmoticonEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        channel.bind(EVENT_ROLL_CALL, new PusherNetworkListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (eventListener != null) {
                    JSONObject event;
                    try {
                        event = new JSONObject(data);
                        if (isMessageFromOpponent(event)) {
                            Log.d("WHILOGS", "EMOTICON_EVENT with data: " + data);
                            eventListener.onRollCallEventReceived(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The same listener also reports connection state changes and errors.
        pusher.connect(networkListener);
    }

    /**
     * True only when playerId is present, differs from the local player's objectID and matches a
     * connected colour slot. A missing playerId throws inside the try and yields false.
     */
    private boolean isMessageFromOpponent(JSONObject event){
        try {
            String playerObjectId = event.getString(PLAYER_OBJECT_ID);
            if(!selfPlayer.objectID.equals(playerObjectId) && isPlayerConnected(playerObjectId)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks green, red, blue, then yellow. A slot whose objectID matches but whose player is not
     * connected falls through to the next slot, and no match returns false.
     */
    private boolean isPlayerConnected(String playerId){
        if(greenPlayer != null && greenPlayer.objectID.equals(playerId) && greenPlayer.isConnected){
            return true;
        }
        if(redPlayer != null && redPlayer.objectID.equals(playerId) && redPlayer.isConnected){
            return true;
        }
        if(bluePlayer != null && bluePlayer.objectID.equals(playerId) && bluePlayer.isConnected){
            return true;
        }
        if(yellowPlayer != null && yellowPlayer.objectID.equals(playerId) && yellowPlayer.isConnected){
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no client was created yet. Otherwise it marks the disconnect as
     * self-initiated before asking Pusher to disconnect.
     */
    public void closeConnection() {
        Log.d("WHILOGS", "Close connection called..");
        if (pusher != null) {
            selfInitiatedDisconnection = true;
            pusher.disconnect();
        }
    }

    /**
     * Both checks need a prior join, since pusher is only created in auth. Intermediate states
     * such as CONNECTING make both return false.
     */
    public boolean isPusherConnected(){
        return (pusher.getConnection().getState() == ConnectionState.CONNECTED);
    }

    public boolean isPusherDisconnected(){
        return (pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
    }

    /**
     * Null colour ids become empty strings, so every key is present. The room object makes
     * postAsync use the start-match endpoint and names the local player as host.
     */
    public void publishStartMatchEvent(int totalPlayers, String greenPlayerId, String redPlayerId,
                                       String bluePlayerId, String yellowPlayerId) {
        try {
            JSONObject data = new JSONObject();
            data.put(PLAYER_OBJECT_ID, selfPlayer.objectID);
            data.put("greenPlayerId", (greenPlayerId != null) ? greenPlayerId : "");
            data.put("redPlayerId", (redPlayerId != null) ? redPlayerId : "");
            data.put("bluePlayerId", (bluePlayerId != null) ? bluePlayerId : "");
            data.put("yellowPlayerId", (yellowPlayerId != null) ? yellowPlayerId : "");

            JSONObject room = new JSONObject();
            room.put("name", channel.getName());
            room.put("host", selfPlayer.objectID);
            room.put("totalPlayers", totalPlayers);

            postAsync(EVENT_MATCH_START, data, TYPE_MATCH_START, room);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the caller's object with its type, queues it and tries to send it. If a post is already
     * in flight, this move waits until that post succeeds.
     */
    public void publishDiceThrownEvent(JSONObject event) {
        try {
            event.put("type", TYPE_THROW_DICE);
            syncMessageQueue.add(event);
            postSync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like publishDiceThrownEvent with type 2. All three move kinds share one queue, so
     * their relative order is kept.
     */
    public void publishCoinSelectEvent(JSONObject event) {
        try {
            event.put("type", TYPE_SELECT_COIN);
            syncMessageQueue.add(event);
            postSync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void publishCoinRetireEvent(JSONObject event) {
        try {
            event.put("type", TYPE_RETIRE_COIN);
            syncMessageQueue.add(event);
            postSync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emoticon, chat and roll-call messages bypass the queue. They can overtake queued moves, and
     * a failed one is not requeued.
     */
    public void publishEmoticonEvent(JSONObject event) {
        postAsync(EVENT_EMOTICON, event, TYPE_EMOTICON, null);
    }

    public void publishChatEvent(JSONObject event) {
        postAsync(EVENT_CHAT, event, TYPE_CHAT, null);
    }

    public void publishRollCall(JSONObject event) {
        postAsync(EVENT_ROLL_CALL, event, TYPE_ROLL_CALL, null);
    }

    // Sends queued sync messages one at a time, the next one after the previous post succeeded
    private void postSync(){
        try {

            // Example: with a queue of [dice 5, coin 6], the first call removes 5 and sets the
            // flag. A publish during that post only queues, and the success callback clears the
            // flag and sends 6.
            if(isSyncMessageBeingPushed || syncMessageQueue.size() <= 0){
                return;
            }

            final JSONObject event = syncMessageQueue.remove(0);

            int type = event.getInt("type");
            // A type outside 1 to 3 keeps throwDice as the event name.
            String eventName = "throwDice";
            switch(type){
                case TYPE_THROW_DICE:
                    eventName = EVENT_THROW_DICE;
                    break;
                case TYPE_SELECT_COIN:
                    eventName = EVENT_SELECT_COIN;
                    break;
                case TYPE_RETIRE_COIN:
                    eventName = EVENT_RETIRE_COIN;
                    break;
            }
            isSyncMessageBeingPushed = true;

            // The playerId is written into the queued object itself, so a requeued move carries
            // the same value when resent.
            event.put(PLAYER_OBJECT_ID, selfPlayer.objectID);

            JSONObject payload = new JSONObject();
            payload.put("roomId", roomId);
            payload.put("channel", channel.getName());
            payload.put("event", eventName);
            payload.put("message", event);

            // Each sync event has to carry an int messageId. It is handed back through
            // onHTTPPostSuccess, so the caller learns which move got through.
            final int messageId = event.getInt("messageId");

            AsyncHttpClient client = new AsyncHttpClient();
            // Allows up to two retries with no pause between them before onFailure runs.
            client.setMaxRetriesAndTimeout(2, 0);
            client.post(context, URL_PUSH_SYNC_MESSAGE, new StringEntity(payload.toString()), "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    // Reports false and the messageId for sync posts, then clears the flag and
                    // calls postSync. Each success therefore starts the next queued move.
                    if(eventListener != null){
                        eventListener.onHTTPPostSuccess(false, messageId);
                    }
                    isSyncMessageBeingPushed = false;
                    postSync();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Put the move back at the front so the next publish sends it first.
                    syncMessageQueue.add(0, event);
                    isSyncMessageBeingPushed = false;
                    if(eventListener != null){
                        eventListener.onHTTPPostFail(false);
                    }
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stamps playerId and type into the caller's object and posts it. The target is the async URL,
     * or the start-match URL with the room attached when room is non-null. Results report true and
     * messageId -1.
     */
    private void postAsync(String eventName, JSONObject event, int type, JSONObject room){
        try {

            event.put(PLAYER_OBJECT_ID, selfPlayer.objectID);

            JSONObject payload = new JSONObject();
            payload.put("channel", channel.getName());
            payload.put("event", eventName);
            event.put("type", type);
            payload.put("message", event);

            String url = URL_PUSH_ASYNC_MESSAGE;
            if(room != null){
                url = URL_START_MATCH;
                payload.put("room", room);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(2, 0);
            client.post(context, url, new StringEntity(payload.toString()), "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    if(eventListener != null){
                        eventListener.onHTTPPostSuccess(true, -1);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if(eventListener != null){
                        eventListener.onHTTPPostFail(true);
                    }
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts roomId and messageId to the pull endpoint. The returned cache array is replayed in
     * array order through the same callbacks as live moves, chosen by each entry's type field.
     */
    public void fetchCacheMessages(int messageId){
        Log.d("WHILOGS", "fetchCacheMessages called for message: "+ messageId + " & room: " + this.roomId);
        StringEntity entity = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("roomId", this.roomId);
            payload.put("messageId", messageId);
            entity = new StringEntity(payload.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // Allows one retry, unlike the two allowed for the push calls.
        client.setMaxRetriesAndTimeout(1, 0);
        client.post(context, URL_PULL_SYNC_MESSAGE, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                if(eventListener == null){
                    return;
                }
                // Success is reported before the replay, with true and -1 as for async posts.
                eventListener.onHTTPPostSuccess(true, -1);
                JSONObject cache;
                try {
                    Log.d("WHILOGS", "fetchCacheMessages: onSuccess: "+result.toString());
                    JSONArray cacheArray = result.getJSONArray("cache");
                    // Cached moves bypass isMessageFromOpponent, so they reach the listener
                    // regardless of sender or slot state. Types other than 1 to 3 are skipped.
                    for(int index = 0; index < cacheArray.length(); index++){
                        cache = cacheArray.getJSONObject(index);
                        switch (cache.getInt("type")) {
                            case TYPE_THROW_DICE:
                                eventListener.onDiceThrownEventReceived(cache);
                                break;
                            case TYPE_SELECT_COIN:
                                eventListener.onCoinSelectEventReceived(cache);
                                break;
                            case TYPE_RETIRE_COIN:
                                eventListener.onCoinRetireEventReceived(cache);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(eventListener != null){
                    eventListener.onHTTPPostFail(true);
                }
            }
        });
    }

    /**
     * Forwards connection, error, membership, authentication and subscription callbacks to
     * eventListener when one is set. onEvent and onUsersInformationReceived do nothing here, and
     * the per-event subclasses in auth override only onEvent.
     */
    class PusherNetworkListener implements PresenceChannelEventListener, ConnectionEventListener {

        @Override
        public void onEvent(String channelName, String eventName, String data) {

        }

        @Override
        public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
            if (eventListener != null) {
                eventListener.onConnectionStateChange(connectionStateChange);
            }
        }

        @Override
        public void onError(String message, String code, Exception exception) {
            if (eventListener != null) {
                // Code and message are joined as "code: message", and a null code appears as the
                // text null.
                eventListener.onConnectionError(code + ": " + message, exception);
            }
        }

        @Override
        public void userSubscribed(String channelName, User user) {
            if (eventListener != null) {
                eventListener.userSubscribed(channelName, user);
            }
        }

        @Override
        public void userUnsubscribed(String channelName, User user) {
            if (eventListener != null) {
                eventListener.userUnsubscribed(channelName, user);
            }
        }

        @Override
        public void onAuthenticationFailure(String message, Exception e) {
            if (eventListener != null) {
                eventListener.onAuthenticationFailure(message, e);
            }
        }

        @Override
        public void onUsersInformationReceived(String channelName, Set<User> users) {

        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            if (eventListener != null) {
                eventListener.onSubscriptionSucceeded(channelName);
            }
        }

    }

}
