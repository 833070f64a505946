/*
 * Callback set for a Pusher-based multiplayer session. It covers client connection state,
 * presence-channel joins and leaves, authentication and connection failures, and game events such
 * as match start, dice, coins, chat and emoticons. Most game events arrive as JSONObject payloads,
 * while rejoin, exit and chat status identify a player by a string index. It also reports cached
 * sync batches with an event id, and acknowledgements of sync messages.
 */
package com.sylanix.apps.ludoorg.util;

import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.User;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PusherManagerListener {

    void pusherClientDisconnected();
    void pusherClientConnected();
    void pusherClientReconnecting();
    void pusherSelfSubscribed(PresenceChannel pChannel);
    void pusherOpponentSubscribed(String channelName, User user);
    void pusherOpponentUnsubscribed(String channelName, User user);
    void pusherConnectionError();
    void pusherMatchStartReceived(JSONObject gameInformation);
    void pusherMatchRejoinedReceived(String playerIndex);
    void pusherMatchExitReceived(String playerIndex);
    void pusherAuthFailed();
    void pusherDiceThrownReceived(JSONObject eventData);
    void pusherCoinChosenReceived(JSONObject eventData);
    void pusherCoinRetiredReceived(JSONObject eventData);
    void pusherChatDataReceived(JSONObject chatData);
    void pusherChatStatusReceived(String playerIndex, boolean chatStatus);
    void pusherEmoticonReceived(JSONObject emoticons);
    void pusherEmojiReceived(String message, String[] userId, int emojiId);
    void pusherCacheSyncMessagesReceived(boolean hasMore, JSONArray syncJArray, int last_event_id);
    void pusherSyncMessageAcknowledged(String messageName, int event_id);

    /**
     * Both HTTP callbacks carry the requestCode, so one listener can match each result to the
     * request that produced it.
     */
    void pusherHTTPSuccess(int requestCode, JSONObject successValue);
    void pusherHTTPFail(int requestCode, int errorValue);
}
