package com.sylanix.apps.ludoorg

import android.util.Log
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import kotlin.math.roundToInt

class PusherMatchActivity: MatchActivity(), PusherListener {

    enum class Status {
        Lounge, Started, Over;

        fun isPlaying() = this == Started
    }

    enum class Mode {
        Private, Public, Bots;

        fun isBotsMatch() = this == Bots

        fun isPublicMatch() = this == Public

        fun isPrivateMatch() = this == Private
    }

    enum class PusherStatus {
        Connected, Connecting, Buffer, Disconnected;

        fun isReconnecting(): Boolean {
            return this == Connecting || this == Buffer
        }
    }

    lateinit var type: Type
    var status = Status.Lounge
    lateinit var mode: Mode

    lateinit var manager: PusherManager
    var roomNo: Int = 0
    /**
     * These maps are keyed by sync message id.
     */
    val inboundQueue = mutableMapOf<Int, SyncMessage>()
    val outboundQueue = mutableMapOf<Int, SyncMessage>()
    var syncMessageId = 0
    private val outboundPendingQueue = mutableMapOf<Int, SyncMessage>()
    var currentMessage: SyncMessage? = null
    var matchSyncingInProgress = false

    private lateinit var rejoinDialog: MessageDialog
    var pusherStatus = PusherStatus.Disconnected
    var countAtNetworkFailure = 0
    var networkFailureTime = 0L
    var networkFailurePlayerTurn: CoinType? = null
    var checkingNetwork = false
    var networkAvailable = false
    private var playerConnectedAttempts = 0

    var count = 0
    var presetKickerTime = 0

    fun publishEmoticonEvent(player: PlayerData, emoticon: Emoticon) {
        runOnUiThread(PublishEmoticonEvent(this, player, emoticon))
    }

    fun publishEmojiEvent(player: PlayerData, emoji: Emoji, opponents: List<PlayerData>) {
        // Emoji, chat and chat status are not published in a bots match. Emoticon events are
        // always published.
        if (mode.isBotsMatch()) return
        runOnUiThread(PublishEmojiEvent(this, opponents, emoji, player))
    }

    fun publishChatMessage(player: PlayerData, recipients: List<CoinType>, message: String) {
        if (mode.isBotsMatch()) return
        runOnUiThread(PublishChatMessage(this, player, message, recipients))
    }

    fun publishChatStatus(player: PlayerData, chatting: Boolean) {
        if (mode.isBotsMatch()) return
        runOnUiThread(PublishChatStatus(this, player, chatting))
    }

    fun handleSelfPlayerReconnecting(playerTurn: CoinType, countToFailure: Int) {
        runOnUiThread(object : Runnable {

            override fun run() {
                // The isShowing check keeps a second reconnect loop from starting while one is
                // already running.
                if (!isFinishing && !rejoinDialog.isShowing) {
                    Log.d("WHILOGS", "Showing rejoin dialog..")
                    networkFailurePlayerTurn = playerTurn
                    networkFailureTime = System.currentTimeMillis()
                    countAtNetworkFailure = countToFailure
                    // The counter is frozen, and the count and time at failure are saved so that
                    // elapsed time can be added back on rejoin.
                    stopCounter()
                    rejoinDialog.show()
                    rejoinDialog.setDialog("Poor Internet Connection", "Attempting to reconnect - 60 secs")
                    rejoinDialog.hideCloseButton()
                    checkingNetwork = false
                    networkAvailable = false
                    playerConnectedAttempts = 0
                    if (mode.isBotsMatch()) {
                        attemptConnectingForBotsMatch(60, 0)
                    } else {
                        // Connecting must be set before polling starts, because selfPlayerRejoined
                        // acts only while the status is reconnecting.
                        pusherStatus = PusherStatus.Connecting
                        attemptConnecting(54, 0)
                    }
                }
            }
        })
    }

