package com.sylanix.apps.ludoorg

import android.os.Handler
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import org.json.JSONObject

class SocketGameActivity : GameActivity(), SocketListener {

    private var type = PublicMatchType.Type3
    private lateinit var match: Match
    private var loungePlayers = mutableListOf<LoungePlayer>()
    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null
    private var lounge: LoungeDialog? = null
    private var status = Status.PlayersJoining
    private var counterNotUpdatingUI = false
    private var hasMovedToNextDevice = false
    private var manager: SocketManager? = null
    private var publicMatchShifts = 0
    private var hostPlayer = CoinType.Green
    private val outboundQueue = mutableMapOf<Int, Message>()
    private val publicMatchBotRawObjects = mutableListOf<JSONObject>()

    private fun startPublicMatch() {
        if (loungePlayers.size > 1) {
            // Sorting by id gives every device the same lounge order before the shared shift count
            // is applied, so all devices agree on the colour mapping.
            loungePlayers.sortBy { it.id }
        }
        repeat(publicMatchShifts) {
            loungePlayers.shiftUp()
        }
        var deviceIndex = -1
        var opponentIndex = -1
        var index = 0
        for (p in loungePlayers) {
            // deviceIndex stays -1 if this device's player is not in the lounge.
            if (p.id == DOPlayer.mdbId) {
                deviceIndex = index
                break
            }
            index++
        }
        // The first human player in the lounge becomes the host
        index = 0
        for (p in loungePlayers) {
            if (!p.isBot) {
                opponentIndex = index
                break
            }
            index++
        }
        // With two players the seats are Green and Blue. For example, if this device is at index 1
        // and the first human is at 0, the device plays Blue and the host is Green. An index of -1
        // also maps to Blue.
        if (loungePlayers.size == 2) {
            startMatch(
                if (deviceIndex == 0) CoinType.Green else CoinType.Blue,
                if (opponentIndex == 0) CoinType.Green else CoinType.Blue
            )
        } else {
            // With three or four players the index is the colour ordinal. If CoinType.of returns
            // null, such as for -1, the seat falls back to Green.
            startMatch(
                CoinType.of(deviceIndex) ?: CoinType.Green,
                CoinType.of(opponentIndex) ?: CoinType.Green
            )
        }
    }

    private fun startMatch(devicePlayer: CoinType, hostPlayer: CoinType) {
        this.devicePlayer = devicePlayer
        this.hostPlayer = hostPlayer
        updateGameData()
        stopCounter()
        dismissDialogs()
        status = Status.GameRunning
        kickCounter(30)
        data.players.forEach {
            if (it.isPlayingOnline) {
                if (it.onlineType.isBotPlayer) {
                    it.setBotBehavior()
                }
                if (devicePlayer == it.color) {
                    it.name = "You"
                }
                // Only online seats get lives. Non-online seats get 0, so they are never treated
                // as having lives left.
                it.totalLivesLeft = 5
            } else {
                it.totalLivesLeft = 0
            }
        }
        screen?.startGame(
            data.get(devicePlayer),
            random(1, 6)
        )
        data.startMatch()
        // Slots 0..3 hold avatars and 4..7 hold flags for the same four colours in the same order.
        // The !! assumes CoinType.of returns a colour for 0..3.
        for (i in 0..3) urls[i] = getAvatarURL(data.get(CoinType.of(i)!!))
        for (i in 4..7) urls[i] = getFlagURL(data.get(CoinType.of(i - 4)!!))
        startLoadingNextImage()

        data.players
            .filter { it.onlineType.isBotPlayer }
            .forEach {
                app.addNotificationOpponentPlayer(getNotificationPlayer(it))
            }

        prepareChatDialog(true, {
            val message = Message(Action.ChatStatus, sync = true, toUI = false)
            message.setPlayer(data.get(devicePlayer))
            message.chatStatus = true
            execute(message)
        }) { chat, recipients ->
            val message = Message(Action.Chat, sync = true, toUI = false)
            val player = data.get(devicePlayer)
            message.setPlayer(player)
            message.chatMessage = "${DOPlayer.playerName}: ${chatShorten(chat)}"
            message.recipients = recipients.toTypedArray()
            execute(message)
            // Bots react to chat only when humans are in the match.
            if (!match.isBots) {
                handleBotResponse(MatchEvent.PlayerAsyncEvent)
            }
        }
        setChatDialogDismissListener {
            val message = Message(Action.ChatStatus, sync = true, toUI = false)
            message.setPlayer(data.get(devicePlayer))
            message.chatStatus = false
            message.publish = true
            execute(message)
        }

        handleBotResponse(
            MatchEvent.MatchStart,
            data = null,
            miliSeconds = 0,
            isForceCall = true
        )

        // This runs last, after status is GameRunning and the seats, lives and host have been set.
        executeInboundQueue()
    }


