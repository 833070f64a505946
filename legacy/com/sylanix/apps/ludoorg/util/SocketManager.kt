/*
 * Connects to a socket.io server for one room, sends each incoming "message" event to the listener
 * by its numeric type, and sends outgoing events as HTTP POSTs to endpoints under the same base
 * URL. connect must run first: it sets the room number that every request carries and creates the
 * socket whose connected state gates most publish calls. Incoming game and chat messages are
 * dropped when they come from this player or from an id recorded through playerDropped. Outgoing
 * Message objects pass through a first-in, first-out queue that sends one at a time and tries each
 * up to three times.
 */
package com.sylanix.apps.ludoorg.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.ludoorg.BotEvents
import com.sylanix.apps.ludoorg.SocketEvent
import com.sylanix.apps.ludoorg.SocketEvent.*
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The listener receives every callback, and socketURL is the base for both the socket connection
 * and all HTTP endpoints.
 */
class SocketManager(val context: Context, val listener: SocketListener, val data: GameData, val socketURL: String) {
    private var socket: Socket? = null
    /**
     * Stays -1 until connect runs, so any request made before that carries room -1.
     */
    private var roomNo = -1;
    /**
     * Outgoing messages paired with their result callbacks; push always takes the head at index 0.
     */
    private val messageQueue = mutableListOf<Pair<Message, (JSONObject?) -> Unit>>()
    /**
     * Filled only by playerDropped; messages from these ids are ignored and their later drop
     * notices are suppressed.
     */
    private val disconnectedPlayerIds = mutableSetOf<String>()
    /**
     * True while one queued message waits for its HTTP response or its retry delay, so only one
     * queued message is in flight at a time.
     */
    private var isMessageBeingPushed = false

    /**
     * Reports false when connect has not run or disconnect has cleared the socket.
     */
    val connected: Boolean
        get() = socket?.connected() ?: false

    fun connect(roomNo: Int, asHost: Boolean, totalPlayers:Int=4, isPublic:Boolean=false) {
        this.roomNo = roomNo
        // The player name and profile URI are URL-encoded; the other values go into the query as they are.
        val query = "room_no=$roomNo&_id=${DOPlayer.mdbId}&mdb_id=${DOPlayer.mdbId}&as_host=$asHost&total_players=$totalPlayers&is_public_room=$isPublic&name=${URLEncoder.encode(DOPlayer.playerName, "UTF-8")}&country=${DOPlayer.countryID}&profile=${DOPlayer.profileID}&profile_uri=${URLEncoder.encode(DOPlayer.profileURI.toString(), "UTF-8")}&is_ios=${DOPlayer.isIOS()}&wins=${DOPlayer.totalWins}"

        val options = IO.Options()
        // Reconnection lets the client recover from drops without another call to connect.
        options.query = query; options.reconnection = true

        socket = IO.socket(socketURL, options); socket?.connect()

        socket?.on(Socket.EVENT_CONNECT) {
            listener.socketClientConnected()
        }

        // Only the first argument is used and is cast to JSONObject; events with no arguments are
        // ignored.
        socket?.on("message") {
            if (it.isNotEmpty()) {
                handleMessage(it[0] as JSONObject)
            }
        }

        // The server's "disconnecting" event reaches the listener as a reconnecting notice.
        socket?.on("disconnecting") {
            listener.socketClientReconnecting()
        }
        socket?.on(Socket.EVENT_DISCONNECT) { listener.socketClientDisconnected() }
    }

    /**
     * A player counts as an opponent only when the id is not this player's and has not been marked
     * dropped, so after playerDropped("p2") this returns false for "p2".
     */
    private fun isMessageFromOpponent(playerId: String) = playerId != DOPlayer.mdbId && !disconnectedPlayerIds.contains(playerId)

    private fun isSenderFromOpponent(message: JSONObject) = isMessageFromOpponent(message.getString("sender_id"))

    /**
     * The acknowledgement is reported for every sync message, including this player's own, before
     * the sender filter runs.
     */
    private fun handleSyncEvent(message: JSONObject, handler: (JSONObject) -> Unit) {
        listener.socketSyncMessageAcknowledged(message.getString("sender_id"), message.getInt("message_id"))
        if (isSenderFromOpponent(message)) handler(message)
    }

    /**
     * Unlike sync events, no acknowledgement is reported.
     */
    private fun handleAsyncEvent(message: JSONObject, handler: (JSONObject) -> Unit) {
        if (isSenderFromOpponent(message)) handler(message)
    }