    /**
     * Polls once per second and counts down the seconds on the dialog. After totalAttempts tries
     * it gives up and offers an offline match.
     */
    private fun attemptConnecting(totalAttempts: Int, attempts: Int) {
        if (attempts >= totalAttempts) {
            dismissDialogs()
            if (status == Status.Started) {
                val player = data[devicePlayer]
                screen?.playerReconnected(player, player.totalLivesLeft)
            }
            turnOffTimerAndDisconnect()
            askForOfflineMatch("Network Problem", "Sorry, we are unable to join the match, do you want to continue the match with Android or exit?")
        } else {
            rejoinDialog.setMessage("Attempting to reconnect - ${totalAttempts - attempts} secs")
            val currentAttempt = attempts + 1
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (networkAvailable) {
                        networkConnected()
                        // The network is back but the manager is not connected yet, so the manager
                        // is told and the poll goes on.
                        if (manager.connected) {
                            checkingNetwork = false
                            networkAvailable = false
                            selfPlayerRejoined()
                        }  else {
                            manager.networkAvailable()
                            attemptConnecting(totalAttempts, currentAttempt)
                        }
                    } else {
                        // The check runs on another thread. Its result is read on a later tick,
                        // and the flag stops a second thread from starting.
                        if (!checkingNetwork) checkNetwork()
                        attemptConnecting(totalAttempts, currentAttempt)
                    }
                }
            }, 1000L)
        }
    }

    /**
     * Applies queued inbound messages in id order, starting at syncMessageId and stopping at the
     * first gap. queueClear is checked before the message is applied, so only the last message in
     * an unbroken run redraws the screen.
     */
    fun runSilentExecution() {
        while(true) {
            val message = inboundQueue.remove(syncMessageId)
            val queueClear = !inboundQueue.containsKey(syncMessageId + 1)
            message ?: return
            // the last queued message is applied without a listener, earlier ones advance the sync id
            val listener = if (!queueClear) object : GameDataShortListener {
                override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
                    currentSyncAction = SyncAction.RollDice
                    diceResult = message.diceResult
                    syncMessageId += 1
                }

                override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
                    currentSyncAction = SyncAction.ChooseCoin
                    coinChoices = coins
                    syncMessageId += 1
                }

                override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
                    currentSyncAction = SyncAction.RetireCoin
                    coinChoices = coins
                    syncMessageId += 1
                }

                override fun gameOver() {
                    // A game over sets the sync id to -1, so the next lookup in the loop uses key
                    // -1 rather than the next message.
                    syncMessageId = -1
                    gameOver()
                }

                override fun coinUpdated() {
                    data.coinMoved()
                }
            } else null
            if (queueClear) screen?.refresh(diceResult)
            when (currentSyncAction) {
                SyncAction.RollDice -> {
                    diceResult = message.diceResult
                    data.diceRolled(message.diceResult, listener)
                }

                SyncAction.ChooseCoin -> {
                    // If no coin sits at the given position, the message is still removed from the
                    // queue but nothing is moved.
                    val coin = cPlayer.getCoin(message.coinPosition)
                    if (coin != null) {
                        screen?.hideCoinIndicators()
                        data.coinChosen(coin.index, diceResult, listener)
                    }
                }

                SyncAction.RetireCoin -> {
                    coinChoices?.let {
                        data.coinRetired(message.hasRetired, diceResult, it, listener)
                    }
                }

                else -> {}
            }
        }
    }

    private fun selfPlayerRejoined() {
        val updatePlayers = UpdatePlayers()
        val syncMatch = SyncMatch(updatePlayers)
        if (pusherStatus.isReconnecting()) {
            // The status before rejoining is kept so the branches below can tell Buffer apart from
            // Connecting after it is reset to Connected.
            val joinedStatus = pusherStatus
            pusherStatus = PusherStatus.Connected
            manager.publishMatchRejoinedEvent()
            Log.d("WHILOGS", "Publishing match rejoined event..")
            networkFailurePlayerTurn?.let {
                // If an opponent device held the turn at failure, the missed moves are fetched
                // from the cache starting one id before the current sync id.
                if (data[it].onlineType.isOpponentDevice) {
                    matchSyncingInProgress = true
                    manager.fetchCacheMessages(roomNo, syncMessageId - 1) { messages, latestId ->
                        matchSyncingInProgress = false
                        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                        dismissDialogs()
                        if (messages != null) {
                            if (messages.length() > 0) {
                                // Adds up the count field of each parsed message, starting from 1.
                                // For example, counts of 3 and 4 give 8.
                                var latestMessageId = 1
                                for (i in 0 until  messages.length()) {
                                    val messageJson = messages.getJSONObject(i)
                                    val message = SyncMessage.parseJSON(messageJson)
                                    if (message != null) {
                                        inboundQueue[message.id] = message
                                        latestMessageId += message.count
                                    }
                                }
                                if (joinedStatus == PusherStatus.Buffer) executeInboundPusherMessage()
                                else {
                                    // Seconds since the failure, added to the counter value saved
                                    // then. For example, a count of 5 at failure and 7.8 s elapsed
                                    // gives 5 + 7 = 12.
                                    val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                                    val countNow = countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                                    presetKickerTime = countNow - latestMessageId
                                    // The message with the highest id is looked up before
                                    // runSilentExecution removes entries, so updatePlayers still
                                    // receives it. It is null when no fetched message could be
                                    // parsed.
                                    inboundQueue.keys.max()?.let {
                                        inboundQueue[it]
                                    }.let {
                                        runSilentExecution()
                                        updatePlayers(it)
                                    }
                                }
                            } else {
                                // Nothing was missed. Only the Connecting path stopped the
                                // counter, so only it resumes with the elapsed time added.
                                if (joinedStatus == PusherStatus.Connecting) {
                                    val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                                    count = countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                                    resumeCounter()
                                }
                            }
                        } else {
                            selfPlayerDropped()
                        }
                    }
                } else {
                    // In Buffer state the counter was never stopped, so count is already current.
                    // Otherwise the elapsed time is added to the saved count.
                    val countNow = if (joinedStatus == PusherStatus.Buffer) count else {
                        val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                        countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                    }
                    Log.d("WHILOGS", "Rejoining countNow: $countNow")
                    // Counts 0..21 resume the turn. Counts 22..30 wait until 30 and then sync, so
                    // a count of 25 waits 5 s. Anything else syncs at once.
                    if (countNow in 0..21) {
                        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                        dismissDialogs()
                        if (outboundPendingQueue.isEmpty()) {
                            if (joinedStatus == PusherStatus.Connecting) {
                                count = countNow + 0
                                resumeCounter()
                            }
                            screen?.clockTicked(16 - count)
                        } else {
                            // Pending messages are re-pushed in ascending id order, then the
                            // counter is kicked to 30 and the pending map emptied.
                            val keys = outboundPendingQueue.keys.sorted()
                            keys.forEach { key ->
                                val message = outboundPendingQueue[key]!!
                                currentMessage = message
                                pushSyncMessage(message)
                            }
                            kickCounter(30)
                            outboundPendingQueue.clear()
                        }
                    } else if (countNow in 22..30) {
                        val waitTime = 30 - countNow
                        Log.d("WHILOGS", "Rejoining match syncing on and waiting for ${waitTime} secs..")
                        matchSyncingInProgress = true
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                syncMatch()
                            }
                        }, (30 - countNow) * 1000L)
                    } else {
                        Log.d("WHILOGS", "Rejoining match syncing on..")
                        syncMatch()
                    }
                }
            }
        }
    }

    /**
     * Rolls the board back to the oldest pending message: turn, coin positions and sync id. Both
     * outbound maps are then emptied. Does nothing when there are no pending messages.
     */
    fun revertPendingSyncActions() {
        if (!outboundPendingQueue.isEmpty()) {
            outboundPendingQueue.keys.min()?.let {
                outboundPendingQueue[it]
            }?.let {
                // The order must match the rows of positions: row 0 is Green, row 1 Red, row 2
                // Blue, row 3 Yellow, with four coins each.
                val players = arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow)
                CoinType.of(it.whosTurn)?.let { type ->
                    data.whoIsTurn = type
                }
                var index = 0
                for (player in players) {
                    for (c in 0..3) {
                        data[player].coins[c].position = it.positions[index][c]
                    }
                    index += 1
                }
                syncMessageId = it.id
                screen?.refresh(it.diceResult)
            }
            outboundPendingQueue.clear()
            outboundQueue.clear()
        }
    }

    fun attemptConnectingForBotsMatch(totalAttempts: Int, attempts: Int) {
        if (attempts >= totalAttempts) {
            dismissDialogs()
            if (status == Status.Started) {
                val player = data[devicePlayer]
                screen?.playerReconnected(player, player.totalLivesLeft)
            }
            turnOffTimerAndDisconnect()
            askForOfflineMatch("Network Problem", "Sorry, we are unable to join the match, do you want to continue the match with Android or exit?")
        } else {
            stopCounter()
            rejoinDialog.setMessage("Attempting to reconnect - ${totalAttempts - attempts} secs")
            handler.postDelayed(BotsMatchReconnect(attempts + 1, totalAttempts), 1000L)
        }
    }

    fun selfPlayerRejoinedForBotsMatch(attempts: Int) {
        runOnUiThread(SelfPlayerRejoinedForBotsMatch(attempts))
    }

    fun checkNetwork() {
        checkingNetwork = true
        Thread(object : Runnable {
            override fun run() {
                // The flag is cleared before networkAvailable is written, so a poll in between can
                // start another check.
                checkingNetwork = false
                networkAvailable = app.isNetworkAvailable()
            }
        }).start()
    }

    /**
     * Runs on the UI thread after each one-second delay. Retries from here count against a limit
     * of 54, while the first call passed 60.
     */
    private inner class SelfPlayerRejoinedForBotsMatch(val attempts: Int): Runnable {
        override fun run() {
            if (networkAvailable) {
                networkConnected()
                selfPlayerRejoined()
            } else {
                if (!checkingNetwork) checkNetwork()
                attemptConnectingForBotsMatch(54, attempts)
            }
        }
    }

    private inner class BotsMatchReconnect(val attempt: Int, val totalAttempts: Int) : Runnable {
        override fun run() {
            selfPlayerRejoinedForBotsMatch(attempt)
        }
    }
}
