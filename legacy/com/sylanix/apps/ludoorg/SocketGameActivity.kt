/*
 * Runs one networked Ludo match from matchmaking to game over. It first fills a lounge, joining a
 * room over HTTP and connecting a SocketManager, and adds bots where the rules allow. startMatch
 * then turns the lounge into board seats. Each roll, coin choice or retirement after that becomes
 * a Message stamped with the shared syncMessageId. The acting device publishes it and keeps it in
 * outboundQueue until acknowledged; other devices park it in inboundQueue and apply it only when
 * their own sync id reaches it. A one-second CountDownTimer drives the turn clock and the loss of
 * lives, and the host device plays Auto and bot turns for everyone. Disconnections are handled by
 * resyncing from cached server messages, switching host, or falling back to a bots or offline
 * match.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class SocketGameActivity : GameActivity(true), SocketListener {

    /**
     * Keys for the launching Intent's extras, read in onCreate, and the two room endpoints that
     * roomerURL chooses between by required player count.
     */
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

    /**
     * Public-match variant that decides, together with the two bot trigger times, how many bots
     * join a four-player lounge and when. `of` returns null for any value outside 0 to 3.
     */
    enum class PublicMatchType(val value: Int = 0) {

        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            /**
             * Kept once in the companion because `values()` builds a new array on every call and
             * `of` loops over it.
             */
            private val values = values()

            fun of(value: Int): PublicMatchType? {
                for (type in values) {
                    if (type.value == value) return type
                }
                return null
            }
        }

    }

    /* match type defined here */
    enum class Match {
        /**
         * Offline is the only type isOnline reports false for, so Bots matches also run the online
         * counter logic in counted.
         */
        Offline,
        Public,
        Private,
        Bots;

        fun isOffline(): Boolean = this === Offline
        fun isOnline(): Boolean = !isOffline()
        fun isBots(): Boolean = this === Bots
    }

    /* match status defined here */
    enum class Status {
        PlayersJoining,
        GameRunning,
        NetworkConnecting,
        MatchSyncing,
        GameOver;

        /**
         * Status drives most branching here: socket callbacks are ignored or acted on depending on
         * lounge, running, reconnecting, syncing or over.
         */
        fun isSyncing(): Boolean = this === MatchSyncing
        fun isLounge(): Boolean = this === PlayersJoining
        fun isReconnecting(): Boolean = this === NetworkConnecting
        fun isStarted(): Boolean = this === GameRunning
        fun isOver(): Boolean = this === GameOver
    }

    /**
     * Stages of one turn's clock. counted moves to Phase2 once more than 16 seconds have passed
     * and to Phase3 at 26, and each move calls counterPhased once.
     */
    private enum class CounterPhase {
        Phase1,
        Phase2,
        Phase3
    }

    /**
     * Listener that `run` hands to the data calls when the board is not being drawn. Instead of
     * animating, each callback records the next expected action and its inputs and advances
     * syncMessageId, so steps can be stepped through off-screen. `result` is the dice value
     * rollDice stores, and `run` sets it before the call.
     */
    private var shortListener = object : GameDataShortListener {

        var result = 1

        override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
            currentSyncAction = Action.RollDice
            diceResult = result

            // Each recorded step advances the sync id by one, the same step handleSyncAction takes
            // for an on-screen action.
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
            syncMessageId = -1

            // Ends the activity's game with the completed flag once the replayed data reports game
            // over.
            this@SocketGameActivity.gameOver(true)
        }
    }

    /**
     * Socket connection for the room. It stays null until joinRoomConfirmed or botsMatchRoomJoined
     * has a socket URL, which is why every use goes through a safe call.
     */
    var manager: SocketManager? = null
    /**
     * One-second ticker created in onCreate and cancelled in expireThreads. It runs for the
     * activity's life and checks `counting` on each tick to decide whether to act.
     */
    private lateinit var counter: CountDownTimer
    lateinit var match: Match
    /**
     * Starts in the lounge. startMatch moves it to GameRunning, and it also moves through
     * NetworkConnecting, MatchSyncing and GameOver.
     */
    var status = Status.PlayersJoining

    /**
     * Main-looper handler reserved for oppoReconnectRunnable, so the pending opponent drop can be
     * removed without touching the callbacks posted on `handler`.
     */
    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    /* To select the move within the stipulated time. */
    private var counting = false
    /**
     * Wall-clock millis the current turn clock counts from. The ticker passes whole seconds since
     * this value, and kickCounter can backdate it by presetKickerTime.
     */
    private var counterKickedTime = 0L
    /**
     * While true, counted still counts toward targetCount but skips clock updates and phase
     * changes in a running game. It is set while this device's messages await acknowledgement and
     * cleared by execute, syncMatch and kickCounter for an opponent's turn.
     */
    private var counterNotUpdatingUI = false
    private lateinit var rejoinDialog: MessageDialog
    private lateinit var matchSyncDialog: MessageDialog

    /**
     * Read as -1 for a public match, 0 for hosting a new private room, or a positive room to join.
     * The number returned by the server then replaces it.
     */
    var roomNo = 0
    /**
     * Seconds of lounge time left for a public room. counted decrements it once per tick, and 60
     * minus it gives the seconds already spent, e.g. 42 left means 18 spent.
     */
    var publicMatchRoomExpiry = 0
    // seconds spent in the lounge after which bots are added
    var publicMatchBot1TriggerTime = 0
    var publicMatchBot2TriggerTime = 0

    /**
     * Number of shiftUp rotations applied to the id-sorted lounge before public seats are
     * assigned. privateMatchShifts does the same job for private rooms and comes from the server's
     * `shuffle` field.
     */
    var publicMatchShifts = 0
    private var privateMatchShifts = 0

    /**
     * True when this device created the private room. It then shows the START button and decides
     * the seat order in publishMatchStartEvent.
     */
    private var hostingLounge = false
    /**
     * Keeps pullPendingMessages to a single cache fetch at a time; the fetch callback clears it.
     */
    private var isFetchingCache = false
    private var loungePlayers: MutableList<LoungePlayer> = mutableListOf()
    private var opponentObjectId: String? = null
    private var opponentCountryId = 0
    private var isNewPlayerMatch = false

    private var isTopPlayerMatch = false

    /**
     * Set when the current turn lost a life to the clock. execute copies it into each outgoing
     * sync message, and gameEventAcknowledged clears it.
     */
    var timedOut = false

    /**
     * targetCount is the seconds limit given to kickCounter; count is the latest elapsed value
     * from the ticker, which is also stamped into outgoing messages and read on reconnection.
     */
    private var targetCount = 0
    private var count = 0

    private val autoPlayDelay: Long = 500
    var lounge: LoungeDialog? = null

    /**
     * Colour whose device plays Auto and bot turns and publishes their moves. isHosting compares
     * it with devicePlayer.
     */
    var hostPlayer = CoinType.Green
    private val isHosting: Boolean get() = devicePlayer == hostPlayer

    private val roomerURL: String get() = if (totalPlayersRequired == 2) ROOMER_URL_2_PLAYERS else ROOMER_URL_4_PLAYERS

    private var phase = CounterPhase.Phase1
    /**
     * Seconds of the current turn already spent, taken from the cache timestamp in syncMatch. The
     * next kickCounter backdates its start by this much and then resets it to zero.
     */
    private var presetKickerTime = 0
    var totalPlayersRequired = 0

    private var autoPlay = false

    /**
     * True right after the turn passed from this device's player to another device's. Once
     * outboundQueue empties, the acknowledgement handler restarts the clock for the opponent.
     */
    private var hasMovedToNextDevice = false
    /**
     * These three are snapshots taken in socketClientDisconnected, so that socketClientConnected
     * knows whose turn it was and how many turn seconds had gone by in total.
     */
    private var isSelfTurnWhenDisconnected = false
    private var countWhenDisconnected = 0
    private var timeSinceDisconnected = Date()

    /**
     * Id of the current sync step. handleSyncAction advances it once per step, outgoing messages
     * carry it, outboundQueue is keyed by it, and executeInboundQueue applies only the inbound
     * message with this id.
     */
    private var syncMessageId = 0
    /**
     * Latest id the server acknowledged. Reconnection pulls cached messages starting from the one
     * after it.
     */
    private var lastAckSyncMessageId = 0

    /**
     * Both queues are keyed by sync id and keep insertion order. Inbound holds received steps
     * waiting for their turn; outbound holds published steps until socketSyncMessageAcknowledged
     * removes them.
     */
    private val inboundQueue = LinkedHashMap<Int, Message>()
    private val outboundQueue = LinkedHashMap<Int, Message>()

    var type: PublicMatchType = PublicMatchType.Type3
    /**
     * Candidate bots as raw JSON. getNewBotPlayer hands out the first one whose mdb_id is not
     * already in the lounge.
     */
    val publicMatchBotRawObjects: MutableList<JSONObject> = arrayListOf()

    /**
     * Stops checkNetwork from starting a second background availability check while one is still
     * running.
     */
    private var networkCheckingInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oppoReconnectTimer = Handler(Looper.getMainLooper())

        // Both dialogs are built once here and reused. They cannot be cancelled, so only code
        // dismisses them.
        MessageDialog(this, app.theme_2).apply {
            setCancelable(false)
        }.also { rejoinDialog = it }

        MessageDialog(this, app.theme_2).apply {
            setCancelable(false)
        }.also { matchSyncDialog = it }

        // Without extras the room number is -1, which selects a public match, and the player count
        // is 4.
        roomNo = intent.getIntExtra(EXTRA_ROOM_NO, -1)
        totalPlayersRequired = intent.getIntExtra(EXTRA_TOTAL_PLAYERS, 4)

        opponentObjectId = intent.getStringExtra(EXTRA_OPPONENT_ID)
        opponentCountryId = intent.getIntExtra(EXTRA_OPPONENT_COUNTRY_ID, -1)
        isNewPlayerMatch = intent.getBooleanExtra(EXTRA_NEW_PLAYER_MATCH, false)
        isTopPlayerMatch = intent.getBooleanExtra(EXTRA_TOP_PLAYER_MATCH, false)

        // Any matchmaking preference turns the match into Bots: a specific opponent id, a country
        // id above zero, new-player or top-player. Otherwise a negative room number means Public
        // and anything else Private.
        match = if (opponentObjectId.isNullOrBlank() && (opponentCountryId <= 0) && !isNewPlayerMatch && !isTopPlayerMatch) {
            if (roomNo < 0) Match.Public
            else Match.Private
        } else Match.Bots

        sendFirebaseCustomEvent("match_type", match.name)

        if (totalPlayersRequired == 4) app.setPublic4PlayersPlayed()

        // counter
        object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onFinish() {
                start()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (counting && status != Status.GameOver) {
                    counted(((System.currentTimeMillis() - counterKickedTime) / 1000).toInt())
                }
            }

        }.start().also { counter = it }

        BoardData.socketMatch = true

        // Online state on both the app and the board data is reset before any lounge or room work
        // starts.
        app.resetForOnlineMatches()
        data.resetForOnlineMatch()
    }

    override fun onResume() {
        // Captured before super.onResume runs, so the check below sees the paused state as it was
        // when the activity came back.
        val wasPaused = devicePaused
        super.onResume()

        // On returning mid-match, replays what happened while hidden: lives running out, players
        // who won, and a finished game.
        if (wasPaused && !status.isLounge()) {
            if (data.get(devicePlayer).totalLivesLeft == 0) {
                askForOfflineMatch("Lost all lives", "You have lost all the lives, do you want to continue the match with Android or exit?")
            }

            data.players.filter { it.hasWon }.forEach { screen?.playerWon(it, true) }

            if (status == Status.GameOver)
                screen?.gameOver(true, true)
        }
    }

    /**
     * Ends online play for good. Status becomes GameOver so ticks stop acting, the server hears
     * that this device's player exited if the socket is still connected, and then every pending
     * callback and the ticker are cancelled.
     */
    override fun disconnectOnline() {
        runOnUiThread {
            log("disconnectOnline called with ${manager?.connected}")
            stopCounter()

            status = Status.GameOver

            manager?.also {
                if (it.connected) {
                    log("Publishing match exit event..")
                    it.publishMatchExitEvent(data.get(devicePlayer).id)
                    it.disconnect()
                }
            }

            expireThreads()
        }
    }

    /**
     * Wraps the tapped coin's position in a ChooseCoin message for the current sync step. It is
     * then passed to execute, which publishes and applies it as the message's flags direct.
     */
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
        // Tears down the socket, dialogs and scheduled callbacks after the base class handles the
        // exit.
        cancelGame()
    }

    /**
     * Recipients are limited to the chosen opponents' colours; afterwards any bots this host runs
     * may react.
     */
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

        // The retire decision is published with the current sync id so other devices apply the
        // same choice at the same step.
        Message(Action.RetireCoin, true, false).also {
            it.setPlayer(data.get(devicePlayer))

            it.setCoinRetired(syncMessageId, retire)
            execute(it)
        }
    }

    /**
     * Counts the chat messages this device's player sends. In bots matches, once the count reaches
     * keepQuietMessageThreshold a bot answers with a keep-quiet reply and the threshold is drawn
     * again with random(9, 40); the count itself is not reset.
     */
    override fun updateOnlineChatMessage(whoSent: PlayerData, isSelfPlayer: Boolean, chatText: String) {
        super.updateOnlineChatMessage(whoSent, isSelfPlayer, chatText)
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

        // A screen rebuilt by a theme change only clears the flag and returns, so the lounge and
        // room join happen once.
        if (isThemeUpdated) {
            isThemeUpdated = false
            return
        }

        runOnUiThread {
            // The lounge and room join start only when the device reports a connection; otherwise
            // a network error closes the activity.
            if (app.isDeviceOnline()) {
                prepareLounge()
                joinRoom()
            } else
                showNetworkError(this, false, app.theme_2) { finish() }
        }
    }

    override fun diceRollStarted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        super.diceRollStarted(player, diceResult, isDevicePlayer, isPlayerInteracted, startPointX, startPointY, endPointX, endPointY)
        // The turn clock stops as soon as a roll starts. Only a roll the user triggered becomes a
        // RollDice sync message, carrying the throw's start and end points for other screens.
        stopCounter()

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
        // Lets a bot run by this host comment on the roll before the result is handed to the game
        // data on the UI thread.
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
     * This device acts for the current player when that player is its own, or when it hosts and
     * the player is Auto.
     */
    private val isSelfDeviceTurn get() = cPlayer.isOnlinePlayerSelf || (isHosting && cPlayer.isOnlinePlayerAuto)

    private val isOpponentDeviceTurn get() = !isSelfDeviceTurn

    /**
     * Every participating player whose id differs from this device's player id.
     */
    val connectedOpponents get() = data.players.filter { it.id != DOPlayer.mdbId && it.isParticipatingOnline }

    /**
     * Physical players still playing versus still participating online. opponentDropped and
     * botsMatch use these counts to decide between dropping one player and converting the match.
     */
    private val totalPlayingPhysicalPlayers get() = data.players.filter { it.isPlayingOnline && it.isPhysicalPlayer }.size

    private val totalParticipatingPhysicalPlayers get() = data.players.filter { it.isParticipatingOnline && it.isPhysicalPlayer }.size

    /**
     * First chat-count threshold for a bot's keep-quiet reply, later redrawn in
     * updateOnlineChatMessage.
     */
    private var keepQuietMessageThreshold = random(3, 8)

    /**
     * Gate for all bot responses: only the host of a running online match lets its bots talk, so
     * each bot reacts from one device.
     */
    fun isDeviceHostingOnlineMatch() = isHosting && !match.isOffline() && status.isStarted()

    override fun emoticonSelected(player:PlayerData, emoticon: Emoticon) {

        super.emoticonSelected(player, emoticon)

        val emoticonMessage=Message(Action.Emoticon,true,false)
        emoticonMessage.setPlayer(data[devicePlayer])

        emoticonMessage.setEmoticon(emoticon)

        execute(emoticonMessage)

        handleBotResponse(MatchEvent.PlayerAsyncEvent,isEmoticon = true)
    }

    override fun emojiSelected(player:PlayerData, emoji: Emoji) {

        super.emojiSelected(player, emoji)

        val emojiMessage=Message(Action.Emoji,true,false)
        emojiMessage.setPlayer(data[devicePlayer])

        emojiMessage.setEmoji(emoji)

        // Emoji picked from the general picker go to every connected opponent, unlike
        // opponentsSelectedToSendEmoji, which targets chosen ones.
        emojiMessage.recipients=this.connectedOpponents.map { opp -> opp.color }.toTypedArray()

        execute(emojiMessage)

        handleBotResponse(MatchEvent.PlayerAsyncEvent,isEmoticon = true)
    }

    /**
     * Builds the lounge dialog. It cannot be cancelled, back asks before finishing, and the second
     * constructor argument is true for any count other than two. Private rooms also get a SHARE
     * button that sends the room number as plain text through the system chooser.
     */
    fun prepareLounge() {

        loungePlayers.clear()

        val dialog= LoungeDialog(this,totalPlayersRequired!=2,app.theme_2)
        dialog.setCancelable(false)

        dialog.show()

        dialog.setDialog({

            this@SocketGameActivity.askDialog(
                title = "Please Confirm",
                content = "You are in lounge waiting for opponents, are you sure want to exit?",
                animTheme = app.theme_2,
                btn1 = "Exit",
                btn2 = "Cancel",
                action1 = { finish() },
                action2 = { }
            )
        })

        when(match){

            Match.Bots -> {

                dialog.display(title = "Connecting..",content = "Please wait, polling for online players..")
            }
            Match.Public -> {

                dialog.display(title = "Connecting..",content = "Please wait, connecting to servers..")
            }
            Match.Private -> {

                // A private host has room number 0 until the server assigns one, so the title
                // shows progress instead of a number.
                dialog.display(title = if(this.roomNo!=0) "Room No: ${this.roomNo}" else "Connecting..",
                    content = "Please wait as we are connecting to the match room.")

                val shareIt:()->Unit={

                    runOnUiThread{

                        //share room no

                        val ctx=dialog.context

                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Match Room No")
                        intent.putExtra(Intent.EXTRA_TEXT, this.roomNo.toString())

                        ctx.startActivity(Intent.createChooser(intent, "Ludo Classic"))
                    }
                }
                dialog.setShareButton({ shareIt() })
                dialog.setButton(1,Pair("SHARE",{ shareIt() }))
            }
            else -> {}
        }

        lounge=dialog
    }

    private fun joinRoomServerError(activity: SocketGameActivity){

        activity.showServerError(theme = activity.app.theme_2,action = { activity.finish() })
    }

    /**
     * First network step of every online match: each match type asks its endpoint for a socket URL
     * and then connects. Public and bots requests are posted after a random 0.5 to 2 s delay.
     */
    fun joinRoom(){

        when(match){

            Match.Private -> {

                // A private room number of 0 means this device creates the room and becomes the
                // lounge host.
                hostingLounge= this.roomNo==0

                if(hostingLounge){

                    //hosting the lounge in private mode

                    HTTPManager.getJSON(context = this,url = "https://api.app-vendor.example/ludo/private.new",
                        lambda = { isSuccess: Boolean, code: Int, objectResult: JSONObject?, arrayResult: JSONArray? ->

                            if(isSuccess&&code==200&&objectResult!=null){

                                // The server supplies the real room number and the seat rotation
                                // count that publishMatchStartEvent later applies.
                                this.roomNo=objectResult.getInt("room_no")
                                privateMatchShifts=objectResult.getInt("shuffle")

                                joinRoomConfirmed(this,objectResult.getString("socket_url"))

                            }else
                                joinRoomServerError(this)
                        })
                }else{

                    //joining the existing room in private mode

                    HTTPManager.postJSON(context = this,url = "https://api.app-vendor.example/ludo/private.join",
                        jBody = JSONObject()
                            .put("room_no",this.roomNo)
                        , lambda = { isSuccess: Boolean, code: Int, objectResult: JSONObject?, arrayResult: JSONArray? ->

                            if(isSuccess&&code==200&&objectResult!=null){

                                // A reply without socket_url is treated as a wrong room number or
                                // a match that has already started.
                                if(objectResult.has("socket_url")){

                                    privateMatchShifts=objectResult.getInt("shuffle")

                                    joinRoomConfirmed(this,objectResult.getString("socket_url"))

                                }else{

                                    informUserAndExit("Wrong Room No","The room no '${roomNo}' seems to be wrong or already the match has started. Please try again with proper room no.")
                                }

                            }else
                                joinRoomServerError(this)
                        })
                }
            }
            Match.Public -> {

                handler.postDelayed({

                    // This device's player id is sent as a query parameter, and the reply gives
                    // the room number and its socket URL.
                    httpGet(url = this.roomerURL+"?id=${DOPlayer.mdbId}",lambda = { result ->

                        if(result!=null){

                            this.roomNo=result.getInt("room_no")

                            joinRoomConfirmed(this,result.getString("socket_url"))

                        }else
                            joinRoomServerError(this)
                    })
                },randomLong(500,2000))
            }
            Match.Bots -> {

                handler.postDelayed({

                    httpGet(url = "https://api.app-vendor.example/ludo/"+BotEvents.BotsJoinRoom.endPoint,lambda = { result ->

                        if(result!=null)
                            botsMatchRoomJoined(result.getString("socket_url"))
                        else
                            joinRoomServerError(this)
                    })
                },randomLong(500,2000))
            }
            else -> {}
        }
    }

    /**
     * Creates the socket manager for the room and connects, passing whether this device hosts. The
     * self player goes into lounge slot 0 at once, before socketRoomJoined reports the others, and
     * the lounge text then tells a host to share the number.
     */
    private fun joinRoomConfirmed(activity: SocketGameActivity, socketURL:String){

            //Join the room on socket server

            activity.manager= SocketManager(activity, activity, data,socketURL)

            activity.manager!!.connect(this.roomNo,hostingLounge)

            loungeSelfPlayerJoined()

            activity.lounge?.setTitle("Room No: ${this.roomNo}")

            activity.lounge?.setMessage(if(activity.hostingLounge) "Share the room no ${this.roomNo} with your opponents to join the match." else "Please wait as we are joining the room.")

    }

    /**
     * Handles the server's list of players already in the room; this device was already added on
     * connect. For public four-player rooms, bots are topped up by type and by time spent in the
     * lounge. A full room starts the match; otherwise the lounge clock starts at 40 to 49 s for
     * two players or 70 to 79 s for four.
     */
    private fun socketMatchRoomJoined(matchPlayers:JSONArray?=null) {
        //Room joined
        //Display the lounge along with opponents
        if(matchPlayers!=null){
            matchPlayers.objectList().forEach {

                log(it.toString(2))

                // Despite its name, selfPlayer is true for entries whose mdb_id differs from this
                // device's, so only other players are added.
                val selfPlayer=it.getString("mdb_id")!=DOPlayer.mdbId

                if(selfPlayer){

                    loungePlayerJoined(loungePlayers.size,it,false)
                }
            }
        }

        if(match== Match.Public){

            val loungePlayersCount=loungePlayers.size

            if(this.totalPlayersRequired==4){

                // Seconds already spent in the lounge, e.g. 45 left gives 15, which is then
                // compared against both bot trigger times.
                val time=60-publicMatchRoomExpiry

                when(type){

                    // Type3: past the second trigger a lounge of one or two is filled to four.
                    // Past only the first, one bot is added to one or two. loungePlayersCount was
                    // captured before any bot joined, so the second `if` below does not fire again
                    // after the first one's bot.
                    PublicMatchType.Type3 -> {
                        if(time>=publicMatchBot2TriggerTime){

                            if(loungePlayersCount==1){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(loungePlayersCount==2){

                                addNewBotToLounge()
                            }

                        }else if(time>=publicMatchBot1TriggerTime){

                            if(loungePlayersCount==1){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                            if(loungePlayersCount==2){

                                addNewBotToLounge()
                            }
                        }
                    }

                    // Type2: a lone human gets two bots past the second trigger or one past the
                    // first, two humans get one past the first, and three get one immediately.
                    PublicMatchType.Type2 -> {

                        if(loungePlayersCount==1){

                            if(time>=publicMatchBot2TriggerTime){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                        }else if(loungePlayersCount==2){

                            if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                        }else if(loungePlayersCount==3){

                            addNewBotToLounge()

                        }

                    }

                    // Type1: two players always get two bots. Otherwise time decides between one
                    // and two, and loungePlayerJoined ignores any join at index 4 or above, so the
                    // lounge stays at four.
                    PublicMatchType.Type1 -> {

                        if(loungePlayersCount==2) {

                            //Add 2 more bots

                            addNewBotToLounge()
                            addNewBotToLounge()

                        }else {

                            if (time >= publicMatchBot2TriggerTime){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }
                        }
                    }

                    else -> {}
                }
            }

            // Public rooms start as soon as the lounge holds the required count; otherwise the
            // lounge clock runs until counted fills the room or counterFinished gives up.
            if(this.totalPlayersRequired==this.loungePlayers.size){

                startPublicMatch()
            }else{

                if(this.totalPlayersRequired==2){

                    kickCounter(random(40,49))
                }else{

                    kickCounter(random(70,79))
                }
            }

        }else{

            // Private rooms wait for the host's start event instead of a clock.
            lounge?.setMessage("Waiting for the match to start.")
        }
    }

    /**
     * Bots path: creates the manager for the returned URL, adds the self player, then after 100 to
     * 500 ms asks for bot opponents matching prepareBotsMatchRequest and feeds them into
     * joinLounge.
     */
    fun botsMatchRoomJoined(socketURL:String ){

        manager= SocketManager(this,this,data,socketURL)

        loungeSelfPlayerJoined()

        lounge?.display(title = "Connected..",content ="Please be patient as we are looking for your opponents.")

        handler.postDelayed({

            manager?.sendBotsEvents(BotEvents.BotsGetPlayers,prepareBotsMatchRequest(),{ botPlayers ->

                //Bots joining the lounge one by one
                joinLounge(botPlayers,3000)
            })
        },randomLong(100,500))
    }

    /**
     * Adds bots one at a time. Each call waits `delay`, moves the first remaining bot into the
     * lounge, and schedules itself again 2 to 8 s later. The call that finds the list empty seats
     * everyone and starts, e.g. three bots join at 3 s and then a few seconds apart, followed by a
     * final call that starts the match.
     */
    fun joinLounge(botPlayers:MutableList<JSONObject>,delay:Long ){

        handler.postDelayed({

            if(botPlayers.isEmpty()){

                //All bots joined the lounge

                Collections.shuffle(loungePlayers)

                // After the shuffle, this device's index picks its colour, and the same colour is
                // passed as host, so this device plays every bot.
                val i=loungePlayers.indexOfFirst { elem -> elem.id== DOPlayer.mdbId }

                val diceColor:CoinType=CoinType.deviceColor(this.totalPlayersRequired,i)

                startMatch(diceColor,diceColor)

                return@postDelayed
            }

            val playerJsonObject=botPlayers.removeAt(0)

            loungePlayerJoined(loungePlayers.size,playerJsonObject,true)

            if(botPlayers.isEmpty()) {

                // The lounge switches to its starting state as soon as the last bot has joined,
                // before the final empty call arrives.
                lounge?.starting()
            }

            joinLounge(botPlayers,randomLong(2000,8000))

        },delay)
    }

    /**
     * Stops the lounge clock and shows the starting text, then waits 2 s before assigning seats.
     */
    private fun startPublicMatch(){

        stopCounter()

        lounge?.setTitle("Starting")
        lounge?.setMessage("Starting the match as we have enough players in the room to play the match.")

        handler.postDelayed({

            startPublicMatchDelayed(this)
        },2000)
    }

    /**
     * Seats come only from the id-sorted lounge and the shift count, so devices holding the same
     * lounge list and shift count reach the same seats. The device's index gives its colour, and
     * the first non-bot's index gives the host colour.
     */
    private fun startPublicMatchDelayed(activity: SocketGameActivity) {
        if (loungePlayers.size > 1) {
            loungePlayers.sortBy { it.id }
        }
        repeat(publicMatchShifts) {
            loungePlayers.shiftUp()
        }
        var deviceIndex = -1
        var opponentIndex = -1
        var index = 0
        for (p in loungePlayers) {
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
        // Two players take the opposite corners Green and Blue; with more, the index maps straight
        // to a colour. Green is used whenever CoinType.of gives no colour, including an index of
        // -1.
        if (loungePlayers.size == 2) {
            startMatch(
                if (deviceIndex == 0) CoinType.Green else CoinType.Blue,
                if (opponentIndex == 0) CoinType.Green else CoinType.Blue
            )
        } else {
            startMatch(
                CoinType.of(deviceIndex) ?: CoinType.Green,
                CoinType.of(opponentIndex) ?: CoinType.Green
            )
        }
    }

    /**
     * Turns lounge seats into board players. devicePlayer and hostPlayer must be set first,
     * because updateGameData reads isHosting when marking bots. The lounge clock becomes a 30 s
     * turn clock, players in use get 5 lives and empty seats 0, and avatar and flag images load
     * into slots 0 to 3 and 4 to 7.
     */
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
        for (i in 0..3) urls[i] = getAvatarURL(data.get(CoinType.of(i)!!))
        for (i in 4..7) urls[i] = getFlagURL(data.get(CoinType.of(i - 4)!!))
        startLoadingNextImage()

        data.players
            .filter { it.onlineType.isBotPlayer }
            .forEach {
                app.addNotificationOpponentPlayer(getNotificationPlayer(it))
            }

        // Opening the chat publishes a "chatting" status; each sent message carries the player's
        // name and the shortened text to the chosen recipients.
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
            // Outside bots matches, sending a chat also prompts host-side bots to react.
            if (!match.isBots()) {
                handleBotResponse(MatchEvent.PlayerAsyncEvent)
            }
        }
        // Closing the chat publishes that the player stopped chatting, with the publish flag set
        // explicitly.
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

        // Sync messages that arrived while this device was still in the lounge are applied now
        // that the game is running.
        executeInboundQueue()
    }

    private fun addNewBotToLounge() {
        // Adds nothing when every candidate bot is already in the lounge.
        getNewBotPlayer(publicMatchBotRawObjects)?.let {
            loungePlayerJoined(loungePlayers.size, it, true)
        }
    }

    private fun loungeSelfPlayerJoined() {
        // The device's own player always takes lounge slot 0.
        LoungePlayer(false).apply {
            setSelfDOPlayer()
            loungePlayers.add(this)
            lounge?.playerJoined(0, this)
        }
    }

    /**
     * The index is both the dialog slot and a cap: joins at index 4 or above are neither stored
     * nor shown, but the new LoungePlayer is still returned.
     */
    private fun loungePlayerJoined(index: Int, player: JSONObject, isBot: Boolean): LoungePlayer {
        return LoungePlayer(isBot).apply {
            if (index < 4) {
                this.setObject(player)
                loungePlayers.add(this)
                lounge?.playerJoined(index, this)
            }
        }
    }

    /**
     * After a removal the dialog is cleared and every remaining opponent is redrawn from slot 1 in
     * list order, so the slots close up.
     */
    private fun loungePlayerDropped(player: LoungePlayer) {
        loungePlayers.remove(player)
        lounge?.dropAllOpponents()
        loungePlayers.filter { it.id != DOPlayer.mdbId }.forEachIndexed { index, loungePlayer ->
            lounge?.playerJoined(index + 1, loungePlayer)
        }
    }

    /**
     * Decides what happens when an opponent leaves a running match. Bots and players who already
     * won are dropped at once. For others, hosting moves on first if needed. In private matches
     * the player is dropped or offline play is offered; in public matches the player is dropped or
     * kept as Auto, and the match may become a bots match. After game over the player is just
     * dropped.
     */
    private fun opponentDropped(opponent: PlayerData) {
        log("Opponent dropped called for ${opponent.name}")
        if (status.isStarted()) {
            // An opponent no longer participating online is ignored, so repeated notices for the
            // same player do nothing.
            if (!opponent.isParticipatingOnline) return
            if (opponent.onlineType.isBotPlayer) {
                val previousWinnerBot = opponent.onlineStatus == OnlinePlayerStatus.Won
                handleBotResponse(MatchEvent.Disconnection, opponent)
                drop(opponent)
                // In public matches only the host announces a dropped bot's exit, and not for a
                // bot that had already won.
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
                    // A pending one-minute reconnect drop is cancelled, since this drop now
                    // handles the player.
                    oppoReconnectRunnable?.let { oppoReconnectTimer.removeCallbacks(it) }
                }
            }

            val playingOnlineHost = hostPlayer == opponent.color
            if (playingOnlineHost) {
                log("Switching host as player has dropped from the match")
                switchHost(null, true)
            }
            when (match) {
                Match.Private -> {
                    // Two or fewer physical players still playing means only this device and the
                    // leaving opponent, so offline play is offered instead of dropping.
                    if (totalPlayingPhysicalPlayers <= 2) {
                        askOffline()
                    } else {
                        drop(opponent)
                    }
                }

                Match.Public -> {
                    // An opponent on its last life, or one that already won, is dropped outright.
                    // If that leaves several players but only one physical participant, the match
                    // becomes a bots match on this device.
                    if (opponent.totalLivesLeft <= 1 || opponent.onlineStatus == OnlinePlayerStatus.Won) {
                        drop(opponent)
                        if (data.totalPlayersPlaying > 1 && totalParticipatingPhysicalPlayers == 1) {
                            botsMatch()
                        }
                    } else {
                        // switchHost only hands over to a physical player still Playing. If this
                        // device's player has already won, the host can stay on the leaving
                        // colour; in that case this device takes hosting and re-marks every bot as
                        // ready with its current status.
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
                        // The opponent stays in the game as Auto, with its turns played by
                        // whichever device hosts.
                        opponent.onlineStatus = OnlinePlayerStatus.Auto
                        // When at most one physical player is left who is not Auto, there is no
                        // one to sync with, so the match becomes a bots match.
                        if (data.players.count {
                                it.isPlayingOnline && it.isPhysicalPlayer && it.onlineStatus != OnlinePlayerStatus.Auto
                            } <= 1) {
                            botsMatch()
                        }
                        // If this device now hosts and the current turn belongs to an Auto player
                        // with nothing pending on screen, the move is played at once rather than
                        // waiting for the clock.
                        if (isHosting && this.cPlayer.isOnlinePlayerAuto &&
                            screenAction.isNoAction
                        ) {
                            this.handleAutoSyncAction()
                        }
                    }
                }

                Match.Offline, Match.Bots -> {}
            }
        } else if (status.isOver()) {
            drop(opponent)
        }
    }

    /**
     * Converts a running online match into a local bots match. The socket is closed; a non-host
     * runs switchHost without publishing and a host re-marks its bots. Every remaining physical
     * opponent becomes BotSelf with its dice-roll count preset to 5.
     */
    private fun botsMatch() {
        selfDisconnectSocket()
        match = Match.Bots
        if (!isHosting) {
            switchHost(null, false)
        } else {
            switchBotsToSelfDevice()
        }
        connectedOpponents.forEach {
            if (it.isPhysicalPlayer && it.isPlayingOnline) {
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

    /**
     * After 500 ms the clock is set for the new turn. When the turn just passed from this device's
     * player to another device's, the opponent's clock starts fresh only if all outbound messages
     * are acknowledged. Otherwise it resumes with the UI frozen, and socketSyncMessageAcknowledged
     * restarts it once the queue empties.
     */
    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)
        handler.postDelayed({
            with(cPlayer.isOpponentDevice && pPlayer.isSelfDevice) {
                hasMovedToNextDevice = this
                if (this) {
                    if (outboundQueue.isEmpty()) {
                        kickCounter(30, true)
                    } else {
                        counterNotUpdatingUI = true
                        resumeCounter()
                    }
                } else {
                    kickCounter(30)
                }
            }
            screen?.preparePlayer(cPlayer)

            handleSyncAction(Action.RollDice, player)
        }, 500)
    }

    /**
     * Coin indicators appear immediately; the 30 s clock and the sync step follow 250 ms later.
     */
    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        screen?.showCoinIndicators(cPlayer, coins, isDevicePlayerTurn)

        hasMovedToNextDevice = false
        handler.postDelayed({
            kickCounter(30)
            handleSyncAction(Action.ChooseCoin, player)
        }, 250)
    }

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        hasMovedToNextDevice = false
        screen?.hideCoinIndicators()
        kickCounter(30)

        handleSyncAction(Action.RetireCoin, player)
    }

    /**
     * Socket loss during a game snapshots turn ownership, the time and the count, marks the device
     * as reconnecting, and shows the rejoin dialog only if the link is still down 6 s later.
     * Losing the socket in the lounge ends the activity.
     */
    override fun socketClientDisconnected() {
        runOnUiThread {
            log("socketClientDisconnected called..")
            when (this.status) {
                Status.GameRunning -> {
                    this.isSelfTurnWhenDisconnected = this.isDevicePlayerTurn()
                    this.timeSinceDisconnected = Date()
                    this.countWhenDisconnected = this.count
                    this.status = Status.NetworkConnecting
                    this.screen?.playerConnecting(this.data[this.devicePlayer])
                    // The delay lets short drops recover silently; socketClientConnected later
                    // checks whether this dialog appeared to choose how to resync.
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

    /**
     * Recovery after a reconnect. When the rejoin dialog had appeared, meaning the outage lasted
     * over 6 s, an opponent's turn is resynced from cached messages; this device's own turn is
     * lost, resynced or resumed depending on time used. Shorter outages just push this device's
     * pending messages or pull the opponents' step by step.
     */
    override fun socketClientConnected() {
        runOnUiThread {
            if (this.status.isReconnecting()) {
                log("Self device player reconnected at ${this.count}")
                this.status = Status.GameRunning
                // Approximates the turn seconds used, e.g. a count of 10 at disconnect plus 15 s
                // offline gives 25, which is past the 22 s limit below.
                val disconnectedCount =
                    this.countWhenDisconnected + diffInSecs(this.timeSinceDisconnected, Date())
                val devicePlayer = this.data[this.devicePlayer]
                this.screen?.playerReconnected(devicePlayer, devicePlayer.totalLivesLeft)

                // Cached messages are requested from the first id the server has not acknowledged.
                val messageId = this.lastAckSyncMessageId + 1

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
                                disconnectedCount > 22 -> {
                                    log("Count > 22")
                                    // With a single life left, the turn that timed out during the
                                    // outage would end this player's match, so offline play is
                                    // offered instead of a resync.
                                    if (this.data[this.devicePlayer].totalLivesLeft <= 1) {
                                        log("One life left, better to drop from the match")
                                        askForOfflineMatch(
                                            "Lost all lives",
                                            "You have lost all the lives, do you want to continue the match with Android or exit?"
                                        )
                                    } else {
                                        log("More lives left, start syncing the match")

                                        this.showMatchSyncDialog()
                                        var totalCalls = 0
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
                                        this.outboundQueue.isNotEmpty() -> {
                                            log("Outbound Queue is not empty, hence pushing pending messages..")
                                            this.pushPendingMessages()
                                        }
                                        else -> {
                                            // 16 s is the visible turn limit, since the clock
                                            // shows 16 minus the count, so a count at or past it
                                            // counts as timed out and the current player loses a
                                            // life.
                                            this.timedOut = this.count >= 16

                                            if (this.timedOut) {
                                                this.cPlayer.totalLivesLeft -= 1
                                                this.screen?.setPlayerLives(
                                                    this.cPlayer,
                                                    this.cPlayer.totalLivesLeft
                                                )
                                            }

                                            log("Outbound Queue is empty with timeout: ${this.timedOut}")
                                            if (this.isHosting && this.cPlayer.isOnlinePlayerAuto()) {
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

    /**
     * While paused, the move is marked for a screen refresh and completed 500 ms later without
     * animation. Otherwise, 100 ms later, retired coins are animated with bot taunts, or the move
     * is drawn and a bot comments 500 ms afterwards.
     */
    override fun coinUpdated(
        player: CoinType, coin: CoinData,
        positions: Array<Int?>, retiredCoins: MutableList<CoinData>?
    ) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        if (this.devicePaused) {
            this.refreshScreen = true
            this.handler.postDelayed({
                this.coinMoveCompleted(this.cPlayer, coin, positions)
            }, 500L)
        } else {
            this.handler.postDelayed({
                if (retiredCoins != null) {
                    // A self bot that retires others' coins comments on it; otherwise each self
                    // bot whose coin was retired reacts as the victim.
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

    /**
     * Every turn step passes through here. It advances syncMessageId so the id names this step,
     * updates the board text, and then picks who acts. This device's player waits for input or
     * autoplays, a host plays Auto players, offline play is automatic, and an opponent's step is
     * taken from inboundQueue.
     */
    fun handleSyncAction(action: Action, player: CoinType?) {
        this.screen?.displayLog("$match, ${if (this.isHosting) "Host" else "Guest"}, $action [${this.lastAckSyncMessageId}][${this.syncMessageId}]")

        // e.g. 7 becomes 8, and both the message this device sends for the step and the inbound
        // one executeInboundQueue waits for carry 8.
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
                // With no coin choices recorded, no retire question is asked and the method
                // returns.
                action == Action.RetireCoin && player != null -> {
                    askSelfPlayerForCoinRetire(
                        this.diceResult,
                        player,
                        this.getCoinChoices() ?: return
                    )
                }
            }
        } else {
            when {
                this.isHosting && this.cPlayer.isOnlinePlayerAuto() -> {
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

    /**
     * A confirmed game event ends the timeout state and stops the clock for this turn.
     */
    override fun gameEventAcknowledged() {
        super.gameEventAcknowledged()
        this.timedOut = false
        this.stopCounter()
    }

    /**
     * Marks the winner and lets bots react. In public matches hosting moves on if the host won. A
     * win by this device's player records its finishing place in the stats.
     */
    override fun playerWon(player: CoinType) {
        super.playerWon(player)
        if (player != this.devicePlayer) {
            this.execute(Message.prepareSelfChatMessage("WON", this.data[player]))
        }
        this.data[player].onlineStatus = OnlinePlayerStatus.Won
        this.screen?.playerWon(this.data[player])
        this.handleBotResponse(MatchEvent.PlayerWon, allBots = true)

        if (this.match == Match.Public && this.hostPlayer == player) {
            log("Switching host as player has won")
            this.switchHost(hasWon = true)
        }

        if (player == this.devicePlayer) {
            this.selfPlayerScored(this.data.totalPlayersPlaying + 1)
            // the players still playing give the device player's finishing place
            when (this.data.totalPlayersPlaying) {
                // e.g. in a four-player game, a win leaving 3 still playing is first place, 2 is
                // second, and 1 is third; in a two-player game 1 left means first.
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
        // Bot and Auto winners are removed through opponentDropped after a random 6 to 12 s.
        if (winner.onlineType.isBotPlayer() || winner.onlineStatus == OnlinePlayerStatus.Auto) {
            this.handler.postDelayed({
                this.opponentDropped(winner)
            }, randomLong(6000, 12000))
        }
    }

    /**
     * Only the first call while the game runs announces game over, shows it, and redraws players
     * with an empty id as reconnected. Public matches keep the socket for 60 s before
     * disconnecting this device's player, and Auto bots are dropped one by one over 0.5 to 4 s.
     */
    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)
        this.stopCounter()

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

            if (this.manager != null && this.manager?.connected == true) {
                this.handler.postDelayed({
                    // Checked again after the delay, since the socket may already have been closed
                    // in the meantime.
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

        this.data.players.filter { player -> player.onlineType.isBotPlayer() }.filter { player ->
            player.isOnlinePlayerAuto()
        }.forEach {
            this.handler.postDelayed({
                this.drop(it)
            }, randomLong(500, 4000))
        }
    }

    /**
     * Turns a still-unresolved reconnecting state into the rejoin countdown.
     */
    private fun checkReconnectFailure() {
        if (status.isReconnecting()) {
            socketFailure()
        }
    }

    override fun socketRoomJoined(players: JSONArray) {
        // Socket callbacks are moved to the UI thread before touching lounge or game state, and
        // room lists are ignored outside the lounge.
        runOnUiThread {
            if (status.isLounge()) {
                socketMatchRoomJoined(players)
            }
        }
    }

    /**
     * A joining opponent is added to the lounge. In public four-player rooms, bots are then
     * rebalanced by type: Type3 drops a bot when a human makes four, Type2 trims or adds one
     * depending on the human count, and Type1 fills to four. Private hosts start automatically
     * when the room is full; otherwise they show START.
     */
    override fun socketOpponentConnected(opponent: JSONObject, players: JSONArray) {
        runOnUiThread {
            if (status.isLounge()) {
                when (match) {
                    SocketGameActivity.Match.Public -> {
                        loungePlayerJoined(loungePlayers.size, opponent, false)
                        if (totalPlayersRequired == 4) {
                            when (type) {
                                PublicMatchType.Type3 -> {
                                    if (loungePlayers.size == 4) {
                                        dropABot()
                                    }
                                }
                                PublicMatchType.Type2 -> {
                                    // Humans in the lounge after this join; this local shadows the
                                    // `count` field.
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
                        if (totalPlayersRequired == loungePlayers.size) {
                            startPublicMatch()
                        }
                    }
                    else -> {
                        loungePlayerJoined(loungePlayers.size, opponent, false)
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
        loungePlayers.lastOrNull { it.isBot }?.also { loungePlayerDropped(it) }
    }

    /**
     * In the lounge a leaving player is removed from slots. A private host with nobody left hides
     * START, and a guest treats the player at index 1, the first entry after itself, as the host
     * closing the room. During a game only opponents who already won are unsubscribed; others are
     * handled by exit events or timeouts.
     */
    override fun socketOpponentDisconnected(opponent: JSONObject, players: JSONArray) {
        runOnUiThread {
            if (status.isLounge()) {
                val matchRoomPlayerName = opponent.getString("name")
                val playerIndex = loungePlayers.indexOfFirst { it.id == opponent.getString("mdb_id") }
                if (playerIndex > -1) {
                    loungePlayerDropped(loungePlayers[playerIndex])
                    if (match == SocketGameActivity.Match.Private) {
                        if (hostingLounge) {
                            if (loungePlayers.size == 1) {
                                lounge?.hideButton(0)
                                lounge?.setMessage("Waiting for the opponents to join the match.")
                            }
                        } else {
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
     * Rebuilds the lounge in the colour order sent by the private host, skipping empty ids, and
     * this device's position gives its colour. Green is host on every device, e.g. green X, empty
     * red, blue Y gives [X, Y], so device Y plays Blue.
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

    /**
     * All three move kinds share one path, since sync messages are ordered and checked by id
     * rather than by kind.
     */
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
     * Received async messages are applied locally without republishing; chat, emoji and emoticon
     * also let host bots react, while chat status does not.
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
                // In private matches the exiting player is also unsubscribed before the common
                // drop logic runs.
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

    /**
     * An opponent marked Connecting that reports synced cancels its pending one-minute drop and
     * becomes a Playing opponent again.
     */
    override fun socketMatchSyncedReceived(playerId: String) {
        log("Player $playerId has synced the match..")
        //Do this only when status is playing
        if (status.isStarted()) {
            data[playerId]?.also {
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
            // Acknowledged ids leave the outbound queue. When the turn had passed to another
            // device, the opponent's clock starts only once nothing is left unacknowledged.
            lastAckSyncMessageId = messageId
            outboundQueue.remove(messageId)
            if (hasMovedToNextDevice && outboundQueue.isEmpty()) kickCounter(30, true)
        }
    }

    fun stopCounter() {
        counting = false
    }

    private fun resumeCounter() {
        counting = true
    }

    /**
     * Builds the move for the current step when this device plays it automatically: a random roll,
     * with the last argument true in offline and bots matches; the coin data.getPossibleCoin
     * picks, or position 0 if none; or a retirement. Other actions give null.
     */
    private fun generateSyncMessage(): Message? {
        return when (currentSyncAction) {
            Action.RollDice -> Message.randomDiceRollMessage(
                syncMessageId,
                random(1, 6),
                screen,
                match.isOffline() || match.isBots()
            )
            Action.ChooseCoin -> Message(Action.ChooseCoin).also {
                it.id = syncMessageId
                it.diceResult = diceResult
                it.coinPosition = data.getPossibleCoin(coinChoices, diceResult)?.position ?: 0
            }
            Action.RetireCoin -> Message(Action.RetireCoin).also {
                it.setCoinRetired(syncMessageId, true)
            }
            else -> null
        }
    }

    /**
     * Schedules an automatic move unless the rejoin dialog is up. Delays are 0 for this device's
     * own player, bot-specific for self bots, 0.5 to 2 s for Auto, and 0.5 to 1 s otherwise and
     * offline.
     */
    fun handleAutoSyncAction() {
        if (!rejoinDialog.isShowing()) {
            var doNetworkCall = false
            var pair = if (match.isOffline()) {
                Pair(500, 1000)
            } else {
                when {
                    cPlayer.isOnlinePlayerSelf() -> Pair(0, 0)
                    cPlayer.isOnlinePlayingSelfBot() -> {
                        doNetworkCall = true
                        getBotDiceRollDelay(cPlayer, totalPlayersRequired)
                    }
                    cPlayer.isOnlinePlayerAuto() -> Pair(500, 2000)
                    else -> Pair(500, 1000)
                }
            }
            handler.postDelayed(
                {
                    // bot turns played by this device wait for a running game connection
                    if (!doNetworkCall || status.isStarted()) {
                        handleAutoSyncActionExecute()
                    }
                },
                randomLong(pair.first, pair.second)
            )
        }
    }

    /**
     * Private host only. After the seat rotation, two players sit Green and Blue with Red and
     * Yellow empty, three fill Green, Red and Blue, and four fill all. This device's own colour
     * comes from matching its id, with Green as the default, and the match starts only once the
     * server acknowledges.
     */
    fun publishMatchStartEvent() {
        if (loungePlayers.size > 1) {
            for (i in 0 until privateMatchShifts) shiftUp(loungePlayers)

            val green = loungePlayers[0].id
            val red = if (loungePlayers.size == 2) "" else loungePlayers[1].id
            val blue = (if (loungePlayers.size == 2) loungePlayers[1] else loungePlayers[2]).id
            val yellow = if (loungePlayers.size == 4) loungePlayers[3].id else ""

            lounge?.setTitle("Match Starting!..")

            // This local `type` shadows the public-match type field.
            val type = when (DOPlayer.mdbId) {
                red -> { CoinType.Red }
                blue -> { CoinType.Blue }
                yellow -> { CoinType.Yellow }
                else -> { CoinType.Green }
            }

            manager?.publishStartMatchEvent(
                loungePlayers.size, green, red, blue, yellow
            ) { ack ->
                if (ack == null) {
                    informUserAndExit("Server Problem", "Sorry, we are not able to connect to the game server. Please ensure proper network connection and try again.")
                } else {
                    startMatch(type, CoinType.Green)
                }
            }
        }
    }

    /**
     * Retries once per second. It reports total minus current, which goes negative on the final
     * call so the caller clamps it. It succeeds when status is GameRunning again, which
     * checkNetwork can restore, and times out once current passes total, e.g. total 60 gives about
     * 61 s.
     */
    private fun attemptConnectingToNetwork(
        total: Int,
        current: Int,
        attempt: (Int) -> Unit,
        success: (Int) -> Unit,
        timedOut: () -> Unit
    ) {
        attempt(total - current)
        if (current > total) {
            timedOut()
        } else {
            handler.postDelayed({
                if (status == Status.GameRunning) {
                    success(current)
                } else {
                    checkNetwork()
                    attemptConnectingToNetwork(total, current + 1, attempt, success, timedOut)
                }
            }, 1000)
        }
    }

    private fun checkNetwork() {
        runOnUiThread {
            if (!networkCheckingInProgress) {
                networkCheckingInProgress = true
                // The availability check runs on a background thread, and its result is applied
                // back on the UI thread.
                Thread {
                    val available = app.isNetworkAvailable()
                    runOnUiThread {
                        if (available && status.isReconnecting()) {
                            status = Status.GameRunning
                        }
                        networkCheckingInProgress = false
                    }
                }.start()
            }
        }
    }

    /**
     * Runs once per outage, guarded by the reconnecting status. With the network available, the
     * failure is treated as a server problem. Bots matches without a network wait up to 60 s for
     * it to return, and other matches start the socket rejoin countdown.
     */
    fun httpFailure() {
        runOnUiThread {
            if (!status.isReconnecting()) {
                stopCounter()
                status = Status.NetworkConnecting
                if (app.isNetworkAvailable()) {
                    gameServerProblem()
                } else {
                    if (match.isBots()) {
                        showRejoinDialog()
                        attemptConnectingToNetwork(
                            60, 0,
                            { remaining -> updateRejoinDialog(max(0, remaining)) },
                            { _ ->
                                rejoinDialog.dismiss()
                                resumeCounter()
                            },
                            { gameServerProblem() }
                        )
                    } else {
                        socketFailure()
                    }
                }
            }
        }
    }

    private fun socketFailure() {
        runOnUiThread {
            // An already visible rejoin dialog means a countdown is running, so a second one is
            // not started.
            if (!rejoinDialog.isShowing()) {
                dismissDialogs()
                showRejoinDialog()
                runRejoinCounter(60, 0)
            }
        }
    }

    private fun rejoinTimedOut() {
        runOnUiThread {
            askForOfflineMatch("Network Problem", "Sorry, we can't connect to the network , do you want to continue the match with Android?")
        }
    }

    /**
     * Counts down once per second while the dialog shows; dismissing the dialog silently ends the
     * loop. Elapsed going past target offers offline play, e.g. target 60 times out on the 61st
     * second.
     */
    private fun runRejoinCounter(target:Int, elapsed: Int)  {
        if (rejoinDialog.isShowing()) {
            updateRejoinDialog(max(0, target - elapsed))
            if (elapsed > target) {
                rejoinTimedOut()
            } else {
                handler.postDelayed({
                    runRejoinCounter(target, elapsed + 1)
                }, 1000)
            }
        }
    }

    /**
     * Restarts the turn or lounge clock with a new limit, backdated by any preset seconds, e.g.
     * preset 5 makes the first tick read about 5. For an opponent's turn it also unfreezes the UI
     * and clears the device-handover flag.
     */
    private fun kickCounter(target: Int, forOpponentTurn: Boolean = false) {
        targetCount = target
        counterKickedTime = System.currentTimeMillis() - (presetKickerTime * 1000)
        presetKickerTime = 0
        phase =
            CounterPhase.Phase1
        counting = true
        if (forOpponentTurn) {
            counterNotUpdatingUI = false
            hasMovedToNextDevice = false
        }
    }

    /**
     * Per-tick logic. In a game it shows the 16 s turn clock, e.g. count 3 shows 13, and moves to
     * Phase2 past 16 and Phase3 at 26; reaching targetCount ends counting. In a public lounge it
     * counts down expiry and adds bots after the trigger times, and at expiry it starts with bots
     * or turns into a bots match.
     */
    private fun counted(count: Int) {
        if (match.isOnline() && counting) {
            this.count = count
            if (count >= targetCount) {
                counterFinished()
            } else {
                when (status) {
                    Status.GameRunning -> {
                        if (!counterNotUpdatingUI) {
                            screen?.clockTicked(16 - count)
                            if (count > 16 && phase == CounterPhase.Phase1) {
                                phase = CounterPhase.Phase2
                                counterPhased()
                            } else {
                                if (count >= 26 && phase == CounterPhase.Phase2) {
                                    phase = CounterPhase.Phase3
                                    counterPhased()
                                }
                            }
                        }
                    }
                    Status.PlayersJoining -> {
                        lounge?.setCounter(targetCount - count)

                        if (match.isOnline()) {
                            if (match.isBots()) return

                            if (totalPlayersRequired == 2) {
                                publicMatchRoomExpiry -= 1
                                if (publicMatchRoomExpiry <= 0) {
                                    makeItBotsMatch(1)
                                }
                            } else {
                                publicMatchRoomExpiry -= 1
                                if (publicMatchRoomExpiry <= 0) {
                                    val botsToJoin =
                                        totalPlayersRequired - loungePlayers.size
                                    // More than one human lets the public match start with bots
                                    // filling the remaining seats; a lone human gets a bots match
                                    // instead.
                                    if (loungePlayers.filter { !it.isBot() }.size > 1) {
                                        repeat(botsToJoin) {
                                            addNewBotToLounge()
                                        }
                                        startPublicMatch()
                                    } else {
                                        //All bots
                                        makeItBotsMatch(botsToJoin)
                                    }
                                } else {
                                    val timeSpent = 60 - publicMatchRoomExpiry
                                    if (timeSpent > publicMatchBot1TriggerTime && loungePlayers.size == 1) {
                                        addNewBotToLounge()
                                    }
                                    if (timeSpent > publicMatchBot2TriggerTime) {
                                        when (loungePlayers.size) {
                                            1 -> {
                                                addNewBotToLounge()
                                                addNewBotToLounge()
                                            }
                                            2 -> {
                                                addNewBotToLounge()
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    } else -> {
                        //Ignore
                    }
                }

            }
        }
    }

    /**
     * Leaves the socket and continues as a bots match, collecting up to botCount candidates for
     * joinLounge after 1 to 2 s.
     */
    private fun makeItBotsMatch(botCount: Int) {
        selfDisconnectSocket()
        match = Match.Bots
        val mutableListOf: MutableList<JSONObject> = mutableListOf()
        for(i in 0 until botCount) {
            val newBotPlayer = getNewBotPlayer(publicMatchBotRawObjects)
            if (newBotPlayer !== null)
                mutableListOf.add(newBotPlayer)
        }
        joinLounge(mutableListOf, random(1000, 2000).toLong())
    }

    /**
     * Phase2, past 16 s: if this device is responsible for the turn, the player loses a life. At
     * zero lives this device's player exits and is offered offline play, while an Auto player is
     * dropped; otherwise the move is played automatically. A turn this device doesn't own is shown
     * as connecting. Phase3 on another device's turn pulls cached messages from the current id and
     * applies them.
     */
    private fun counterPhased() {
        runOnUiThread {
            when (phase) {
                CounterPhase.Phase2 -> {
                    if (isDevicePlayerTurn || (isHosting && cPlayer.isOnlinePlayerAuto())){
                        timedOut = true
                        askRetireCoinsDialog?.dismiss()
                        askWhichCoinDialog?.dismiss()
                        cPlayer.totalLivesLeft --
                        if (cPlayer.totalLivesLeft == 0) {
                            if (isDevicePlayerTurn) {
                                manager?.publishMatchExitEvent(cPlayer.id)
                                selfDisconnectSocket()
                                if (!devicePaused) {
                                    askForOfflineMatch("Lost all lives", "You have lost all the lives, do you want to continue the match with Android or exit?")
                                }
                            } else {
                                opponentDropped(cPlayer)
                            }
                        } else {
                            screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                            handleAutoSyncAction()
                        }
                    } else {
                        screen?.playerConnecting(cPlayer)
                    }
                }
                CounterPhase.Phase3 -> {
                    if (isOpponentDeviceTurn) { //Other devices turn
                        stopCounter()
                        status = Status.MatchSyncing
                        manager?.fetchCacheMessages(syncMessageId) { arr, _ ->
                            status = Status.GameRunning
                            resumeCounter()
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    Message.parseJSON(arr.getJSONObject(i))?.let { inboundQueue[it.id] = it }
                                }
                                executeInboundQueue()
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * In the lounge, running out of time means no match was found; in a game, reaching the limit
     * only stops the clock.
     */
    private fun counterFinished() {
        if (counting) {
            stopCounter()
            if (status.isLounge()) {
                runOnUiThread {
                    lounge?.dismiss()
                    informUserAndExit("No Players", "Sorry, we could not find any matching players. Please try again after some time.")
                }
            }
        }
    }

    /**
     * When connected, the generated message is only published here; local application happens
     * through autoSyncActionBody only when offline or disconnected.
     */
    private fun handleAutoSyncActionExecute() {
        runOnUiThread {
            // Without a connected socket the move is applied on this device.
            if (match.isOffline() || manager?.connected != true) {
                autoSyncActionBody()
                return@runOnUiThread
            }
            generateSyncMessage()?.let { message ->
                manager?.publishSyncMessage(message)
            }
        }
    }

    /**
     * Plays the step locally. It is published only if a socket is connected, and it redraws when
     * it is this device's turn or nothing is published, so an unseen move still reaches the board.
     */
    private fun autoSyncActionBody() {
        if (currentSyncAction == Action.RollDice) {
            handleBotResponse(MatchEvent.Random, cPlayer)
        }
        val message = generateSyncMessage()
        message?.apply {
            setPlayer(data[this@SocketGameActivity.devicePlayer], this@SocketGameActivity.cPlayer)
            publish = manager?.connected ?: false
            refresh = isDevicePlayerTurn() || !publish
        }
        message?.let { execute(it) }
    }

    /**
     * The IntRef carries the attempt count into HttpAttemptCallback, so retries share one counter.
     */
    private fun autoSyncWithHttpCheck(httpCallRequired: Ref.BooleanRef) {
        if (httpCallRequired.element) {
            val httpAttempts = Ref.IntRef()
            makeHttpCall(httpAttempts)
        } else {
            handleAutoSyncAction()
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

    /**
     * Applies at most one inbound message: the one whose id equals syncMessageId, after dropping
     * older ids. e.g. with sync id 8 and queue {6, 8, 9}, 6 is discarded, 8 runs, and 9 waits
     * until handleSyncAction reaches 9.
     */
    private fun executeInboundQueue() {
        // Drop stale messages older than the current sync id
        inboundQueue.keys.filter { it < syncMessageId }.forEach { inboundQueue.remove(it) }

        if (status.isStarted()) {
            // execute sync messages in sequence as and when they are received.
            val message = inboundQueue.remove(syncMessageId)
            message?.let {
                it.execute(false, true)

                val sender = data[it.senderId]
                sender?.let { player ->
                    if (it.timedOut) {
                        // A timed-out sender's lives are taken from the message, indexed by colour
                        // value in the same order execute writes them.
                        player.totalLivesLeft = it.lives[player.color.value]
                        screen?.playerLifeLost(player, player.totalLivesLeft)
                    }
                    screen?.playerReconnected(player, player.totalLivesLeft)
                }

                // The sender's host choice is adopted only after the clock has left Phase1.
                if (phase != CounterPhase.Phase1) {
                    it.hostPlayer?.let { host -> hostPlayer = host }
                }

                execute(it)
            }
        }
    }

    /**
     * Central message handler, run on the UI thread and ignored while still in the lounge.
     * Publishable sync messages are stamped with full match state and kept in outboundQueue until
     * acknowledged, then sent if connected. In private matches an async message from the current
     * player restarts the clock, and a refresh applies the action to data and screen.
     */
    private fun execute(message: Message) {
        this@SocketGameActivity.runOnUiThread {
            log("Executing message: ${message.id} with publishing: ${message.publish}, refreshing: ${message.refresh}")

            val readyToStart = status != Status.PlayersJoining
            if (readyToStart) {
                val isOffline = this@SocketGameActivity.match.isOffline()
                if (!isOffline) {
                    this@SocketGameActivity.counterNotUpdatingUI = false
                }

                if (message.publish) {
                    // Sync message
                    if (!message.action.isAsync()) {
                        // Throw points are scaled by this screen's ratios before sending and
                        // divided back when drawn, e.g. with widthRatio 2 an x of 100 is sent as
                        // 200, and a message that is also refreshed here is drawn at 100 again.
                        if (message.action == Action.RollDice) {
                            // Dice throw
                            message.startPointX *= this@SocketGameActivity.widthRatio
                            message.endPointX *= this@SocketGameActivity.widthRatio
                            message.startPointY *= this@SocketGameActivity.heightRatio
                            message.endPointY *= this@SocketGameActivity.heightRatio
                        }
                        message.timedOut = this@SocketGameActivity.timedOut
                        message.count = this@SocketGameActivity.count
                        // Lives are written in Green, Red, Blue, Yellow order, the order syncMatch
                        // and executeInboundQueue read them back in.
                        message.lives = arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow)
                            .map { this@SocketGameActivity.data[it].totalLivesLeft }.toTypedArray()
                        message.hostPlayer = hostPlayer
                        message.whosTurn = this@SocketGameActivity.cPlayer.color
                        message.lastDiceResult = this@SocketGameActivity.diceResult
                        message.lastCoinPosition = this@SocketGameActivity.lastUpdatedCoinPosition
                        // Board positions, turn, host, count and last dice and coin let a receiver
                        // check the state or rebuild it with syncMatch.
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
                            kickCounter(30)
                        }
                    }
                }

                // Start the action from here itself
                if (message.refresh) {
                    when (message.action) {
                        Action.RollDice -> {
                            // While paused, the roll goes straight into data and the screen is
                            // refreshed on resume instead of animating.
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
                            // A coin position that matches no coin of the current player skips the
                            // rest of the message.
                            val chooseCoin = this@SocketGameActivity.cPlayer.getCoin(message.coinPosition) ?: return@runOnUiThread
                            this@SocketGameActivity.screen?.hideCoinIndicators()
                            this@SocketGameActivity.data.coinChosen(chooseCoin.index, this@SocketGameActivity.diceResult)
                        }
                        Action.RetireCoin -> {
                            if (this@SocketGameActivity.devicePaused) {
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
                            // Chat is shown only on devices whose colour is among the recipients,
                            // and the sender's typing status is cleared first.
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

    /**
     * Ignored while syncing, since a cache pull is rebuilding the queue. A message from the host
     * for the current step is checked against the local action, turn and board positions; a
     * mismatch makes this device adopt the message's state through syncMatch. All other messages
     * are queued and the queue is run.
     */
    private fun syncMessageReceived(messageObject: JSONObject) {
        this@SocketGameActivity.runOnUiThread {
            if (!status.isSyncing()) {
                val message = Message.parseJSON(messageObject)
                message?.let {
                    it.senderColor?.let { sender ->
                        // if sender has already sent the message, then that means he's not on connecting.
                        if (it.id == this@SocketGameActivity.syncMessageId && this@SocketGameActivity.data[sender].isConnecting()) {
                            // A message for the current step proves the sender is back, so its
                            // Connecting mark is cleared as if it had reported synced.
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
                            inboundQueue[it.id] = it
                            executeInboundQueue()
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks an opponent as Connecting, moving hosting away first if it held it, and drops it if it
     * has not synced within a minute. A player already Connecting is left alone, so repeated calls
     * don't restart the minute.
     */
    fun opponentTimedOut(player: PlayerData) {
        log("opponentTimedOut called for ${player.color} player..")
        if (player.onlineStatus != OnlinePlayerStatus.Connecting) {
            if (this.hostPlayer == player.color) {
                log("Switching host as player marked for reconnection")
                switchHost(null, true)
            }

            player.onlineStatus = OnlinePlayerStatus.Connecting
            oppoReconnectRunnable?.let { oppoReconnectTimer.removeCallbacks(it) }

            oppoReconnectRunnable = Runnable {
                log("oppoReconnectTimer timed out, checking disconnected player online status: ${player.onlineStatus} for player: ${player.color}")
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

    /**
     * Also re-marks bots for the new host and, when this device is the new host and publishing is
     * requested, announces the change.
     */
    private fun switchHostUpdateHost(publish: Boolean, newHost: CoinType) {
        hostPlayer = newHost
        switchBotsToSelfDevice()
        log("Switching host player to $hostPlayer")

        if (isHosting && publish) {
            manager?.publishHostUpdatedEvent(this.hostPlayer)
        }
    }

	/**
	 * An explicit colour is used as is. Otherwise candidates are tried in turn order after the
	 * current host, e.g. Red tries Blue, Yellow, then Green. The first physical player still
	 * Playing becomes host; if none qualifies, hosting stays as it was.
	 */
	private fun switchHost(color: CoinType?, publish: Boolean) {
		if(color != null) {
			switchHostUpdateHost(publish, color)
			return
		}
		//hand the host over to the next online physical player still playing, in turn order
		when (hostPlayer) {
			CoinType.Green -> arrayOf(CoinType.Red, CoinType.Blue, CoinType.Yellow)
			CoinType.Red -> arrayOf(CoinType.Blue, CoinType.Yellow, CoinType.Green)
			CoinType.Blue -> arrayOf(CoinType.Yellow, CoinType.Green, CoinType.Red)
			CoinType.Yellow -> arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue)
		}.forEach { type ->
			val data = data[type]
			if(data.isPlayingOnline && data.isPhysicalPlayer) {
				if(data.onlineStatus == OnlinePlayerStatus.Playing) {
					switchHostUpdateHost(publish, type)
					return
				}
			}
		}
	}

	/**
	 * Every playing bot is re-marked with isHosting, so the bots count as run here only on the
	 * host device.
	 */
	private fun switchBotsToSelfDevice() {
		data.players.forEach { player ->
			if(player.isPlayingOnline && player.onlineType.isBotPlayer) {
				player.setOnlineStatus(true, isHosting, player.onlineStatus)
			}
		}
	}

	/**
	 * Removing a player: an opponent dropped before winning in a running game scores a point for
	 * this device's player. The chat shows the disconnection, the player stops receiving messages,
	 * the clock and indicators stop if it was their turn, and data and screen mark it out.
	 */
	private fun drop(player: PlayerData) {
		log("Dropping player ${player.name} with id: ${player.id}..")
		//check game situation
		if(player.onlineStatus != OnlinePlayerStatus.Won && status.isStarted()) {
			//credit the self player for the dropped opponent
			selfPlayerScored(1)
		}

		//Online chat update
		updateOnlineChatMessage(player, false, "DISCONNECTED..")
		player.onlineStatus = OnlinePlayerStatus.Disconnected

		//remove from list of subscribers
		manager?.playerDropped(player.id)

		//stop counter if on current player
		if(cPlayer == player) {
			stopCounter()
			//hide choice indicators of current coins
			screen?.hideCoinIndicators()
		}

		//update on data
		data.playerDropped(player.color)

		//update screen
		screen?.playerDisconnected(player)
	}

	/**
	 * Republishes every unacknowledged message in insertion order with an empty callback;
	 * acknowledgements still arrive through socketSyncMessageAcknowledged.
	 */
	private fun pushPendingMessages() {
		outboundQueue.keys.forEach { inboundId ->
			val message = outboundQueue[inboundId] ?: return@forEach
			manager?.publish(message) { }
		}
	}

	/**
	 * Replaces both queues with the server's cache from messageId onward. An empty result leaves
	 * the status unchanged. Otherwise the game resumes, either by jumping to the newest message
	 * with syncMatch, using the cache timestamp as seconds already spent, or by applying messages
	 * step by step.
	 */
	private fun pullPendingMessages(messageId: Int, refreshScreen: Boolean = false,
	                                cancelDialog: Boolean = true) {
		if(isFetchingCache) return
		inboundQueue.clear()
		outboundQueue.clear()
		isFetchingCache = true
		manager?.fetchCacheMessages(messageId) { arr, timeStamp ->
			isFetchingCache = false
			if(cancelDialog) {
				matchSyncDialog.dismiss()
			}
			if(arr != null) {
				val length = arr.length()
				for(i in 0 until length) {
					val obj = arr.getJSONObject(i)
					val message = Message.parseJSON(obj)
					if(message != null) {
						inboundQueue[message.id] = message
					}
				}
				if(inboundQueue.isEmpty()) return@fetchCacheMessages
				status = Status.GameRunning
				matchSyncDialog.dismiss()
				log("Cache message found, status set to Game Running and Sync Dialog dismissed..")
				if(refreshScreen) {
					val messageId = inboundQueue.keys.maxOrNull() ?: return@fetchCacheMessages
					val message = inboundQueue[messageId] ?: return@fetchCacheMessages
					syncMatch(message, timeStamp)
				} else {
					executeInboundQueue()
				}
			} else {
				gameServerProblem()
			}
		}
	}

	/**
	 * Rebuilds match state from one sync message: step id, action, dice, turn, last coin, every
	 * coin position, lives and host. Lives of -1 mark dropped players. If this device's own player
	 * is among them, a private match is abandoned for offline play and a public one continues here
	 * as a bots match; otherwise the message is applied and the synced event is published.
	 */
	fun syncMatch(message: Message, syncInterval: Int) {
		runOnUiThread {
			if(!message.isSync) return@runOnUiThread
			log("Syncing to latest message..")
			log(message.toString())

			syncMessageId = message.id
			data.currentAction = message.action
			currentSyncAction = message.action
			diceResult = if(message.action == Action.RollDice) message.diceResult else
				message.lastDiceResult
			data.whoIsTurn = message.whosTurn ?: data.whoIsTurn
			if(message.action == Action.ChooseCoin || message.action == Action.RetireCoin) {
				data.lastCoinPosition = message.lastCoinPosition
			}
			//restoring positions
			CoinType.values().forEachIndexed { index, type ->
				data[type].also { playerData ->
					for (i in 0..3) {
						// Positions are read as message.positions[colour index][coin index] for
						// four coins per colour.
						playerData[i].position = message.positions[index][i]
					}
				}
			}
			var hasSelfDropped = false
			//update lives
			message.lives.forEachIndexed { index, lives ->
				if(lives > -1) {
					CoinType.of(index)?.also { type ->
						data[type].also { player ->
							player.totalLivesLeft = lives
							screen?.setPlayerLives(player, lives)
						}
					}
				} else {
					CoinType.of(index)?.also { type ->
						if(type == devicePlayer) {
							hasSelfDropped = true
						}
						if(type != devicePlayer) drop(data[type])
					}
				}
			}
			//populate won status
			data.players.forEach { player ->
				if(player.hasWon) {
					screen?.playerWon(player)
				}
			}
			//assign host from message
			message.hostPlayer?.also { messageHost ->
				if(hostPlayer != messageHost) {
					switchHost(messageHost, false)
				}
			}

			// The cache's elapsed seconds are kept so the next kickCounter resumes the turn clock
			// instead of restarting it.
			presetKickerTime = syncInterval
			counterNotUpdatingUI = false
			screen?.refresh(diceResult)
			if(hasSelfDropped) {
				if(match == Match.Private) {
					manager?.publishMatchExitEvent(data[devicePlayer].id)
					cancelGame()
					inboundQueue.clear()
					askForOfflineMatch(
						title = "Can't Connect",
						message = "Sorry, we are not able to join the match. Would you like to play the same match with Android?"
					)
					return@runOnUiThread
				} else {
					//continue the match on this device against bots
					selfDisconnectSocket()
					match = Match.Bots
					status = Status.GameRunning
					hostPlayer = devicePlayer
					connectedOpponents.forEach { player ->
						if(player.isPhysicalPlayer && player.isPlayingOnline) {
							player.onlineType = OnlinePlayerType.BotSelf
							player.botTotalTimesDiceRolled = 5
						}
					}
					message.publish = false
					message.refresh = true
					execute(message)
				}
			} else {
				message.publish = false
				message.refresh = true
				execute(message)
				manager?.publishMatchSyncedEvent()
			}
		}
	}

	/**
	 * Plays the current step without network traffic: a given message supplies the dice, coin or
	 * retire choice, otherwise random or data-picked values are used. Off-screen runs pass
	 * shortListener so steps are only recorded.
	 */
	private fun run(message: Message? = null, onScreen: Boolean = false) {
		shortListener.result = message?.diceResult ?: random(1, 6)
		if(onScreen) {
			screen?.refresh(shortListener.result)
		}
		when(currentSyncAction) {
			Action.RollDice -> {
				diceResult = message?.diceResult ?: random(1, 6)
				this.data.diceRolled(diceResult, if(onScreen) null else shortListener)
			}
			Action.ChooseCoin -> {
				val actionCoin = if(message != null) {
					cPlayer.getCoin(message.coinPosition)
				} else {
					this.data.getPossibleCoin(coinChoices, diceResult)
				}
				actionCoin ?: return
				screen?.hideCoinIndicators()
				this.data.coinChosen(actionCoin.index, diceResult, if(onScreen) null else shortListener)
			}
			Action.RetireCoin -> {
				val coinList = coinChoices ?: return
				this.data.coinRetired(
					hasRetired = if(message != null) message.hasRetired else true,
					diceResult = diceResult, coins = coinList,
					listener = if(onScreen) null else shortListener
				)
			}
			else -> {}
		}
	}

	/**
	 * Drops the first connected opponent that is a self bot, if any.
	 */
	private fun dropRandomBotOpponent(): Unit? {
		return connectedOpponents.firstOrNull { player ->
			player.isOnlinePlayingSelfBot
		}?.let { opponent ->
			opponentDropped(opponent)
		}
	}

	/**
	 * Stops all match activity first, then offers a choice: continue as an Offline match or close
	 * the activity.
	 */
	fun askForOfflineMatch(title: String, message: String) {
		runOnUiThread {
			cancelGame()
			super.askForOfflineMatch(title, message, {
				match = Match.Offline
			}, {
				finish()
			})
		}
	}

	/**
	 * Builds the bot-matchmaking request. Precedence runs top players, then new players, then a
	 * country id of 0 or more, then a specific opponent id, then the default; opponent_count is
	 * the seats besides this device's player.
	 */
	private fun prepareBotsMatchRequest(): JSONObject {
		val data = JSONObject()
		data.put("mdb_id", DOPlayer.mdbId)
		data.put("opponent_count", totalPlayersRequired - 1)
		if (isTopPlayerMatch) {
			data.put("country", -1)
			data.put("total_wins", -1)
			data.put("wins_above", 300)
			data.put("type", 3)
		} else if (isNewPlayerMatch) {
			data.put("country", -1)
			data.put("total_wins", 0)
			data.put("wins_above", -1)
		} else {
			if (opponentCountryId > -1) {
				data.put("country", opponentCountryId)
				data.put("total_wins", -1)
				data.put("wins_above", -1)
				data.put("type", 3)
			} else if (!opponentObjectId.isNullOrBlank()) {
				data.put("opponent_id", opponentObjectId)
			} else {
				data.put("country", -1)
				data.put("total_wins", -1)
				data.put("wins_above", -1)
				data.put("type", 3)
			}
		}
		return data
	}

	/**
	 * Returns the first candidate whose mdb_id is not yet in the lounge, or null when all are in
	 * use.
	 */
	private fun getNewBotPlayer(players: List<JSONObject>): JSONObject? {
		players.forEach { json ->
			if(loungePlayers.none { lp -> lp.id == json.getString("mdb_id") }) {
				return json
			}
		}
		return null
	}

	/**
	 * Maps lounge order to colours: two players to Green and Blue, three to Green, Red and Blue,
	 * four to all. The lounge is then cleared, so the lounge must already be in seat order when
	 * this runs.
	 */
	private fun updateGameData() {
		if(loungePlayers.size == 0) return
		//updating self
		updateGameDataSet(0, CoinType.Green)
		when(loungePlayers.size) {
			2 -> {
				updateGameDataSet(1, CoinType.Blue)
			}
			3 -> {
				updateGameDataSet(1, CoinType.Red)
				updateGameDataSet(2, CoinType.Blue)
			}
			4 -> {
				updateGameDataSet(1, CoinType.Red)
				updateGameDataSet(2, CoinType.Blue)
				updateGameDataSet(3, CoinType.Yellow)
			}
		}
		loungePlayers.clear()
	}

    /**
     * Bots are marked as run by this device only when it hosts, which is why hostPlayer must be
     * set before this runs.
     */
    private fun updateGameDataSet(index: Int, color: CoinType) {
        val p = loungePlayers[index]
        val pData = data[color]
        p.setPlayerDataPlaying(pData, p.id == DOPlayer.mdbId)
        if (pData.onlineType.isBotPlayer) {
            pData.setOnlineStatus(true, isHosting, OnlinePlayerStatus.Playing)
        }
    }

    /**
     * The text starts at 60 s; runRejoinCounter and updateRejoinDialog update it afterwards.
     */
    private fun showRejoinDialog(): MessageDialog {
        rejoinDialog.show()
        rejoinDialog.setDialog("Poor Internet Connection", "Attempting to reconnect - 60 secs")
        rejoinDialog.hideCloseButton()
        return rejoinDialog
    }

    private fun showMatchSyncDialog(): MessageDialog {
        matchSyncDialog.show()
        matchSyncDialog.setDialog("Connected, Syncing..", "Please wait, as we have connected to the match and trying to pull the latest game data.")
        matchSyncDialog.hideCloseButton()
        return matchSyncDialog
    }

    internal fun updateRejoinDialog(count: Int) {
        rejoinDialog.setMessage("Attempting to reconnect - $count secs")
    }

    /**
     * Makes bots run by this host react to match events with chat or emotes. Per-player events
     * apply only to self bots, and nothing happens on non-host devices.
     */
    private fun handleBotResponse(event: MatchEvent,
                                  pData: PlayerData? = null,
                                  diceResult: Int = 1,
                                  coin: CoinData? = null,
                                  retired: Boolean = false,
                                  randomBot: Boolean = false,
                                  allBots: Boolean = false) {
        runOnUiThread {
            if (isDeviceHostingOnlineMatch()) {
                when (event) {
                    MatchEvent.MatchStart -> {
                        handle(respondToMatchStart(data.randomBotSelfPlayer ?: return@runOnUiThread, match.isBots()))
                    }
                    MatchEvent.PlayerWon, MatchEvent.GameOver, MatchEvent.PlayerAsyncEvent -> {
                        for (p in data.players.filter { x -> x.isOnlinePlayingSelfBot }) handle(respondToPlayer(p))
                    }
                    MatchEvent.Random -> {
                        if (pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handle(respondAtRandom(pData))
                    }
                    MatchEvent.Disconnection -> {
                        if (pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handle(respondMessageForDisconnection(pData))
                    }
                    MatchEvent.OppoRetiringCoins -> {
                        if (pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handleMessages(respondPlayerRetiringYourCoin(pData, retired))
                    }
                    MatchEvent.RetiringOppoCoins -> {
                        if (pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handleMessages(respondYouRetiringCoin(pData))
                    }
                    MatchEvent.KeepQuiet -> {
                        handle(respondKeepQuietMessageForBot(data.randomBotSelfPlayer?.takeIf { it.isOnlinePlayingSelfBot } ?: return@runOnUiThread))
                    }
                    MatchEvent.DiceRoll -> {
                        if (pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handleMessages(respondDiceRoll(pData, diceResult, diceResult == data.magicDiceNo))
                    }
                    MatchEvent.CoinMovement -> {
                        if (coin == null || pData == null || !pData.isOnlinePlayingSelfBot) return@runOnUiThread
                        handleMessages(respondCoinMovement(pData, coin, data.topScore))
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Narrows the recipients to players still playing other than the sender.
     */
    private fun prepareRecipients(ms: Message) {
        ms.recipients?.run {
            val tempList = data.players.filter { x -> x.isPlayingOnline && x.color != ms.senderColor }.map { pd -> pd.color }
            ms.recipients = filter { cd -> tempList.contains(cd) }.toTypedArray()
        }
    }

    /**
     * Bots matches have no one to publish to, so their messages are applied locally; other matches
     * publish without a local refresh.
     */
    private fun handlePublishStatus(ms: Message): Message {
        ms.publish = !match.isBots()
        ms.refresh = match.isBots()
        return ms
    }

    /**
     * Sends a bot's message after its delay. For chat, a typing status goes out first, e.g. delay
     * 4000 and a draw of 2500 shows typing at 1500 ms, or at 0 when the delay is shorter than the
     * draw.
     */
    private fun handle(ms: Message?) {
        runOnUiThread {
            ms?.run {
                prepareRecipients(ms)

                if (ms.action == Action.Chat) {
                    // Self bot chat message
                    ms.senderColor?.run {
                        val time = (
                            random(1000, 3000)
                        )
                        val diff = if (ms.delay >= time) ms.delay - time else 0L
                        handler.postDelayed({
                            execute(handlePublishStatus(
                                Message.chatStatus(this@SocketGameActivity.data[this], true)
                            ))
                        }, diff)
                    }
                }
                handler.postDelayed({
                    execute(handlePublishStatus(ms))
                }, ms.delay)
            }
        }
    }

    private fun handleMessages(ms: Array<Message>) {
        runOnUiThread {
            ms.forEach { m ->
                handle(m)
            }
        }
    }

    internal fun gameServerProblem() {
        askForOfflineMatch(
            title = "Game Server Problem",
            message = "Sorry, we are unable to connect to our game servers at the moment. Do you want to continue the same match with Android?")
    }

    /**
     * Skipped if the activity is already finishing; the dialog's action closes it.
     */
    private fun informUserAndExit(title: String, message: String) {
        runOnUiThread {
            if (!isFinishing) {
                showMessageDialog(this, title, message, app.theme, false) {
                    finish()
                }
            }
        }
    }

    internal fun selfDisconnectSocket() {
        stopCounter()
        manager?.disconnect()
    }

    internal fun dismissDialogs() {
        lounge?.dismiss()
        askRetireCoinsDialog?.dismiss()
        askWhichCoinDialog.dismiss()
        rejoinDialog.dismiss()
        matchSyncDialog.dismiss()
    }

    /**
     * Cancels the reconnect drop, every callback on `handler` and the ticker itself. Any exception
     * raised while doing so is ignored.
     */
    private fun expireThreads() {
        try {
            oppoReconnectRunnable?.apply {
                oppoReconnectTimer.removeCallbacks(this)
            }
            handler.removeCallbacksAndMessages(null)
            runnables.forEach { r ->
                handler.removeCallbacks(r)
            }
            stopCounter()
            counter.cancel()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Full stop for the match: socket, clock, dialogs and scheduled work.
     */
    private fun cancelGame() {
        selfDisconnectSocket()
        stopCounter()
        dismissDialogs()
        expireThreads()
    }
}
