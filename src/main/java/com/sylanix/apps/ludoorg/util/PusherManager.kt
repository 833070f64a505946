/*
 * Joins one match's Pusher presence channel, turns incoming channel events into calls on a
 * PusherListener, and sends the local player's moves and messages to the game server over HTTP
 * instead of through the socket. subscribe2PresenceChannel must run first, because it creates the
 * client, the single PusherNetworkListener and presenceChannel, and every bind and publish method
 * does nothing while presenceChannel is null. Incoming events pass through
 * PusherNetworkListener.onEvent, which drops messages from the local player and from ids in
 * disconnectedPlayerIds. Dice, coin and retire moves go out through a queue, one request at a
 * time, while chat, emoji, start, exit and rejoin messages are posted independently.
 */
package com.sylanix.apps.ludoorg.util

import android.content.Context
import android.util.Log

import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PresenceChannel
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import com.sylanix.apps.ludoorg.isConnected
import com.sylanix.apps.ludoorg.PusherMatchEvent
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.SyncAction
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData

import org.json.JSONArray
import org.json.JSONObject

/**
 * data is read only when an incoming async message has a playerIndex but no playerId, to look up
 * that player's id.
 */
class PusherManager(val context: Context, val listener: PusherListener, val data: GameData) {

    /**
     * Stays null until subscribe2PresenceChannel runs; every publish method and bindPresenceEvents
     * checks it first and does nothing without it.
     */
    var presenceChannel: PresenceChannel? = null

    private var pusher: Pusher? = null
    /**
     * One instance receives both connection state changes and channel events; bindPresenceEvents
     * only reads it through presenceChannel?.bind, so it is never touched before
     * subscribe2PresenceChannel assigns it.
     */
    private lateinit var networkListener: PusherNetworkListener

    /**
     * The head is the message being sent or the next one to send, and it is removed only after a
     * 200 response, so order is kept across failures.
     */
    private var syncMessageQueue = mutableListOf<Pair<PusherMatchEvent, JSONObject>>()
    /**
     * True while a pushsyncmessage request is outstanding, so a second send cannot start before
     * the first one returns.
     */
    private var isSyncMessageBeingPushed = false

    /**
     * No method here removes ids, so once a player is added, their messages and unsubscribe
     * notices stay ignored for the life of this manager.
     */
    private val disconnectedPlayerIds = mutableSetOf<String>()

    var logNetworkStatus = false

    /**
     * False while no client exists, which is the case before subscribe2PresenceChannel.
     */
    val connected: Boolean
    get() {
        return pusher?.isConnected() ?: false
    }

