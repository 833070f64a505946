/*
 * Callback contract for a Pusher presence channel listener. It adds handlers for chat, emoticon,
 * match-start, dice and coin events, each receiving that event's JSON payload, plus success and
 * failure callbacks for DO messages.
 */
package com.sylanix.apps.ludoorg.util;

import com.pusher.client.channel.PresenceChannelEventListener;

import org.json.JSONObject;

public interface IPusherMessageListener extends PresenceChannelEventListener 
{
	void onEmoticonEventReceived(JSONObject jsonObject);
	void onChatEventReceived(JSONObject jsonObject);

	void onMatchStartEventReceived(JSONObject jsonObject);
	void onDiceThrownEventReceived(JSONObject jsonObject);
	void onCoinChosenEventReceived(JSONObject jsonObject);
	void onCoinRetireEventReceived(JSONObject jsonObject);
	
	void onDOMessageSuccess();
	void onDOMessageFailure();
}
