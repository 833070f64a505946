/*
 * Runs an online Ludo match over a presence channel, from the waiting lounge through play to the
 * end of the game. onCreate picks a Private, Public or Bots mode from the intent extras and starts
 * a one-second CountDownTimer whose ticks feed counted(), which handles lounge timeouts, filling
 * the lounge with bots and turn time-outs. Connection callbacks from PusherManager and game
 * callbacks from the base MatchActivity are moved onto the UI thread before they touch match
 * state. Each local turn step becomes a SyncMessage numbered by syncMessageId, is stored in
 * outboundQueue and published, while received messages wait in inboundQueue until their id equals
 * syncMessageId. The hosting device also plays any bots, choosing their moves in performAuto and
 * their moods, emojis and chat replies.
 */
package com.sylanix.apps.ludoorg

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.pusher.client.channel.PresenceChannel
import com.pusher.client.channel.User
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import java.util.Collections
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements PusherListener, so every connection and channel event from PusherManager arrives in
 * the pusher* overrides below; nearly all of them re-post their work with runOnUiThread, so match
 * state is changed on the UI thread.
 */
class PusherMatchActivity : MatchActivity(true), PusherListener {

    /**
     * Lifecycle of the match: Lounge while players gather, Started once startMatch runs, Over
     * after gameOver, disconnectOnline or processExit. Only Started counts as playing, and many
     * callbacks branch on this value.
     */
    enum class Status {
        Lounge,
        Started,
        Over;

        /**
         * Used wherever a callback must act only during live play, for example reconnection
         * handling and the hosting check.
         */
        val isPlaying: Boolean
            get() = this == Status.Started
    }

    /**
     * How opponents are found. onCreate sets it from the intent extras, and it is later switched
     * to Bots when a public lounge falls back to local bots, when only one human is left in a
     * public match, or when the device goes offline.
     */
    enum class Mode {
        Private,
        Public,
        Bots;

        val isBotsMatch: Boolean
            get() = this == Bots

        val isPublicMatch: Boolean
            get() = this == Public

        val isPrivateMatch: Boolean
            get() = this == Private
    }