    /**
     * Inner so it can read the manager's listener, data and disconnectedPlayerIds.
     */
    open inner class PusherNetworkListener: PresenceChannelEventListener, ConnectionEventListener {

        override fun onConnectionStateChange(stateChange: ConnectionStateChange?) {
            if (stateChange != null) {
                if (logNetworkStatus) {
                    Log.d(
                        "WHILOGS",
                        "Pusher State Change from ${stateChange.previousState} to ${stateChange.currentState}"
                    )
                }

                // CONNECTING or RECONNECTING counts as reconnecting only when the previous state
                // was CONNECTED, so the first connection attempt reports nothing; other states,
                // such as DISCONNECTING, are ignored.
                if (stateChange.currentState == ConnectionState.CONNECTED) {
                    listener.pusherClientConnected()
                } else if (
                    (stateChange.currentState == ConnectionState.CONNECTING || stateChange.currentState == ConnectionState.RECONNECTING) &&
                    stateChange.previousState == ConnectionState.CONNECTED
                ) {
                    listener.pusherClientReconnecting()
                } else if (stateChange.currentState == ConnectionState.DISCONNECTED) {
                    listener.pusherClientDisconnected()
                }
            }
        }

        /**
         * The failure message and exception are dropped; the listener only learns that auth
         * failed.
         */
        override fun onAuthenticationFailure(message: String?, e: Exception?) {
            listener.pusherAuthFailed()
        }

        override fun onError(message: String?, code: String?, e: java.lang.Exception?) { }

        override fun userSubscribed(channelName: String?, user: User?) {
            if (channelName != null && user !== null) {
                listener.pusherOpponentSubscribed(channelName, user)
            }
        }

        override fun userUnsubscribed(channelName: String?, user: User?) {
            // Players already marked as gone by MatchExit or playerDropped were reported once, so
            // their later unsubscribe does not produce a second notice.
            if (channelName != null && user !== null && !disconnectedPlayerIds.contains(user.id)) {
                listener.pusherOpponentUnsubscribed(channelName, user)
            }
        }

        override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {}

        override fun onSubscriptionSucceeded(channelName: String?) {
            // presenceChannel is assigned before connect is called, so it is set when this
            // callback fires.
            listener.pusherSelfSubscribed(presenceChannel!!)
        }

        override fun onEvent(event: PusherEvent?) {
            // Every sync message is acknowledged with its sender and messageId, including the
            // local player's own echo, before filtering; only opponent messages reach the specific
            // callback. The message must carry playerId and messageId, as getString and getInt
            // throw when they are missing.
            val syncEventHandler = { msgRaw: String, msgObj: (JSONObject) -> Unit ->
                val message = JSONObject(msgRaw)
                val playerId = message.getString("playerId")
                listener.pusherSyncMessageAcknowledged(playerId, message.getInt("messageId"))

                if (isMessageFromOpponent(message)) {
                    msgObj(message)
                }
            }

            // Some async messages identify the sender by seat only: {"playerIndex": 2} with no
            // playerId gets data.get(CoinType.of(2)).id written in. If CoinType.of returns null,
            // playerId stays absent, and isMessageFromOpponent requires it.
            val asyncEventHandler = { msgRaw: String, msgObj: (JSONObject) -> Unit ->
                val itemMessage = JSONObject(msgRaw)
                if (!itemMessage.has("playerId") && itemMessage.has("playerIndex")) {
                    val coinType = CoinType.of(itemMessage.getInt("playerIndex"))
                    if (coinType != null) {
                        itemMessage.put("playerId", data.get(coinType).id)
                    }
                }

                if (isMessageFromOpponent(itemMessage)) {
                    msgObj(itemMessage)
                }
            }

            // A null event is ignored, and event names not listed below fall through without
            // effect.
            event?.let {
                when (it.eventName) {
                    PusherMatchEvent.MatchStart.endPoint(),
                    -> {
                        // Not filtered by sender, so the host also receives its own start event.
                        listener.pusherMatchStartReceived(JSONObject(it.data))
                    }

                    PusherMatchEvent.RollDice.endPoint(),
                    -> {
                        syncEventHandler(it.data, listener::pusherDiceRolledReceived)
                    }

                    PusherMatchEvent.SelectCoin.endPoint(),
                    -> {
                        syncEventHandler(it.data, listener::pusherCoinChosenReceived)
                    }

                    PusherMatchEvent.RetireCoin.endPoint(),
                    -> {
                        syncEventHandler(it.data, listener::pusherCoinRetiredReceived)
                    }

                    PusherMatchEvent.Chat.endPoint(),
                    -> {
                        asyncEventHandler(it.data, listener::pusherChatMessageReceived)
                    }

                    PusherMatchEvent.ChatStatus.endPoint(),
                    -> {
                        asyncEventHandler(it.data, listener::pusherChatStatusReceived)
                    }

                    PusherMatchEvent.Emoji.endPoint(),
                    -> {
                        asyncEventHandler(it.data, listener::pusherEmojiReceived)
                    }

                    PusherMatchEvent.Emoticon.endPoint(),
                    -> {
                        asyncEventHandler(it.data, listener::pusherEmoticonReceived)
                    }

                    PusherMatchEvent.MatchExit.endPoint(),
                    -> {
                        val playerId = JSONObject(it.data).getString("playerId")
                        // Only the first exit of each opponent is reported; recording the id also
                        // silences that player's later messages and unsubscribe notice. The local
                        // player's own exit is ignored.
                        if (DOPlayer.objectID != playerId && !disconnectedPlayerIds.contains(playerId)) {
                            disconnectedPlayerIds.add(playerId)
                            listener.pusherMatchExitReceived(playerId)
                        }
                    }

                    PusherMatchEvent.MatchRejoined.endPoint(),
                    -> {
                        val playerId = JSONObject(it.data).getString("playerId")
                        // Unlike MatchExit, this does not check disconnectedPlayerIds and leaves
                        // the set unchanged.
                        if (DOPlayer.objectID != playerId) {
                            listener.pusherMatchRejoinedReceived(playerId)
                        }
                    }
                }
            }
        }

    }

