package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import java.util.Date

class SocketGameActivity : GameActivity(), SocketListener {

    enum class Match {
        Offline, Public, Private, Bots;

        /**
         * Bots counts as online, because every value except Offline is online.
         */
        fun isOnline(): Boolean {
            return !isOffline()
        }

        fun isOffline(): Boolean {
            return this == Offline
        }

        fun isBots(): Boolean {
            return this == Bots
        }
    }

    enum class Status {
        PlayersJoining, GameRunning, NetworkConnecting, MatchSyncing, GameOver;

        fun isLounge(): Boolean {
            return this == PlayersJoining
        }

        fun isStarted(): Boolean {
            return this == GameRunning
        }

        fun isReconnecting(): Boolean {
            return this == NetworkConnecting
        }

        fun isSyncing(): Boolean {
            return this == MatchSyncing
        }

        fun isOver(): Boolean {
            return this == GameOver
        }
    }

    internal lateinit var match: Match
    private lateinit var rejoinDialog: MessageDialog
    private lateinit var matchSyncDialog: MessageDialog
    internal var totalPlayersRequired = 0
    internal var status = Status.PlayersJoining
    internal var hostPlayer = CoinType.Green
    internal var timedOut = false

    internal var lounge: LoungeDialog? = null
    internal var manager: SocketManager? = null

    private var autoPlay = false
    private var syncMessageId = 0
    private var lastAckSyncMessageId = 0
    private val autoPlayDelay = 0L
    /**
     * Unsent messages keyed by sync message id, pushed after a reconnect.
     */
    private val outboundQueue = mutableMapOf<Int, Message>()

    private var count = 0
    private var isSelfTurnWhenDisconnected = false
    private var timeSinceDisconnected = Date()
    private var countWhenDisconnected = 0

    /**
     * Socket callbacks hop to the UI thread, so all status changes happen there.
     */
    override fun socketClientDisconnected() {
        runOnUiThread {
            log("socketClientDisconnected called..")
            when (this.status) {
                Status.GameRunning -> {
                    this.isSelfTurnWhenDisconnected = this.isDevicePlayerTurn()
                    this.timeSinceDisconnected = Date()
                    this.countWhenDisconnected = this.count
                    // Must be set before the delayed check and before any reconnect callback,
                    // since both branch on isReconnecting.
                    this.status = Status.NetworkConnecting
                    this.screen?.playerConnecting(this.data[this.devicePlayer])
                    // Checked 6s later. If socketClientConnected has already restored GameRunning,
                    // no dialog appears, and the reconnect takes the short path there.
                    this.handler.postDelayed({
                        if (this.status.isReconnecting()) {
                            if (!this.rejoinDialog.isShowing) {
                                this.rejoinDialog = MessageDialog.show(
                                    supportFragmentManager,
                                    if (isDevicePlayerTurn()) "Rejoin with Network" else "Waiting for reconnection",
                                    "Opponent is trying to reconnect with the network..\n\n" +
                                            "However, if it is not completed within the next 13s, " +
                                            "the player will be removed from this match."
                                ) { dialog, which, value ->
                                    if (which == MessageDialog.BUTTON_POSITIVE) {
                                        dialog.dismiss()
                                        this.informUserAndExit(
                                            "Waiting for self reconnection",
                                            "Waiting for self to reconnect with the network..<br><br>" +
                                                    "However, if it is not completed within the next 30s, the match will be over."
                                        )
                                        return@show true
                                    }

                                    return@show false

                                }
                            }
                        }
                    }, 6000L)

                }
                // A drop before the match starts ends the session. There is no reconnect attempt.
                Status.PlayersJoining -> {
                    this.manager?.disconnect()
                    this.lounge?.dismiss()
                    informUserAndExit(
                        "Network Issue",
                        "You have not connected to the network, please check your network and try again."
                    )
                }
                else -> {
                    // Do Nothing
                }
            }
        }
    }