    /**
     * Numeric variant of a public room; roomJoined uses it to decide how many bots join a
     * four-player lounge and when.
     */
    enum class Type(val value: Int = 0) {
        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            /**
             * Linear search over the four constants; any value outside 0..3 returns null, so
             * callers must cope with an unknown number.
             */
            fun of(value: Int): Type? {
                for (t in values()) if (t.value == value) return t
                return null
            }
        }
    }

    // 1. Initialised in activity
    lateinit var manager: PusherManager

    /**
     * Starts in Lounge; onCreate sets it again, and startMatch is the only place in this class
     * that moves it to Started.
     */
    var status: Status = Status.Lounge
    lateinit var mode: Mode
    lateinit var type: Type

    /**
     * Reset to zero each time the rejoin dialog opens in handleSelfPlayerReconnecting.
     */
    private var playerConnectedAttempts: Int = 0
    /**
     * Opponent country filter from the intent, -1 when absent. A value above zero makes onCreate
     * choose a Bots match, and prepareBotsMatchRequest sends it as the country for any value of 0
     * or more.
     */
    private var oppoCountryId: Int = 0

    /**
     * Comes from the "roomNo" extra: -1 when absent, which makes the match Public; 0 makes it
     * Private and tells joinRoom to create a new random room; any other value joins that private
     * room.
     */
    var roomNo: Int = 0

    /**
     * While true, syncMessageReceived only stores incoming messages in inboundQueue without
     * executing them, so messages fetched from the cache during a resync can be merged first.
     */
    var matchSyncingInProgress = false
    /**
     * Seats wanted in the match, 4 by default. With 2 the players sit on Green and Blue; otherwise
     * seats go Green, Red, Blue, Yellow in order.
     */
    var totalPlayersRequired: Int = 0

    /**
     * Lounge players in seat order. updateGameData copies them into the game data and then clears
     * the list, so once the match has started it is empty and publishMatchStartEvent reads player
     * ids from data instead.
     */
    var loungePlayers: MutableList<LoungePlayer> = ArrayList()
    lateinit var loungeDialog: LoungeDialog
    /**
     * Opponent object id from the intent; a non-blank value forces a Bots match and is sent as
     * playerId in the bots request.
     */
    var oppoObjectId: String? = null

    /**
     * Both flags come from the intent; either one forces a Bots match and selects its own branch
     * in prepareBotsMatchRequest.
     */
    private var isNewPlayerMatch: Boolean = false
    private var isTopPlayerMatch: Boolean = false

    // Match
    // Green by default; also set to Green when the match is a Bots match
    var hostPlayer: CoinType = CoinType.Green

    // Online Match fields
    var syncMessageId: Int = 0
    /**
     * Last message built here or taken from inboundQueue; lateinit, so it must be assigned before
     * publishCurrentSyncMessage or executeInboundPusherMessage reads it.
     */
    lateinit var currentMessage: SyncMessage
    /**
     * Received sync messages keyed by id. Only the entry equal to syncMessageId is ever removed,
     * so a message that arrives ahead of its turn waits here until the local id catches up.
     */
    val inboundQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    /**
     * Messages this device has published and not yet seen acknowledged;
     * pusherSyncMessageAcknowledged removes them by id, and an empty queue lets the counter
     * restart for the next device.
     */
    val outboundQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    /**
     * Messages built while the connection was reconnecting. They carry the turn, dice result and
     * all coin positions, so selfPlayerRejoined can replay them in id order or
     * revertPendingSyncActions can roll the board back to the earliest one.
     */
    private val outboundPendingQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    /**
     * Id of the last acknowledged message; shown only in the debug log lines on the screen.
     */
    private var lastAckSyncMessageId: Int = 0
    /**
     * Seconds after the last kickCounter at which counted() calls counterFinished(), for example
     * 30 for a turn or 70 for a bots lounge.
     */
    private var targetCount: Int = 0

    /**
     * Fires onTick once per second for as long as the activity lives; the tick only reports time,
     * so whether anything happens depends on counting and counterKickedTime.
     */
    private lateinit var counter: CountDownTimer
    /**
     * Seconds elapsed since counterKickedTime, as seen on the latest tick; it is also sent as
     * "time" in each sync payload.
     */
    var count: Int = 0
    /**
     * Wall-clock start of the current count in milliseconds; kickCounter can move it into the past
     * by presetKickerTime seconds so the count starts part-way through.
     */
    private var counterKickedTime: Long = 0
    /**
     * Set when a turn had to be auto-played after a timeout; pushSyncMessage sends it as
     * "timedOut", and gameEventAcknowledged clears it.
     */
    private var timedOut: Boolean = false
    /**
     * Gate for the ticks; stopCounter and resumeCounter only flip this flag, the CountDownTimer
     * keeps running.
     */
    private var counting: Boolean = false
    /**
     * When true the Started branch of counted() returns early, so neither the clock display nor
     * the phase changes advance; rollDice resets it for each new message.
     */
    var counterNotUpdatingUI = false

    /**
     * Bot profiles waiting to be seated one at a time by startBotsJoining; once it is empty the
     * bots match starts.
     */
    var botRawObjects: MutableList<JSONObject> = ArrayList()

    /**
     * Pool of bot profiles for filling a public lounge. getNewBotPlayer takes the first one not
     * already seated, and while the pool is empty counted() skips all room-expiry and bot-fill
     * logic.
     */
    val publicMatchBotRawObjects: MutableList<JSONObject> = ArrayList()

    /**
     * Phase1 is normal turn time, Phase2 starts after 16 seconds and Phase3 at 26; kickCounter
     * resets it to Phase1.
     */
    private var counterPhase: CounterPhase = CounterPhase.Phase1
    /**
     * Chat messages the device player may send before a bot replies asking for quiet; starts
     * between 3 and 8 and is raised to between 9 and 40 after each such reply.
     */
    private var keepQuietMessageThreshold = random(3, 8)

    /**
     * Holds at most one pending opponent-drop runnable; initiatePlayerReconnectTimer removes the
     * old one before posting a new one, and opponentSubscribed removes it when the player returns.
     */
    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    /**
     * Set only by turnOffline; once true, counted() ignores every tick.
     */
    var isOffline: Boolean = false
    /**
     * Set by selfDisconnectPusher so the following disconnect callback does not show the
     * network-lost screen for a disconnection this device caused.
     */
    var isSelfInitiatedDisconnection: Boolean = false

    /**
     * Time of the failure, in milliseconds, recorded when the rejoin dialog opens;
     * selfPlayerRejoined adds the whole seconds since then to countAtNetworkFailure to rebuild the
     * turn clock.
     */
    var networkFailureTime: Long = 0
    /**
     * Whose turn it was when the connection failed; selfPlayerRejoined uses it to decide between
     * fetching the opponent's cached moves and resuming this device's own turn.
     */
    var networkFailurePlayerTurn: CoinType? = null

    /**
     * Counter value at the moment of failure, the base for the rebuilt clock after reconnecting.
     */
    var countAtNetworkFailure = 0

    /**
     * True while a background network check is running, so the reconnect loops start at most one
     * check at a time.
     */
    var checkingNetwork: Boolean = false

    /**
     * When true, the acknowledgement that empties outboundQueue restarts the counter for the
     * opponent's turn; chooseCoin, retireCoin and kickCounterForOppoDeviceTurn clear it.
     */
    var hasMovedToNextDevice = false

    /**
     * Number of times startPublicMatch rotates the id-sorted lounge list with shiftUp before seats
     * are given out.
     */
    var publicMatchShifts: Int = 0
    /**
     * Seconds left before a public room expires; counted() lowers it by one per lounge tick while
     * bots are available, and 60 minus it is taken as seconds since the room opened.
     */
    var publicMatchRoomExpiry: Int = 0
    /**
     * Elapsed-second marks after which the lounge adds a first bot and then enough bots to reach
     * three seats.
     */
    var publicMatchBot1TriggerTime: Int = 0
    var publicMatchBot2TriggerTime: Int = 0
    /**
     * Seconds to move the start of the next kickCounter into the past; used once and then reset to
     * zero.
     */
    var presetKickerTime: Int = 0

    private lateinit var rejoinDialog: MessageDialog

    var totalTimeAsyncMessagesFailed = 0

    /**
     * Result of the latest background check. handleSelfPlayerReconnecting resets it to false, and
     * pusherConnectionError only treats an error as a disconnect while it is true.
     */
    var networkAvailable: Boolean = false
    val isHosting: Boolean
        get() {
            // True when the device's own colour is the host colour; in a Bots match both are set
            // to the same seat.
            return devicePlayer == hostPlayer
        }
    private val isDeviceHostingOnlineMatch: Boolean
        get() {
            // Gate for all bot behaviour and host-only work: requires hosting, an online match and
            // Started status, so it is false in the lounge, after the game ends and after
            // turnOffline.
            return isHosting && (!isOffline && status.isPlaying)
        }

    /**
     * Connection state as seen by this activity. The reconnecting and disconnect callbacks leave
     * Buffer unchanged, and isReconnecting decides whether outgoing messages are sent now or held
     * as pending.
     */
    var pusherStatus: PusherStatus = PusherStatus.Disconnected

    private val channel: PresenceChannel
        get() = manager.presenceChannel

    private val totalPlayingPhysicalPlayers: Int
        get() {
            // Counts humans still playing; a private match turns offline when this falls to two or
            // fewer as a player drops.
            return data.players.filter {
                it.onlineStatus.isPlaying && it.onlineType.isPhysicalPlayer()
            }.size
        }

    private val totalParticipatingPhysicalPlayers: Int
        get() {
            // Humans still participating; a public match switches to Bots when, after a final
            // drop, only one is left while more than one player is still playing.
            val oppoPlayers = data.players.filter {
                it.onlineStatus.isParticipating && it.onlineType.isPhysicalPlayer()
            }
            return oppoPlayers.size
        }

    private val connectedOpponents: List<PlayerData>
        get() {
            // Everyone participating except the device player, matched by object id; used as emoji
            // recipients.
            return data.players.filter {
                it.id != DOPlayer.objectID && it.onlineStatus.isParticipating
            }
        }

    /**
     * Stages of a turn's clock, advanced only by counted() and acted on in counterPhased().
     */
    enum class CounterPhase {
        Phase1,
        Phase2,
        Phase3
    }

    /**
     * Connecting and Buffer both count as reconnecting, which decides whether sync messages are
     * held in outboundPendingQueue.
     */
    enum class PusherStatus {
        Connected,
        Connecting,
        Buffer,
        Disconnected;

        val isReconnecting: Boolean
            get() = this == Connecting || this == Buffer
    }

    /**
     * Creates the manager, handlers and rejoin dialog before reading the intent, because the
     * connection callbacks and the timer use them as soon as they start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The device starts on Green; startMatch later assigns the real seat through
        // setDevicePlayer.
        devicePlayer = CoinType.Green
        status = Status.Lounge
        manager = PusherManager(context, this, data)
        oppoReconnectTimer = Handler()

        rejoinDialog = MessageDialog(this, app.theme_2)
        rejoinDialog.setCancelable(false)

        // Missing extras fall back to -1, 4 players, null, -1 and false, which together give a
        // Public four-player match.
        roomNo = intent.getIntExtra("roomNo", -1)
        totalPlayersRequired = intent.getIntExtra("totalPlayers", 4)
        oppoObjectId = intent.getStringExtra("objectId")
        oppoCountryId = intent.getIntExtra("countryId", -1)
        isNewPlayerMatch = intent.getBooleanExtra("newPlayers", false)
        isTopPlayerMatch = intent.getBooleanExtra("topPlayers", false)

        // Branch order matters: any bots filter wins over a room number. Example: roomNo 5 with
        // topPlayers true gives Bots; roomNo -1 alone gives Public; roomNo 0 or 123456 gives
        // Private.
        when {
            (!oppoObjectId.isNullOrBlank() || oppoCountryId > 0
                    || isNewPlayerMatch || isTopPlayerMatch) -> {
                hostPlayer = CoinType.Green
                mode = Mode.Bots
                sendFirebaseCustomEvent("match_type", "Bots")
            }

            roomNo < 0 -> {
                mode = Mode.Public
                // Records that a four-player public match was played.
                if (totalPlayersRequired == 4) app.setPublic4PlayersPlayed()

                sendFirebaseCustomEvent("match_type", "Public")
            }

            else -> {
                mode = Mode.Private
                sendFirebaseCustomEvent("match_type", "Private")
            }
        }

        // Elapsed seconds come from the wall clock rather than from counting ticks, so late or
        // skipped ticks do not drift. Example: kicked at t and ticking at t plus 16.3 s gives
        // count 16. The Long.MAX_VALUE duration with a restart in onFinish keeps the timer
        // running.
        counter = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (counting && status != Status.Over) {
                    counted(((System.currentTimeMillis() - counterKickedTime) / 1000).toInt())
                }
            }

            override fun onFinish() {
                start()
            }
        }.start()

        // Marks the board as an online match and resets app and game data before the screen is
        // prepared.
        BoardData.pusherMatch = true
        app.resetForOnlineMatches()
        data.resetForOnlineMatch()
    }

    /**
     * Stops the clock and marks the match Over before anything else, so no tick or callback acts
     * on it while leaving; the exit event is only sent while the manager is still connected.
     */
    override fun disconnectOnline() {
        runOnUiThread {
            stopCounter()
            status = Status.Over

            if (manager.connected) {
                // Notify opponents about the match exit before disconnecting
                manager.publishMatchExitEvent(data[devicePlayer].id)

                selfDisconnectPusher()
            }

            // Cancels the reconnect timer, queued runnables and the CountDownTimer so nothing
            // fires after the match has ended.
            expireThreads()
        }
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        // Publishing is skipped inside publishEmojiEvent for Bots matches; bots on this device may
        // still react.
        publishEmojiEvent(data[devicePlayer], emoji, opponents)
        respondToPlayerForBot()
    }

    override fun selfPlayerDecidedToRetire(
        retire: Boolean,
        diceResult: Int,
        player: CoinType,
        coins: List<CoinData>
    ) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Lets the base class apply the decision before it is published, so the local
                // board already reflects it.
                super@PusherMatchActivity.selfPlayerDecidedToRetire(
                    retire,
                    diceResult,
                    player,
                    coins
                )
                // Uses the current syncMessageId, which retireCoin already raised for this step.
                val mess = SyncMessage(syncMessageId, SyncAction.RetireCoin)
                mess.hasRetired = retire

                currentMessage = mess
                publishCurrentSyncMessage()

                // The owner of each offered coin is told the decision, so a player owning two of
                // those coins is handled twice; only bots on the hosting device react.
                for(coin in coins) {
                    handlePlayerCoinRetireDecision(data[coin.player], retire)
                }

            }
        })

    }

    override fun updateOnlineChatMessage(
        whoSent: PlayerData,
        isSelfPlayer: Boolean,
        chatText: String
    ) {
        // After showing the message, counts messages sent by the device player so bots can tell
        // them to be quiet.
        super.updateOnlineChatMessage(whoSent, isSelfPlayer, chatText)
        // count the chat messages sent by the local player
        if (whoSent.color == devicePlayer) {

            whoSent.totalTimesChatMessageSent++

            // time to respond using keep quiet keyword
            if (mode.isBotsMatch) {
                // Example: with a threshold of 5, the fifth chat message may draw a reply, if
                // getRandomBotSelfPlayer picks a bot; respondKeepQuietMessageForBot then resets
                // the count and raises the threshold.
                if (whoSent.totalTimesChatMessageSent >= keepQuietMessageThreshold) {
                    // respond keep quiet in bot match
                    getRandomBotSelfPlayer()?.let { respondKeepQuietMessageForBot(it) }
                }
            }
        }
    }

    /**
     * Cancels timers and pending runnables before the base exit, so no delayed work runs while the
     * activity is torn down.
     */
    override fun exitActivity() {

        expireThreads()
        super.exitActivity()
        return
    }

    override fun pusherClientConnected() {
        runOnUiThread(object : Runnable {
            override fun run() {

                Log.d("WHILOGS", "pusherClientConnected called..")
                // In the lounge a connect only updates the state; during play it counts as a
                // rejoin only when the connection was being re-established.
                when (status) {
                    Status.Lounge -> {
                        pusherStatus = PusherStatus.Connected
                    }

                    // Game In Progress
                    Status.Started -> {
                        if (pusherStatus.isReconnecting) {
                            val playerData = data[devicePlayer]
                            // Refreshes the device player's lives on screen before the match
                            // resynchronises.
                            screen?.playerReconnected(playerData, playerData.totalLivesLeft)
                            selfPlayerRejoined()
                        }
                    }

                    else -> {
                    }
                }
            }
        })
    }

    override fun pusherClientReconnecting() {
        // Buffer is left as it is; otherwise the state moves to Connecting, and during play the
        // disconnected dialog is shown once per reconnect because later calls see Connecting
        // already set.
        runOnUiThread(object : Runnable {
            override fun run() {
                if (status == Status.Lounge) {
                    if (pusherStatus != PusherStatus.Buffer) {
                        pusherStatus = PusherStatus.Connecting
                    }
                } else if (status.isPlaying) {
                    if (pusherStatus != PusherStatus.Buffer) {
                        pusherStatus = PusherStatus.Connecting
                        screen?.showDisconnectedDialog(true)
                    }

                    // Only debug builds announce that the host dropped.
                    if (BuildConfig.DEBUG) {
                        if (isDeviceHostingOnlineMatch) {
                            manager.publishHostDisconnectedEvent()
                        }
                    }
                }

            }
        })
    }

    override fun pusherClientDisconnected() {
        runOnUiThread(object : Runnable {
            // Handles a lost connection by phase, then records Disconnected unless the state is
            // Buffer.
            override fun run() {
                Log.d("WHILOGS", "pusherClientDisconnected called..")
                when (status) {
                    Status.Lounge -> {
                        // Skipped while the user is backing out of the lounge, so leaving does not
                        // trigger a retry display.
                        if (!isBacking) {
                            if (pusherStatus != PusherStatus.Buffer) {
                                // Closes the lounge connection and shows the retry state on the
                                // progress view.
                                endLoungeConnection()
                                throbView.setRetrying()
                            }
                        }
                    }

                    Status.Started -> {
                        // Shows the network-lost screen only while the manager is active and the
                        // disconnect was not started by this device.
                        if (pusherStatus != PusherStatus.Buffer) {
                            //network broken
                            Log.d("WHILOGS", "pusherClientDisconnected -> IntendToEndTheGame")
                            // Do not show network disconnection dialog if
                            // the disconnection was initiated by this device.
                            if (manager.active && !isSelfInitiatedDisconnection)
                                screen?.networkDisconnected()
                        }
                    }

                    else -> {
                    }
                }

                // Keep the buffer state when the disconnect event arrives
                if (pusherStatus != PusherStatus.Buffer) {
                    pusherStatus = PusherStatus.Disconnected
                }
            }
        })
    }

    override fun pusherAuthFailed() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Treated the same as a disconnect, so the lounge shows its retry state.
                pusherClientDisconnected()
            }
        })

    }

    override fun pusherConnectionError() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Errors are treated as a disconnect only when the last network check found a
                // network; otherwise the reconnect loop keeps handling them.
                if (networkAvailable) {
                    pusherClientDisconnected()
                }
            }
        })
    }

    override fun pusherSelfSubscribed(channel: PresenceChannel?) {
        runOnUiThread(object : Runnable {
            override fun run() {

                // Only matters in the lounge; a resubscription during play is handled by the
                // connect callbacks instead.
                if (status == Status.Lounge) {

                    // Reads the original extra, not roomNo, because joinRoom replaces 0 with a new
                    // room number; a creator (extra 0) skips this check, while a joiner of a given
                    // room who finds only itself in the channel is failed and the lounge is
                    // closed.
                    if (mode.isPrivateMatch && intent.getIntExtra("roomNo", -1) > 0) {
                        val usersCount = channel?.users?.size ?: 0
                        if (usersCount < 2) {
                            dismissDialogs()
                            pusherAuthFailed()
                            return
                        }
                    }

                    // Seats the players that are present and starts the mode's lounge logic.
                    roomJoined()
                }
            }
        })
    }

    override fun pusherOpponentSubscribed(channel: String, opponent: User) {
        runOnUiThread(object : Runnable {
            override fun run() {

                if (BuildConfig.DEBUG) Toast.makeText(
                    this@PusherMatchActivity,
                    "Player Joined the Room",
                    Toast.LENGTH_SHORT
                ).show()

                // A new subscriber joins the lounge before the match, or counts as a returning
                // opponent during play.
                if (status == Status.Lounge) loungeAddedPlayer(opponent)
                else if (status.isPlaying) opponentReconnected(opponent)
            }
        })
    }

    override fun pusherOpponentUnsubscribed(channel: String, opponent: User) {
        runOnUiThread(object : Runnable {
            override fun run() {

                if (BuildConfig.DEBUG) Toast.makeText(
                    this@PusherMatchActivity,
                    "Player Left the Room!",
                    Toast.LENGTH_SHORT
                ).show()

                // Leaving the lounge frees a seat; leaving during play marks the opponent as
                // disconnected.
                when (status) {
                    Status.Lounge -> loungeRemovedPlayer(opponent)
                    Status.Started -> opponentDisconnected(opponent)
                    else -> {
                    }
                }
            }
        })
    }

    override fun pusherMatchStartReceived(messageObject: JSONObject) {
        runOnUiThread {
            // Only a private match still in the lounge accepts a start message, so a repeated
            // message cannot restart a running match.
            if (!mode.isPrivateMatch || status != Status.Lounge) return@runOnUiThread
            val colors = arrayOf("greenPlayerId", "redPlayerId", "bluePlayerId", "yellowPlayerId")
            val players = ArrayList<LoungePlayer>()
            // Rebuilds the lounge order from the four seat ids in Green, Red, Blue, Yellow order;
            // empty ids and ids not in the lounge are skipped. getString throws if a key is
            // missing.
            colors.forEach { playerId ->
                val hasPlayer = messageObject.getString(playerId)
                loungePlayers.firstOrNull { lPlayer ->
                    hasPlayer.isNotEmpty() && lPlayer.id == hasPlayer
                }?.let { coinPlayer -> players.add(coinPlayer) }
            }
            loungePlayers.clear()
            players.forEach { player -> loungePlayers.add(player) }
            val deviceColorIndex = loungePlayers.indexOfFirst { lPlayer ->
                lPlayer.id == DOPlayer.objectID
            }
            // Example: green "A", red "", blue "B", yellow "" with the device as "B" gives players
            // [A, B], index 1, so the device plays Blue. Host is always Green.
            if (loungePlayers.size == 2) {
                val devicePlayer = if (deviceColorIndex == 0) CoinType.Green else CoinType.Blue
                startMatch(devicePlayer, CoinType.Green)
            } else {
                // With three or four players the device's index maps to a colour; when grbyOf
                // gives null, for example for index -1, no match starts.
                CoinType.grbyOf(deviceColorIndex)?.let { colorType -> startMatch(colorType, CoinType.Green) }
            }
        }
    }

    override fun pusherDiceRolledReceived(messageObject: JSONObject) {
        runOnUiThread {
            // All three sync events go through syncMessageReceived with their action, which queues
            // them by id.
            syncMessageReceived(SyncAction.RollDice, messageObject)
        }
    }

    override fun pusherCoinChosenReceived(messageObject: JSONObject) {
        runOnUiThread {
            syncMessageReceived(SyncAction.ChooseCoin, messageObject)
        }
    }

    override fun pusherCoinRetiredReceived(messageObject: JSONObject) {
        runOnUiThread {
            syncMessageReceived(SyncAction.RetireCoin, messageObject)
        }
    }

    override fun pusherChatMessageReceived(messageObject: JSONObject) {
        runOnUiThread {
            // Chat is ignored in the lounge and while the device is paused.
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            val sPlayer = data[messageObject.getString("playerId")]
            // In a private match a message from the player whose turn it is shows they are active,
            // so their turn clock restarts at 30 seconds.
            if (sPlayer != null && status.isPlaying && mode.isPrivateMatch && cPlayer == sPlayer) {
                kickCounter(30)
            }
            val recipients = messageObject.getJSONArray("recipients")
            // Shown only when the device player's id is among the recipients.
            for (index in 0 until recipients.length()) {
                if (recipients.getString(index) == DOPlayer.objectID) {
                    data[messageObject.getString("playerId")]?.let { sPlayer ->
                        updateChatStatus(sPlayer, false)
                        updateOnlineChatMessage(sPlayer, false, messageObject.getString("message"))
                    }
                }
            }
        }
    }

    override fun pusherChatStatusReceived(messageObject: JSONObject) {
        runOnUiThread {
            // Updates the typing indicator of the sender; ignored in the lounge and while paused.
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            data[messageObject.getString("playerId")]?.let { sPlayer ->
                updateChatStatus(sPlayer, messageObject.getBoolean("status"))
            }
        }
    }

    override fun pusherEmojiReceived(messageObject: JSONObject) {
        runOnUiThread {
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            val emPlayer = data[messageObject.getString("playerId")]
            if (emPlayer != null) {
                // As with chat, activity from the current player in a private match restarts the
                // 30-second clock.
                if (status.isPlaying() && mode.isPrivateMatch() && cPlayer == emPlayer) {
                    kickCounter(30)
                }
                if (BoardData.emojiFilesExist) {
                    val recipients = mutableListOf<PlayerData>()
                    val recList = messageObject.getJSONArray("recipients")
                    for (index in 0 until recList.length()) {
                        data[recList.getString(index)]?.let { recipients.add(it) }
                    }
                    // Shown only when the device player is a recipient and there are fewer than
                    // four recipients.
                    if (recipients.contains(data[devicePlayer]) && recipients.size < 4) {
                        Emoji.of(messageObject.getInt("emojiId"))?.let { emoji ->
                            screen?.showEmoji(emoji, emPlayer, recipients.toList())
                            respondToPlayerForBot()
                        }
                    }
                } else {
                    // Without the emoji files on the device the emoji cannot be shown, so the user
                    // is asked to download them.
                    askToDownloadEmojis()
                }
            }
        }
    }

    override fun pusherEmoticonReceived(messageObject: JSONObject) {
        runOnUiThread {
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            data[messageObject.getString("playerId")]?.let {
                // The colour comes from playerIndex, not from the sender id, and an unknown index
                // is ignored.
                CoinType.of(messageObject.getInt("playerIndex"))?.let { ptType ->
                    if (status.isPlaying() && mode.isPrivateMatch() && cPlayer.color == ptType) {
                        kickCounter(30)
                    }
                    val emoticon = Emoticon.of(messageObject.getInt("emotion"))
                    if (emoticon != null) {
                        screen?.setEmoticon(data[ptType], emoticon)
                        respondToPlayerForBot()
                    }
                }
            }
        }
    }

    override fun pusherMatchExitReceived(playerId: String) {
        runOnUiThread {
            // An announced exit drops the player at once instead of waiting for the reconnect
            // timer.
            data[playerId]?.let { player -> playerDropped(player) }
        }
    }

    override fun pusherMatchRejoinedReceived(playerId: String) {
        runOnUiThread {
            // A rejoin announcement restores the player if they were marked Connecting.
            data[playerId]?.let { player -> opponentSubscribed(player) }
        }
    }

    override fun pusherSyncMessageAcknowledged(playerId: String, messageId: Int) {
        runOnUiThread {
            // Records the id for display and stops tracking the message.
            lastAckSyncMessageId = messageId
            outboundQueue.remove(messageId)
            Log.d("WHILOGS", "pusherSyncMessageAcknowledged for $messageId")
            //Kick the counter once the last queued message is acknowledged
            if (hasMovedToNextDevice && outboundQueue.isEmpty()) {
                kickCounterForOppoDeviceTurn()
            }
        }
    }

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)
        runOnUiThread {
            // Without a connection the match never enters the lounge and the network error is
            // shown instead.
            if (app.isDeviceOnline()) {
                showLounge()
                joinRoom()
            } else networkError()
        }
    }

    override fun diceRollStarted(
        player: PlayerData,
        diceResult: Int,
        isDevicePlayer: Boolean,
        startPointX: Float,
        startPointY: Float,
        endPointX: Float,
        endPointY: Float
    ) {
        super.diceRollStarted(
            player,
            diceResult,
            isDevicePlayer,
            startPointX,
            startPointY,
            endPointX,
            endPointY
        )
        // Stops the turn clock while the throw is animated and published.
        stopCounter()
        runOnUiThread {
            // Builds the RollDice message with the throw coordinates; publishCurrentSyncMessage
            // scales them by the screen ratios before sending.
            currentMessage =
                SyncMessage(syncMessageId, SyncAction.RollDice).apply {
                    this.diceResult = diceResult
                    this.startPointX = startPointX
                    this.startPointY = startPointY
                    this.endPointX = endPointX
                    this.endPointY = endPointY
                }
            publishCurrentSyncMessage()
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
        super.diceRollCompleted(
            player,
            diceResult,
            isDevicePlayer,
            startPointX,
            startPointY,
            endPointX,
            endPointY
        )
        runOnUiThread {
            // Advances the game data only after the dice animation has finished.
            data.diceRolled(diceResult)
        }
    }

    override fun coinMoveStarted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveStarted(player, coin, positions)
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)
        runOnUiThread {
            // Tells the game data the move has finished so it can decide the next step.
            data.coinMoved()
        }
    }

    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {
        super.coinsChosen(player, coins)
        // Publishing the chosen coin is done by CoinsChosenRunnable on the UI thread.
        runOnUiThread(CoinsChosenRunnable(this, coins, player))
    }

    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {
        runOnUiThread {
            super.emoticonSelected(player, emoticon)
            // Nothing is published in a Bots match since every other player is local; bots on a
            // hosting device may still react.
            if (mode != Mode.Bots) {
                publishEmoticonEvent(data[devicePlayer], emoticon)
            }
            respondToPlayerForBot()
        }
    }

    override fun emojiSelected(player: PlayerData, emoji: Emoji) {
        runOnUiThread {
            super.emojiSelected(player, emoji)
            if (mode != Mode.Bots) {
                publishEmojiEvent(data[devicePlayer], emoji, connectedOpponents)
            }
            respondToPlayerForBot()
        }
    }

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        // After the match is over, further turn requests are ignored.
        if (status == Status.Over) return

        super.rollDice(player, hasTurnChanged)
        // Shows the mode, role and the last acknowledged and current message ids on the screen.
        screen?.displayLog("$mode, ${if (isHosting) "Host" else "Guest"}, Roll Dice [$lastAckSyncMessageId][$syncMessageId]")
        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)

        //Set this value false for every next message
        counterNotUpdatingUI = false

        // The id is raised before the delayed runnable builds the message, so that message carries
        // the new id. Example: id 7 becomes 8, and the roll for this turn is sent and expected as
        // message 8.
        syncMessageId++
        Log.d("WHILOGS", "Sync Message ID[$syncMessageId] incremented for Roll Dice")
        // A 250 ms delay lets the turn change settle before RollDiceRunnable runs.
        handler.postDelayed(RollDiceRunnable(this), 250)
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        if (status == Status.Over) return

        super.chooseCoin(player, coins)
        screen?.displayLog("$mode, ${if (isHosting()) "Host" else "Guest"}, Choose Coin [$lastAckSyncMessageId][$syncMessageId]")
        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)

        // Same id rule as rollDice; the coin choice is sent and expected under the raised id.
        syncMessageId++
        Log.d("WHILOGS", "Sync Message ID[$syncMessageId] incremented for Choose Coin")
        // A coin choice keeps the turn on the current device, so an acknowledgement must not
        // restart the clock for the next one.
        hasMovedToNextDevice = false
        // Highlights the coins that can move; isDevicePlayerTurn decides whether they can be
        // tapped.
        screen?.showCoinIndicators(cPlayer, coins, isDevicePlayerTurn())
        handler.postDelayed(ChooseCoinRunnable(this), 250)
    }

    /*region Variables*/

    override fun retireCoin(diceResult: Int, player: CoinType, coins: MutableList<CoinData>) {
        // Once the match is over a retire decision is neither asked for nor answered.
        if (this.status == Status.Over) {
            return
        }

        // After base handling, raises syncMessageId, gives the deciding player 30 seconds and then
        // routes the decision by who owns the turn: offline opponents and this device's bots or
        // auto players are answered by performAuto, the device player is asked, and a remote
        // opponent's answer is read from inboundQueue.
        super.retireCoin(diceResult, player, coins)
            screen?.displayLog("$mode, ${if(isHosting)"Host" else "Guest"}, Retire Coin [${lastAckSyncMessageId}][${syncMessageId}]")
            screen?.playerReconnected(cPlayer, cPlayer.getTotalLivesLeft())

            syncMessageId++
            Log.d("WHILOGS", "Sync Message ID[${syncMessageId}] incremented for Retire Coin")

            hasMovedToNextDevice = false
            screen?.hideCoinIndicators()

            /*region Kicking Counter*/
            kickCounter(30)
            /*endregion*/

            screen?.displayMessage(cPlayer, "${if(this.isDevicePlayerTurn) "You have" else "${cPlayer.name} has"} to decide..")

            // Self Player or Auto Response for Other Player
            if (this.isOffline && !this.isDevicePlayerTurn) {
                // Offline, every other player is local and answers after half a second.
                handler.postDelayed({
                    this.performAuto()
                }, 500)
            }else if (cPlayer.isOnlinePlayerSelf) {
                // Queues a turn notice in the chat window, then shows the retire question.
                this.queueChatIfDialogShowing(this.data[this.devicePlayer], true, "YOUR TURN NOW!..")

                this.askSelfPlayerForCoinRetire(diceResult, player, coins)
            }else if (cPlayer.onlineType == OnlinePlayerType.BotSelf || (this.isHosting && cPlayer.onlineStatus == OnlinePlayerStatus.Auto)) {
                val autoPlayer = cPlayer
                handler.postDelayed({
                    // Checked again when the delay ends because the player may have dropped
                    // meanwhile.
                    if (autoPlayer.onlineStatus.isPlaying) {
                        this.performAuto()
                    }
                }, randomLong(500, 1000))
            }else if (cPlayer.isOnlinePlayerOpponent) {
                // The opponent's decision may already be waiting in inboundQueue under the new id.
                this.executeInboundPusherMessage()
            }
    }

    override fun coinUpdated(
        player: CoinType,
        coin: CoinData,
        positions: Array<Int>,
        retiredCoins: MutableList<CoinData>?
    ) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        // While paused nothing is animated: the screen is marked for refresh and the move is
        // completed after 500 ms as if the animation had run.
        if (this.devicePaused) {
            this.refreshScreen = true

            handler.postDelayed({
                this.coinMoveCompleted(this.cPlayer, coin, positions)
            }, 500)
        }else {
            // Otherwise the screen animates either the retired coins or the move after 100 ms.
            handler.postDelayed({
                if (retiredCoins != null) {
                    (this.screen as? Screen)?.retireCoins(retiredCoins)
                } else {
                    (this.screen as? Screen)?.moveCoin(this.data[player], coin, positions)
                }
            }, 100)
        }

        // Bot reactions to the move follow 500 ms later in either case.
        handler.postDelayed({
            this.handlePlayerCoinMovement(this.data[player], coin)
        }, 500)
    }

    override fun gameEventAcknowledged() {
        super.gameEventAcknowledged()

        // The game data acknowledged the step, so the timeout flag is cleared and the clock stops
        // until the next turn kicks it.
        this.timedOut = false
        this.stopCounter()
    }

    override fun playerWon(player: CoinType) {
        super.playerWon(player)

        if (player != this.devicePlayer) {
            // The device player's own win is not announced in chat.
            this.updateOnlineChatMessage(this.data[player], false, "WON")
        }

        this.data[player].onlineStatus = OnlinePlayerStatus.Won
        this.screen?.playerWon(this.data[player])

        this.respondToPlayerForBot()

        // In a public match the winner stops hosting, so switchHost passes the role to another
        // playing human who can still publish for the bots.
        if (this.mode.isPublicMatch && this.hostPlayer == player) {
            Log.d("WHILOGS", "Switching host as player has won")
            this.switchHost()
        }

        if (player == this.devicePlayer) {
            // Passes the number of players still playing plus one; for example with 3 still
            // playing the device scores 4.
            this.selfPlayerScored(this.data.getTotalPlayersPlaying() + 1)
        }

        val cp = this.data[player]
        // Bots and Auto players leave 2 to 10 seconds after winning.
        if (cp.onlineType.isBotPlayer || cp.onlineStatus == OnlinePlayerStatus.Auto) {
            // Bots and auto players leave the room a while after winning
            handler.postDelayed({
                this.playerDropped(cp)
            }, randomLong(2000, 10000))
        }
    }

    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)
        this.stopCounter()

        // The status check makes the announcement, the chat message and the screen's game-over run
        // once even if gameOver is called again.
        if (this.status != Status.Over) {
            this.respondToPlayerForBot()
            this.status = Status.Over

            this.updateOnlineChatMessage(this.data[this.devicePlayer], true, "GAME OVER")

            // Seats with an empty name were never filled and are skipped.
            this.data.players.forEach {
                if (it.name.isNotEmpty()) {
                    this.screen?.playerReconnected(it, it.getTotalLivesLeft())
                }
            }

            this.screen?.gameOver(isGameCompleted)
        }

        // In a public match the device leaves the room 60 seconds after the game ends, if it is
        // still connected then.
        if (this.mode.isPublicMatch) {
            if (this.manager.connected) {
                handler.postDelayed({
                    // The connection is checked again when the delay ends, since the user may
                    // already have left.
                    if (this.manager.connected) {
                        val cp = this.data[this.devicePlayer]

                        this.updateOnlineChatMessage(cp, true, "DISCONNECTED..")

                        this.data.playerDropped(cp.color)
                        this.screen?.playerDisconnected(cp)

                        this.selfDisconnectPusher()
                    }
                }, 60000)
            }
        }

        // Remaining bots and Auto players leave half a second to two seconds later.
        this.data.players.forEach {
            if (it.onlineType.isBotPlayer || it.onlineStatus == OnlinePlayerStatus.Auto) {
                // Bots and auto players leave the room shortly after the game is over
                handler.postDelayed({
                    this.playerDropped(it)
                }, randomLong(500, 2000))
            }
        }
    }

    /*endregion*/

    /*region Utility Methods*/

    fun showLounge() {
        // The second argument tells the dialog whether the match is for more than two players; the
        // dialog is not cancelable, and its close action ends the activity.
        val loungeDialog = LoungeDialog(this, this.totalPlayersRequired != 2, app.theme_2)
        loungeDialog.setCancelable(false)
        loungeDialog.show()
        // Leaving the lounge closes the match
        loungeDialog.setDialog({
            loungeDialog.dismiss()
            this.finish()
        })

        // The first text depends on the mode; a private match also offers sharing the room number.
        when(this.mode) {
            Mode.Bots -> {
                loungeDialog.display("Connecting..", "Please wait, polling for online players..")
            }
            Mode.Public -> {
                loungeDialog.display("Connecting..", "Please wait, connecting to servers..")
            }
            Mode.Private -> {
                loungeDialog.display("Room No: $roomNo", "Please wait as we are connecting to the match room.")

                // Builds a plain-text share of the room number through the system chooser, used by
                // both the share button and the dialog button.
                val share = {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "Join my match, Room No: $roomNo")
                    this.startActivity(Intent.createChooser(intent, "Share Room No"))
                }

                loungeDialog.setShareButton { share() }
                loungeDialog.setButton(1, Pair("SHARE", { share() }))
            }
        }

        // Stored in the field after setup; joinRoom and the lounge callbacks use this field, so
        // showLounge must run before joinRoom.
        this.loungeDialog = loungeDialog
    }

    private fun joinRoom(isFailOverAttempt: Boolean = false, isRejoining: Boolean = false) {
        // Connects to the room channel, marking whether this device created it.
        val onResponse = { isCreator: Boolean ->
            this.manager.connect(this.roomNo, isCreator)
        }
        when(this.mode) {
            // No server is involved: the lounge gets 70 seconds and roomJoined is called after
            // half a second to two seconds.
            Mode.Bots -> {
                this.kickCounter(70)
                handler.postDelayed({
                    this.roomJoined()
                }, randomLong(500, 2000))
            }
            Mode.Public -> {
                if (!isFailOverAttempt) {
                    // Only the first attempt starts the lounge clock, 40 to 49 seconds for two
                    // players and 70 to 79 for four, so the failover attempt keeps the running
                    // count.
                    this.kickCounter(if (this.totalPlayersRequired == 2) random(40, 49) else random(70, 79))
                }
                // Asks the roomer service for a room with this player's id; success connects as a
                // non-creator, and a failed first attempt retries once with the failover address.
                // A second failure leaves the lounge clock to run out.
                HTTPManager.getJSON(this,this.getRoomerURL(isFailOverAttempt) + "?id="+DOPlayer.getObjectID(), { isSuccess, _, _, _ ->
                    if (isSuccess) {
                        onResponse(false)
                    } else if (!isFailOverAttempt) {
                        this.joinRoom(isFailOverAttempt = true)
                    }
                })
            }
            Mode.Private -> {
                var isNewRoom = false
                // A roomNo of 0 creates a new room between 100000 and 999999, and this device is
                // seated at once as its creator.
                if (this.roomNo == 0) {
                    this.roomNo = random(100000, 999999)
                    isNewRoom = true
                }

                this.loungeDialog.setTitle("Room No: $roomNo")
                if (isNewRoom) {
                    this.loungeSelfPlayerJoined()
                    this.loungeDialog.setMessage("Share the room no $roomNo with your opponents to join the match.")
                } else {
                    this.loungeDialog.setMessage("Please wait as we are joining the room.")
                }

                // Connects as creator only for a newly made room.
                onResponse.invoke(isNewRoom)
            }
        }
    }

    fun roomJoined() {
        // Seats members in channel order: the device player at seat 0, everyone else from seat 1
        // upwards.
        val onMembersUpdate = {
            var index = 1
            this.channel?.users?.forEach {
                if (it.id == DOPlayer.getObjectID()) {
                    this.loungeSelfPlayerJoined()
                }else {
                    this.loungePlayerJoined(index, null, it)
                    index++
                }
            }
        }
        when (this.mode) {
            Mode.Bots -> {
                // Seats the device player and starts seating bots after 0.1 to 0.5 seconds, with 2
                // to 8 seconds before the first bot.
                this.loungeSelfPlayerJoined()
                this.loungeDialog.display("Connected..", "Please be patient as we are looking for your opponents.")

                handler.postDelayed({
                    this.startBotsJoining(randomLong(2000, 8000))
                }, randomLong(100, 500))
            }
            Mode.Public -> {
                this.loungeDialog.setTitle("Connected!..")
                this.loungeDialog.setMessage("Waiting for opponents to join the room.")

                onMembersUpdate.invoke()

                // Bots are only added for four-player public rooms, based on how many are already
                // seated and on the seconds elapsed.
                var playersIdle = this.loungePlayers.size
                if (this.totalPlayersRequired == 4) {
                    // Seconds since the room opened. Example: publicMatchRoomExpiry 35 gives 25;
                    // for Type2 with two players seated and a first trigger time of 20, one bot is
                    // added.
                    val ex = 60 - this.publicMatchRoomExpiry

                    when(this.type) {
                        // Type3 adds nothing before the first trigger time; after it, enough bots
                        // to reach three seats; after the second, up to three seats as well.
                        Type.Type3 -> {
                            if (ex >= this.publicMatchBot2TriggerTime) {
                                if (playersIdle == 1) {
                                    this.addNewBotToLounge()
                                    this.addNewBotToLounge()
                                } else if (playersIdle == 2) {
                                    this.addNewBotToLounge()
                                }
                            }else if (ex >= this.publicMatchBot1TriggerTime) {
                                if (playersIdle == 1)
                                    this.addNewBotToLounge()
                                if (playersIdle == 2)
                                    this.addNewBotToLounge()
                            }
                        }
                        // Type2 fills a fourth seat at once; with two seated waits for the first
                        // trigger; with one seated adds one or two bots by trigger time.
                        Type.Type2 -> {
                            if (playersIdle == 3) {
                                this.addNewBotToLounge()
                            }else if (playersIdle == 2) {
                                if (ex >= this.publicMatchBot1TriggerTime) {
                                    this.addNewBotToLounge()
                                }
                            }else if (playersIdle == 1) {
                                if (ex >= this.publicMatchBot2TriggerTime) {
                                    this.addNewBotToLounge()
                                    this.addNewBotToLounge()
                                }else if (ex >= this.publicMatchBot1TriggerTime) {
                                    this.addNewBotToLounge()
                                }
                            }
                        }
                        // Type1 adds two bots at once when two are seated; otherwise one or two
                        // bots depending on the trigger times.
                        Type.Type1 -> {
                            if (playersIdle == 2) {
                                this.addNewBotToLounge()
                                this.addNewBotToLounge()
                            }else {
                                if (ex >= this.publicMatchBot2TriggerTime) {
                                    this.addNewBotToLounge()
                                    this.addNewBotToLounge()
                                }else if (ex >= this.publicMatchBot1TriggerTime) {
                                    this.addNewBotToLounge()
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }

                // Recounted after the bots were added, and the match starts as soon as every seat
                // is filled.
                playersIdle = this.loungePlayers.size

                if (this.totalPlayersRequired == playersIdle) {
                    this.startPublicMatch()
                }
            }
            Mode.Private -> {
                // Defaults to 1 when the channel has no user list, so nothing is seated; the room
                // is only filled once someone else is present.
                val size = this.channel?.users?.size ?: 1
                if (size > 1) {
                    this.loungeDialog.setMessage("Waiting for the match to start.")

                    var index = 1
                    // Others are added to loungePlayers before the device player, who is appended
                    // last although shown at seat 0.
                    this.channel?.users?.forEach {
                        if (it.id != DOPlayer.getObjectID()) {
                            this.loungePlayerJoined(index, null, it)
                            index++
                        }
                    }

                    this.loungeSelfPlayerJoined()
                }
            }
        }
    }

    /**
     * Seats one bot per call and calls itself again after 2 to 8 seconds, until botRawObjects is
     * empty; the call after the last bot starts the match.
     */
    fun startBotsJoining(delay: Long) {
        handler.postDelayed({
            if (this.botRawObjects.isEmpty()) {
                // Shuffling gives the device player a random seat among the bots.
                Collections.shuffle(this.loungePlayers)

                var hp = CoinType.Green

                // With two players seat 0 plays Green and seat 1 Blue; with three or four the
                // device's index maps to Green, Red, Blue, Yellow. Any other count leaves Green.
                when(this.loungePlayers.size) {
                    2 -> {
                        if (this.loungePlayers[0].id == DOPlayer.getObjectID()) {
                            hp = CoinType.Green
                        }else{
                            hp = CoinType.Blue
                        }
                    }
                    3, 4 -> {
                        var self = -1
                        // Stops at the first entry that matches the device's id; if none matches,
                        // self stays -1 and the device plays Green.
                        run loop@{
                            this.loungePlayers.forEachIndexed { index, it ->
                                if (it.id == DOPlayer.getObjectID()) {
                                    self = index
                                    return@loop
                                }
                            }
                        }

                        hp = when (self) {
                            1 -> {
                                CoinType.Red
                            }
                            2 -> {
                                CoinType.Blue
                            }
                            3 -> {
                                CoinType.Yellow
                            }
                            else -> {
                                CoinType.Green
                            }
                        }
                    }
                }

                // In a bots match the device is both the player and the host, so it publishes for
                // all the bots.
                this.startMatch(hp, hp)
            }else {
                // The bot's seat is the current list size, so bots fill seats in arrival order.
                this.loungePlayerJoined(this.loungePlayers.size, this.botRawObjects.removeAt(0), null)
                if (this.botRawObjects.isEmpty()) {
                    // Tells the lounge the match is about to start once the last bot is seated.
                    this.loungeDialog.starting()
                }

                this.startBotsJoining(randomLong(2000, 8000))
            }
        }, delay)
    }
    /*endregion*/

    private fun counted(count: Int) {
        // Offline or while stopped, ticks are ignored, so count keeps its last value.
        if (isOffline || !counting)
            return
        this.count = count
        // Reaching targetCount ends the count; counterFinished closes the lounge if no match has
        // started.
        if (count >= targetCount) {
            counterFinished()
            return
        }

        when (status) {
            Status.Lounge -> {
                // Shows the seconds left, for example 70 minus 12 gives 58.
                loungeDialog.setCounter(targetCount - count)
                if (!mode.isPublicMatch())
                    return
                // Branch order matters: with an empty bot pool nothing happens and the expiry is
                // not lowered; otherwise the expiry is lowered on every tick as part of the check.
                when {
                    publicMatchBotRawObjects.isEmpty() -> {}
                    --publicMatchRoomExpiry <= 0 -> {
                        // Gives up on the public room: disconnects, becomes a Bots match and seats
                        // up to the given number of unseated bots one by one, starting after 1 to
                        // 2 seconds.
                        val shiftToBots = {bots: Int ->
                            selfDisconnectPusher()
                            mode = Mode.Bots
                            botRawObjects.clear()
                            for (i in 0 until bots) {
                                val botRawObject = getNewBotPlayer(publicMatchBotRawObjects)
                                if (botRawObject != null)
                                    botRawObjects.add(botRawObject)
                            }
                            startBotsJoining(randomLong(1_000, 2_000))
                        }

                        if (totalPlayersRequired == 2)
                            shiftToBots(1)
                        else {
                            // Counts the humans seated; with more than one, the empty seats get
                            // bots and the public match starts, otherwise the match becomes a bots
                            // match. Example: four seats, two humans and one bot seated gives one
                            // more bot and a start.
                            val humans = loungePlayers.fold(0) {humans, player -> if (player.isBot()) humans else humans + 1}
                            if (humans > 1) {
                                for (i in 0 until totalPlayersRequired-loungePlayers.size) {
                                    addNewBotToLounge()
                                }
                                startPublicMatch()
                            } else {
                                shiftToBots(totalPlayersRequired-loungePlayers.size)
                            }
                        }
                    }
                    // In a two-player room only expiry can bring in a bot.
                    totalPlayersRequired == 2 -> {}
                    else -> {
                        // seconds elapsed since the room opened
                        val elapsed = 60 - publicMatchRoomExpiry
                        // Past the first trigger a lone player gets one bot; past the second,
                        // seats are filled up to three. Example: with triggers at 20 and 40 and
                        // one player, second 21 adds a bot and second 41 adds a third seat.
                        if (elapsed > publicMatchBot1TriggerTime && loungePlayers.size == 1) {
                            addNewBotToLounge()
                        }
                        if (elapsed > publicMatchBot2TriggerTime) {
                            if (loungePlayers.size == 1) {
                                addNewBotToLounge()
                                addNewBotToLounge()
                            } else if (loungePlayers.size == 2)
                                addNewBotToLounge()
                        }
                    }
                }
            }

            Status.Started -> {
                // Skips the clock and phase handling until the next message resets the flag.
                if (counterNotUpdatingUI)
                    return
                // A turn shows 16 seconds on the clock; for example count 10 shows 6.
                screen?.clockTicked(16-count)
                when {
                    // Each phase change happens once per turn because it requires the previous
                    // phase; kickCounter resets to Phase1.
                    count > 16 && counterPhase == CounterPhase.Phase1 -> {
                        counterPhase = CounterPhase.Phase2
                        counterPhased()
                    }
                    count >= 26 && counterPhase == CounterPhase.Phase2 -> {
                        counterPhase = CounterPhase.Phase3
                        counterPhased()
                    }
                }

            }
            else -> {}
        }
    }

    private fun publishMatchStartEvent(ignoreResponse: Boolean = false) {
        // Seat ids for Green, Red, Blue, Yellow. From the lounge, two players fill Green and Blue
        // and leave Red and Yellow empty, three leave Yellow empty; after the lounge list is
        // cleared the ids come from the game data.
        val p1 = if (loungePlayers.isNotEmpty()) loungePlayers[0].id  else data[CoinType.Green].id
        val p2 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 2) "" else loungePlayers[1].id)    else     data[CoinType.Red].id
        val p3 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 2) loungePlayers[1] else loungePlayers[2]).id else data[CoinType.Blue].id
        val p4 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 4) loungePlayers[3].id else "")  else     data[CoinType.Yellow].id
        loungeDialog.setTitle("Match Starting!..")
        manager.publishStartMatchEvent(loungePlayers.size, p1, p2, p3, p4) { json ->

            if (ignoreResponse)
                return@publishStartMatchEvent

            // A null response means the start could not be published, so the user is told and the
            // activity closes.
            if (json != null) {
                startMatch(CoinType.Green, CoinType.Green)
            } else {
                informUserAndClose("Server Problem", "Sorry, we are not able to connect to the game server. Please ensure proper network connection and try again.")
            }
        }
    }

    fun startPublicMatch() {
        // Stops the lounge clock so it cannot expire during the two-second start delay.
        stopCounter()
        handler.postDelayed({
            loungeDialog.setTitle("Starting")
            loungeDialog.setMessage("Starting the match as we have enough players in the room to play the match.")

            // Sorting by id makes the order depend only on the ids, not on the order in which this
            // device saw players join; the rotation then moves the seats publicMatchShifts times.
            loungePlayers.sortBy { it.id }

            repeat(publicMatchShifts) {shiftUp(loungePlayers)}

            val myPosition = loungePlayers.indexOfFirst { it.id == DOPlayer.objectID }
            // The first human in the final order becomes host.
            val hostPosition = loungePlayers.indexOfFirst { it.isBot().not() }

            // Two players use Green and Blue, otherwise the index maps to a colour, with Green
            // when grbyOf gives null.
            val devicePlayer = if (loungePlayers.size == 2)
                if (myPosition == 0) CoinType.Green else CoinType.Blue
            else
                CoinType.grbyOf(myPosition) ?: CoinType.Green
            val hostPlayer = if (loungePlayers.size == 2)
                if (hostPosition == 0) CoinType.Green else CoinType.Blue
            else
                CoinType.grbyOf(hostPosition) ?: CoinType.Green

            startMatch(devicePlayer, hostPlayer)
            // Only the host announces the start, and its response is ignored.
            if (isHosting()) {
                if (manager.connected) {
                    publishMatchStartEvent(true)
                }
            }
        }, 2_000)
    }

    //To be called only for start of the match
    private fun startMatch(devicePlayer : CoinType, hostPlayer : CoinType) {

        // Runs once; a second start request while Started is ignored.
        if (status == Status.Started)
            return

        setDevicePlayer(devicePlayer)
        this.hostPlayer = hostPlayer
        // Copies lounge players into the game data; it runs after the device seat and host are set
        // because it reads isHosting.
        updateGameData()

        stopCounter()
        dismissDialogs()

        status = Status.Started
        kickCounter(30)
        // Players not playing get 0 lives; playing players get 5, bots get their behaviour set,
        // and the device player is named "You".
        data.players.forEach {
            if (!it.onlineStatus.isPlaying()) {
                it.totalLivesLeft = 0
                return@forEach
            }
            if (it.onlineType.isBotPlayer())
                it.setBotBehavior()

            if (devicePlayer == it.color)
                it.name = "You"

            it.totalLivesLeft = 5
        }

        // The second argument is a random value from 1 to 6 passed to the screen's start.
        screen?.startGame(data[devicePlayer], random(1,6))
        data.startMatch()

        (0..3).forEach {
            // Slots 0 to 3 hold avatar URLs and slots 4 to 7 flag URLs, in CoinType.of order;
            // CoinType.of must give a colour for 0 to 3 here.
            urls[it] = getAvatarURL(data[CoinType.of(it)!!])
        }

        (4..7).forEach {
            urls[it] = getFlagURL(data[CoinType.of(it-4)!!])
        }
        startLoadingNextImage()

        //Preparing notifications for the bot players
        data.players.filter { it.onlineType.isBotPlayer() }.forEach {
            app.addNotificationOpponentPlayer(getNotificationPlayer(it))
        }
        // Opening the chat publishes a typing status, and sent text goes to the chosen opponents
        // prefixed with the player's name.
        prepareChatDialog(true,
            {publishChatStatus(data[devicePlayer], true)},
            {text, opponents ->  publishChatMessage(data[devicePlayer], opponents, "${DOPlayer.playerName}: ${chatShorten(text)}")})
        setChatDialogDismissListener { publishChatStatus(data[devicePlayer], false) }

        // A random bot on this device may greet at the start.
        respondToMatchStartForBot()

        screen?.displayLog(if (isHosting()) "Host" else "Guest")
    }

    fun addNewBotToLounge() {
        // Returns quietly when every bot in the pool is already seated.
        val newBotPlayer = getNewBotPlayer(publicMatchBotRawObjects) ?: return
        // The seat is the current list size; loungePlayerJoined ignores seats 4 and above, so a
        // full lounge gets no more bots.
        loungePlayerJoined(loungePlayers.size, newBotPlayer)
    }

    internal fun loungeSelfPlayerJoined() {
        val selfPlayerObject = LoungePlayer(false)
        // The device player is always shown at seat 0.
        selfPlayerObject.setSelfDOPlayer()
        loungePlayers.add(selfPlayerObject)
        loungeDialog.playerJoined(0, selfPlayerObject)
    }

    private fun loungePlayerJoined(colorValue: Int, opponentPlayer: JSONObject? = null, user: User? = null) {
        // Seats go from 0 to 3; anything higher is dropped.
        if (colorValue >= 4)
            return
        // A JSON profile becomes a bot entry; a channel user becomes a human entry from its id and
        // info.
        opponentPlayer?.let {
            val object1 = LoungePlayer(true)
            object1.setObject(it)
            loungePlayers.add(object1)
            loungeDialog.playerJoined(colorValue, object1)
        }

        user?.let {
            val object1 = LoungePlayer(false)
            object1.setUserInfo(it.id, it.info)
            loungePlayers.add(object1)
            loungeDialog.playerJoined(colorValue, object1)
        }
    }

    internal fun loungePlayerDropped(player: LoungePlayer) {
        // Removes the player, clears every opponent seat and redraws the rest from seat 1 in list
        // order, so gaps close up.
        loungePlayers.remove(player)
        loungeDialog.dropAllOpponents()
        loungePlayers.filter { it.id != DOPlayer.objectID }.forEachIndexed {index, loungePlayer -> loungeDialog.playerJoined(index+1, loungePlayer)}
    }

    internal fun kickCounter(target : Int) {
        // Example: presetKickerTime 5 moves the start 5 seconds back, so the first tick shows
        // count 5; the preset is used once and reset.
        targetCount = target
        counterKickedTime = System.currentTimeMillis() - (presetKickerTime * 1_000)
        presetKickerTime = 0
        counting = true
        counterPhase = CounterPhase.Phase1
    }

    private fun counterPhased() {
        when(counterPhase) {
            CounterPhase.Phase2 -> {
                // Phase 2 on a turn this device owns, or as host for an Auto player: the player
                // loses a life and the move is auto-played; outside Bots matches only while
                // connected.
                if(cPlayer.onlineType.isSelfDevice || (isHosting && cPlayer.onlineStatus == OnlinePlayerStatus.Auto)){
                    if(mode.isBotsMatch || pusherStatus == PusherStatus.Connected){
                        timedOut = true
                        cPlayer.totalLivesLeft -= 1
                        // At zero lives the device player leaves the match and is offered an
                        // offline game; any other player is dropped.
                        if(cPlayer.totalLivesLeft == 0){
                            if(isDevicePlayerTurn){
                                manager.publishMatchExitEvent(cPlayer.id)
                                selfDisconnectPusher()
                                askForOfflineMatch("Lost all lives","You have lost all the lives, do you want to continue the match with Android or exit?")
                            } else {
                                playerDropped(cPlayer)
                            }
                        } else {
                            screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                            performAuto()
                        }
                    }
                } else {
                    // On a remote player's turn the screen only shows that they are connecting.
                    screen?.playerConnecting(cPlayer)
                }
            }
            CounterPhase.Phase3 -> {
                // At 26 seconds on a remote player's turn the clock stops and cached messages from
                // the previous id onwards are fetched to see whether the move was missed.
                if(!cPlayer.onlineType.isSelfDevice){
                    stopCounter()
                    matchSyncingInProgress = true
                    manager.fetchCacheMessages(roomNo, syncMessageId - 1){ messagesArray, failureCount ->
                        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                        // A null result means the fetch failed and the device counts itself as
                        // dropped.
                        if(messagesArray != null) {
                            matchSyncingInProgress = false
                            // Found messages are queued by id and the one for the current id is
                            // executed.
                            if(messagesArray.length() > 0) {
                                for(i in 0 until messagesArray.length()) {
                                    val messageObject = messagesArray.getJSONObject(i)
                                    val message: SyncMessage? = SyncMessage.parseJSON(messageObject)
                                    if(message != null) {
                                        inboundQueue[message.id] = message
                                    }
                                }
                                executeInboundPusherMessage()
                            } else {
                                // Nothing cached: on a bot's turn the silent device is the host,
                                // so the reconnect timer runs on the host player; otherwise on the
                                // current player. The current player then loses a life.
                                if(cPlayer.onlineType.isBotPlayer) {
                                    initiatePlayerReconnectTimer(data[hostPlayer]!!)
                                } else {
                                    initiatePlayerReconnectTimer(cPlayer)
                                }
                                cPlayer.totalLivesLeft -= 1
                                screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                                // At zero lives the player is dropped; otherwise the hosting
                                // device plays the move automatically.
                                if(cPlayer.totalLivesLeft <= 0){
                                    playerDropped(cPlayer)
                                } else if(isDeviceHostingOnlineMatch){
                                    timedOut = true
                                    performAuto()
                                }
                            }
                        } else {
                            selfPlayerDropped()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    private fun counterFinished() {
        // Only the lounge has a hard limit: no full room in time closes the activity with a
        // message.
        if(counting) {
            stopCounter()
            when (status) {
                Status.Lounge -> {
                    runOnUiThread {
                        loungeDialog.dismiss()
                        informUserAndClose(
                            "No Players",
                            "Sorry, we could not find any matching players. Please try again after some time."
                        )
                    }
                }
                else -> {}
            }
        }
    }

    fun stopCounter() {
        counting = false
    }

    fun resumeCounter() {
        counting = true
    }

    fun kickCounterForOppoDeviceTurn(){
        // Starts a fresh 30-second turn clock for the next device and lets it update the display
        // again.
        kickCounter(30)
        counterNotUpdatingUI = false
        hasMovedToNextDevice = false
    }

    fun performAuto() {
        Log.d("WHILOGS", "Performing auto for $currentSyncAction..")
        // Plays the current step as the base class last set it.
        when(currentSyncAction) {
            SyncAction.RollDice -> {
                // Picks a random dice value, updates the bot's mood counters and publishes a throw
                // with random coordinates.
                diceResult = random(1, 6)
                handlePlayerDiceRoll(cPlayer)
                respondAutoEvent(randomDiceRollMessage())
            }
            SyncAction.ChooseCoin -> {
                // Chooses a coin with getPossibleCoin; if none is available nothing is sent.
                val coinChosen: CoinData? = getPossibleCoin()
                if(coinChosen != null) {
                    val message = SyncMessage(syncMessageId, SyncAction.ChooseCoin)
                    message.diceResult = diceResult
                    message.coinPosition = coinChosen.position
                    respondAutoEvent(message)
                }
            }
            SyncAction.RetireCoin -> {
                var agree: Boolean = true
                val message = SyncMessage(syncMessageId, SyncAction.RetireCoin)
                message.hasRetired = agree
                // A bot on this device may refuse: when it is neither angry nor sad, its parity is
                // 0 or more and either the opponent earlier spared it or random(0, 5) returns 0 or
                // less, hasRetired is false.
                if(mode.isBotsMatch && cPlayer.isOnlinePlayingSelfBot) {
                    if(cPlayer.botMood != BotMood.Angry && cPlayer.botMood != BotMood.Sad && cPlayer.botCoinCutParity >= 0 && (cPlayer.hasOpponentNotCutCoin || random(0, 5) <= 0)) {
                        agree = false
                    }
                    message.hasRetired = agree
                }
                respondAutoEvent(message)
            }
            else -> {}
        }
    }

    private fun respondAutoEvent(message: SyncMessage) {
        runOnUiThread {
            // Sent as if the player had acted, so it goes through the same publish rules.
            currentMessage = message
            publishCurrentSyncMessage()
        }
    }

    private fun syncMessageReceived(action: SyncAction, messageObject: JSONObject) {
        val messageId: Int = messageObject.getInt("messageId")
        Log.d("WHILOGS", "Pusher sync message $messageId received with matchSyncingInProgress: $matchSyncingInProgress..")
        // A message for the current step from a player marked Connecting proves they are back, so
        // they are restored at once.
        if(messageId == syncMessageId && cPlayer.onlineStatus == OnlinePlayerStatus.Connecting){
            Log.d("WHILOGS", "Opponent[${cPlayer.color}] marked as rejoined because of incoming sync message..")
            opponentSubscribed(cPlayer)
        }
        val message: SyncMessage = SyncMessage(messageId, action)
        message.setJSON(messageObject)
        inboundQueue[messageId] = message
        // While a resync is running the message only waits in the queue.
        if(!matchSyncingInProgress){
            executeInboundPusherMessage()
        }
    }

    fun publishCurrentSyncMessage() {
        // Nothing is sent in a Bots match. Otherwise this device publishes only for its own
        // player, its own bots, or as host for players marked Auto or Connecting.
        if(!mode.isBotsMatch) {
            if(cPlayer.isOnlinePlayerSelf || cPlayer.onlineType == OnlinePlayerType.BotSelf
                || (isHosting && (cPlayer.onlineStatus == OnlinePlayerStatus.Auto || cPlayer.onlineStatus == OnlinePlayerStatus.Connecting))){
                outboundQueue[syncMessageId] = currentMessage
                if(currentMessage.action == SyncAction.RollDice){
                    // The throw coordinates are scaled in place by this screen's ratios; receivers
                    // divide by their own ratios in executeInboundPusherMessage. Example:
                    // widthRatio 2 turns x 100 into 200.
                    currentMessage.startPointX *= widthRatio
                    currentMessage.startPointY *= heightRatio
                    currentMessage.endPointX *= widthRatio
                    currentMessage.endPointY *= heightRatio
                }
                // While reconnecting the message gets the turn, dice and coin positions and waits
                // in outboundPendingQueue instead of being sent.
                if(pusherStatus.isReconnecting){
                    currentMessage.whosTurn = cPlayer.color.type
                    currentMessage.diceResult = diceResult
                    currentMessage.positions = positions(data)
                    outboundPendingQueue[syncMessageId] = currentMessage
                } else {
                    pushSyncMessage(currentMessage)
                }
            }
        }
    }

    private fun pushSyncMessage(syncMessage: SyncMessage) {
        // Adds the timeout flag, counter value, lives in Green, Red, Blue, Yellow order, host
        // index, turn, event type, last dice and coin positions to the message's own JSON.
        val payload = syncMessage.getJSON(roomNo, cPlayer.id)
        payload.put("timedOut", timedOut)
        payload.put("time", count)
        val livesArray: JSONArray = JSONArray()
        for(playerColor in arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow)) {
            livesArray.put(data[playerColor]!!.totalLivesLeft)
        }
        payload.put("lives", livesArray)
        payload.put("host", hostPlayer.normalised())
        payload.put("whos", cPlayer.color.type)
        payload.put("event", syncMessage.action.type)
        payload.put("lastDice", diceResult)
        payload.put("coins", coinPositions(data))
        Log.d("WHILOGS", "Publishing sync message: ${syncMessage.id} for ${syncMessage.action}")
        manager.publishSyncEvent(syncMessage.action, roomNo, payload) {
            // A null response means the publish did not reach the server, so the device starts its
            // own reconnect flow.
            if(it == null) {
                Log.d("WHILOGS", "Sync messaging publishing http response null, trying to reconnect")
                handleSelfPlayerReconnecting(cPlayer.color, count)
            }
        }
    }

    fun executeInboundPusherMessage() {
        runOnUiThread {
            // Only runs during play and only for the message whose id equals syncMessageId; if it
            // has not arrived, nothing happens until it does.
            if(status == Status.Started) {
                val message: SyncMessage? = inboundQueue.remove(syncMessageId)
                if(message != null) {
                    if(!devicePaused){
                        screen?.hideCoinIndicators()
                    }
                    currentMessage = message
                    Log.d("WHILOGS", "Executing inbound message with player lives ${currentMessage.lives}")
                    // A timed-out step carries the sender's view of the lives, which is adopted
                    // for the current player.
                    if(currentMessage.timedOut){
                        cPlayer.totalLivesLeft = currentMessage.lives[cPlayer.color.normalised()]
                        screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                    }
                    // Past Phase1 the message may have been sent by a new host, so the host colour
                    // is taken from the message.
                    if(counterPhase != CounterPhase.Phase1){
                        Log.d("WHILOGS", "Switching host as player timed-out, and host had sent out the message")
                        CoinType.grbyOf(message.hostPlayerIndex)?.let {
                            hostPlayer = it
                        }
                        Log.d("WHILOGS", "Switching host to $hostPlayer")
                    }
                    screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                    when(message.action) {
                        SyncAction.RollDice -> {
                            // While paused the roll is applied to the data without animation and
                            // the screen is refreshed later.
                            if(devicePaused){
                                diceResult = message.diceResult
                                data.diceRolled(message.diceResult)
                                refreshScreen = true
                            } else {
                                screen?.rollDice(message.diceResult, message.startPointX / widthRatio, message.startPointY / heightRatio,
                                    message.endPointX / widthRatio, message.endPointY / heightRatio)
                            }
                        }
                        SyncAction.ChooseCoin -> {
                            // The coin is found by its board position, and the base dice result is
                            // used.
                            val coinChosen: CoinData? = cPlayer.getCoin(message.coinPosition)
                            if(coinChosen != null) {
                                screen?.hideCoinIndicators()
                                data.coinChosen(coinChosen.index, diceResult)
                            }
                        }
                        SyncAction.RetireCoin -> {
                            // Applies the decision to the choices offered in this step; if the
                            // opponent retired a coin, the bot mood for the current player is
                            // updated.
                            coinChoices?.let { it ->
                                data.coinRetired(message.hasRetired, diceResult, it)
                                for(choice: CoinData in it) {
                                    handlePlayerCoinRetireDecision(data[choice.player]!!, message.hasRetired)
                                }
                                if(message.hasRetired){
                                    handlePlayerRetiringCoin(cPlayer)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun publishEmoticonEvent(player: PlayerData, emoticon: Emoticon) {
        // Each publish helper posts a runnable to the UI thread; emoji, chat and chat-status
        // publishing are skipped in Bots matches.
        runOnUiThread(PublishEmoticonEvent(this, player, emoticon))
    }

    fun publishEmojiEvent(player: PlayerData, emoji: Emoji, opponents: List<PlayerData>) {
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
                // Only one rejoin dialog at a time; a second failure while it is open is ignored.
                if (!isFinishing && !rejoinDialog.isShowing) {
                    Log.d("WHILOGS", "Showing rejoin dialog..")
                    // Records the turn, time and counter at failure so selfPlayerRejoined can work
                    // out how far the clock has moved.
                    networkFailurePlayerTurn = playerTurn
                    networkFailureTime = System.currentTimeMillis()
                    countAtNetworkFailure = countToFailure
                    stopCounter()
                    rejoinDialog.show()
                    rejoinDialog.setDialog("Poor Internet Connection", "Attempting to reconnect - 60 secs")
                    rejoinDialog.hideCloseButton()
                    checkingNetwork = false
                    networkAvailable = false
                    playerConnectedAttempts = 0
                    // Bots matches get 60 one-second attempts, other matches 54.
                    if (mode.isBotsMatch()) {
                        pusherStatus = PusherStatus.Connecting
                        attemptConnectingForBotsMatch(60, 0)
                    } else {
                        pusherStatus = PusherStatus.Connecting
                        attemptConnecting(54, 0)
                    }
                }
            }
        })
    }

    private fun attemptConnecting(totalAttempts: Int, attempts: Int) {
        // Gives up after the last attempt: the dialogs close, the timer stops, the connection is
        // dropped and an offline match is offered.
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
                    // Each second: with a network, a connected manager means a rejoin, otherwise
                    // the manager is told the network is back and the loop continues; without one,
                    // a check is started if none is running.
                    if (networkAvailable) {
                        networkConnected()
                        if (manager.connected) {
                            checkingNetwork = false
                            networkAvailable = false
                            selfPlayerRejoined()
                        }  else {
                            manager.networkAvailable()
                            attemptConnecting(totalAttempts, currentAttempt)
                        }
                    } else {
                        if (!checkingNetwork) checkNetwork()
                        attemptConnecting(totalAttempts, currentAttempt)
                    }
                }
            }, 1000L)
        }
    }

    fun runSilentExecution() {
        // Replays queued messages without animation, one per loop, and stops when none is waiting
        // for the current id.
        while(true) {
            val message = inboundQueue.remove(syncMessageId)
            // The presence of the next id decides whether this message is the last one in the
            // chain.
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

                // Setting the id to -1 means no further queued message can match.
                override fun gameOver() {
                    syncMessageId = -1
                    this@PusherMatchActivity.gameOver(true)
                }

                override fun coinUpdated() {
                    data.coinMoved()
                }
            } else null
            if (queueClear) screen?.refresh(diceResult)
            // The step type comes from currentSyncAction, not from the message's own action.
            when (currentSyncAction) {
                SyncAction.RollDice -> {
                    diceResult = message.diceResult
                    data.diceRolled(message.diceResult, listener)
                }

                SyncAction.ChooseCoin -> {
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
        // Only acts after a reconnect; a normal connect does nothing here.
        if (pusherStatus.isReconnecting) {
            val joinedStatus = pusherStatus
            pusherStatus = PusherStatus.Connected
            // Announces the rejoin, so opponents restore this player from Connecting.
            manager.publishMatchRejoinedEvent()
            Log.d("WHILOGS", "Publishing match rejoined event..")
            networkFailurePlayerTurn?.let {
                // If the failure happened on a remote player's turn, the moves made meanwhile are
                // fetched from the cache starting at the previous id.
                if (data[it].onlineType.isOpponentDevice) {
                    matchSyncingInProgress = true
                    manager.fetchCacheMessages(roomNo, syncMessageId - 1) { messages, latestId ->
                        matchSyncingInProgress = false
                        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                        dismissDialogs()
                        if (messages != null) {
                            if (messages.length() > 0) {
                                // Starts at 1 and adds each cached message's count. Example:
                                // failure at count 10, 7.4 s offline gives countNow 17; counts 3
                                // and 4 give 8, so the next clock starts 9 seconds in.
                                var latestMessageId = 1
                                for (i in 0 until  messages.length()) {
                                    val messageJson = messages.getJSONObject(i)
                                    val message = SyncMessage.parseJSON(messageJson)
                                    if (message != null) {
                                        inboundQueue[message.id] = message
                                        latestMessageId += message.count
                                    }
                                }
                                // From Buffer the messages are executed normally; otherwise they
                                // are applied silently to catch up.
                                if (joinedStatus == PusherStatus.Buffer) executeInboundPusherMessage()
                                else {
                                    val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                                    val countNow = countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                                    presetKickerTime = countNow - latestMessageId
                                    // The highest-id message is read before runSilentExecution
                                    // empties the queue and is passed to updatePlayers, possibly
                                    // as null.
                                    inboundQueue.keys.max()?.let {
                                        inboundQueue[it]
                                    }.let {
                                        runSilentExecution()
                                        updatePlayers(it)
                                    }
                                }
                            } else {
                                // No missed moves: a Connecting device resumes its clock at the
                                // elapsed count.
                                if (joinedStatus == PusherStatus.Connecting) {
                                    val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                                    count = countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                                    resumeCounter()
                                }
                            }
                        } else {
                            // A failed fetch counts as being dropped.
                            selfPlayerDropped()
                        }
                    }
                } else {
                    // On the device's own turn the elapsed count decides: 0 to 21 resumes or sends
                    // the pending messages, 22 to 30 waits until 30 before syncing, later syncs at
                    // once. Example: countNow 25 waits 5 seconds.
                    val countNow = if (joinedStatus == PusherStatus.Buffer) count else {
                        val timeDiff = ((System.currentTimeMillis() - networkFailureTime) / 1000.0)
                        countAtNetworkFailure + Math.floor(timeDiff).roundToInt()
                    }
                    Log.d("WHILOGS", "Rejoining countNow: $countNow")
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
                            // Pending messages are sent in id order, each becoming currentMessage
                            // first, then a fresh 30-second clock starts.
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

    fun revertPendingSyncActions() {
        // Restores the board from the earliest pending snapshot: turn, all coin positions and
        // message id, then drops both outbound queues.
        if (!outboundPendingQueue.isEmpty()) {
            outboundPendingQueue.keys.min()?.let {
                outboundPendingQueue[it]
            }?.let {
                val players = arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow)
                CoinType.of(it.whosTurn)?.let { type ->
                    data.whoIsTurn = type
                }
                var index = 0
                for (player in players) {
                    for (c in 0..3) {
                        // Positions are stored per colour in Green, Red, Blue, Yellow order, four
                        // coins each.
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
        // Same give-up path as attemptConnecting.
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
            // Each second BotsMatchReconnect checks the network through
            // selfPlayerRejoinedForBotsMatch.
            handler.postDelayed(BotsMatchReconnect(attempts + 1, totalAttempts), 1000L)
        }
    }

    fun selfPlayerRejoinedForBotsMatch(attempts: Int) {
        runOnUiThread(SelfPlayerRejoinedForBotsMatch(attempts))
    }

    fun checkNetwork() {
        // Runs the check on a new thread; checkingNetwork is cleared as the thread runs, just
        // before the result is stored.
        checkingNetwork = true
        Thread(object : Runnable {
            override fun run() {
                checkingNetwork = false
                networkAvailable = app.isNetworkAvailable()
            }
        }).start()
    }

    private inner class SelfPlayerRejoinedForBotsMatch(val attempts: Int): Runnable {
        override fun run() {
            // With a network the match rejoins; otherwise a check starts if none is running and
            // the loop continues, counting against 54 attempts.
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

    internal fun networkConnected() {
        runOnUiThread {
            // Updates the rejoin dialog text only during play.
            if (rejoinDialog.isShowing && status == Status.Started) rejoinDialog.apply {
                setTitle("Rejoining the match")
                setMessage("Connected, rejoining the match, please wait..")
            }
        }
    }

    internal fun getBotDiceRollDelay(bot: PlayerData): Pair<Int, Int> {

        // Early rolls get fixed delay ranges. Example: a four-player bot's first roll waits 2000
        // to 6000 ms, its second 2000 to 5000 ms; in a two-player match only roll number 1 is
        // fixed, and from the fourth roll on getProbableDelay decides.
        val delay: Pair<Int, Int> = if (bot.botTotalTimesDiceRolled < 4) {
            if (totalPlayersRequired == 4) {
                when (bot.botTotalTimesDiceRolled) {
                    0 -> Pair(2000, 6000)
                    1 -> Pair(2000, 5000)
                    2 -> Pair(2000, 4000)
                    else -> getProbableDelay(bot)
                }
            } else {

                when (bot.botTotalTimesDiceRolled) {
                    1 -> Pair(2000, 6000)
                    else -> getProbableDelay(bot)
                }
            }
        } else getProbableDelay(bot)

        return delay
    }

    private fun handlePlayerDiceRoll(player: PlayerData) {
        // Mood tracking is only done on the hosting device and only for its own bots.
        if (isDeviceHostingOnlineMatch && player.isOnlinePlayingSelfBot) {

            player.apply {

                botTotalTimesDiceRolled++

                if (diceResult == data.magicDiceNo) {

                    // More than two magic numbers in a row make an angry or sad bot normal and any
                    // other happy; a non-magic roll resets the run.
                    botConsecutiveMagicNoTimes++

                    if (botConsecutiveMagicNoTimes > 2)
                        if (botMood == BotMood.Angry || botMood == BotMood.Sad) makeBotNormal(bot = player) else makeBotHappy(bot = player)

                    val movableCoins = getMovableCoins(diceResult, data.magicDiceNo == diceResult)
                    // A magic roll that moves nothing is counted; with coins on the board more
                    // than two such rolls make the bot angry, with none on the board more than
                    // five. A magic roll that moves a coin resets the count.
                    if (movableCoins.isEmpty()) {
                        botTotalTimesDiceRolledNoCoinMove++

                        if (coinsOnBoard) {
                            if (botTotalTimesDiceRolledNoCoinMove > 2 && botMood != BotMood.Angry)
                                makeBotAngry(bot = player)
                        } else {
                            if (botTotalTimesDiceRolledNoCoinMove > 5 && botMood != BotMood.Angry)
                                makeBotAngry(bot = player)
                        }

                    } else botTotalTimesDiceRolledNoCoinMove = 0
                } else botConsecutiveMagicNoTimes = 0
            }
        }
    }

    private fun handlePlayerCoinMovement(player: PlayerData, coin: CoinData) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {
            // When a bot's coin lands on position 59 it becomes happy and may chat after 2 to 6
            // seconds.
            if (coin.position == 59) {
                handler.postDelayed({
                    if (player.botMood != BotMood.Happy) makeBotHappy(bot = player)

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Super",
                                "Lovely",
                                "Happy",
                                "Gonna win",
                                "Lets see who wins",
                                "Got one finally",
                                "Come on",
                                "Wow",
                                "Keep up",
                                "Game starts now",
                                "Three to go",
                                "Three more",
                                "Fortunate",
                                "All is well",
                                "Do your best",
                                "Triumph",
                                "Seize the day",
                                "Cant stop now",
                                "sweep",
                                "Karma",
                                "Against all odds",
                                "Glad",
                                "Bull's eye",
                                "Somebody stop me",
                                "Blessed",
                                "Splendid",
                                "Safe and sound",
                                "That just happened",
                                "Whoopee",
                                "Hallelujah",
                                "Yippee",
                                "Hooray",
                                "Home sweet home"
                            ).random()
                        )
                    }
                }, randomLong(2000, 6000))
            }

            val topScore = data.topScore

            // Only applies once the top score passes 20. Reaching the top score makes the bot
            // happy once; falling 47 or more behind makes it sad once. Example: top 60 and score
            // 13 gives 47.
            if (topScore > 20) {

                if (!player.botScoreReachedTop && player.score >= topScore) {
                    player.botScoreReachedTop = true
                    makeBotHappy(bot = player)
                }

                if (!player.botScoreReachedBottom && topScore - player.score >= 47) {
                    player.botScoreReachedBottom = true
                    makeBotSad(bot = player)
                }
            }
        }
    }

    internal fun handlePlayerRetiringCoin(player: PlayerData) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {

            // Counts a cut made by the bot; a parity of 0 or more then makes it happy, otherwise
            // normal.
            player.botCoinCutParity++

            handler.postDelayed({

                if (player.botCoinCutParity >= 0) makeBotHappy(bot = player) else makeBotNormal(bot = player)

                if (canBotRespondToEvents(bot = player)) {
                    sendChatForBot(
                        bot = player, message = arrayOf(
                            "Ha ha",
                            "Sorry",
                            "No other way",
                            "Forgive me",
                            "No worry",
                            "Just game",
                            "Dont mind",
                            "Please dont mistake",
                            "No choice, sorry",
                            "Need to win, sorry",
                            "You can come back",
                            "You will win",
                            "Sorry, ur good",
                            "You will loose",
                            "Cut me",
                            "Mistake, sorry",
                            "Will not do, sorry",
                            "Play well",
                            "You'll loose",
                            "You'll win",
                            "Keep up",
                            "Try again",
                            "Victory is inevitable",
                            "Lol",
                            "You had time",
                            "Woo hoo!",
                            "Circumstances",
                            "Forget about it",
                            "Slayed",
                            "Keep trying",
                            "RIP",
                            "Never give up",
                            "Happy trails",
                            "Chopped",
                            "Wasted",
                            "Hard luck",
                            "Bad luck",
                            "Never mind",
                            "YOLO"
                        ).random()
                    )
                }
            }, randomLong(2000, 6000))
        }
    }

    internal fun handlePlayerCoinRetireDecision(player: PlayerData, agreed: Boolean) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {

            handler.postDelayed({

                // Stores whether the opponent took the bot's coin, which performAuto later uses
                // for the bot's own decision.
                player.hasOpponentNotCutCoin = agreed

                if (agreed) {
                    // Each cut lowers the parity; a bot still at 0 or more becomes angry, a
                    // negative one sad.
                    player.botCoinCutParity--
                    if (player.botCoinCutParity >= 0) makeBotAngry(bot = player) else makeBotSad(bot = player)

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Bad",
                                "Bad move",
                                "I’m sad",
                                "Please dont do again",
                                "Will cut you",
                                "Wrong",
                                "Wrong move",
                                "You bad",
                                "You wrong",
                                "Dont do",
                                "Please dont",
                                "You will pay for this",
                                "Ur bad",
                                "You r bad",
                                "Why you cut me",
                                "Why me",
                                "I’m not bad player",
                                "Will revenge",
                                "Lucky!",
                                "Beginners luck",
                                "Seriously",
                                "I'll avenge",
                                "You lose",
                                "For real",
                                "Miracle happens",
                                "Be prepared",
                                "BRB",
                                "Cruel",
                                "B4N",
                                "Why so serious",
                                "Be right back",
                                "Bye for now",
                                "I'll be back",
                                "You asked for it",
                                "I'll even the score",
                                "You'll regret this",
                                "I'll retaliate"
                            ).random()
                        )
                    }

                } else {

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Good",
                                "Good move",
                                "I’m happy thanks",
                                "Thanks",
                                "Will not cut you",
                                "Right, thanks",
                                "Right move",
                                "You good",
                                "You right",
                                "I will not do",
                                "I wont",
                                "Thanks for this",
                                "Ur good",
                                "You r lovely",
                                "Why you not cut me",
                                "Nice",
                                "I’m also good",
                                "Thanks buddy",
                                "You're the best",
                                "I'm humbled",
                                "I'm grateful",
                                "You're great",
                                "Thats sweet",
                                "GR8",
                                "Tender hearted",
                                "Glad",
                                "Divine",
                                "Great",
                                "Blessed",
                                "I'm touched",
                                "Got your back",
                                "TYVM",
                                "WOW",
                                "I'm pleased",
                                "Impressed",
                                "I'm Impressed",
                                "Wow, you",
                                "You're a saviour"
                            ).random()
                        )
                    }
                }
            }, randomLong(2000, 6000))
        }
    }

    /**
     * Each mood passes its own emoji and emoticon pools to setBotMood; repeated entries make those
     * picks more likely.
     */
    private fun makeBotHappy(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Happy,
            emoji = arrayOf(
                Emoji.Think,
                Emoji.Cool,
                Emoji.Quite,
                Emoji.Laugh,
                Emoji.Happy,
                Emoji.Bomb,
                Emoji.Punch,
                Emoji.Victory,
                Emoji.ThumbsUp
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Bad, Emoticon.Happy)
        )
    }

    private fun makeBotAngry(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Angry,
            emoji = arrayOf(
                Emoji.Cry,
                Emoji.Quite,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.CrossFingers,
                Emoji.Bomb,
                Emoji.ThumbsUp,
                Emoji.Punch
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Sad, Emoticon.Angry)
        )
    }

    private fun makeBotSad(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Sad,
            emoji = arrayOf(
                Emoji.Cry,
                Emoji.Quite,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.CrossFingers,
                Emoji.Bomb,
                Emoji.ThumbsUp,
                Emoji.Punch
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Bad, Emoticon.Sad)
        )
    }

    private fun makeBotNormal(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Normal,
            emoji = arrayOf(
                Emoji.Think,
                Emoji.Quite,
                Emoji.Happy,
                Emoji.Coin,
                Emoji.CrossFingers,
                Emoji.Victory,
                Emoji.ThumbsUp,
                Emoji.ThumbsUp,
                Emoji.HandShake,
                Emoji.ByeBye,
                Emoji.Claps
            ), emoticon = arrayOf(Emoticon.Happy, Emoticon.Bad, Emoticon.Normal)
        )
    }

    private fun setBotMood(
        bot: PlayerData,
        mood: BotMood,
        emoji: Array<Emoji>,
        emoticon: Array<Emoticon>
    ) {
        // The mood is always stored for a bot on the hosting device; whether it is shown depends
        // on chance and on how expressive the bot is.
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot) {

            bot.botMood = mood

            val shouldSendMood = when (bot.botExpressiveType) {
                BotExpressiveType.Expressive -> random(0, 1) == 0
                BotExpressiveType.Average -> random(0, 4) == 2
                BotExpressiveType.NonExpressive -> random(0, 10) == 5
            }

            if (shouldSendMood) {
                // A coin flip picks an emoji or an emoticon. For the emoticon, random(0, 10)
                // values 8 and 9 pick the second entry, 10 the first and any other value the
                // third.
                if (Random.nextBoolean()) {
                    sendEmojiForBot(
                        bot = bot,
                        emoji = emoji.random(),
                        startTime = 2000,
                        endTime = 4000
                    )
                } else {
                    sendEmoticonForBot(
                        bot = bot, emoticon = when (random(0, 10)) {
                            8, 9 -> emoticon[1]
                            10 -> emoticon[0]
                            else -> emoticon[2]
                        }, startTime = 2000, endTime = 4000
                    )
                }
            }
        }
    }

    private fun respondKeepQuietMessageForBot(bot: PlayerData) {
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot && canBotRespondToEvents(bot = bot)) {
            // Resets the device player's count and raises the threshold, so the next quiet request
            // needs more messages.
            data.get(devicePlayer).totalTimesChatMessageSent = 0//re-assign message threshold & reset count
            keepQuietMessageThreshold = random(9, 40)
            sendChatForBot(
                bot = bot, message = arrayOf(
                    "Keep quiet",
                    "Keep quiet please",
                    "Keep calm",
                    "Calm please",
                    "Be quiet",
                    "Be calm please",
                    "Silent please",
                    "Keep silence",
                    "Be silence please",
                    "Shussh...",
                    "Stop disturbing",
                    "Stop sending",
                    "Stop please",
                    "No chat please",
                    "Stop it please",
                    "Stop it",
                    "Hey, stop it",
                    "Hi stop it",
                    "Ok enough",
                    "Enough please",
                    "Lets play game only",
                    "Quit chatting",
                    "Please stop chatting",
                    "No chat",
                    "Annoying",
                    "Stop talking",
                    "No talking",
                    "Irritating",
                    "Fed up.....",
                    "Silence...",
                    "Patience, child",
                    "Bug offf",
                    "Blocked",
                    "God damn",
                    "Keep it cool",
                    "Vexed",
                    "Thats it",
                    "Muted",
                    "Going to mute"
                ).random()
            )
        }
    }

    private fun respondDisconnectionMessageForBot(bot: PlayerData) {
        // Sent just before the bot is removed in playerDropped.
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot && canBotRespondToEvents(bot = bot)) {
            sendChatForBot(
                bot = bot, message = arrayOf(
                    "Sorry",
                    "Got work",
                    "Leaving",
                    "Leavin, bye",
                    "Bye bye",
                    "Bye",
                    "All the best",
                    "Urgent, leaving",
                    "Sorry, leaving",
                    "I got poor connection",
                    "Bye",
                    "Bye bye",
                    "Bye guys",
                    "Cant play",
                    "You continue",
                    "You play, leaving",
                    "See you",
                    "Play later",
                    "C u",
                    "See ya"
                ).random()
            )

        }
    }

    private fun respondToMatchStartForBot() {
        // A random bot may greet once at the start; only Bots matches can pick the chat greeting,
        // other matches choose an emoji or an emoticon.
        getRandomBotSelfPlayer()?.let { bot ->
            when (if (mode.isBotsMatch()) random(0, 2) else random(0, 1)) {
                0 -> sendEmojiForBot(
                    bot = bot,
                    emoji = arrayOf(
                        Emoji.Think,
                        Emoji.Cool,
                        Emoji.Quite,
                        Emoji.Laugh,
                        Emoji.Happy,
                        Emoji.Coin,
                        Emoji.Bomb,
                        Emoji.Punch,
                        Emoji.Victory,
                        Emoji.ThumbsUp,
                        Emoji.HandShake,
                        Emoji.Claps
                    ).random(),
                    startTime = 6000,
                    endTime = 10000
                )
                1 -> sendEmoticonForBot(
                    bot = bot, emoticon = arrayOf(
                        Emoticon.Angry,
                        Emoticon.Happy,
                        Emoticon.Bad,
                        Emoticon.Sad
                    ).random(), startTime = 6000, endTime = 10000
                )
                2 -> {
                    // A random bot of this device sends a greeting in chat, with local greetings for some countries
                    // The random player is selected dynamically based on getRandomBotSelfPlayer()

                    val messages = mutableListOf<String>().apply {
                        add("Hi")
                        add("Good day")
                        add("Greetings")
                        add("Hey")
                        add("Howdy")
                        add("Whats up")
                        add("Howdy do")
                        add("Hi ya")
                        add("Hai")
                        add("Yo")
                        add("All d best")
                        add("All the best")
                        add("Hi")
                        add("Hi")
                        add("Hi")
                        add("Welcome")
                        add("How u doin")
                        add("How you doing")
                        add("How r u")
                        add("Hi there")
                        add("Hai there")
                        add("Hey there")
                        add("Hi der")
                        add("Hai der")
                        add("Hey der")
                        add("Lets have fun..")
                        add("Hello, world")
                        add("Whats up guys")
                        add("Ahoy")
                        add("G'day")
                        add("Wassap")
                        add("Lets roll")
                        add("Howzit")

                        // Some countryId values add extra greetings, and a bot whose country
                        // appears in several arrays gets several.
                        if (bot.countryId in arrayOf(238, 197, 66, 4, 151, 231)) add("Marhabaan")
                        if (bot.countryId in arrayOf(78, 4, 151, 231)) add("Bonjour")
                        if (bot.countryId in arrayOf(104, 169, 151, 231)) add("Salam")
                        if (bot.countryId in arrayOf(104, 156)) add("Namaste")
                        if (bot.countryId in arrayOf(214, 11, 49, 144)) add("Holla")
                    }

                    // "Hi" appears four times, so it is picked more often.
                    val chosenMessage = messages.random()

                    // Messages shorter than 7 characters appear after 4 to 8 seconds, longer ones
                    // after 8 to 16.
                    if (chosenMessage.length < 7)
                        sendChatForBot(bot = bot, message = chosenMessage, startTime = 4000, endTime = 8000)
                    else
                        sendChatForBot(bot = bot, message = chosenMessage, startTime = 8000, endTime = 16000)
                }
            }
        }
    }

    internal fun respondRandomForBot(bot: PlayerData) {
        // A rare random reaction, least likely for non-expressive bots.
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot) {

            val shouldSend = when (bot.botExpressiveType) {
                BotExpressiveType.Expressive -> random(0, 50) == 25
                BotExpressiveType.Average -> random(0, 100) == 50
                BotExpressiveType.NonExpressive -> random(0, 250) == 125
            }

            if (shouldSend) {
                if (Random.nextBoolean()) {
                    sendEmojiForBot(
                        bot = bot,
                        emoji = randomEmoji(),
                        startTime = 6000,
                        endTime = 10000
                    )
                } else {
                    sendEmoticonForBot(
                        bot = bot, emoticon = randomEmoticon(),
                        startTime = 6000, endTime = 10000
                    )
                }
            }

        }
    }

    internal fun respondToPlayerForBot() {
        // After an event, every bot on the hosting device may react separately, more often when it
        // is expressive.
        if (isDeviceHostingOnlineMatch()) {
            data.players.forEach { bot ->
                if (bot.isOnlinePlayingSelfBot) {

                    val shouldSend = when (bot.botExpressiveType) {
                        BotExpressiveType.Expressive -> random(0, 6) == 3
                        BotExpressiveType.Average -> random(0, 20) == 10
                        BotExpressiveType.NonExpressive -> random(0, 40) == 20
                    }

                    if (shouldSend) {
                        if (Random.nextBoolean()) {
                            sendEmojiForBot(
                                bot = bot,
                                emoji = randomEmoji(),
                                startTime = 2000,
                                endTime = 4000
                            )
                        } else {
                            sendEmoticonForBot(
                                bot = bot, emoticon = randomEmoticon(),
                                startTime = 2000, endTime = 4000
                            )
                        }
                    }

                }
            }
        }
    }

    private fun randomEmoji(): Emoji {
        return arrayOf(
            Emoji.Think,
            Emoji.Cool,
            Emoji.Cry,
            Emoji.Fury,
            Emoji.Quite,
            Emoji.Angry,
            Emoji.Laugh,
            Emoji.Sad,
            Emoji.Happy,
            Emoji.Coin,
            Emoji.Bomb,
            Emoji.Punch,
            Emoji.CrossFingers,
            Emoji.Victory,
            Emoji.ThumbsUp,
            Emoji.HandShake,
            Emoji.Claps,
            Emoji.ByeBye
        ).random()
    }

    private fun randomEmoticon() : Emoticon = arrayOf(Emoticon.Angry, Emoticon.Happy, Emoticon.Bad, Emoticon.Sad, Emoticon.Normal).random()

    /**
     * Only Expressive bots can chat about events, and then only when random(0, 3) returns 2.
     */
    private fun canBotRespondToEvents(bot: PlayerData) = random(0, 3) == 2 && bot.botExpressiveType == BotExpressiveType.Expressive

    // The bot's reaction is shown after a random delay between startTime and endTime
    private fun sendEmoticonForBot(bot: PlayerData, emoticon: Emoticon, startTime: Int, endTime: Int) {
        runOnUiThread {
            // Each call creates its own Handler on the UI thread and shows the reaction after a
            // random delay between the given bounds.
            Handler().postDelayed({
                screen?.displayEmoticon(bot.color, emoticon)
            }, random(startTime, endTime).toLong())
        }
    }

    private fun sendEmojiForBot(bot: PlayerData, emoji: Emoji, startTime: Int, endTime: Int) {
        runOnUiThread {
            Handler().postDelayed({
                screen?.displayEmoji(bot.color, emoji)
            }, random(startTime, endTime).toLong())
        }
    }

    private fun sendChatForBot(bot: PlayerData, message: String, startTime: Int = 2000, endTime: Int = 4000) {
        runOnUiThread {
            Handler().postDelayed({
                updateOnlineChatMessage(bot, false, message)
            }, random(startTime, endTime).toLong())
        }
    }

    private fun randomDiceRollMessage(): SyncMessage {
        var dx: Float
        var dy: Float

        // The fling effect allows offsets up to 0.25 of the screen, otherwise only 0.01.
        if (BoardData.isFlingEffectEnabled) {
            dx = random(-.25f, .25f)
            dy = random(-.25f, .25f)
        } else {
            dx = random(-.01f, .01f)
            dy = random(-.01f, .01f)
        }

        val message = SyncMessage(syncMessageId, SyncAction.RollDice)
        message.diceResult = diceResult
        // Start coordinates come from dx and end coordinates from dy. Example: width 1000 and dx
        // 0.1 give startPointY 100 and startPointX -100.
        screen?.run {
            message.startPointY = dx * width
            message.startPointX = -dx * width
            message.endPointY = dy * height
            message.endPointX = -dy * height
        }
        return message
    }

    internal fun getPossibleCoin(): CoinData? {
        // Returns null without offered coins; otherwise tries options in priority order and falls
        // back to a random coin.
        coinChoices?.let { mainCoins ->
            val getAttackCoin = {
                if (BoardData.magicDiceNo == 6 ||
                    BoardData.magicDiceNo == diceResult || diceResult == 6) {
                    // An attacking move is considered only when the magic number is 6, the roll
                    // equals the magic number or the roll is 6.
                    data.getMinAttackCoin(mainCoins, diceResult)
                } else {
                    null
                }
            }

            val getOpponentCoins = data.getOpponentCoinsToCut(mainCoins, diceResult)
            if (getOpponentCoins.isNotEmpty())
                // Cutting an opponent comes first, with the coin furthest along.
                return getOpponentCoins.maxByOrNull { it.position }

            if (diceResult == BoardData.magicDiceNo) {
                // On a magic roll with coins at position 0: with one inside, an attack coin beyond
                // 27 wins over bringing it out; with two, beyond 40; with three or four one is
                // always brought out.
                val insideCoins = mainCoins.filter { it.position == 0 }
                if (insideCoins.size == 1) {
                    val attackCoin = getAttackCoin()
                    return if (attackCoin != null && attackCoin.position > 27) attackCoin else insideCoins[0]
                } else if (insideCoins.size == 2) {
                    val attackCoin = getAttackCoin()
                    return if (attackCoin != null && attackCoin.position > 40) attackCoin else insideCoins[0]
                } else if (insideCoins.size == 3 || insideCoins.size == 4) {
                    return insideCoins[0]
                }
            }
            val coin = getAttackCoin()
            if (coin != null) return coin

            // Next come safer moves, again furthest along first.
            val getSaferCoins = data.getSaferCoins(mainCoins, diceResult)
            if (getSaferCoins.isNotEmpty())
                return getSaferCoins.maxByOrNull { it.position }

            val outsideCoins = data.coinsOutsideHouse(mainCoins).toMutableList()
            for (outsideCoin in outsideCoins) {
                // Then a coin outside that can chase an opponent.
                if (data.canChaseOpponentCoin(outsideCoin, diceResult)) {
                    return outsideCoin
                }
            }

            outsideCoins.sortByDescending { it.position }

            for (outsideCoin in outsideCoins) {
                // With outside coins sorted furthest first, a roll of 5 or a magic 6 takes the
                // first coin; otherwise the first coin that is safe to move.
                if ((BoardData.magicDiceNo == 6 && diceResult == BoardData.magicDiceNo) || diceResult == 5) {
                    return outsideCoin
                }
                if (data.isCoinSafeToMove(outsideCoin, diceResult)) {
                    return outsideCoin
                }
            }
            return mainCoins.random()

        } ?: return null
    }

    internal fun opponentSubscribed(player: PlayerData) {
        Log.d("WHILOGS", "Pusher opponent subscribed with ${player.onlineStatus}")
        // Only a player marked Connecting is restored; the pending drop is cancelled.
        if (player.onlineStatus == OnlinePlayerStatus.Connecting) {
            oppoReconnectRunnable?.run { oppoReconnectTimer.removeCallbacks(this) }
            player.onlineType = OnlinePlayerType.PlayerOpponent
            player.onlineStatus = OnlinePlayerStatus.Playing
        }
    }

    private fun initiatePlayerReconnectTimer(player: PlayerData) {
        // A player already marked Connecting keeps the timer already running.
        if (player.onlineStatus == OnlinePlayerStatus.Connecting) return
        else {
            // A host that goes silent hands the role over before being marked.
            if (hostPlayer == player.color) {
                Log.d("WHILOGS", "Switching host as player marked for reconnection")
                switchHost()
            }
            player.onlineStatus = OnlinePlayerStatus.Connecting

            oppoReconnectRunnable?.run { oppoReconnectTimer.removeCallbacks(this) }
            oppoReconnectRunnable = Runnable {
                // After 60 seconds the player is dropped if still Connecting.
                if (player.onlineStatus == OnlinePlayerStatus.Connecting) {
                    Log.d("WHILOGS", "Dropping opponent player with status ${player.onlineStatus}")
                    screen?.playerReconnected(player,
                        player.totalLivesLeft
                    )
                    playerDropped(player)
                }
            }
            oppoReconnectTimer.postDelayed(oppoReconnectRunnable, 60000)
        }
    }

    internal fun selfPlayerDropped() {
        selfDisconnectPusher()
        askForOfflineMatch(
            "Disconnected!..",
            "You are dropped from the match, do you want to continue the match with Android or you want to exit?"
        )
    }

    internal fun playerDropped(player: PlayerData) {
        // Final removal: the device scores a point unless the player had won, the chat shows the
        // disconnect, the player is marked Disconnected, the manager is told, the clock stops on
        // their turn, and data and screen drop the player.
        val onDisconnectedTwice = { player: PlayerData ->
            // don't count as point if the player has already won
            if (player.onlineStatus != OnlinePlayerStatus.Won)
                selfPlayerScored(1)
            updateOnlineChatMessage(
                player,
                false,
                "DISCONNECTED.."
            )
            player.onlineStatus = OnlinePlayerStatus.Disconnected
            manager.playerDropped(player.id)
            if (cPlayer == player) {
                stopCounter()
                screen?.hideCoinIndicators()
            }
            data.playerDropped(player.color)
            screen?.playerDisconnected(player)
        }

        // Becomes a bots match after disconnecting, so this device plays the remaining bots
        // locally.
        val switchToBotMatch = {
            selfDisconnectPusher()
            mode = Mode.Bots
        }

        // Disconnects and offers an offline game or an exit.
        val offlineMatch = {
            selfDisconnectPusher()
            askForOfflineMatch("Opponent Dropped",
                "All your opponents dropped from the match, do you want to continue with Android or exit the match?")
        }

        when (status) {
            Status.Started -> {
                // Only participating players are dropped during play.
                if (player.onlineStatus.isParticipating()) {
                    // A bot says goodbye and is removed; in a public match the host also announces
                    // its exit.
                    if (player.onlineType.isBotPlayer) {
                        respondDisconnectionMessageForBot(player)
                        onDisconnectedTwice(player)
                        if (mode.isPublicMatch() && isHosting()) {
                            manager.publishMatchExitEvent(player.id)
                        }
                    } else {
                        // For a human the reconnect timer is cancelled and the host role moved if
                        // they held it.
                        val isHost = hostPlayer == player.color
                        oppoReconnectRunnable?.run {
                            oppoReconnectTimer.removeCallbacks(this)
                        }
                        if (isHost) {
                            Log.d("WHILOGS", "Switching host as player has dropped from the match")
                            switchHost()
                        }

                        if (mode.isPrivateMatch()) {
                            // In a private match with two or fewer humans playing the match goes
                            // offline; otherwise the player is removed.
                            if (totalPlayingPhysicalPlayers <= 2) {
                                offlineMatch()
                            } else {
                                onDisconnectedTwice(player)
                            }
                        } else if (mode.isPublicMatch()) {
                            // In a public match a player with more than one life who has not won
                            // is kept as Auto and played by the host.
                            if (player.totalLivesLeft > 1 && player.onlineStatus != OnlinePlayerStatus.Won) {
                                // The device player takes over hosting the bots
                                if (data[devicePlayer].onlineStatus == OnlinePlayerStatus.Won && isHost && player.color == hostPlayer) {
                                    // If the device player has already won and the leaving host
                                    // was hosting, the device takes over hosting the bots.
                                    hostPlayer = devicePlayer
                                    data.players.forEach { d ->
                                        if (d.onlineStatus.isPlaying() && d.onlineType.isBotPlayer) {
                                            d.setOnlineStatus(true, true, d.onlineStatus)
                                        }
                                    }
                                }

                                player.onlineStatus = OnlinePlayerStatus.Auto

                                // Humans still playing on their own; if only one is left the match
                                // becomes a bots match.
                                val remainingPlayers = data.players.count { it.onlineStatus.isPlaying() && it.onlineType.isPhysicalPlayer
                                        && it.onlineStatus != OnlinePlayerStatus.Auto
                                }
                                if (remainingPlayers == 1) {
                                    switchToBotMatch()
                                }

                                // With more than one player left the host may play the Auto
                                // player's current turn; otherwise the match goes offline.
                                if (data.totalPlayersPlaying > 1) {
                                    if (isHosting() && cPlayer.isOnlinePlayerAuto)
                                        performAuto()
                                } else {
                                    offlineMatch()
                                }
                            } else {
                                // Players with one life left or who have won are removed for good.
                                onDisconnectedTwice(player)
                                if (data.totalPlayersPlaying > 1 && totalParticipatingPhysicalPlayers == 1) {
                                    switchToBotMatch()
                                }
                            }
                        }
                    }
                }
            }
            Status.Over -> {
                // After the game ends a drop only removes the player.
                onDisconnectedTwice(player)
            }
            else -> Unit
        }
    }

    private fun getRandomBotSelfPlayer(): PlayerData? {
        // The first bot that passes its chance is returned, so earlier seats are favoured; returns
        // null when none passes.
        for (d in data.players) {
            if (d.isOnlinePlayingSelfBot) {
                when (d.botExpressiveType) {
                    BotExpressiveType.Average -> {
                        if (random(0, 4) == 2) {
                            return d
                        }
                    }
                    BotExpressiveType.Expressive -> {
                        if (Random.nextBoolean())
                            return d
                    }
                    BotExpressiveType.NonExpressive -> {
                        if (random(0, 10) == 5)
                            return d
                    }
                }
            }
        }
        return null
    }

    private fun switchHost() {
        // Tries the next colours in seat order from the current host, wrapping around.
        val switchColors = when (hostPlayer) {
            CoinType.Green -> arrayOf(CoinType.Red, CoinType.Blue, CoinType.Yellow)
            CoinType.Red -> arrayOf(CoinType.Blue, CoinType.Yellow, CoinType.Green)
            CoinType.Blue -> arrayOf(CoinType.Yellow, CoinType.Green, CoinType.Red)
            CoinType.Yellow -> arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue)
        }

        for (type in switchColors) {
            val player = data[type]
            // The first playing human becomes host, and bots are updated for whether this device
            // now hosts; with none found the host stays unchanged.
            if (player.onlineStatus.isPlaying() && player.onlineType.isPhysicalPlayer) {
                hostPlayer = type
                data.players.forEach { d ->
                    if (d.onlineStatus.isPlaying() && d.onlineType.isBotPlayer) {
                        d.setOnlineStatus(true, isHosting(), d.onlineStatus)
                    }
                }
                Log.d("WHILOGS", "Switching host player to $hostPlayer")
                return
            }
        }
    }

    internal fun askForOfflineMatch(title: String, message: String) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Continue") { _, _ -> turnOffline() }
                .setNegativeButton("Exit") { _, _ -> finish() }
                .show()
        }
    }

    internal fun turnOffline() {
        runOnUiThread {
            // Offline, the match becomes a local bots match and the connection is dropped.
            isOffline = true
            mode = Mode.Bots
            selfDisconnectPusher()
            screen?.offline()

            // Every other playing player becomes a locally played Android player.
            data.players
                .filter { d -> d.color != devicePlayer && d.onlineStatus.isPlaying() }
                .forEach { d ->
                    d.setOnlineStatus(true, true, OnlinePlayerStatus.Playing)
                    screen?.run {
                        displayAndroidAvatar(d.color)
                    }
                }
            data.offline()
            data.kickAction()
            // Participating players' lives are shown as 0.
            data.players.filter { it.onlineStatus.isParticipating() }.forEach {
                screen?.playerReconnected(
                    it,
                    0
                )
            }
        }
    }

    // Seats each lounge player on a coin colour, depending on how many are in the lounge
    private fun updateGameData() {

        val players = loungePlayers

        // Without lounge players nothing is changed.
        if (players.size == 0) return

        fun updatePlayer(posIndex: Int, coinType: CoinType) {
            val loungePlayer = players[posIndex]
            val playerData = data.get(coinType)
            // Each lounge player fills the data for its colour; bots are set to play and marked as
            // hosted by this device when it is hosting.
            loungePlayer.setPlayerDataPlaying(playerData, (loungePlayer.id == DOPlayer.objectID))

            if (playerData.onlineType.isBotPlayer) {
                playerData.setOnlineStatus(true, isHosting(), OnlinePlayerStatus.Playing)
            }
        }

        updatePlayer(0, CoinType.Green)

        // Two players take Green and Blue; three take Green, Red, Blue; four take all colours. Any
        // other count seats only Green.
        when (players.size) {
            2 -> {
                updatePlayer(1, CoinType.Blue)
            }
            3 -> {
                updatePlayer(1, CoinType.Red)
                updatePlayer(2, CoinType.Blue)
            }
            4 -> {
                updatePlayer(1, CoinType.Red)
                updatePlayer(2, CoinType.Blue)
                updatePlayer(3, CoinType.Yellow)
            }
        }

        // Clears the lounge list, so later code reads players from data.
        players.clear()
    }

    private fun getNewBotPlayer(newPlayers: List<JSONObject>) : JSONObject? {

        for (bot in newPlayers) {
            // Returns the first profile whose "_id" is not already seated, or null.
            if (loungePlayers.count { it.id == bot.getString("_id") } == 0) {
                return bot
            }
        }

        return null
    }

    internal fun handleBotsNotFound() {
        runOnUiThread(HandleBotsNotFoundRunnable(this))
    }

    // Minimum and maximum delay in milliseconds before a bot rolls the dice
    internal fun getProbableDelay(bot: PlayerData) : Pair<Int, Int> {
        // Slow bots wait 2000 to 8000 ms; otherwise one roll in six waits 2000 to 4000 ms and the
        // rest 1000 to 2500 ms.
        return if (bot.botDiceRollDelay == BotDiceRollDelay.Slow) Pair(2000, 8000)
        else if ((0..5).random() == 4) {
            Pair(2000, 4000)
        }
        else {
            Pair(1000, 2500)
        }
    }

    internal fun prepareBotsMatchRequest(): JSONObject {

        val body = JSONObject()
        body.put("playerId", DOPlayer.objectID)
        body.put("oppoCount", totalPlayersRequired-1)

        // Branch order: top players, then new players, then a country of 0 or more, then a given
        // opponent id, otherwise the default. Example: top players with a country set ignores the
        // country.
        when {
            isTopPlayerMatch -> {
                body.put("country", -1)
                body.put("totalWins", -1)
                body.put("winsAbove", 300)
                body.put("type", 3)
            }
            isNewPlayerMatch -> {
                body.put("country", -1)
                body.put("totalWins", 0)
                body.put("winsAbove", -1)
            }
            oppoCountryId > -1 -> {
                body.put("country", oppoCountryId)
                body.put("totalWins", -1)
                body.put("winsAbove", -1)
                body.put("type", 3)
            }
            oppoObjectId.isNullOrBlank().not() -> {
                body.put("playerId", oppoObjectId)
            }
            else -> {
                body.put("country", -1)
                body.put("totalWins", -1)
                body.put("winsAbove", -1)
                body.put("type", 3)
            }
        }

        return body
    }

    private fun getRoomerURL(isFailoverAttempt: Boolean) : String {

        // Picks one of four roomer endpoints by player count and whether this is the failover
        // attempt.
        return if (totalPlayersRequired == 2) {
            if (isFailoverAttempt) "http://203.0.113.1:8384/biv2"
            else "http://203.0.113.2:8090/biv4"
        }
        else {
            if (isFailoverAttempt) "http://203.0.113.1:8383/quadv2"
            else "http://203.0.113.2:8091/quadv4"
        }
    }

    private fun handleSelfPlayerChatWindow(forLifeLoss: Boolean = false, totalLivesLeft: Int = 5) {

        // Example: a life loss with 3 lives left gives "ONE LIFE LOST, YOU STILL HAVE 3 LIVES
        // LEFT!..", and 0 lives gives the disconnected message.
        queueChatIfDialogShowing(data.get(devicePlayer),true, if (forLifeLoss) {
            if (totalLivesLeft <= 0) "ALL YOUR LIVES LOST, YOU ARE DISCONNECTED!.."
            else "ONE LIFE LOST, YOU STILL HAVE $totalLivesLeft LIVES LEFT!.."
        }
        else "YOUR TURN NOW!..")
    }

    internal fun turnOffTimerAndDisconnect() {
        stopCounter()
        selfDisconnectPusher()
    }

    private fun selfDisconnectPusher() {
        stopCounter()
        // Marks the disconnect as self-initiated before disconnecting, so the disconnect callback
        // does not show the network-lost screen.
        isSelfInitiatedDisconnection = true
        manager.disconnect()
    }

    internal fun informUserAndClose(title: String, message: String) {
        runOnUiThread(InformUserAndCloseRunnable(this, title, message))
    }

    private fun networkError() {
        runOnUiThread(NetworkErrorRunnable(this))
    }

    internal fun processExit() {
        runOnUiThread(Runnable {
            // Closes dialogs, stops the timer and disconnects before marking the match Over and
            // handling the exit.
            dismissDialogs()
            turnOffTimerAndDisconnect()
            status = Status.Over
            handleUserExit()
        })
    }

    internal fun dismissDialogs() {

        runOnUiThread(Runnable {
            // Skipped while finishing; each dialog is dismissed only if it is showing.
            if (!isFinishing) {
                if (loungeDialog.isShowing) loungeDialog.dismiss()
                if (rejoinDialog.isShowing) rejoinDialog.dismiss()
                askRetireCoinsDialog?.let { if (it.isShowing) it.dismiss() }
            }
        })
    }

    private fun expireThreads() {
        // Exceptions during cleanup are ignored so the rest of the teardown continues.
        try {
            oppoReconnectRunnable?.let {
                oppoReconnectTimer.removeCallbacks(it)
            }

            for (runnable in runnables) {
                handler.removeCallbacks(runnable)
            }

            stopCounter()
            counter.cancel()

        } catch (ignored: Exception) { }
    }
}