    fun subscribe2PresenceChannel(channelName: String, asHost: Boolean, isPublicMatch: Boolean) {
        // The player's profile fields go as HTTP headers on the channel auth request; each value
        // is turned into a string because the header map holds only strings.
        val queryParams = mutableMapOf(
            "objectid" to DOPlayer.objectID,
            "playername" to DOPlayer.playerName,
            "countryid" to DOPlayer.countryID.toString(),
            "profileid" to DOPlayer.profileID.toString(),
            "profileuri" to DOPlayer.profileURI,
            "totalwins" to DOPlayer.totalWins.toString(),
            "type" to DOPlayer.type.toString(),
            "isios" to (DOPlayer.isIOS).toString(),
            "ishost" to asHost.toString()
        )

        if (!isPublicMatch) {
            // Private matches also tell the server the role: "0" for the host and "1" for a
            // joining player.
            queryParams["mode"] = if (asHost) "0" else "1"
        }

        val options = PusherOptions()
            .setCluster("ap2")

        val endPoint = context.getString(R.string.server_url) + "pubauth"
        options.setAuthorizer(
            HttpAuthorizer(endPoint).also {
                it.setHeaders(queryParams)
            }
        )

        // The channel is subscribed before connect, so it joins as soon as the connection is up.
        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        networkListener = PusherNetworkListener()

        presenceChannel = pusher!!.subscribePresence(channelName, networkListener)
        pusher!!.connect(networkListener)
    }

    fun bindPresenceEvents() {
        // Binds every event name that onEvent handles to the same listener; this must follow
        // subscribe2PresenceChannel, or no events are delivered.
        presenceChannel?.bind(PusherMatchEvent.MatchStart.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.RollDice.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.SelectCoin.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.RetireCoin.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.Chat.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.ChatStatus.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.Emoji.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.Emoticon.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.MatchExit.endPoint(), networkListener)
        presenceChannel?.bind(PusherMatchEvent.MatchRejoined.endPoint(), networkListener)
    }

    fun unsubscribe(): Unit? {
        // Returns null when there is no channel; presenceChannel itself stays assigned afterwards.
        return presenceChannel?.let {
            pusher?.unsubscribe(it.name)
        }
    }

    fun disconnect() {
        // The channel is left before the connection is closed.
        unsubscribe()
        pusher?.disconnect()
    }

    fun networkAvailable() {
        // Reuses the existing client; does nothing before subscribe2PresenceChannel.
        pusher?.connect()
    }

    fun playerDropped(playerId: String) {
        // Marks a player as gone without a MatchExit event; from then on their sync and async
        // messages and their unsubscribe notice are ignored.
        disconnectedPlayerIds.add(playerId)
    }

