package com.sylanix.apps.ludoorg

import android.os.Handler
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import org.json.JSONArray
import org.json.JSONObject

class SocketGameActivity : GameActivity(), SocketListener {

    private var hasMovedToNextDevice = false
    internal lateinit var match: SocketGameActivity.Match
    internal var lounge: LoungeDialog? = null
    private var hostingLounge = false
    internal var totalPlayersRequired = 0
    /**
     * Sync messages waiting for acknowledgement, keyed by message id.
     */
    private val outboundQueue = mutableMapOf<Int, Message>()
    private var lastAckSyncMessageId: Int = 0
    internal var manager: SocketManager? = null
    internal var status: SocketGameActivity.Status = SocketGameActivity.Status.PlayersJoining
    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null
    private var loungePlayers: MutableList<LoungePlayer> = mutableListOf()
    internal var type: SocketGameActivity.PublicMatchType =
        SocketGameActivity.PublicMatchType.Type3

    /**
     * A socket failure counts only while reconnecting.
     */
    private fun checkReconnectFailure() {
        if (status.isReconnecting()) {
            socketFailure()
        }
    }

    override fun socketRoomJoined(players: JSONArray) {
        runOnUiThread {
            if (status.isLounge()) {
                socketMatchRoomJoined(players)
            }
        }
    }

    override fun socketOpponentConnected(opponent: JSONObject, players: JSONArray) {
        runOnUiThread {
            if (status.isLounge()) {
                when (match) {
                    SocketGameActivity.Match.Public -> {
                        loungePlayerJoined(loungePlayers.size, opponent, false)
                        // Bot balancing applies only to four-seat public matches. The size checks
                        // run after loungePlayerJoined has recorded the newcomer. Type1 tops up
                        // with bots: 2 seats gets two bots and 3 seats gets one, giving 4 either
                        // way.
                        if (totalPlayersRequired == 4) {
                            when (type) {
                                PublicMatchType.Type3 -> {
                                    if (loungePlayers.size == 4) {
                                        dropABot()
                                    }
                                }
                                // Type2 keeps the human count in mind. With two humans and four
                                // seats it drops a bot. With three humans and three seats it adds
                                // one.
                                PublicMatchType.Type2 -> {
                                    val count = loungePlayers.filter { !it.isBot }.size
                                    if (count == 2) {
                                        if (loungePlayers.size == 4) {
                                            dropABot()
                                        }
                                    } else if (count == 3) {
                                        if (loungePlayers.size == 3) {
                                            addNewBotToLounge()
                                        }
                                    }
                                }
                                PublicMatchType.Type1 -> {
                                    val size = loungePlayers.size
                                    if (size == 2) {
                                        addNewBotToLounge()
                                        addNewBotToLounge()
                                    } else if (size == 3) {
                                        addNewBotToLounge()
                                    }
                                }
                                else -> {}
                            }
                        }
                        // A public match starts by itself once the seat count equals
                        // totalPlayersRequired. For example, Type1 with 2 humans reaches 4 and
                        // starts.
                        if (totalPlayersRequired == loungePlayers.size) {
                            startPublicMatch()
                        }
                    }
                    else -> {
                        loungePlayerJoined(loungePlayers.size, opponent, false)
                        // Only the host can start. A full room starts at once; otherwise a START
                        // button is offered.
                        if (hostingLounge) {
                            if (loungePlayers.size == totalPlayersRequired) publishMatchStartEvent()
                            else lounge?.setButton(0, Pair("START", { publishMatchStartEvent() }))
                        }
                    }
                }
            }
        }
    }

    private fun dropABot() {
        // Removes the last bot in lounge order. It does nothing when no bot is left.
        loungePlayers.lastOrNull { it.isBot }?.also { loungePlayerDropped(it) }
    }

    override fun socketOpponentDisconnected(opponent: JSONObject, players: JSONArray) {
        runOnUiThread {
            if (status.isLounge()) {
                val matchRoomPlayerName = opponent.getString("name")
                // Players are matched by "mdb_id". The name is used only in the closing message.
                val playerIndex = loungePlayers.indexOfFirst { it.id == opponent.getString("mdb_id") }
                if (playerIndex > -1) {
                    loungePlayerDropped(loungePlayers[playerIndex])
                    if (match == SocketGameActivity.Match.Private) {
                        if (hostingLounge) {
                            // The host alone again loses the START button and goes back to
                            // waiting.
                            if (loungePlayers.size == 1) {
                                lounge?.hideButton(0)
                                lounge?.setMessage("Waiting for the opponents to join the match.")
                            }
                        } else {
                            // For a guest, seat 1 is treated as the host's seat, and its departure
                            // closes the room.
                            if (playerIndex == 1) {
                                informUserAndExit(
                                    "Room Closed",
                                    "The host '$matchRoomPlayerName' has closed the room. Please try again with new private room."
                                )
                            }
                        }
                    }
                }
            } else if (status.isStarted()) {
                val opponentId = opponent.getString("mdb_id")
                data[opponentId]?.also {
                    log("Opponent player disconnection called for ${it.color} ${it.id}")
                    // During play, only an opponent who has already won is reported through
                    // playerDropped.
                    if (it.hasWon) {
                        manager?.run {
                            playerDropped(it.id)
                        }
                    }
                }
            }
        }
    }

    override fun socketMatchAlreadyStarted() {
        runOnUiThread {
            informUserAndExit(
                "Match Started",
                "The match has already started, please try again with new match."
            )
        }
    }

    /**
     * A full room is shown to the user the same way as an already started match.
     */
    override fun socketMatchRoomFull() {
        runOnUiThread {
            informUserAndExit(
                "Match Started",
                "The match has already started, please try again with new match."
            )
        }
    }