    private fun addNewBotToLounge() {
        getNewBotPlayer(publicMatchBotRawObjects)?.let {
            // The current size is used as the slot, so a bot is ignored once the lounge holds four
            // players.
            loungePlayerJoined(loungePlayers.size, it, true)
        }
    }

    private fun loungeSelfPlayerJoined() {
        LoungePlayer(false).apply {
            setSelfDOPlayer()
            loungePlayers.add(this)
            // The device's own player always takes lounge slot 0.
            lounge?.playerJoined(0, this)
        }
    }

    private fun loungePlayerJoined(index: Int, player: JSONObject, isBot: Boolean): LoungePlayer {
        return LoungePlayer(isBot).apply {
            // Only slots 0..3 exist. A larger index returns a LoungePlayer that is neither listed
            // nor shown.
            if (index < 4) {
                this.setObject(player)
                loungePlayers.add(this)
                lounge?.playerJoined(index, this)
            }
        }
    }

    private fun loungePlayerDropped(player: LoungePlayer) {
        loungePlayers.remove(player)
        lounge?.dropAllOpponents()
        // Opponent slots are rebuilt from 1 upward, skipping this device, so the remaining players
        // close the gap left by the dropped one.
        loungePlayers.filter { it.id != DOPlayer.mdbId }.forEachIndexed { index, loungePlayer ->
            lounge?.playerJoined(index + 1, loungePlayer)
        }
    }

    private fun opponentDropped(opponent: PlayerData) {
        log("Opponent dropped called for ${opponent.name}")
        // Drops during NetworkConnecting or MatchSyncing fall through both branches and are
        // ignored.
        if (status.isStarted) {
            if (!opponent.isParticipatingOnline) return
            if (opponent.onlineType.isBotPlayer) {
                // The winner status is read before the bot is dropped.
                val previousWinnerBot = opponent.onlineStatus == OnlinePlayerStatus.Won
                handleBotResponse(MatchEvent.Disconnection, opponent)
                drop(opponent)
                // Only the host of a public match publishes an exit, and not for a bot that had
                // already won.
                if (match == Match.Public && isHosting && !previousWinnerBot) {
                    manager?.publishMatchExitEvent(opponent.id)
                }
                return
            } else {
                if (opponent.onlineStatus == OnlinePlayerStatus.Won) {
                    handleBotResponse(MatchEvent.Disconnection, opponent)
                    drop(opponent)
                    return
                } else {
                    // A live human drop cancels any pending opponent-reconnect callback before the
                    // host switch and match handling below.
                    oppoReconnectRunnable?.let { oppoReconnectTimer.removeCallbacks(it) }
                }
            }

            val playingOnlineHost = hostPlayer == opponent.color
            if (playingOnlineHost) {
                log("Switching host as player has dropped from the match")
                switchHost(shouldPublish = true)
            }
            when (match) {
                Match.Private -> {
                    if (totalPlayingPhysicalPlayers <= 2) {
                        askOffline()
                    } else {
                        drop(opponent)
                    }
                }

                Match.Public -> {
                    // On the last life, or once the player has won, the seat is removed. Otherwise
                    // it stays in play as Auto.
                    if (opponent.totalLivesLeft <= 1 || opponent.onlineStatus == OnlinePlayerStatus.Won) {
                        drop(opponent)
                        if (data.totalPlayersPlaying > 1 && totalParticipatingPhysicalPlayers == 1) {
                            botsMatch()
                        }
                    } else {
                        if (data.get(devicePlayer).onlineStatus == OnlinePlayerStatus.Won
                            && playingOnlineHost && opponent.color == hostPlayer
                        ) {
                            hostPlayer = devicePlayer
                            data.players.forEach {
                                if (it.isPlayingOnline) {
                                    if (it.onlineType.isBotPlayer)
                                        it.setOnlineStatus(isPlayer = true, isReady = true, it.onlineStatus)
                                }
                            }
                        }
                        opponent.onlineStatus = OnlinePlayerStatus.Auto
                        // When at most one physical online player is still not on Auto, the match
                        // becomes a bots match.
                        if (data.players.count {
                                it.isPlayingOnline && it.isPhysicalPlayer && it.onlineStatus != OnlinePlayerStatus.Auto
                            } <= 1) {
                            botsMatch()
                        }
                        // The host drives an Auto player's turn only if no screen action is
                        // already pending.
                        if (isHosting && this.cPlayer.isOnlinePlayerAuto &&
                            screenAction.isNoAction
                        ) {
                            this.handleAutoSyncAction()
                        }
                    }
                }

                Match.Offline, Match.Bots -> {}
            }
        } else if (status.isOver) {
            drop(opponent)
        }
    }

