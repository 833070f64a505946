package com.sylanix.apps.ludoorg;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionState;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.CustomPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.apps.ludoorg.view.LoungePopup;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PusherActivity extends AndroidApplication implements IGameListener,
        PusherManagerListener, ILoungePopup,IChatPopup, IEmojiPopup {

    private LoungePopup loungePopup;

    private LudoGame ludoGame;
    private LudoApplication ludoApp;

    private PusherManager pusherManager;

    private MatchMode matchMode;
    private int publicMatchType = 0;
    private int totalPlayers;
    private MatchStatus matchStatus;
    private List<MatchPlayer> matchPlayers;
    private MatchPlayer selfMatchPlayer;
    private boolean isHosting;
    private String hostPlayerId = "";
    private SyncAction syncAction;
    private List<JSONObject> matchSyncMessagesQueue;
    private SparseArray<JSONObject> inboundSyncMessagesQueue;
    private SparseArray<JSONObject> outboundMessageQueue;
    private boolean matchSyncingInprogress = false;
    private boolean hasMovedToNextDevice = false;
    private int publicMatchRoomExpiry = 0;
    private int publicMatchBot1TriggerTime = 0;
    private int publicMatchBot2TriggerTime = 0;
    private CustomPopup rejoiningPopup;
    private boolean devicePaused;

    private MatchPlayer currentMatchPlayer;
    private String selfPlayerAvatarURI;
    private int lastAckMessageId;

    @Override
    public void pusherSelfSubscribed(final PresenceChannel channel) {
        // A null channel means there is nothing to join, so the lounge is left as is.
        if ( channel == null ) {
            return;
        }

        // Pusher callbacks arrive off the UI thread, so anything touching the popup or game state
        // is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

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

                    // A guest picks up the members already in the channel. The host starts alone
                    // and gains players as they subscribe.
                    if (!isHosting) {

                        addChannelPlayers(channel);

                    }

                    if ( matchMode == MatchMode.PUBLIC ) {

                        // Bots are only added for four-seat public rooms.
                        if ( totalPlayers == 4 ) {

                            // Seconds left out of a 60-second room, e.g. an expiry of 20 leaves
                            // 40. Reaching a larger trigger fills more seats with bots.
                            int remainingTime = 60 - publicMatchRoomExpiry;

                            if ( publicMatchType == 3 ) {

                                if ( remainingTime >= publicMatchBot2TriggerTime ) {

                                    // Bots fill seats that no human has taken: a lone player gets
                                    // two and a pair gets one.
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

                                // Three humans in this type always get the last seat filled
                                // without waiting on a trigger time.
                                if (matchPlayers.size() == 3) {

                                    addBotToPublicMatch();

                                } else if (matchPlayers.size() == 2) {

                                    if (remainingTime >= publicMatchBot1TriggerTime) {

                                        addBotToPublicMatch();

                                    }

                                } else if (matchPlayers.size() == 1) {

                                    if (remainingTime >= publicMatchBot2TriggerTime) {

                                        addBotToPublicMatch();
                                        addBotToPublicMatch();

                                    } else if (remainingTime >= publicMatchBot1TriggerTime) {

                                        addBotToPublicMatch();

                                    }

                                }

                            } else if (publicMatchType == 1) {

                                // Two humans in this type always get two bots at once, whatever
                                // the remaining time.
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

                            // Checked after the bot additions so the match starts as soon as the
                            // list reaches totalPlayers.
                            if ( matchPlayers.size() == totalPlayers ) {

                                startPublicMatch();

                            }

                        }

                    }

                }

            }
        });

    }

    @Override
    public void pusherOpponentSubscribed(String channelName, final User opponent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (matchStatus == MatchStatus.LOUNGE) {

                    if ( matchMode == MatchMode.PUBLIC ) {

                        // Public matches rebuild the seat queue before each new opponent is added.
                        preparePublicMatchPlayersQueue();

                    }

                    addOpponentToMatch(opponent);

                } else if ( matchStatus == MatchStatus.STARTED ) {

                    MatchPlayer matchPlayer = getMatchPlayer(opponent.getId());

                    if (matchPlayer != null) {

                        opponentSubscribed(matchPlayer);

                    }

                }

            }
        });
    }

    @Override
    public void pusherOpponentUnsubscribed(String channelName, final User opponent) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MatchPlayer matchPlayer = getMatchPlayer(opponent.getId());

                if (matchPlayer != null) {

                    if (matchStatus == MatchStatus.LOUNGE) {

                        // The index is taken before the removal because the popup slot is
                        // identified by position.
                        loungePopup.playerDropped(matchPlayers.indexOf(matchPlayer));

                        matchPlayers.remove(matchPlayer);

                        if (matchMode == MatchMode.PRIVATE) {

                            // When a private room falls back to only this player, the room number
                            // can be shared again.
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

    @Override
    public void pusherMatchStartReceived(final JSONObject messageObject) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (matchMode == MatchMode.PRIVATE) {

                        // Only a private guest acts on the start message; the host started the
                        // match itself. A missing colour id throws, and the match is not started.
                        if (!isHosting) {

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

    @Override
    public void pusherMatchExitReceived(String playerId) {
        handleOpponentPlayerDropEvent(getMatchPlayer(playerId));
    }

    @Override
    public void pusherMatchRejoinedReceived(String playerId) {
        MatchPlayer matchPlayer = getMatchPlayer(playerId);

        if (matchPlayer != null) {

            opponentSubscribed(matchPlayer);

        }
    }

    @Override
    public void pusherDiceThrownReceived(JSONObject messageObject) {

        // While a cache sync is running, live moves are parked and merged with the fetched
        // messages in id order instead of being applied out of turn. The same rule applies to the
        // coin callbacks below.
        if (matchSyncingInprogress) {

            matchSyncMessagesQueue.add(messageObject);

            return;

        }

        newSyncMessageReceived(1, messageObject);
    }

    @Override
    public void pusherCoinChosenReceived(JSONObject messageObject) {

        if (matchSyncingInprogress) {

            matchSyncMessagesQueue.add(messageObject);

            return;
        }

        newSyncMessageReceived(2, messageObject);
    }

    @Override
    public void pusherCoinRetiredReceived(JSONObject messageObject) {

        if (matchSyncingInprogress) {

            matchSyncMessagesQueue.add(messageObject);

            return;
        }

        newSyncMessageReceived(3, messageObject);
    }

    @Override
    public void pusherSyncMessageAcknowledged(String channelName, int messageId) {

        // Removing an id that is not in the SparseArray does nothing, so repeated acks are
        // harmless. Control passes to the next device only after this device moved on and every
        // outbound message is acknowledged.
        lastAckMessageId = messageId;

        outboundMessageQueue.remove(messageId);

        if (hasMovedToNextDevice) {

            if (outboundMessageQueue.size() == 0) {

                handleOpponentDeviceRollingDice();

            }

        }
    }

    private int totalTimesCacheFetched;
    @Override
    public void pusherCacheSyncMessagesReceived(boolean dropped, final JSONArray messagesArray, final int triggerTime) {

        totalTimesCacheFetched++;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Marks the current player connected again before any cached moves are replayed.
                ludoGame.setPlayerConnected(currentMatchPlayer.coinType,
                                            currentMatchPlayer.totalLifesLeft);

                JSONObject messageObject = null;

                try {

                    List<JSONObject> messages = new ArrayList<JSONObject>();
                    // Snapshot of the id before the collection loop advances the field. The
                    // non-dropped branch restores it so executeSyncMessage can replay the messages
                    // from the old position.
                    int syncMessageId = PusherActivity.this.syncMessageId;

                    if (messagesArray != null && messagesArray.length() > 0) {

                        for (int index = 0; index < messagesArray.length(); index++) {

                            messageObject = messagesArray.getJSONObject(index);

                            matchSyncMessagesQueue.add(messageObject);
                        }

                    }

                    if (matchSyncMessagesQueue.size() > 0) {

                        // Repeat the full scan once per queued message so ids arriving in any
                        // order still chain up. With syncMessageId 4 and queued ids 7, 5, 6, the
                        // first pass takes 5 and 6 and the second takes 7. A message that never
                        // continues the chain is left out and lost when the queue is cleared.
                        int possibleMax = matchSyncMessagesQueue.size();

                        // collect queued messages in consecutive message id order
                        for (int index = 0; index < possibleMax; index++) {

                            for (int index2 = 0; index2 < possibleMax; index2++) {

                                messageObject = matchSyncMessagesQueue.get(index2);

                                if (messageObject.getInt("messageId") == (PusherActivity.this.syncMessageId + 1)) {

                                    PusherActivity.this.syncMessageId++;

                                    messages.add(messageObject);
                                }

                            }

                        }

                        matchSyncMessagesQueue.clear();
                    }

                    // When dropped, each collected move is replayed silently to rebuild the board,
                    // and the field ends at the last applied id. Otherwise the moves go to
                    // inboundSyncMessagesQueue keyed by messageId and run through
                    // executeSyncMessage.
                    if (dropped) {

                        for (int index = 0; index < messages.size(); index++) {

                            messageObject = messages.get(index);

                            PusherActivity.this.syncMessageId = messageObject.getInt("messageId");

                            switch (messageObject.getInt("type")) {
                                case 1:

                                    syncAction.type = ActionType.ROLL_DICE;
                                    syncAction.diceResult =
                                            (short) messageObject.getInt("diceResult");

                                    rollDiceSilently();
                                    break;
                                case 2:

                                    syncAction.type = ActionType.CHOOSE_COIN;
                                    syncAction.coinPosition = messageObject.getInt("position");

                                    moveCoinSilently();
                                    break;
                                case 3:

                                    syncAction.type = ActionType.RETIRE_COIN;

                                    cutCoinSilently(messageObject.getBoolean("hasCut"));
                                    break;
                            }

                        }

                        if (messages.size() > 0) {

                            messageObject = messages.get(messages.size() - 1);

                        }

                        if (messageObject != null) {

                            if (messageObject.has("lives")) {

                                JSONArray livesLeftArray = messageObject.getJSONArray("lives");

                                // Lives are read only when all four seats are present, indexed by
                                // each player's normalised coin type. A shorter array leaves every
                                // player's lives unchanged.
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

                                // The host index from the message is applied only if it is inside
                                // matchPlayers, so a stale index cannot throw. Taking a host id
                                // from the cache means this device stops hosting.
                                if (newHostIndex < matchPlayers.size()) {

                                    isHosting = false;
                                    hostPlayerId = matchPlayers.get(newHostIndex).id;

                                }

                            }

                        }

                        matchSyncingInprogress = false;

                        refreshGameScreen();
                        kickCounter(30);

                        // Pushes the counter start back by the time the server reports as already
                        // elapsed. A triggerTime of 5 moves it back by 5000, so the turn timer
                        // does not restart from full.
                        counterKickedTime -= (triggerTime * 1000);

                    } else {

                        PusherActivity.this.syncMessageId = syncMessageId;

                        if (messages.size() > 0) {

                            for (int index = 0; index < messages.size(); index++) {

                                messageObject = messages.get(index);

                                // Copies the wire type (1 dice, 2 coin chosen, 3 coin retired)
                                // into messageType for the executor. Other types are queued
                                // without it.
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

                            matchSyncingInprogress = false;

                            executeSyncMessage();

                        } else {

                            matchSyncingInprogress = false;

                            opponentTimedOut(currentMatchPlayer);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void pusherChatDataReceived(final JSONObject messageObject) {

        if ( matchStatus == MatchStatus.LOUNGE ) {

            return;

        }

        try {
            // Lobby chat is ignored. Text after the first colon is shown, so "Ann: hi" becomes
            // "hi". A leading colon or a trailing colon leaves the message whole.
            final String message = messageObject.getString("message");
            final MatchPlayer matchPlayer = getMatchPlayer(messageObject.getString("playerId"));
            String finalMessage = message;

            if (matchMode == MatchMode.PRIVATE) {

                kickCounter(matchPlayer);

            }

            int colonIndex = message.indexOf(":");
            if (colonIndex > 0) { colonIndex++;

                if (colonIndex < message.length()) {

                    finalMessage = message.substring(colonIndex).trim();

                }

            }

            JSONArray recipientsArray = messageObject.getJSONArray("recipients");

            for (int index = 0; index < recipientsArray.length(); index++) {

                // Shown only if this player is a recipient and the sender holds a seat. The loop
                // returns on the first match so a duplicate recipient entry cannot show the
                // message twice.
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

    @Override
    public void pusherEmoticonReceived(final JSONObject messageObject) {

        if (matchStatus == MatchStatus.LOUNGE) {
            return;
        }

        try {
            MatchPlayer matchPlayer = getMatchPlayer(messageObject.getString("playerId"));

            if (matchPlayer != null ) {

                // Emoticons arriving while the device is paused are dropped rather than queued.
                if ( !devicePaused ) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                showEmoticon(messageObject.getInt("playerIndex"), messageObject.getInt("emotion"));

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

    @Override
    public void pusherEmojiReceived(String playerId, String[] recipients, final int emojiIndex) {

        if ( matchStatus == MatchStatus.LOUNGE ) {

            return;

        }

        final MatchPlayer matchPlayer = getMatchPlayer(playerId);

        if ( matchPlayer != null ) {

            if (matchPlayer.coinType != null) {

                // Shown once, and only if this player is among the recipients.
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

                        // Bot-driven sync steps are skipped while the rejoin popup is up. Only
                        // response 6 also triggers a random bot reply.
                        if (rejoiningPopup == null || !rejoiningPopup.isShowing()) {

                            runSyncOperationRandomly();

                            if (messageId == 6) {

                                respondRandomForBot(currentMatchPlayer);

                            }

                        }

                    }
                });

                break;
        }

    }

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

                        // A failed send while the socket still reports CONNECTED is treated as a
                        // server fault and ends the activity. Any other state is treated as this
                        // player reconnecting.
                        if ( pusherManager.getConnectionStatus() == ConnectionState.CONNECTED ) {

                            informUserAndClose("Server Problem", "Sorry, we are not " +
                                    "able to connect to the game server." +
                                    " Please ensure proper network connection and try again.");
                            return;

                        }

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

                        // Failed bot requests are retried through a fallback event rather than
                        // closing the match.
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

                // Leaving counts as a drop only if the match had started. Exits from the lounge or
                // after the end do not.
                boolean dropped = false;

                if (matchStatus == MatchStatus.STARTED) {

                    dropped = true;

                }

                // Status is set to OVER before the stats are saved and the exit is handled, so
                // later callbacks see the match as finished.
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
        // Without an app to handle the market link the intent is skipped, avoiding
        // ActivityNotFoundException. The user is still marked as having rated either way.
        if (intent.resolveActivity(getPackageManager()) != null) {

            startActivity(intent);

        }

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



    private long counterKickedTime;
    private int syncMessageId = 0;

    private enum MatchMode {
        PRIVATE,
        PUBLIC,
        BOTS,
    }

    private enum ActionType {
        ROLL_DICE,
        CHOOSE_COIN,
        RETIRE_COIN,
    }

    private enum MatchStatus {
        LOUNGE,
        STARTED,
        OVER,
    }

}