    fun publishStartMatchEvent(
        totalPlayers: Int,
        greenPlayerId: String?,
        redPlayerId: String?,
        bluePlayerId: String?,
        yellowPlayerId: String?,
        handler: (JSONObject?) -> Unit
    ) {
        presenceChannel?.let { channel ->
            val messageObject = JSONObject()
            messageObject.put("playerId", DOPlayer.objectID)
            // Empty strings stand for unused colours so that every key is present.
            messageObject.put("greenPlayerId", greenPlayerId ?: "")
            messageObject.put("redPlayerId", redPlayerId ?: "")
            messageObject.put("bluePlayerId", bluePlayerId ?: "")
            messageObject.put("yellowPlayerId", yellowPlayerId ?: "")

            val eventName = PusherMatchEvent.MatchStart.endPoint()
            val eventType = PusherMatchEvent.MatchStart.value
            val roomObject = JSONObject()
            roomObject.put("name", channel.name)
            roomObject.put("host", DOPlayer.objectID)
            roomObject.put("totalPlayers", totalPlayers)

            // Passing a room object makes postAsync send this to startmatch instead of
            // pushasyncmessage.
            postAsync(eventName, messageObject, eventType, roomObject, handler)
        }
    }

    fun publishSyncEvent(action: SyncAction, roomId: Int, message: JSONObject, handler: (JSONObject?) -> Unit) {
        // Only these three actions are queued; any other action is ignored and the handler is
        // never called. Each call appends and then tries to send, so a message added while a
        // request is in flight waits its turn.
        when (action) {
            SyncAction.RollDice -> {
                syncMessageQueue.add(Pair(PusherMatchEvent.RollDice, message))
                postSync(roomId, handler)
            }

            SyncAction.ChooseCoin -> {
                syncMessageQueue.add(Pair(PusherMatchEvent.SelectCoin, message))
                postSync(roomId, handler)
            }

            SyncAction.RetireCoin -> {
                syncMessageQueue.add(Pair(PusherMatchEvent.RetireCoin, message))
                postSync(roomId, handler)
            }

            else -> { }
        }
    }

    fun publishChatEvent(message: JSONObject, handler: (JSONObject?) -> Unit) {
        val event = PusherMatchEvent.Chat
        postAsync(event.endPoint(), message, event.value, null, handler)
    }

    fun publishChatStatusEvent(message: JSONObject, handler: (JSONObject?) -> Unit) {
        val event = PusherMatchEvent.ChatStatus
        postAsync(event.endPoint(), message, event.value, null, handler)
    }

    fun publishEmojiEvent(message: JSONObject, handler: (JSONObject?) -> Unit) {
        val event = PusherMatchEvent.Emoji
        postAsync(event.endPoint(), message, event.value, null, handler)
    }

    fun publishEmoticonEvent(message: JSONObject, handler: (JSONObject?) -> Unit) {
        val event = PusherMatchEvent.Emoticon
        postAsync(event.endPoint(), message, event.value, null, handler)
    }

    fun publishMatchExitEvent(playerId: String) {
        // When not connected, nothing is sent and no error is reported.
        if (connected) {
            val event = PusherMatchEvent.MatchExit
            val message = JSONObject()
            message.put("playerId", playerId)
            postAsync(event.endPoint(), message, event.value, null, null)
        }
    }

    fun publishMatchRejoinedEvent() {
        val event = PusherMatchEvent.MatchRejoined
        val message = JSONObject()
        message.put("playerId", DOPlayer.objectID)
        postAsync(event.endPoint(), message, event.value, null, null)
    }

    // Sends queued sync messages one at a time; the next one goes out only after the previous succeeded
    private fun postSync(roomId: Int, handler: (JSONObject?) -> Unit) {
        // Example: with the queue [RollDice, SelectCoin], if RollDice fails, the handler gets null
        // and the queue is unchanged; the next publishSyncEvent adds its message and resends
        // RollDice first. Follow-up sends reuse the handler of the call that started the chain.
        presenceChannel?.let { channel ->
            if (syncMessageQueue.size > 0 && !isSyncMessageBeingPushed) {
                val item = syncMessageQueue[0]
                val eventName = item.first
                val messageObject = item.second
                // put changes the queued object itself, so playerId is still there when a failed
                // message is resent.
                messageObject.put("playerId", DOPlayer.objectID)

                val requestObject = JSONObject()
                requestObject.put("roomId", roomId)
                requestObject.put("channel", channel.name)
                requestObject.put("event", eventName.endPoint())
                requestObject.put("message", messageObject)

                val endPoint = context.getString(R.string.server_url) + "pushsyncmessage"

                isSyncMessageBeingPushed = true
                HTTPManager.postJSON(context, endPoint, requestObject) { success, code, response, _ ->
                    isSyncMessageBeingPushed = false
                    if (success && code == 200) {
                        syncMessageQueue.remove(item)
                        handler(response)
                        // Recursing sends the next queued message only after this one has been
                        // removed.
                        postSync(roomId, handler)
                    } else {
                        // The flag is already cleared, so nothing resends automatically; the
                        // failed message waits for the next publishSyncEvent.
                        handler(null)
                    }
                }
            }
        }
    }
    