    private fun botsMatch() {
        // The socket is closed before switching, so a non-host takes over the host role without
        // publishing it.
        selfDisconnectSocket()
        match = Match.Bots
        if (!isHosting) {
            switchHost(shouldPublish = false)
        } else {
            switchBotsToSelfDevice()
        }
        connectedOpponents.forEach {
            if (it.isPhysicalPlayer && it.isPlayingOnline) {
                // Remaining physical opponents are then played by bots on this device.
                it.onlineType = OnlinePlayerType.BotSelf
                it.botTotalTimesDiceRolled = 5
            }
        }
    }

    private fun askOffline() {
        selfDisconnectSocket()
        askForOfflineMatch(
            "Opponent Dropped",
            "All your opponents dropped from the match, " +
                    "do you want to continue with Android or exit the match?"
        )
    }

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)
        handler.postDelayed({
            // This is true only when the turn has just passed from this device to an opponent's
            // device. The flag is cleared again in chooseCoin and retireCoin.
            with(cPlayer.isOpponentDevice && pPlayer.isSelfDevice) {
                hasMovedToNextDevice = this
                if (this) {
                    if (outboundQueue.isEmpty()) {
                        kickCounter(30, true)
                    } else {
                        // While outbound messages are still queued, the counter resumes without
                        // updating the UI instead of restarting.
                        counterNotUpdatingUI = true
                        resumeCounter()
                    }
                } else {
                    kickCounter(30)
                }
            }
            screen?.preparePlayer(cPlayer)

            handleSyncAction(Action.RollDice)
        }, 500)
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        screen?.showCoinIndicators(cPlayer, coins, isDevicePlayerTurn)

        hasMovedToNextDevice = false
        handler.postDelayed({
            kickCounter(30)
            handleSyncAction(Action.ChooseCoin)
        }, 250)
    }

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        hasMovedToNextDevice = false
        screen?.hideCoinIndicators()
        kickCounter(30)

        handleSyncAction(Action.RetireCoin, player)
    }

    // region Private Enums
    private enum class Match {
        Offline, Public, Private, Bots;

        val isOffline: Boolean
            get() = this == Offline
        /**
         * Public, Private and Bots all count as online.
         */
        val isOnline: Boolean
            get() = !isOffline
        val isBots: Boolean
            get() = this == Bots
    }

    private enum class Status {
        PlayersJoining, GameRunning, NetworkConnecting, MatchSyncing, GameOver;

        val isSyncing: Boolean
            get() = this == MatchSyncing
        val isLounge: Boolean
            get() = this == PlayersJoining
        val isReconnecting: Boolean
            get() = this == NetworkConnecting
        /**
         * Only GameRunning counts as started, not MatchSyncing or NetworkConnecting.
         */
        val isStarted: Boolean
            get() = this == GameRunning
        val isOver: Boolean
            get() = this == GameOver
    }

    // endregion
}
