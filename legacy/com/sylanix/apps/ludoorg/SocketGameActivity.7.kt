package com.sylanix.apps.ludoorg

import android.os.Handler
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SocketGameActivity : GameActivity(), SocketListener {

    enum class Match {
        Offline, Public, Private, Bots;

        fun isOffline() = this == Offline

        /**
         * Every match type other than Offline, including Bots, counts as online.
         */
        fun isOnline() = !isOffline()

        fun isBots() = this == Bots

    }

    enum class Status {
        PlayersJoining, GameRunning, NetworkConnecting, MatchSyncing, GameOver;

        fun isSyncing() = this == MatchSyncing

        fun isLounge() = this == PlayersJoining

        fun isReconnecting() = this == NetworkConnecting

        fun isStarted() = this == GameRunning

        fun isOver() = this == GameOver

    }

    lateinit var match: Match
    var manager: SocketManager? = null

    private var counterNotUpdatingUI = false

    var status: Status = Status.PlayersJoining

    var timedOut = false
    private var counting = false
    private var count = 0
    private var syncMessageId: Int = 0

    var hostPlayer = CoinType.Green

    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    /**
     * Incoming messages keyed by sync id. Ids below the current syncMessageId are removed on each
     * run.
     */
    private val inboundQueue = LinkedHashMap<Int, Message>()
    private val outboundQueue = LinkedHashMap<Int, Message>()

    private var phase = CounterPhase.Phase1
    private enum class CounterPhase { Phase1, Phase2, Phase3 }

    private fun autoSyncActionBody() {
        // On a dice roll the bot response is produced before the sync message is built.
        if (currentSyncAction == Action.RollDice) {
            handleBotResponse(MatchEvent.Random, cPlayer)
        }
        val message = generateSyncMessage()
        message?.apply {
            setPlayer(data[this@SocketGameActivity.devicePlayer], this@SocketGameActivity.cPlayer)
            // Publish only when the socket is connected. Refresh locally on the device player's
            // turn, or whenever the message is not published, so offline play still advances.
            publish = manager?.connected ?: false
            refresh = isDevicePlayerTurn() || !publish
        }
        message?.let { execute(it) }
    }

    private fun autoSyncWithHttpCheck(httpCallRequired: Ref.BooleanRef) {
        if (httpCallRequired.element) {
            // Each call starts a new attempt count, and makeHttpCall increments it before sending,
            // so the first send counts as 1.
            val httpAttempts = Ref.IntRef()
            makeHttpCall(httpAttempts)
        } else {
            handleAutoSyncAction(this)
        }
    }

    private fun makeHttpCall(httpAttempts: Ref.IntRef) {
        this@SocketGameActivity.runOnUiThread {
            httpAttempts.element++
            manager?.sendBotsEvents(
                BotEvents.of(this@SocketGameActivity.currentSyncAction),
                callback = HttpAttemptCallback(this, httpAttempts),
            )
        }
    }

    private fun executeInboundQueue() {
        // Drop stale messages older than the current sync id
        inboundQueue.keys.filter { it < syncMessageId }.forEach { inboundQueue.remove(it) }

        // Nothing runs until the game has started, so messages received earlier stay queued under
        // their id.
        if (status.isStarted()) {
            // execute sync messages in sequence as and when they are received.
            val message = inboundQueue.remove(syncMessageId)
            message?.let {
                it.execute(false, true)

                val sender = data[it.senderId]
                sender?.let { player ->
                    if (it.timedOut) {
                        // The lives array is indexed by color.value and is built in Green, Red,
                        // Blue, Yellow order at publish time.
                        player.totalLivesLeft = it.lives[player.color.value]
                        screen?.playerLifeLost(player, player.totalLivesLeft)
                    }
                    screen?.playerReconnected(player, player.totalLivesLeft)
                }

                // The host is taken from a message only after Phase1.
                if (phase != CounterPhase.Phase1) {
                    it.hostPlayer?.let { host -> hostPlayer = host }
                }

                execute(it)
            }
        }
    }

    private fun execute(message: Message) {
        this@SocketGameActivity.runOnUiThread {
            log("Executing message: ${message.id} with publishing: ${message.publish}, refreshing: ${message.refresh}")

            // Messages are ignored while players are still joining.
            val readyToStart = status != Status.PlayersJoining
            if (readyToStart) {
                val isOffline = this@SocketGameActivity.match.isOffline()
                if (!isOffline) {
                    this@SocketGameActivity.counterNotUpdatingUI = false
                }

                if (message.publish) {
                    // Sync message
                    if (!message.action.isAsync()) {
                        if (message.action == Action.RollDice) {
                            // Dice throw
                            message.startPointX *= this@SocketGameActivity.widthRatio
                            message.endPointX *= this@SocketGameActivity.widthRatio
                            message.startPointY *= this@SocketGameActivity.heightRatio
                            message.endPointY *= this@SocketGameActivity.heightRatio
                        }
                        // The sync message carries a snapshot of timer, lives, host, turn, dice
                        // and coin positions, so a receiver can check its state against it.
                        message.timedOut = this@SocketGameActivity.timedOut
                        message.count = this@SocketGameActivity.count
                        message.lives = arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow)
                            .map { this@SocketGameActivity.data[it].totalLivesLeft }.toTypedArray()
                        message.hostPlayer = hostPlayer
                        message.whosTurn = this@SocketGameActivity.cPlayer.color
                        message.lastDiceResult = this@SocketGameActivity.diceResult
                        message.lastCoinPosition = this@SocketGameActivity.lastUpdatedCoinPosition
                        message.positions = getPositions(this@SocketGameActivity.data)

                        // Add sync action messages to outboundQueue
                        outboundQueue[syncMessageId] = message
                    }

                    // Publish the message via the socket
                    manager?.takeIf { it.connected }?.apply {
                        log("Publishing sync message: ${message.id} for ${message.action}")
                        publish(message, PublishCallback(this@SocketGameActivity))
                    }
                }

                // Restart the turn counter in private matches when the current player acts
                val senderColor = message.senderColor
                senderColor?.let {
                    if (status.isStarted() && counting) {
                        if (match == Match.Private &&
                            cPlayer.color == it &&
                            message.canKickCounterForAsyncMessage
                        ) {
                            // In private matches a qualifying message from the player whose turn
                            // it is restarts the turn counter at 30.
                            kickCounter(30)
                        }
                    }
                }

                // Start the action from here itself
                if (message.refresh) {
                    when (message.action) {
                        Action.RollDice -> {
                            // While paused the result is applied to the data directly and the
                            // screen redraws later instead of animating.
                            if (this@SocketGameActivity.devicePaused) {
                                this@SocketGameActivity.diceResult = message.diceResult
                                this@SocketGameActivity.data.diceRolled(message.diceResult)
                                this@SocketGameActivity.refreshScreen = true
                            } else {
                                this@SocketGameActivity.screen?.rollDice(
                                    message.diceResult,
                                    message.startPointX / this@SocketGameActivity.widthRatio,
                                    message.startPointY / this@SocketGameActivity.heightRatio,
                                    message.endPointX / this@SocketGameActivity.widthRatio,
                                    message.endPointY / this@SocketGameActivity.heightRatio,
                                )
                            }
                        }
                        Action.ChooseCoin -> {
                            // If there is no coin at that position the rest of the block is
                            // skipped.
                            val chooseCoin = this@SocketGameActivity.cPlayer.getCoin(message.coinPosition) ?: return@runOnUiThread
                            this@SocketGameActivity.screen?.hideCoinIndicators()
                            this@SocketGameActivity.data.coinChosen(chooseCoin.index, this@SocketGameActivity.diceResult)
                        }
                        Action.RetireCoin -> {
                            if (this@SocketGameActivity.devicePaused) {
                                // A remote retire decision closes the local dialog if it is still
                                // showing while paused.
                                if (this@SocketGameActivity.askRetireCoinsDialog?.isShowing == true) {
                                    this@SocketGameActivity.askRetireCoinsDialog?.dismiss()
                                }
                            }
                            val retireCoins = this@SocketGameActivity.coinChoices ?: return@runOnUiThread
                            this@SocketGameActivity.data.coinRetired(message.hasRetired, this@SocketGameActivity.diceResult, retireCoins)
                        }
                        Action.Emoticon -> {
                            val emoticon = message.emoticon ?: return@runOnUiThread
                            val emoticonSender = message.senderColor ?: return@runOnUiThread
                            this@SocketGameActivity.data[emoticonSender].emoticon = emoticon

                            this@SocketGameActivity.screen?.setEmoticon(this@SocketGameActivity.data[emoticonSender], emoticon) ?: return@runOnUiThread
                        }
                        Action.Emoji -> {
                            // Without the emoji files the user is asked to download them instead
                            // of being shown the emoji.
                            if (BoardData.emojiFilesExist) {
                                val emoji = message.emoji ?: return@runOnUiThread
                                val emojiSender = message.senderColor ?: return@runOnUiThread
                                val recipients = message.recipients ?: return@runOnUiThread

                                this@SocketGameActivity.screen?.showEmoji(
                                    emoji,
                                    this@SocketGameActivity.data[emojiSender],
                                    recipients.map { that -> this@SocketGameActivity.data[that] },
                                ) ?: return@runOnUiThread
                            } else {
                                askToDownloadEmojis()
                            }
                        }
                        Action.ChatStatus -> {
                            val chatter = message.senderColor ?: return@runOnUiThread
                            val isChatting = message.chatStatus ?: return@runOnUiThread

                            updateChatStatus(this@SocketGameActivity.data[chatter], isChatting)
                        }
                        Action.Chat -> {
                            // Getting recipients of the message
                            val recipients = message.recipients ?: return@runOnUiThread
                            // Chat is shown only if the device player is among the recipients.
                            // Receiving it also clears the sender's chatting status.
                            if (recipients.contains(devicePlayer)) {
                                val chatter = message.senderColor ?: return@runOnUiThread
                                val chatMessage = message.chatMessage ?: return@runOnUiThread

                                updateChatStatus(this@SocketGameActivity.data[chatter], false)
                                updateOnlineChatMessage(this@SocketGameActivity.data[chatter], false, chatMessage)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    private fun syncMessageReceived(messageObject: JSONObject) {
        this@SocketGameActivity.runOnUiThread {
            // Messages that arrive during a match sync are dropped, not queued.
            if (!status.isSyncing()) {
                val message = Message.parseJSON(messageObject)
                message?.let {
                    it.senderColor?.let { sender ->
                        // if sender has already sent the message, then that means he's not on connecting.
                        if (it.id == this@SocketGameActivity.syncMessageId && this@SocketGameActivity.data[sender].isConnecting()) {
                            log("Player has marked connecting, removing the mark..")
                            this@SocketGameActivity.socketMatchSyncedReceived(it.senderId)
                        }
                    }

                    this@SocketGameActivity.let { host ->
                        // If message sender is the current host and have the current action.
                        // Else, trigger a sync, as the current action in the devices is stuck wrong!!
                        if (
                            host.hostPlayer == it.senderColor &&
                            it.id == host.syncMessageId
                        ) {
                            if (
                                host.currentSyncAction == it.action &&
                                this.data.whoIsTurn == it.whosTurn &&
                                !data.isNotMatched(it.positions)
                            ) {
                                log("Match is in sync")
                                inboundQueue[it.id] = it
                                executeInboundQueue()
                            } else {
                                log("Match is not in sync")
                                this@SocketGameActivity.syncMatch(it, 0)
                            }
                        } else {
                            // Messages from other senders, or with other ids, are queued without
                            // the state check.
                            inboundQueue[it.id] = it
                            executeInboundQueue()
                        }
                    }
                }
            }
        }
    }

    fun opponentTimedOut(player: PlayerData) {
        log("opponentTimedOut called for ${player.color} player..")
        // Repeated timeouts for a player already marked connecting do nothing, so the host switch
        // and timer run once.
        if (player.onlineStatus != OnlinePlayerStatus.Connecting) {
            // If the timed-out player was host, the host is switched before that player is marked
            // connecting.
            if (this.hostPlayer == player.color) {
                log("Switching host as player marked for reconnection")
                switchHost(publish = true)
            }

            player.onlineStatus = OnlinePlayerStatus.Connecting
            // Any pending drop runnable is cancelled before a new one is posted.
            oppoReconnectRunnable?.let { oppoReconnectTimer.removeCallbacks(it) }

            oppoReconnectRunnable = Runnable {
                log("oppoReconnectTimer timed out, checking disconnected player online status: ${player.onlineStatus} for player: ${player.color}")
                // The player is dropped only if still marked connecting when the timer fires.
                if (player.onlineStatus == OnlinePlayerStatus.Connecting) {
                    log("Dropping opponent player with status ${player.onlineStatus}")
                    screen?.playerReconnected(player, player.totalLivesLeft)
                    opponentDropped(player)
                }
            }
            // Get the opponent back in 1 minute or else, drop the opponent
            oppoReconnectTimer.postDelayed(oppoReconnectRunnable!!, 1000 * 60 * 1L)
        }
    }

    private fun switchHostUpdateHost(publish: Boolean, newHost: CoinType) {
        hostPlayer = newHost
        switchBotsToSelfDevice()
        log("Switching host player to $hostPlayer")

        // Only the device that is now hosting announces the new host, and only when publish is
        // true.
        if (isHosting() && publish) {
            manager?.publishHostUpdatedEvent(this.hostPlayer)
        }
    }

    var type = PublicMatchType.Type3

}