    override fun socketClientReconnecting() {
        runOnUiThread {
            log("socketClientReconnecting called..")
        }
    }

    override fun socketClientConnected() {
        runOnUiThread {
            if (this.status.isReconnecting()) {
                log("Self device player reconnected at ${this.count}")
                this.status = Status.GameRunning
                // Seconds offline are added to the count held at disconnection, so it approximates
                // where the turn counter would be now. For example, a count of 10 plus 15s offline
                // gives 25, which goes to the sync branch.
                val disconnectedCount =
                    this.countWhenDisconnected + diffInSecs(this.timeSinceDisconnected, Date())
                val devicePlayer = this.data[this.devicePlayer]
                this.screen?.playerReconnected(devicePlayer, devicePlayer.totalLivesLeft)

                // Resumes from the first sync message after the last acknowledged one. The same id
                // is reused on every retry below, even though the retry log prints the current
                // lastAckSyncMessageId + 1.
                val messageId = this.lastAckSyncMessageId + 1

                // The dialog is only shown if the 6s check after disconnection found the status
                // still reconnecting. Showing means the device was offline for more than about 6s.
                if (this.rejoinDialog.isShowing) {
                    log(">6s Dialog was shown, dismissing it now")
                    this.rejoinDialog.dismiss()

                    when {
                        !this.isSelfTurnWhenDisconnected -> {
                            log("Opponent device turn - pulling messages with refreshing screen")
                            this.showMatchSyncDialog()
                            this.pullPendingMessages(messageId, true, true)
                        }
                        else -> {
                            log("Self device turn with count: ${this.count}")
                            when {
                                // Beyond 22 the turn cannot be recovered locally. With one life or
                                // fewer left, the player is offered the offline match instead of a
                                // resync.
                                disconnectedCount > 22 -> {
                                    log("Count > 22")
                                    if (this.data[this.devicePlayer].totalLivesLeft <= 1) {
                                        log("One life left, better to drop from the match")
                                        askForOfflineMatch(
                                            "Lost all lives",
                                            "You have lost all the lives, do you want to continue the match with Android or exit?"
                                        )
                                    } else {
                                        log("More lives left, start syncing the match")

                                        this.showMatchSyncDialog()
                                        // Captured by the local function below, so the count
                                        // persists across the delayed retries.
                                        var totalCalls = 0
                                        // Set before the first pull so the delayed isSyncing check
                                        // lets retries run. Retrying stops once the status leaves
                                        // MatchSyncing.
                                        this.status = Status.MatchSyncing

                                        // pulls again every 3s while still syncing, at most 10 times
                                        fun startSyncingMatch(messageId: Int) {
                                            totalCalls += 1
                                            log("Pulling pending messages with ID: ${this.lastAckSyncMessageId + 1} for $totalCalls times with Status: $status and Dialog: ${matchSyncDialog.isShowing}..")
                                            pullPendingMessages(messageId, true, false)
                                            this.handler.postDelayed({
                                                if (this.status.isSyncing() && totalCalls < 10) {
                                                    log("Still syncing..")
                                                    startSyncingMatch(messageId)
                                                }
                                            }, 3000L)
                                        }

                                        startSyncingMatch(messageId)
                                    }
                                }
                                else -> {
                                    log("Count < 22")
                                    when {
                                        // Moves made while offline are sent before any timeout
                                        // handling. A non-empty queue skips the life penalty.
                                        this.outboundQueue.isNotEmpty() -> {
                                            log("Outbound Queue is not empty, hence pushing pending messages..")
                                            this.pushPendingMessages()
                                        }
                                        else -> {
                                            // A count of 16 or more on the device's own turn means
                                            // the turn ran out while offline. This costs the
                                            // current player one life.
                                            this.timedOut = this.count >= 16

                                            if (this.timedOut) {
                                                this.cPlayer.totalLivesLeft -= 1
                                                this.screen?.setPlayerLives(
                                                    this.cPlayer,
                                                    this.cPlayer.totalLivesLeft
                                                )
                                            }

                                            log("Outbound Queue is empty with timeout: ${this.timedOut}")
                                            // Only the host drives auto players. A guest's device
                                            // acts here only when its own turn timed out.
                                            if (this.isHosting() && this.cPlayer.isOnlinePlayerAuto()) {
                                                log("Auto / Bot turn, hence auto sync action")
                                                this.handleAutoSyncAction()
                                            } else {
                                                log("Self device player turn")
                                                if (this.count >= 16) {
                                                    log("Timed-out, hence auto sync action")
                                                    this.handleAutoSyncAction()
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    log("With in 6s, so no dialog displayed")
                    when {
                        this.isSelfTurnWhenDisconnected -> {
                            log("Self Device Turn - Pushing messages if any")
                            this.pushPendingMessages()
                        }
                        else -> {
                            log("Opponent Device Turn - Pulling messages with each operation step by step")
                            this.pullPendingMessages(messageId, false, true)
                        }
                    }
                }
            }
        }
    }

    override fun coinUpdated(
        player: CoinType, coin: CoinData,
        positions: Array<Int?>, retiredCoins: MutableList<CoinData>?
    ) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        // While paused, the move is completed without animating, and the screen is flagged for
        // refresh.
        if (this.devicePaused) {
            this.refreshScreen = true
            this.handler.postDelayed({
                this.coinMoveCompleted(this.cPlayer, coin, positions)
            }, 500L)
        } else {
            this.handler.postDelayed({
                if (retiredCoins != null) {
                    // When the current player is the device's own bot, it reacts to capturing.
                    // Otherwise, each captured coin's owner that is a self bot reacts as the
                    // victim.
                    if (this.cPlayer.isOnlinePlayingSelfBot()) {
                        this.handleBotResponse(
                            MatchEvent.RetiringOppoCoins,
                            this.cPlayer
                        )
                    } else {
                        retiredCoins.forEach {
                            if (this.data[it.player].isOnlinePlayingSelfBot()) {
                                this.handleBotResponse(
                                    MatchEvent.OppoRetiringCoins,
                                    this.data[it.player],
                                    isOpponent = true
                                )
                            }
                        }
                    }
                    this.screen?.retireCoins(retiredCoins)
                } else {
                    // The bot reacts 500ms after the coin move animation starts.
                    this.handler.postDelayed({
                        this.handleBotResponse(
                            MatchEvent.CoinMovement,
                            this.data[player],
                            coin = coin
                        )
                    }, 500L)
                    this.screen?.moveCoin(this.data[player], coin, positions)
                }
            }, 100L)
        }
    }

    fun handleSyncAction(action: Action, player: CoinType?) {
        this.screen?.displayLog("$match, ${if (this.isHosting()) "Host" else "Guest"}, $action [${this.lastAckSyncMessageId}][${this.syncMessageId}]")

        // Incremented once per action, before the board updates. Sync pulls are numbered from
        // lastAckSyncMessageId against this counter.
        this.syncMessageId += 1
        log("Sync Message ID[${this.syncMessageId}] incremented for $action by ${this.data.currentPlayer}")

        this.displayBoard(action.boardInstruction(this.isDevicePlayerTurn(), this.cPlayer))

        if (this.cPlayer.isOnlinePlayerSelf()) {
            this.informDevicePlayerTurn()
            when {
                this.autoPlay -> {
                    this.handler.postDelayed({
                        this.handleAutoSyncAction()
                    }, autoPlayDelay)
                }
                action == Action.RollDice -> this.screen?.waitDiceRoll()
                // A null choice list returns from handleSyncAction without prompting.
                action == Action.RetireCoin && player != null -> {
                    askSelfPlayerForCoinRetire(
                        this.diceResult,
                        player,
                        this.getCoinChoices() ?: return
                    )
                }
            }
        } else {
            // Order matters. Host-driven auto players are handled first, then offline play, and
            // only online opponents consume the inbound queue.
            when {
                this.isHosting() && this.cPlayer.isOnlinePlayerAuto() -> {
                    this.handleAutoSyncAction()
                }
                match.isOffline() -> {
                    this.handleAutoSyncAction()
                }
                this.cPlayer.isOnlinePlayerOpponent() -> {
                    this.executeInboundQueue()
                }
            }
        }
    }

    override fun gameEventAcknowledged() {
        super.gameEventAcknowledged()
        // An acknowledged event clears the timeout flag and stops the turn counter.
        this.timedOut = false
        this.stopCounter()
    }

    override fun playerWon(player: CoinType) {
        super.playerWon(player)
        // The chat message is only posted for wins by other players.
        if (player != this.devicePlayer) {
            this.execute(Message.prepareSelfChatMessage("WON", this.data[player]))
        }
        this.data[player].onlineStatus = OnlinePlayerStatus.Won
        this.screen?.playerWon(this.data[player])
        this.handleBotResponse(MatchEvent.PlayerWon, allBots = true)

        // In a public match, a winning host hands hosting to another player.
        if (this.match == Match.Public && this.hostPlayer == player) {
            log("Switching host as player has won")
            this.switchHost(hasWon = true)
        }

        if (player == this.devicePlayer) {
            this.selfPlayerScored(this.data.totalPlayersPlaying + 1)
            // the players still playing give the device player's finishing place
            when (this.data.totalPlayersPlaying) {
                // In a two-player match, one player still playing counts as Won1. Otherwise, one
                // still playing counts as Won3.
                1 -> if (this.totalPlayersRequired == 2) {
                    StatsData.totalOnlineMatchesWon1 += 1
                } else {
                    StatsData.totalOnlineMatchesWon3 += 1
                }
                2 -> StatsData.totalOnlineMatchesWon2 += 1
                3 -> StatsData.totalOnlineMatchesWon1 += 1
            }
            this.app.saveMatchWinningStatsData()
        }

        val winner = this.data[player]
        // A bot or auto winner is dropped after a random 6–12s.
        if (winner.onlineType.isBotPlayer() || winner.onlineStatus == OnlinePlayerStatus.Auto) {
            this.handler.postDelayed({
                this.opponentDropped(winner)
            }, randomLong(6000, 12000))
        }
    }

    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)
        this.stopCounter()

        // Only the first call while running sends bot responses and the chat message. The status
        // then becomes GameOver, so repeated calls skip this block.
        if (this.status.isStarted()) {
            this.handleBotResponse(
                MatchEvent.GameOver,
                allBots = true
            )

            this.status = Status.GameOver
            this.execute(Message.prepareSelfChatMessage("GAME OVER", this.data[this.devicePlayer]))

            this.data.players.filter { player -> player.id.isEmpty() }.forEach {
                this.screen?.playerReconnected(it, it.totalLivesLeft)
            }

            this.screen?.gameOver(isGameCompleted)
        }

        if (this.match == Match.Public) {

            // Public matches keep the socket for 60s after the game ends. The connection is
            // checked again when the timer fires, because it may already be gone.
            if (this.manager != null && this.manager?.connected == true) {
                this.handler.postDelayed({
                    if (this.manager != null && this.manager?.connected == true) {
                        this.selfDisconnectSocket()
                        val player = this.data[this.devicePlayer]
                        this.execute(Message.prepareSelfChatMessage("DISCONNECTED", player))
                        this.data.playerDropped(player.color)
                        this.screen?.playerDisconnected(player)
                    }

                }, 60000L)
            }
        }

        // Remaining auto bot players are dropped one by one after random delays of 0.5–4s.
        this.data.players.filter { player -> player.onlineType.isBotPlayer() }.filter { player ->
            player.isOnlinePlayerAuto()
        }.forEach {
            this.handler.postDelayed({
                this.drop(it)
            }, randomLong(500, 4000))
        }
    }
}
