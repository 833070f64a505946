package com.sylanix.apps.ludoorg.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.ludoorg.SocketEvent
import com.sylanix.apps.ludoorg.SocketEvent.*
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.log
import com.sylanix.apps.ludoorg.objectList
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The socket.io client of the game server at socketURL (the room API's "socket_url"). Server
 * events arrive as the socket event "message" with a JSON object whose "type" is a SocketEvent
 * value, and reach the listener on the main thread. Messages go out as HTTP posts to
 * <socketURL>/publish.sync, publish.async and messages, as in the older SocketManager.
 */
class ServerManager(val context: Context, val listener: SocketListener, val socketURL: String) {
    private var socket: Socket? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays -1 until connect() is called, and every publish request sends whatever value is
     * current.
     */
    private var roomNo = -1
    /**
     * FIFO queue of outgoing messages with their callbacks. push() sends only the head, so
     * messages reach the server in the order publish() was called.
     */
    private val messageQueue = mutableListOf<Pair<Message, (JSONObject?) -> Unit>>()
    /**
     * True while one queued message is in flight or waiting to be retried, so push() never sends a
     * second message concurrently.
     */
    private var isMessageBeingPushed = false

    /**
     * False when there is no socket, including after disconnect().
     */
    val connected: Boolean
        get() = socket?.connected() ?: false

    fun connect(roomNo: Int, asHost: Boolean, totalPlayers: Int = 4, isPublic: Boolean = false) {
        this.roomNo = roomNo
        // Only the player name is URL-encoded; the other values go into the query as they are.
        val query = "room_no=$roomNo&_id=${DOPlayer.mdbId}&mdb_id=${DOPlayer.mdbId}&as_host=$asHost&total_players=$totalPlayers&is_public_room=$isPublic&name=${URLEncoder.encode(DOPlayer.playerName, "UTF-8")}&country=${DOPlayer.countryID}&profile=${DOPlayer.profileID}&profile_uri=${DOPlayer.profileURI}&is_ios=${DOPlayer.isIOS}&wins=${DOPlayer.totalWins}"

        val options = IO.Options()
        options.query = query; options.reconnection = true; options.forceNew = true

        socket = IO.socket(socketURL, options)

        socket?.on(Socket.EVENT_CONNECT) {
            post { listener.socketClientConnected() }
        }

        socket?.on("message") {
            if (it.isNotEmpty() && it[0] is JSONObject) {
                val message = it[0] as JSONObject
                post { handleMessage(message) }
            }
        }

        socket?.on("disconnecting") {
            post { listener.socketClientReconnecting() }
        }
        socket?.on(Socket.EVENT_DISCONNECT) { post { listener.socketClientDisconnected() } }
        socket?.connect()
    }

    private fun post(event: () -> Unit) {
        mainHandler.post(event)
    }

    /**
     * Messages from this player are not handed on as opponents' messages.
     */
    private fun isSenderFromOpponent(message: JSONObject) = message.optString("sender_id") != DOPlayer.mdbId

    private fun players(message: JSONObject): Array<JSONObject> =
        (message.optJSONArray("players") ?: JSONArray()).objectList().toTypedArray()

    /**
     * The acknowledgement is reported for every sync message, this player's own included, before
     * the sender filter is applied.
     */
    private fun handleSyncEvent(message: JSONObject, handler: (JSONObject) -> Unit) {
        listener.socketSyncMessageAcknowledged(message.getString("sender_id"), message.getInt("message_id"))
        if (isSenderFromOpponent(message)) handler(message)
    }

    private fun handleAsyncEvent(message: JSONObject, handler: (JSONObject) -> Unit) {
        if (isSenderFromOpponent(message)) handler(message)
    }

    private fun handleMessage(message: JSONObject) {
        // Messages without a type, and types with no branch below, are ignored.
        if (message.has("type")) {
            when (SocketEvent.of(message.getInt("type"))) {
                //System messages
                MatchJoined -> listener.socketMatchJoined(players(message), message.optInt("expiry"))
                // No room with that number: the same answer as a room whose match has started.
                NoRoom, MatchPlayingAlready -> listener.socketMatchPlayingAlready()
                RoomFull -> listener.socketMatchRoomFull()
                RefreshLounge -> listener.socketRefreshLounge(players(message))
                MatchStarted -> listener.socketMatchStarted(players(message))
                HostDisconnected -> listener.socketHostDisconnected()
                PlayerDropped -> listener.socketPlayerDropped(message.getJSONObject("player"))
                RejoinStatus -> listener.socketClientRejoinStatus(message.getBoolean("status"), message.optJSONObject("message") ?: JSONObject())
                ResetCounter -> listener.socketResetCounter()
                ReconnectingStatus -> listener.socketPlayerReconnectStatus(message.getBoolean("status"), message.getString("player_id"), message.optInt("lives"))
                //--- GAME OPERATION MESSAGES (SYNCHRONOUS STACKED MESSAGES)
                RollDice -> handleSyncEvent(message, listener::socketDiceRolledReceived)
                SelectCoin -> handleSyncEvent(message, listener::socketCoinChosenReceived)
                RetireCoin -> handleSyncEvent(message, listener::socketCoinRetiredReceived)
                //--- CHAT MESSAGES (ASYNCHRONOUS EVENTS)
                Chat -> handleAsyncEvent(message, listener::socketChatMessageReceived)
                ChatStatus -> handleAsyncEvent(message, listener::socketChatStatusReceived)
                Emoji -> handleAsyncEvent(message, listener::socketEmojiReceived)
                Emoticon -> handleAsyncEvent(message, listener::socketEmoticonReceived)
                else -> {
                }
            }
        }
    }

    /**
     * An event of this player (sender and board owner) posted to publish.async; the response is
     * ignored. When not connected, the event is dropped silently.
     */
    private fun publishEvent(event: SocketEvent, message: JSONObject = JSONObject()) {
        if (connected) {
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)

            message.put("sender_id", DOPlayer.mdbId)
            message.put("mdb_id", DOPlayer.mdbId)
            message.put("type", event.value)
            publishRequestMessage.put("message", message)

            HTTPManager.postJSON(context, "$socketURL/publish.async", publishRequestMessage) { _, _, _, _ ->
            }
        }
    }

    /**
     * The room API's answer (public or bots match) handed back to the game server.
     */
    fun publishMatchData(matchData: JSONObject) = publishEvent(MatchData, JSONObject(matchData.toString()))

    fun publishStartMatch() = publishEvent(StartMatch)

    fun publishTimedOutEvent() = publishEvent(TimedOut)

    fun publishVoluntaryExitEvent() = publishEvent(VoluntaryExit)

    fun publishMatchSyncedEvent() = publishEvent(MatchSynced)

    /**
     * Queued even when not connected. push() sends it after any earlier queued messages.
     */
    fun publish(message: Message, handler: (JSONObject?) -> Unit) {
        messageQueue.add(Pair(message, handler)); push()
    }

    /**
     * One message is sent at a time. On failure it goes back to the head of the queue after 1000
     * ms, keeping its place ahead of later messages.
     */
    private fun push() {
        if (messageQueue.size > 0 && !isMessageBeingPushed) {
            val request = messageQueue.removeAt(0)
            // Counted before sending, so the first send is attempt 1. A message is tried at most 3
            // times before its handler gets null.
            request.first.httpAttempts += 1
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)
            publishRequestMessage.put("message", request.first.getJSON())

            this.isMessageBeingPushed = true
            HTTPManager.postJSON(context, "$socketURL/${request.first.endPoint}", publishRequestMessage) { success, code, responseJSON, _ ->
                if (success && code == 200 && responseJSON != null) {
                    this.isMessageBeingPushed = false
                    request.second(responseJSON)
                    // The next message is sent only after this one succeeds or is given up.
                    push() // Continue with the next queued message
                } else if (request.first.httpAttempts >= 3) {
                    isMessageBeingPushed = false
                    request.second(null) // Give up after the last attempt
                    push() // Continue with the next queued message
                } else {
                    mainHandler.postDelayed({
                        log("Running in handle loop")
                        isMessageBeingPushed = false
                        messageQueue.add(0, request); push()
                    }, 1000)
                }
            }
        }
    }

    /**
     * The room's latest turn message (null when the server has none or does not answer) and the
     * seconds the current turn has already run.
     */
    fun fetchLatestMessage(handler: (JSONObject?, Int) -> Unit) {
        val fetchRequestMessage = JSONObject()
        fetchRequestMessage.put("room_no", roomNo)
        fetchRequestMessage.put("mdb_id", DOPlayer.mdbId)

        HTTPManager.postJSON(context, "$socketURL/messages", fetchRequestMessage) { success, code, responseJSON, _ ->
            if (success && code == 200 && responseJSON != null) {
                handler(responseJSON.optJSONObject("message"), responseJSON.optInt("sync_interval"))
            } else handler(null, 0)
        }
    }

    fun disconnect() {
        // The disconnect listeners are removed first, so this deliberate disconnect does not reach
        // listener.socketClientDisconnected().
        socket?.off("disconnecting"); socket?.off(Socket.EVENT_DISCONNECT); socket?.disconnect(); socket = null
    }
}