    /**
     * Messages without a "type" field are ignored, and types with no branch below fall into the
     * empty else.
     */
    private fun handleMessage(message: JSONObject) {
        if (message.has("type")) {
            when (SocketEvent.of(message.getInt("type"))) {
                //System messages
                RoomJoined -> listener.socketRoomJoined(playersArray = message.getJSONArray("players"))
                RoomFullAlready -> {
                    listener.socketMatchRoomFull()
                }
                MatchStartedAlready -> {
                    listener.socketMatchAlreadyStarted()
                }
                NotEnoughData -> {
                    listener.socketMatchNotEnoughData()
                }
                MatchNotFound -> {
                    listener.socketMatchNotFound()
                }
                //User activity messages
                PlayerJoined -> {
                    // The join notice for this player's own connection is not passed on.
                    if(message.getJSONObject("player").getString("mdb_id")!=DOPlayer.mdbId)
                    listener.socketOpponentConnected(message.getJSONObject("player"), message.getJSONArray("players"))
                }
                PlayerDropped -> {
                    //Report the drop after a delay, unless it is this player or one already marked as disconnected.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The id is read and checked only when the delayed task runs, so a
                        // playerDropped call for that id within the 2500 ms suppresses the report.
                        val playerId = message.getJSONObject("player").getString("mdb_id")

                        if (DOPlayer.mdbId != playerId && !disconnectedPlayerIds.contains(playerId)) {
                            listener.socketOpponentDisconnected(message.getJSONObject("player"), message.getJSONArray("players"))
                        }
                    },2500)
                }

                //--- HOST START GAME MESSAGE
                MatchStart -> {
                    // A start message is passed on only when another player sent it.
                    if (isSenderFromOpponent(message)) listener.socketMatchStartReceived(message)
                }
                //--- GAME OPERATION MESSAGES (SYNCHRONOUS STACKED MESSAGES)
                MatchRejoined -> {
                    // Rejoin filtering uses the player object's mdb_id rather than sender_id.
                    if (isMessageFromOpponent(message.getJSONObject("player").getString("mdb_id")))
                        listener.socketMatchRejoinedReceived(message.getJSONObject("player").getString("mdb_id"))
                }
                MatchSynced -> {
                    if (isSenderFromOpponent(message))
                        listener.socketMatchSyncedReceived(message.getString("sender_id"))
                }
                RollDice -> {
                    handleSyncEvent(message, listener::socketDiceRolledReceived)
                }
                SelectCoin -> {
                    handleSyncEvent(message, listener::socketCoinChosenReceived)
                }
                RetireCoin -> {
                    handleSyncEvent(message, listener::socketCoinRetiredReceived)
                }
                //--- CHAT MESSAGES (ASYNCHRONOUS EVENTS)
                Chat -> {
                    handleAsyncEvent(message, listener::socketChatMessageReceived)
                }
                ChatStatus -> {
                    handleAsyncEvent(message, listener::socketChatStatusReceived)
                }
                Emoji -> {
                    handleAsyncEvent(message, listener::socketEmojiReceived)
                }
                Emoticon -> {
                    handleAsyncEvent(message, listener::socketEmoticonReceived)
                }
                //---- SPECIAL MESSAGE EVENTS
                MatchExit -> {
                    if (isSenderFromOpponent(message))
                        listener.socketMatchExitReceived(message.getString("sender_id"))
                }
                else -> {
                }
            }
        }
    }

    /**
     * Fire-and-forget: nothing is sent when not connected, and the HTTP result is ignored.
     */
    fun publishMatchSyncedEvent() {
        if (connected) {
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)

            val message = JSONObject()
            message.put("sender_id", DOPlayer.mdbId)
            message.put("mdb_id", DOPlayer.mdbId)
            message.put("type", MatchSynced.value)
            publishRequestMessage.put("message", message)

            HTTPManager.postJSON(context,"$socketURL/publish.async",publishRequestMessage) { success, code, _, _ ->
            }
        }
    }

    /**
     * Posts to /host with the CoinType value and no message wrapper; the response is ignored.
     */
    fun publishHostUpdatedEvent(host: CoinType) {
        if (connected) {
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)
            publishRequestMessage.put("host", host.value)
            HTTPManager.postJSON(context,"$socketURL/host",publishRequestMessage) { success, code, _, _ ->
            }
        }
    }

    /**
     * Reconnects the existing socket; does nothing before connect or after disconnect, since
     * socket is then null.
     */
    fun networkAvailable() {
        socket?.connect()
    }

    //Add the id to the list of already disconnected players and return true if it wasn't already in the list.
    //Thus, this method returns false if the user, for whom this call is performed, was disconnected already and this call is a repetition.
    fun playerDropped(playerId: String): Boolean {
        return disconnectedPlayerIds.add(playerId)
    }

    /**
     * Missing colour ids are sent as empty strings. The handler gets the response only on a 200
     * with a body, and null otherwise, including when not connected.
     */
    fun publishStartMatchEvent(totalPlayers:Int, greenPlayerId: String?, redPlayerId: String?,
                               bluePlayerId: String?, yellowPlayerId: String?, handler: (JSONObject?) -> Unit) {

        if (connected) {
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)

            val message = JSONObject()
            message.put("sender_id", DOPlayer.mdbId)
            message.put("mdb_id", DOPlayer.mdbId)
            message.put("type", MatchStart.value)
            message.put("green_player_id", greenPlayerId ?: "")
            message.put("red_player_id", redPlayerId ?: "")
            message.put("blue_player_id", bluePlayerId ?: "")
            message.put("yellow_player_id", yellowPlayerId ?: "")
            message.put("total_players", totalPlayers)
            publishRequestMessage.put("message", message)

            HTTPManager.postJSON(context,"$socketURL/publish.async",publishRequestMessage) { success, code, responseJSON, _ ->
                if (success && code == 200 && responseJSON != null) {
                    handler(responseJSON)
                } else handler(null)
            }
        }
        else handler(null)
    }

    /**
     * Every message is queued first; push starts sending only if nothing is already in flight.
     */
    fun publish(message: Message, handler: (JSONObject?) -> Unit) {
        messageQueue.add(Pair(message,handler)); push()
    }

    //Asynchronous; the response is ignored.
    fun publishMatchExitEvent(playerId: String) {
        // The given playerId is used as sender, so an exit can be announced for a player other
        // than this one.
        if (connected) {
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)

            val message = JSONObject()
            message.put("sender_id", playerId)
            message.put("mdb_id", playerId)
            message.put("type", MatchExit.value)
            publishRequestMessage.put("message", message)

            HTTPManager.postJSON(context,"$socketURL/publish.async",publishRequestMessage) { success, code, responseJSON, _ ->
            }
        }
    }

    /**
     * Sends the head of the queue and chains itself from the callback. For example, if a message
     * fails twice, it is re-sent after 1 s each time; if the third attempt also fails, its handler
     * gets null and the next message starts.
     */
    private fun push() {
        if (messageQueue.size > 0 && !isMessageBeingPushed) {
            val request = messageQueue.removeAt(0)
            // The counter lives on the Message, so it carries across re-queues and reaches 3 on
            // the third try.
            request.first.httpAttempts += 1
            val publishRequestMessage = JSONObject()
            publishRequestMessage.put("room_no", roomNo)
            publishRequestMessage.put("message", request.first.json)

            // Set before posting so that publish calls made while waiting only enqueue.
            this.isMessageBeingPushed = true
            HTTPManager.postJSON(context,"$socketURL/${request.first.endPoint}",publishRequestMessage) { success, code, responseJSON, _ ->
                if (success && code == 200 && responseJSON != null) {
                    this.isMessageBeingPushed = false
                    request.second(responseJSON)
                    push() // Continue with the next queued message
                } else if (request.first.httpAttempts >= 3) {
                    isMessageBeingPushed = false
                    request.second(null) // Give up after the last attempt
                    push() // Continue with the next queued message
                } else {
                    // The flag stays true during the delay, and the request goes back to index 0,
                    // so messages published in the meantime stay behind it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        log("Running in handle loop")
                        isMessageBeingPushed = false
                        messageQueue.add(0, request); push()
                    }, 1000)
                }
            }
        }
    }

    /**
     * Sends messageId minus one, so 10 is sent as 9. On success, the handler gets the messages
     * array (possibly null) and sync_interval, defaulting to 0. On failure, it gets null and the
     * messageId passed in.
     */
    fun fetchCacheMessages(messageId: Int, handler: (JSONArray?, Int) -> Unit) {
        val fetchCacheRequestMessage = JSONObject()
        fetchCacheRequestMessage.put("room_no", roomNo)
        fetchCacheRequestMessage.put("message_id", messageId-1)

        HTTPManager.postJSON(context,"$socketURL/messages",fetchCacheRequestMessage) { success, code, responseJSON, _ ->
            if (success && code == 200) {
                handler(responseJSON?.optJSONArray("messages"), responseJSON?.optInt("sync_interval")?:0)
            } else handler(null, messageId)
        }
    }

    fun sendBotsEvents(event: BotEvents, requestObject: JSONObject?=null, handler: (JSONObject?) -> Unit) {
        // Servant endpoints live under socketURL, and all others under a fixed external base.
        val url = if (event.isServantURL) "${socketURL}/${event.endPoint}" else "https://api.board-games.example/ludo/${event.endPoint}"

        // GET requests ignore requestObject. A POST is sent only with a body, so a POST event with
        // a null requestObject sends nothing and never calls the handler.
        if(event.isHTTPGetMethod){
            HTTPManager.getJSON(context, url) { success, code, responseJSON, _ ->
                if (success && code == 200) {handler(responseJSON)} else handler(null)
            }
        }else if(requestObject !=null){
            HTTPManager.postJSON(context, url, requestObject) { success, code, responseJSON, _ ->
                if (success && code == 200) {handler(responseJSON)} else handler(null)
            }
        }
    }

    /**
     * The disconnect handlers are removed first so this deliberate close does not reach the
     * listener as a reconnect or a disconnect; "disconnect" is the name behind
     * Socket.EVENT_DISCONNECT.
     */
    fun disconnect() {
        socket?.off("disconnecting"); socket?.off("disconnect"); socket?.disconnect(); socket = null
    }
}