    override fun socketMatchNotFound() {
        runOnUiThread {
            informUserAndExit(
                "Match Not Found",
                "The match is not found in the server, please try again with proper room number."
            )
        }
    }

    override fun socketMatchNotEnoughData() {
        runOnUiThread {
            informUserAndExit(
                "Match Not Found",
                "The match is not found in the server, please try again with proper room number."
            )
        }
    }

    /**
     * Reorders the lounge into the fixed colour order green, red, blue, yellow from the start
     * message. Ids that match no lounge player are dropped, so the list can shrink below four.
     */
    override fun socketMatchStartReceived(messageObject: JSONObject) {
        runOnUiThread {
            if (status.isLounge()) {
                val loungeOrder: MutableList<LoungePlayer> = ArrayList()
                for (key in arrayOf(
                    "green_player_id",
                    "red_player_id",
                    "blue_player_id",
                    "yellow_player_id"
                )) {
                    var player: LoungePlayer? = null
                    val playerMDBId = messageObject.getString(key)
                    for (p in loungePlayers) {
                        // An empty id never matches, even a player whose own id is empty.
                        if (playerMDBId.isNotEmpty() && p.id == playerMDBId) {
                            player = p
                            break
                        }
                    }
                    if (player != null) loungeOrder.add(player)
                }
                loungePlayers.clear()
                loungePlayers.addAll(loungeOrder)
                val playerPosition = loungePlayers.indexOfFirst { it.id == DOPlayer.mdbId }
                // In a two-player match, seat 0 plays Green and the other seat plays Blue.
                // Otherwise the seat index maps through CoinType.of, and if that gives null (for
                // example, -1 when this device's id is absent), no match starts.
                if (loungePlayers.size == 2) {
                    val devicePlayer = if (playerPosition == 0) CoinType.Green else CoinType.Blue
                    startMatch(devicePlayer, CoinType.Green)
                } else {
                    val devicePlayer = CoinType.of(playerPosition)
                    if (devicePlayer != null) {
                        startMatch(devicePlayer, CoinType.Green)
                    }
                }
            }
        }
    }

    override fun socketDiceRolledReceived(messageObject: JSONObject) {
        syncMessageReceived(messageObject)
    }

    override fun socketCoinChosenReceived(messageObject: JSONObject) {
        syncMessageReceived(messageObject)
    }

    override fun socketCoinRetiredReceived(messageObject: JSONObject) {
        syncMessageReceived(messageObject)
    }

    override fun socketChatMessageReceived(messageObject: JSONObject) {
        runOnUiThread {
            handleAsync(messageObject, true)
        }
    }

    override fun socketChatStatusReceived(messageObject: JSONObject) {
        runOnUiThread {
            handleAsync(messageObject, false)
        }
    }

    override fun socketEmojiReceived(messageObject: JSONObject) {
        runOnUiThread {
            handleAsync(messageObject, true)
        }
    }

    override fun socketEmoticonReceived(messageObject: JSONObject) {
        runOnUiThread {
            handleAsync(messageObject, true)
        }
    }

    /**
     * Received messages run with publish off and refresh on. Unparseable ones are skipped, but the
     * bot response still fires when respondBot is set.
     */
    private fun handleAsync(message: JSONObject, respondBot: Boolean) {
        val msg = Message.parseJSON(message)
        if (msg != null) {
            msg.publish = false
            msg.refresh = true
            execute(msg)
        }
        if (respondBot) {
            handleBotResponse(MatchEvent.PlayerAsyncEvent)
        }
    }

    override fun socketMatchExitReceived(playerId: String) {
        runOnUiThread {
            data[playerId]?.also {
                // Only private matches report the exit to the manager. Both kinds drop the
                // opponent locally.
                if (match == Match.Private) {
                    manager?.run {
                        playerDropped(playerId)
                    }
                }
                opponentDropped(it)
            }
        }
    }

    override fun socketMatchRejoinedReceived(playerId: String) {
        runOnUiThread {
            log("Player $playerId has rejoined the match..")
        }
    }

    override fun socketMatchSyncedReceived(playerId: String) {
        log("Player $playerId has synced the match..")
        //Do this only when status is playing
        if (status.isStarted()) {
            data[playerId]?.also {
                // Only a player marked Connecting is restored. Its pending reconnect timeout is
                // cancelled before it is marked playing again.
                if (it.onlineStatus == OnlinePlayerStatus.Connecting) {
                    oppoReconnectRunnable?.also { runnable ->
                        oppoReconnectTimer.removeCallbacks(runnable)
                    }
                    it.onlineType = OnlinePlayerType.PlayerOpponent
                    it.onlineStatus = OnlinePlayerStatus.Playing
                }
            }
        }
    }

    override fun socketSyncMessageAcknowledged(playerId: String, messageId: Int) {
        runOnUiThread {
            // Records the latest acknowledged id, whatever its order, and clears that entry from
            // the queue.
            lastAckSyncMessageId = messageId
            outboundQueue.remove(messageId)
            // The 30 count is kicked only after the turn has moved on and every queued sync
            // message has been acknowledged.
            if (hasMovedToNextDevice && outboundQueue.isEmpty()) kickCounter(30, true)
        }
    }

    enum class PublicMatchType(val value: Int = 0) {
        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            /**
             * Returns null for a value no type carries.
             */
            fun of(value: Int): SocketGameActivity.PublicMatchType? {
                for (type in values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return null
            }
        }

    }

    enum class Match {
        Offline, Public, Private, Bots;

        fun isOffline() = this == Offline

        /**
         * Every mode except Offline counts as online, including Bots.
         */
        fun isOnline() = isOffline().not()

        fun isBots() = this == Bots
    }

}
