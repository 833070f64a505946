/*
 * Callback contract for a Pusher client. Connection state changes, presence channel joins and
 * leaves, and game messages such as dice rolls, coin choices, emoticons and chat each reach the
 * implementer through their own method. Message callbacks pass the raw JSONObject, so each
 * implementation reads its own fields.
 */
package com.sylanix.apps.ludoorg.util

import com.pusher.client.channel.PresenceChannel
import com.pusher.client.channel.User
import org.json.JSONObject

interface PusherListener {

    fun pusherSelfSubscribed(channel: PresenceChannel)

    fun pusherClientConnected()

    fun pusherOpponentSubscribed(channel: String, opponent: User)

    fun pusherMatchStartReceived(messageObject: JSONObject)

    fun pusherDiceRolledReceived(messageObject: JSONObject)

    fun pusherCoinChosenReceived(messageObject: JSONObject)

    fun pusherCoinRetiredReceived(messageObject: JSONObject)

    /**
     * Gets only the sending player's id and the numeric id of the acknowledged message.
     */
    fun pusherSyncMessageAcknowledged(playerId: String, messageId: Int)

    fun pusherMatchExitReceived(playerId: String)

    fun pusherMatchRejoinedReceived(playerId: String)

    fun pusherClientDisconnected()

    fun pusherClientReconnecting()

    fun pusherAuthFailed()

    fun pusherConnectionError()

    fun pusherOpponentUnsubscribed(channel: String, opponent: User)

    fun pusherEmoticonReceived(messageObject: JSONObject)

    fun pusherEmojiReceived(messageObject: JSONObject)

    fun pusherChatStatusReceived(messageObject: JSONObject)

    fun pusherChatMessageReceived(messageObject: JSONObject)

}
