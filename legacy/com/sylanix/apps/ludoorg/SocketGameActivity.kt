package com.sylanix.apps.ludoorg

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import java.util.Date
import java.util.LinkedHashMap
import org.json.JSONObject

class SocketGameActivity : GameActivity(true), SocketListener {

    companion object {
        const val EXTRA_ROOM_NO = "roomNo"
        const val EXTRA_OPPONENT_ID = "objectId"
        const val EXTRA_OPPONENT_COUNTRY_ID = "countryId"
        const val EXTRA_TOTAL_PLAYERS = "totalPlayers"
        const val EXTRA_NEW_PLAYER_MATCH = "newPlayers"
        const val EXTRA_TOP_PLAYER_MATCH = "topPlayers"

        const val ROOMER_URL_2_PLAYERS = "https://api.games-host.example/ludo/public/bi"
        const val ROOMER_URL_4_PLAYERS = "https://api.games-host.example/ludo/public/quad"
    }

    enum class PublicMatchType(val value: Int = 0) {

        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            private val values = values()

            /**
             * Returns null for any value with no matching type.
             */
            fun of(value: Int): PublicMatchType? {
                for (type in values) {
                    if (type.value == value) return type
                }
                return null
            }
        }

    }

    enum class Match {
        Offline,
        Public,
        Private,
        Bots;

        fun isOffline(): Boolean = this === Offline
        fun isOnline(): Boolean = !isOffline()
        fun isBots(): Boolean = this === Bots
    }

    enum class Status {
        PlayersJoining,
        GameRunning,
        NetworkConnecting,
        MatchSyncing,
        GameOver;

        fun isSyncing(): Boolean = this === MatchSyncing
        fun isLounge(): Boolean = this === PlayersJoining
        fun isReconnecting(): Boolean = this === NetworkConnecting
        fun isStarted(): Boolean = this === GameRunning
        fun isOver(): Boolean = this === GameOver
    }

    private enum class CounterPhase {
        Phase1,
        Phase2,
        Phase3
    }

    private var shortListener = object : GameDataShortListener {

        // rollDice always reports this stored value as diceResult.
        var result = 1

        override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
            currentSyncAction = Action.RollDice
            diceResult = result

            // Each sync action moves syncMessageId forward by one; outgoing dice, coin and retire
            // messages carry this id.
            syncMessageId++
        }

        override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
            currentSyncAction = Action.ChooseCoin
            coinChoices = coins

            syncMessageId++
        }

        override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
            currentSyncAction = Action.RetireCoin
            coinChoices = coins

            syncMessageId++
        }

        override fun coinUpdated() {
            data.coinMoved()
        }

        override fun gameOver() {
            // -1 marks the match as finished for sync purposes, so no later id can equal it.
            syncMessageId = -1

            this@SocketGameActivity.gameOver(true)
        }
    }


    var manager: SocketManager? = null
    private lateinit var counter: CountDownTimer
    lateinit var match: Match
    var status = Status.PlayersJoining

    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    private var counting = false
    private var counterKickedTime = 0L
    private var counterNotUpdatingUI = false
    private lateinit var rejoinDialog: MessageDialog
    private lateinit var matchSyncDialog: MessageDialog

    var roomNo = 0
    var publicMatchRoomExpiry = 0
    var publicMatchBot1TriggerTime = 0
    var publicMatchBot2TriggerTime = 0

    var publicMatchShifts = 0
    private var privateMatchShifts = 0

    private var hostingLounge = false
    private var isFetchingCache = false
    private var loungePlayers: List<LoungePlayer> = arrayListOf()
    private var opponentObjectId: String? = null
    private var opponentCountryId = 0
    private var isNewPlayerMatch = false


    private var isTopPlayerMatch = false

    var timedOut = false

    private var targetCount = 0
    private var count = 0

    private val autoPlayDelay: Long = 500
    var lounge: LoungeDialog? = null

    var hostPlayer = CoinType.Green
    /**
     * With the default Green host, the Green device is the host until hostPlayer changes.
     */
    private val isHosting: Boolean get() = devicePlayer == hostPlayer

    /**
     * Exactly 2 players use the two-player room; any other count uses the four-player one.
     */
    private val roomerURL: String get() = if (totalPlayersRequired == 2) ROOMER_URL_2_PLAYERS else ROOMER_URL_4_PLAYERS

    private var phase = CounterPhase.Phase1
    private var presetKickerTime = 0
    var totalPlayersRequired = 0

    private var autoPlay = false

    private var hasMovedToNextDevice = false
    private var isSelfTurnWhenDisconnected = false
    private var countWhenDisconnected = 0
    private var timeSinceDisconnected = Date()


    private var syncMessageId = 0
    private var lastAckSyncMessageId = 0


    /**
     * LinkedHashMap keeps messages in insertion order under their integer key.
     */
    private val inboundQueue = LinkedHashMap<Int, Message>()
    private val outboundQueue = LinkedHashMap<Int, Message>()

    var type: PublicMatchType = PublicMatchType.Type3
    val publicMatchBotRawObjects: MutableList<JSONObject> = arrayListOf()

    private var networkCheckingInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oppoReconnectTimer = Handler(Looper.getMainLooper())

        MessageDialog(this, app.theme_2).apply {
            setCancelable(false)
        }.also { rejoinDialog = it }

        MessageDialog(this, app.theme_2).apply {
            setCancelable(false)
        }.also { matchSyncDialog = it }

        // -1 when the extra is absent, which the match check below treats as a Public match.
        roomNo = intent.getIntExtra(EXTRA_ROOM_NO, -1)
        // Defaults to a four-player match when the extra is absent.
        totalPlayersRequired = intent.getIntExtra(EXTRA_TOTAL_PLAYERS, 4)

        opponentObjectId = intent.getStringExtra(EXTRA_OPPONENT_ID)
        opponentCountryId = intent.getIntExtra(EXTRA_OPPONENT_COUNTRY_ID, -1)
        isNewPlayerMatch = intent.getBooleanExtra(EXTRA_NEW_PLAYER_MATCH, false)
        isTopPlayerMatch = intent.getBooleanExtra(EXTRA_TOP_PLAYER_MATCH, false)

        // Any opponent id, positive country id, or new/top player flag makes this a Bots match.
        // Otherwise a missing room number (read as -1) means Public and any room number of 0 or
        // more means Private.
        match = if (opponentObjectId.isNullOrBlank() && (opponentCountryId <= 0) && !isNewPlayerMatch && !isTopPlayerMatch) {
            if (roomNo < 0) Match.Public
            else Match.Private
        } else Match.Bots

        sendFirebaseCustomEvent("match_type", match.name)

        if (totalPlayersRequired == 4) app.setPublic4PlayersPlayed()

        // counter
        object : CountDownTimer(Long.MAX_VALUE, 1000) {
            // With Long.MAX_VALUE as the duration this is practically never reached; if it is,
            // restarting keeps the one-second ticks going.
            override fun onFinish() {
                start()
            }

            // Elapsed seconds come from the wall clock since counterKickedTime, not from counting
            // ticks, so late or skipped ticks cause no drift. Kicked at 10000 ms and ticking at
            // 13500 ms gives counted(3).
            override fun onTick(millisUntilFinished: Long) {
                if (counting && status != Status.GameOver) {
                    counted(((System.currentTimeMillis() - counterKickedTime) / 1000).toInt())
                }
            }

        }.start().also { counter = it }

        BoardData.socketMatch = true

        app.resetForOnlineMatches()
        data.resetForOnlineMatch()
    }

    override fun onResume() {
        // Read before super.onResume() runs, so the check below sees the paused state from before
        // this resume.
        val wasPaused = devicePaused
        super.onResume()

        // Only applies after the lounge; lives, winners and game over are replayed onto the screen
        // after a pause.
        if (wasPaused && !status.isLounge()) {
            if (data.get(devicePlayer).totalLivesLeft == 0) {
                askForOfflineMatch("Lost all lives", "You have lost all the lives, do you want to continue the match with Android or exit?")
            }

            data.players.filter { it.hasWon }.forEach { screen?.playerWon(it, true) }

            if (status == Status.GameOver)
                screen?.gameOver(true, true)
        }
    }

    override fun disconnectOnline() {
        runOnUiThread {
            log("disconnectOnline called with ${manager?.connected}")
            stopCounter()

            // Set before the exit event is published, so the counter's onTick stops reporting even
            // if stopCounter left it running.
            status = Status.GameOver

            manager?.also {
                // The exit event is published and the socket closed only while connected;
                // otherwise only the threads are expired.
                if (it.connected) {
                    log("Publishing match exit event..")
                    it.publishMatchExitEvent(data.get(devicePlayer).id)
                    it.disconnect()
                }
            }

            expireThreads()
        }
    }

    override fun handleCoinChosen(coin: CoinData) {
        runOnUiThread {
            Message(Action.ChooseCoin, true, true).also {

                it.setPlayer(data.get(devicePlayer))
                it.setCoinChosen(syncMessageId, it.diceResult, coin.position)

                execute(it)
            }
        }
    }

    override fun handleUserExit() {
        super.handleUserExit()
        cancelGame()
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        Message(Action.Emoji, true, false).also {
            it.setPlayer(data.get(devicePlayer))

            val colors = opponents.map { o -> o.color }
            it.recipients = colors.toTypedArray()

            it.emoji = emoji
            execute(it)
        }

        handleBotResponse(MatchEvent.PlayerAsyncEvent)
    }

    override fun selfPlayerDecidedToRetire(retire: Boolean, diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)

        Message(Action.RetireCoin, true, false).also {
            it.setPlayer(data.get(devicePlayer))

            it.setCoinRetired(syncMessageId, retire)
            execute(it)
        }
    }

    override fun updateOnlineChatMessage(whoSent: PlayerData, isSelfPlayer: Boolean, chatText: String) {
        super.updateOnlineChatMessage(whoSent, isSelfPlayer, chatText)
        // Only messages from this device's player are counted. In bot matches, reaching the
        // threshold makes the bots keep quiet, and a new threshold of random(9, 40) is drawn.
        if (whoSent.color == devicePlayer) {
            whoSent.totalTimesChatMessageSent++

            if (match.isBots() && (whoSent.totalTimesChatMessageSent >= keepQuietMessageThreshold)) {
                keepQuietMessageThreshold = random(9, 40)
                handleBotResponse(MatchEvent.KeepQuiet, silent = true)
            }
        }
    }

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)

        // A theme update also reaches here; it clears the flag and skips the lounge and room join,
        // so they don't run a second time.
        if (isThemeUpdated) {
            isThemeUpdated = false
            return
        }

        runOnUiThread {
            // When offline, no room is joined, and the activity finishes once the network error
            // dialog closes.
            if (app.isDeviceOnline()) {
                prepareLounge()
                joinRoom()
            } else
                showNetworkError(this, false, app.theme_2) { finish() }
        }
    }

    override fun diceRollStarted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        super.diceRollStarted(player, diceResult, isDevicePlayer, isPlayerInteracted, startPointX, startPointY, endPointX, endPointY)
        stopCounter()

        // Only a roll the player interacted with is sent to the room.
        if (isPlayerInteracted) {
            Message(Action.RollDice, true, false).also {
                it.setPlayer(data.get(devicePlayer))

                it.setDiceRoll(syncMessageId, diceResult, startPointX, startPointY, endPointX, endPointY)
                execute(it)
            }
        }
    }

    override fun diceRollCompleted(
        player: PlayerData,
        diceResult: Int,
        isDevicePlayer: Boolean,
        startPointX: Float,
        startPointY: Float,
        endPointX: Float,
        endPointY: Float
    ) {
        super.diceRollCompleted(player, diceResult, isDevicePlayer, startPointX, startPointY, endPointX, endPointY)
        handleBotResponse(MatchEvent.DiceRoll, cPlayer, diceResult)

        runOnUiThread {
            data.diceRolled(diceResult)
        }
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)

        runOnUiThread {
            data.coinMoved()
        }
    }

    /**
     * The host device also plays the turns of auto players, so those count as its own turns.
     */
    private val isSelfDeviceTurn get() = cPlayer.isOnlinePlayerSelf || (isHosting && cPlayer.isOnlinePlayerAuto)

    private val isOpponentDeviceTurn get() = !isSelfDeviceTurn


    /**
     * Excludes the player whose id equals DOPlayer.mdbId and anyone not participating online.
     */
    val connectedOpponents get() = data.players.filter { it.id != DOPlayer.mdbId && it.isParticipatingOnline }

    private val totalPlayingPhysicalPlayers get() = data.players.filter { it.isPlayingOnline && it.isPhysicalPlayer }.size

    private val totalParticipatingPhysicalPlayers get() = data.players.filter { it.isParticipatingOnline && it.isPhysicalPlayer }.size

    private var keepQuietMessageThreshold = random(3, 8)

    fun isDeviceHostingOnlineMatch() = isHosting && !match.isOffline() && status.isStarted()
}