    /**
     * messageData is modified in place by adding "type", and requests are not queued, so several
     * may be outstanding at once.
     */
    private fun postAsync(event: String, messageData: JSONObject, messageType: Int, roomObject: JSONObject?, handler: ((JSONObject?) -> Unit)?) {
        presenceChannel?.let { channel ->
            val requestObject = JSONObject()
            requestObject.put("channel", channel.name)
            requestObject.put("event", event)

            messageData.put("type", messageType)
            requestObject.put("message", messageData)

            if (roomObject != null) {
                requestObject.put("room", roomObject)
            }

            val endPoint = if (roomObject != null)
                context.getString(R.string.server_url) + "startmatch"
            else
                context.getString(R.string.server_url) + "pushasyncmessage"

            // Exit and rejoin pass no handler, so their result is ignored. Unlike postSync, a 200
            // response with a null body counts as failure here.
            HTTPManager.postJSON(context, endPoint, requestObject) { success, code, response, _ ->
                if (handler !== null) {
                    if (success && code == 200 && response !== null) {
                        handler(response)
                    } else {
                        handler(null)
                    }
                }
            }
        }
    }

    fun sendBotsEvents(event: PusherMatchEvent, requestObject: JSONObject?  = null, handler: (JSONObject?) -> Unit) {
        // GET events need no body; a non-GET event with a null requestObject sends nothing and
        // never calls the handler.
        if (event.isHTTPGetMethod()) {
            HTTPManager.getJSON(context, context.getString(R.string.server_url) + event.endPoint()) { success, code, response, _ ->
                if (success && code == 200) {
                    handler(response)
                } else {
                    handler(null)
                }
            }
        } else if (requestObject != null) {
            HTTPManager.postJSON(context, context.getString(R.string.server_url) + event.endPoint(), requestObject) { success, code, response, _ ->
                if (success && code == 200) {
                    handler(response)
                } else {
                    handler(null)
                }
            }
        }
    }

    fun sendFallbackBotsEvent(event: PusherMatchEvent, handler: (JSONObject?) -> Unit) {
        // Always a GET, whatever isHTTPGetMethod reports for the event.
        HTTPManager.getJSON(context, context.getString(R.string.server_url) + event.endPoint()) { success, code, response, _ ->
            if (success && code == 200) {
                handler(response)
            } else {
                handler(null)
            }
        }
    }

    fun fetchCacheMessages(roomId: Int, messageId: Int, handler: (JSONArray?, Int) -> Unit) {
        val requestObject = JSONObject()
        requestObject.put("roomId", roomId)
        requestObject.put("messageId", messageId)

        // A 200 response must contain "cache" and "time", as getJSONArray and getInt throw
        // otherwise; any failure or null body yields (null, 0).
        HTTPManager.postJSON(context, context.getString(R.string.server_url) + "pullsyncmessage", requestObject) { success, code, response, _ ->
            if (success && code == 200 && response !== null) {
                handler(response.getJSONArray("cache"), response.getInt("time"))
            } else {
                handler(null, 0)
            }
        }
    }

    /**
     * False for the local player's messages and for players in disconnectedPlayerIds; the message
     * must contain playerId, because getString throws when it is missing.
     */
    internal fun isMessageFromOpponent(message: JSONObject): Boolean {
        val playerId = message.getString("playerId")

        return DOPlayer.objectID != playerId && !disconnectedPlayerIds.contains(playerId)
    }
}
