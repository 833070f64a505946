/*
 * Callback set for a private match. It covers seven game events, each delivered as a JSONObject,
 * and Pusher subscription, presence, connection and authentication events. It also reports the
 * result of an HTTP post: success carries an error value, and both outcomes carry an isClosing
 * flag.
 */
package com.sylanix.apps.ludoorg.util;

import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionStateChange;

import org.json.JSONObject;

public interface IPrivateNetworkListener {
    void onDiceThrownEventReceived(JSONObject joDiceThrown);
    void onCoinSelectEventReceived(JSONObject joCoinSelected);
    void onCoinRetireEventReceived(JSONObject joCoinRetired);
    void onMatchStartEventReceived(JSONObject joGameStart);
    void onEmoticonEventReceived(JSONObject joEmoticon);
    void onChatEventReceived(JSONObject joChat);
    void onRollCallEventReceived(JSONObject joRollCall);


    // Pusher Internet listener
    void onSubscriptionSucceeded(String channelName);
    void onAuthenticationFailure(String message, Exception e);
    void userSubscribed(String channelName, User user);
    void userUnsubscribed(String channelName, User user);
    void onConnectionStateChange(ConnectionStateChange change);
    void onConnectionError(String message, Exception e);

    // Network listener
    void onHTTPPostSuccess(boolean isClosing, int errorValue);
    void onHTTPPostFail(boolean isClosing);
}
