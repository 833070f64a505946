package com.sylanix.apps.ludoorg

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
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import org.json.JSONObject

class PusherMatchActivity : MatchActivity(true), PusherListener {

    enum class Status {
        Lounge,
        Started,
        Over;

        val isPlaying: Boolean
            get() = this == Status.Started
    }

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

    enum class Type(val value: Int = 0) {
        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            /**
             * Returns null for a value with no matching Type.
             */
            fun of(value: Int): Type? {
                for (t in values()) if (t.value == value) return t
                return null
            }
        }
    }

    lateinit var manager: PusherManager

    var status: Status = Status.Lounge
    lateinit var mode: Mode
    lateinit var type: Type

    private var playerConnectedAttempts: Int = 0
    private var oppoCountryId: Int = 0

    var roomNo: Int = 0
        private set

    var matchSyncingInProgress = false
    var totalPlayersRequired: Int = 0

    var loungePlayers: MutableList<LoungePlayer> = ArrayList()
    lateinit var loungeDialog: LoungeDialog
    var oppoObjectId: String? = null

    private var isNewPlayerMatch: Boolean = false
    private var isTopPlayerMatch: Boolean = false

    // Green by default; also set to Green when the match is a Bots match
    var hostPlayer: CoinType = CoinType.Green


    // Online Match fields
    var syncMessageId: Int = 0
    lateinit var currentMessage: SyncMessage
    /**
     * Keyed by sync message id; LinkedHashMap keeps insertion order when iterating.
     */
    val inboundQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    val outboundQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    private val outboundPendingQueue: MutableMap<Int, SyncMessage> = LinkedHashMap()
    private var lastAckSyncMessageId: Int = 0
    private var targetCount: Int = 0

    private lateinit var counter: CountDownTimer
    private var count: Int = 0
    private var counterKickedTime: Long = 0
    private var timedOut: Boolean = false
    private var counting: Boolean = false
    private var counterNotUpdatingUI = false

    var botRawObjects: MutableList<JSONObject> = ArrayList()

    val publicMatchBotRawObjects: MutableList<JSONObject> = ArrayList()



    private var counterPhase: CounterPhase = CounterPhase.Phase1
    /**
     * Per-activity threshold of chat messages before a bot answers with a keep-quiet reply.
     */
    private var keepQuietMessageThreshold = random(3, 8)

    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    var isOffline: Boolean = false
    var isSelfInitiatedDisconnection: Boolean = false

    var networkFailureTime: Long = 0
    var networkFailurePlayerTurn: CoinType? = null

    var countAtNetworkFailure = 0

    var checkingNetwork: Boolean = false

    var hasMovedToNextDevice = false

    var publicMatchShifts: Int = 0
    var publicMatchRoomExpiry: Int = 0
    var publicMatchBot1TriggerTime: Int = 0
    var publicMatchBot2TriggerTime: Int = 0
    var presetKickerTime: Int = 0

    private lateinit var rejoinDialog: MessageDialog

    var totalTimeAsyncMessagesFailed = 0

    var networkAvailable: Boolean = false
    val isHosting: Boolean
        get() {
            return devicePlayer == hostPlayer
        }
    /**
     * True only for the host while it is online and the match is in progress.
     */
    private val isDeviceHostingOnlineMatch: Boolean
        get() {
            return isHosting && (!isOffline && status.isPlaying)
        }

    var pusherStatus: PusherStatus = PusherStatus.Disconnected


    private val channel: PresenceChannel
        get() = manager.presenceChannel

    /**
     * Counts physical players whose online status is playing; participating players are counted by
     * the next property.
     */
    private val totalPlayingPhysicalPlayers: Int
        get() {
            return data.players.filter {
                it.onlineStatus.isPlaying && it.onlineType.isPhysicalPlayer()
            }.size
        }

    private val totalParticipatingPhysicalPlayers: Int
        get() {
            val oppoPlayers = data.players.filter {
                it.onlineStatus.isParticipating && it.onlineType.isPhysicalPlayer()
            }
            return oppoPlayers.size
        }

    /**
     * Every participating player other than the local user, whether physical or not.
     */
    private val connectedOpponents: List<PlayerData>
        get() {
            return data.players.filter {
                it.id != DOPlayer.objectID && it.onlineStatus.isParticipating
            }
        }

    enum class CounterPhase {
        Phase1,
        Phase2,
        Phase3
    }

    enum class PusherStatus {
        Connected,
        Connecting,
        Buffer,
        Disconnected;

        val isReconnecting: Boolean
            get() = this == Connecting || this == Buffer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        devicePlayer = CoinType.Green
        status = Status.Lounge
        manager = PusherManager(context, this, data)
        oppoReconnectTimer = Handler()

        rejoinDialog = MessageDialog(this, app.theme_2)
        rejoinDialog.setCancelable(false)

        roomNo = intent.getIntExtra("roomNo", -1)
        totalPlayersRequired = intent.getIntExtra("totalPlayers", 4)
        oppoObjectId = intent.getStringExtra("objectId")
        oppoCountryId = intent.getIntExtra("countryId", -1)
        isNewPlayerMatch = intent.getBooleanExtra("newPlayers", false)
        isTopPlayerMatch = intent.getBooleanExtra("topPlayers", false)

        // Any opponent hint (object id, a country id above zero, new-player or top-player flag)
        // forces a Bots match, even if a room number was also passed.
        when {
            (!oppoObjectId.isNullOrBlank() || oppoCountryId > 0
                    || isNewPlayerMatch || isTopPlayerMatch) -> {
                hostPlayer = CoinType.Green
                mode = Mode.Bots
                sendFirebaseCustomEvent("match_type", "Bots")
            }

            // A missing roomNo extra defaults to -1, so without a room number the match is Public;
            // any roomNo of 0 or more is Private.
            roomNo < 0 -> {
                mode = Mode.Public
                if (totalPlayersRequired == 4) app.setPublic4PlayersPlayed()

                sendFirebaseCustomEvent("match_type", "Public")
            }

            else -> {
                mode = Mode.Private
                sendFirebaseCustomEvent("match_type", "Private")
            }
        }

        // The timer runs with an effectively endless duration and restarts itself in onFinish, so
        // it never stops ticking. Elapsed seconds come from the wall clock rather than from
        // counting ticks, so late or skipped ticks cause no drift: started 2500 ms ago gives 2.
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

        BoardData.pusherMatch = true
        app.resetForOnlineMatches()
        data.resetForOnlineMatch()
    }

    override fun disconnectOnline() {
        runOnUiThread {
            stopCounter()
            // Status becomes Over before disconnecting, so the disconnect callback that follows
            // falls into its else branch and shows no network dialog.
            status = Status.Over

            if (manager.connected) {
                // Notify opponents about the match exit before disconnecting
                manager.publishMatchExitEvent(data[devicePlayer].id)

                selfDisconnectPusher()
            }

            expireThreads()
        }
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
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
                super@PusherMatchActivity.selfPlayerDecidedToRetire(
                    retire,
                    diceResult,
                    player,
                    coins
                )
                // The retire decision is published with the current syncMessageId before it is
                // applied to each coin's owner.
                val mess = SyncMessage(syncMessageId, SyncAction.RetireCoin)
                mess.hasRetired = retire

                currentMessage = mess
                publishCurrentSyncMessage()

                // Applied once per coin, so several coins of one player apply that player's
                // decision more than once.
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
        super.updateOnlineChatMessage(whoSent, isSelfPlayer, chatText)
        // count the chat messages sent by the local player
        if (whoSent.color == devicePlayer) {

            whoSent.totalTimesChatMessageSent++

            // time to respond using keep quiet keyword
            if (mode.isBotsMatch) {
                // Uses >=, so every chat message at or past the threshold triggers another
                // keep-quiet reply, not just the first.
                if (whoSent.totalTimesChatMessageSent >= keepQuietMessageThreshold) {
                    // respond keep quiet in bot match
                    getRandomBotSelfPlayer()?.let { respondKeepQuietMessageForBot(it) }
                }
            }
        }
    }

    override fun exitActivity() {

        // Threads are expired before the base class exits the activity.
        expireThreads()
        super.exitActivity()
        return
    }


    override fun pusherClientConnected() {
        runOnUiThread(object : Runnable {
            override fun run() {

                Log.d("WHILOGS", "pusherClientConnected called..")
                when (status) {
                    Status.Lounge -> {
                        pusherStatus = PusherStatus.Connected
                    }

                    // Game In Progress
                    Status.Started -> {
                        // Only a connection that follows a reconnect attempt (Connecting or
                        // Buffer) counts as a rejoin, so the reconnected banner and rejoin logic
                        // never run for a plain connect.
                        if (pusherStatus.isReconnecting) {
                            val playerData = data[devicePlayer]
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
        runOnUiThread(object : Runnable {
            override fun run() {
                if (status == Status.Lounge) {
                    // A Buffer state is never overwritten here, so the reconnect UI is not
                    // triggered while buffering.
                    if (pusherStatus != PusherStatus.Buffer) {
                        pusherStatus = PusherStatus.Connecting
                    }
                } else if (status.isPlaying) {
                    if (pusherStatus != PusherStatus.Buffer) {
                        pusherStatus = PusherStatus.Connecting
                        screen?.showDisconnectedDialog(true)
                    }

                    // Announcing the host's drop happens only in debug builds and only when this
                    // device hosts a live, online match.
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
            override fun run() {
                Log.d("WHILOGS", "pusherClientDisconnected called..")
                when (status) {
                    Status.Lounge -> {
                        if (!isBacking) {
                            // In the lounge a real drop ends the lounge connection and shows
                            // retrying, unless the player is backing out or the state is Buffer.
                            if (pusherStatus != PusherStatus.Buffer) {
                                endLoungeConnection()
                                throbView.setRetrying()
                            }
                        }
                    }

                    Status.Started -> {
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
                // An auth failure is handled exactly like a disconnect.
                pusherClientDisconnected()
            }
        })

    }

    override fun pusherConnectionError() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Connection errors count as a disconnect only while the network is reported
                // available.
                if (networkAvailable) {
                    pusherClientDisconnected()
                }
            }
        })
    }

    override fun pusherSelfSubscribed(channel: PresenceChannel?) {
        runOnUiThread(object : Runnable {
            override fun run() {

                if (status == Status.Lounge) {

                    // Joining an existing private room (roomNo above 0) needs at least two channel
                    // members; with fewer, it is treated as an auth failure and roomJoined() is
                    // skipped.
                    if (mode.isPrivateMatch && intent.getIntExtra("roomNo", -1) > 0) {
                        val usersCount = channel?.users?.size ?: 0
                        if (usersCount < 2) {
                            dismissDialogs()
                            pusherAuthFailed()
                            return
                        }
                    }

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

                // A join in the lounge adds a lounge player, a join during play is an opponent
                // reconnecting, and a join after the match is over is ignored.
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

                // Likewise, a leave removes a lounge player, disconnects an opponent in a started
                // match, and is ignored once the match is over.
                when (status) {
                    Status.Lounge -> loungeRemovedPlayer(opponent)
                    Status.Started -> opponentDisconnected(opponent)
                    else -> {
                    }
                }
            }
        })
    }


}
