/*
 * Declares the callbacks an implementer must supply for socket events: connection lifecycle
 * (connect, reconnect, disconnect, counter reset), match entry (joined, room full, already
 * playing, started), in-game moves, acknowledgements of sync messages, chat and emoji traffic, and
 * players dropping or reconnecting. Most payloads arrive as raw JSONObject values, so each
 * implementer parses the fields itself.
 */
package com.sylanix.apps.ludoorg.util

import org.json.JSONObject

interface SocketListener {

    fun socketClientConnected()
    fun socketClientReconnecting()
    fun socketResetCounter()
    fun socketHostDisconnected()
    fun socketClientDisconnected()
    fun socketMatchJoined(players: Array<JSONObject>, expiry: Int)
    fun socketMatchRoomFull()
    fun socketMatchPlayingAlready()
    fun socketMatchStarted(players: Array<JSONObject>)
    fun socketDiceRolledReceived(messageObject: JSONObject)
    fun socketCoinChosenReceived(messageObject: JSONObject)
    fun socketCoinRetiredReceived(messageObject: JSONObject)
    fun socketSyncMessageAcknowledged(playerId: String, messageId: Int)
    fun socketEmoticonReceived(messageObject: JSONObject)
    fun socketEmojiReceived(messageObject: JSONObject)
    fun socketChatMessageReceived(messageObject: JSONObject)
    fun socketChatStatusReceived(messageObject: JSONObject)
    fun socketPlayerDropped(player: JSONObject)
    fun socketPlayerReconnectStatus(status: Boolean, playerId: String, totalLives: Int)
    fun socketRefreshLounge(players: Array<JSONObject>)
    fun socketClientRejoinStatus(status: Boolean, message: JSONObject)
}
