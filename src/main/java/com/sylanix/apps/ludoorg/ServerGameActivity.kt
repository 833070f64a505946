/*
 * Runs one online Ludo match on top of GameActivity. It picks the match kind from the launch
 * extras, finds a socket room over HTTP, shows a lounge until the server starts the match, and
 * then relays every turn through a ServerManager. Turn actions (dice roll, coin choice, coin
 * retirement) are sync messages numbered by syncMessageId: outgoing ones wait in outboundQueue
 * until the server acknowledges them, and incoming ones wait in inboundQueue until the local board
 * reaches that id. Chat, emoji and emoticon messages are async and are published or replayed
 * without an id check. One CountDownTimer ticks every second and calls whatever handler
 * resetCounter installed, which drives turn clocks, lounge expiry and stall detection. When
 * messages are rejected, the socket drops or a rejoin fails, the activity pulls the server's
 * latest message through syncMatch/syncScreen or offers to finish the match offline against the
 * device.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.databinding.DialogLoungeBinding
import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.ServerManager
import com.sylanix.apps.ludoorg.util.SocketListener
import org.json.JSONObject
import java.util.Date

/**
 * The activity is both the game host (GameActivity in online mode) and the socket callback target,
 * so ServerManager events arrive here directly.
 */
class ServerGameActivity: GameActivity(true), SocketListener {

    /**
     * Lounge is the starting state. The lounge and match-start socket callbacks act only while the
     * status is still Lounge, and once it leaves Lounge it never returns to it.
     */
    private var status: Status                                  = Status.Lounge

    /**
     * Chosen once in onCreate. askForOfflineMatch later switches it to Offline when the user keeps
     * playing against the device.
     */
    internal lateinit var match: Match
    /**
     * A missing extra gives -1, which selects a Public match. 0 means this device hosts a new
     * private room, and the server's room_no replaces it once the room is created.
     */
    internal var roomNo: Int                                    = 0
    /**
     * Defaults to 4. A value of 2 selects the two-player public endpoint and lounge layout.
     * Reaching this count in the lounge switches the lounge to its Starting text.
     */
    internal var totalPlayersRequired: Int                      = 0
    private var loungePlayers: MutableList<LoungePlayer>        = mutableListOf()
    /**
     * Id of the message applied by the last syncScreen. diceRollStarted compares it with
     * syncMessageId so that a roll replayed from the server is not published a second time.
     */
    private var lastSyncMatchMessageId: Int                     = 0
    /**
     * Recorded when the socket drops during play and cleared when the rejoin outcome arrives.
     */
    private var timeAtDisconnect: Date?                         = null
    /**
     * Id of the latest sync message the server acknowledged, shown in the on-screen debug log next
     * to syncMessageId.
     */
    private var lastAckSyncMessageId: Int                       = 0
    /**
     * Whole seconds elapsed in the current turn, last written by the turn-clock handler and copied
     * into each outgoing sync message.
     */
    private var count: Int                                      = 0;
    /**
     * Any non-blank opponent id, positive country id, or new-player/top-player flag turns the
     * match into a Bots match.
     */
    private var opponentObjectId: String?                       = null;
    private var opponentCountryId: Int                          = 0
    private var isNewPlayerMatch: Boolean                       = false
    private var isTopPlayerMatch: Boolean                       = false
    /**
     * True while the turn has passed from this device to an opponent device but this device still
     * has unacknowledged outbound messages. The turn clock is held until
     * socketSyncMessageAcknowledged empties the queue.
     */
    private var hasMovedToNextDevice: Boolean                   = false
    /**
     * Room response from a Public or Bots lookup. After the socket connects it is published to the
     * room; it is cleared before every new lookup.
     */
    internal var publicMatchData: JSONObject?                   = null
    internal var lounge: LoungeDialog?                          = null
    internal var manager: ServerManager?                        = null
    /**
     * True only for a private match that this device created (roomNo was 0). Only the host gets
     * the START button.
     */
    private var hostingLounge: Boolean                          = false
    /**
     * Sequence number of the current turn action. handleSyncAction increments it once per action;
     * it is stamped on outgoing sync messages and selects which inbound message may run.
     */
    private var syncMessageId: Int                              = 0
    /**
     * Seconds of the turn that had already elapsed when syncScreen resumed the match. resetCounter
     * backdates the clock by this amount so the resumed turn does not get a full 16 seconds again.
     */
    private var presetCount: Int                                = 0

    /**
     * Wall-clock baseline in milliseconds. Elapsed seconds are measured from it on every tick.
     */
    private var counterKickedTime: Long                         = 0;
    /**
     * Called once per second with the elapsed seconds. When it is null the shared timer ticks
     * without effect, which is how stopCounter pauses every clock.
     */
    private var counterHandler: ((count: Long) -> Unit)?        = null
    /**
     * When true, the turn handler skips the clock display and the timeout check while still
     * watching for the 24-second stall.
     */
    private var counterNotUpdatingUI: Boolean                   = false

    /**
     * Received sync messages keyed by message id. Only the entry equal to syncMessageId is ever
     * executed, and lower ids are discarded.
     */
    private val inboundQueue: MutableMap<Int, Message>          = mutableMapOf()
    /**
     * Published sync messages keyed by the syncMessageId at publish time. An entry is removed on
     * server acknowledgement and republished by pushPendingMessages after a quick reconnect.
     */
    private val outboundQueue: MutableMap<Int, Message>         = mutableMapOf()
    /**
     * Handlers deferred by handleAsyncNetworkEvent because the status was not an action state.
     * handleSyncAction invokes them in arrival order with false.
     */
    private var networkEvents: MutableList<((Boolean) -> Unit)> = mutableListOf()
    /**
     * When true, this device's own turns are played automatically after testPlayDelay, and those
     * automatic moves are published.
     */
    private var testPlay: Boolean                               = false
    private val testPlayDelay: Long                             = 500

    /**
     * One dialog instance is reused for every reconnect attempt. Its isShowing flag is what keeps
     * handleRejoinDialog's countdown alive.
     */
    private lateinit var rejoinDialog: MessageDialog
    internal lateinit var matchSyncDialog: MessageDialog
    /**
     * Captured when the socket drops during play and reset once the rejoin outcome is known.
     */
    private var isSelfTurnAtDisconnect: Boolean                 = false
    /**
     * Set for a 6-second grace window after a drop. A rejoin that succeeds within it just
     * republishes pending messages instead of showing the rejoin dialog or syncing.
     */
    private var isPreConnecting: Boolean                        = false

    /**
     * Started once in onCreate and cancelled only by cancel() or onDestroy. After cancel() no
     * handler ticks for the rest of the activity.
     */
    internal lateinit var counter: CountDownTimer;

    /**
     * Players that are still playing and are not this account, matched by id against
     * DOPlayer.mdbId.
     */
    internal fun getConnectedOpponents(): List<PlayerData> {
        return data.players.filter { it.id != DOPlayer.mdbId && it.status != PlayerStatus.NotPlaying }
    }

    /**
     * Whether the player to move belongs to this device, read when the socket drops.
     */
    private fun isSelfDeviceTurn(): Boolean {
        return cPlayer.isOnlinePlayerSelf
    }

    /**
     * Builds both reusable non-cancelable dialogs, reads the launch extras, derives the match
     * kind, starts the shared one-second timer and resets board and app data for a socket match.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        rejoinDialog = MessageDialog(this, DialogMessageBinding.inflate(this.layoutInflater), app.theme_2)
        rejoinDialog.setCancelable(false)
        matchSyncDialog = MessageDialog(this, DialogMessageBinding.inflate(this.layoutInflater), app.theme_2)
        matchSyncDialog.setCancelable(false)
        roomNo = intent.getIntExtra("roomNo", -1)
        totalPlayersRequired = intent.getIntExtra("totalPlayers", 4)
        opponentObjectId = intent.getStringExtra("objectId")
        opponentCountryId = intent.getIntExtra("countryId", -1)
        isNewPlayerMatch = intent.getBooleanExtra("newPlayers", false)
        isTopPlayerMatch = intent.getBooleanExtra("topPlayers", false)
        // Bot filters are checked before the room number. For example, roomNo -1 with no filters
        // gives Public, roomNo 0 or a real room gives Private, and countryId 5 gives Bots whatever
        // the room number is.
        match = if(!opponentObjectId.isNullOrBlank() || opponentCountryId > 0 || isNewPlayerMatch || isTopPlayerMatch) {
            Match.Bots
        } else if(roomNo < 0) {
            Match.Public
        } else {
            Match.Private
        }
        sendFirebaseCustomEvent("match_type", match.name)
        if(totalPlayersRequired == 4) {
            app.setPublic4PlayersPlayed()
        }
        counterKickedTime = System.currentTimeMillis()
        // The duration Long.MAX_VALUE keeps the timer running for the life of the activity. onTick
        // ignores its own remaining-time argument and measures from counterKickedTime instead, so
        // resetCounter can restart or backdate the clock without restarting the timer.
        counter = object : CountDownTimer(Long.MAX_VALUE, 1000) {
                override fun onTick(p0: Long) {
                    if(counterHandler != null) {
                        // Integer division floors to whole seconds. For example, a baseline 5,400
                        // ms ago reports 5.
                        var count = (System.currentTimeMillis() - counterKickedTime) / 1000;
                        counterHandler!!(count)
                    }
                }

                override fun onFinish() {}
            }.start()
        BoardData.isSocketMatch = true
        app.resetForOnlineMatches()
        data.resetForOnlineMatch()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        if(::counter.isInitialized) {
            counter.cancel()
        }
        super.onDestroy()
    }

    /**
     * devicePaused is captured before super.onResume runs, so the check below uses the value from
     * before resuming.
     */
    override fun onResume() {
        val wasPaused = this.devicePaused;
        super.onResume()
        // While paused, life loss, wins and game over may have been applied without being shown.
        // These are replayed here unless a reconnect is in progress.
        if(wasPaused) {
            if(status != Status.Connecting) {
                if(data.get(devicePlayer).totalLivesLeft == 0) {
                    askForOfflineMatch("Lost all lives", "You have lost all the lives, do you want to continue the match with Android or exit?", Status.SelfAction)
                }
                data.players.filter { it.hasWon }.forEach {
                    screen?.playerWon(it, true)
                }
                if(status == Status.GameOver) {
                    screen?.gameOver(true, true)
                }
            }
        }
    }

    /**
     * The status becomes GameOver before publishing, so execute and the turn clock stop treating
     * the match as playing. The exit event is sent only over a live connection.
     */
    override fun disconnectOnline() {
        log("disconnectOnline invoked")
        changeState(Status.GameOver)
        if(manager?.connected == true) {
            log("Publishing match exit event for ${DOPlayer.mdbId}..")
            manager?.publishVoluntaryExitEvent()
        }
    }

    /**
     * Turn flow: Wait between actions, SelfAction or OpponentAction while a player must act,
     * DiceRolling or CoinMoving while the screen animates, Connecting and Syncing during recovery.
     */
    internal enum class Status {
        Lounge, Wait, SelfAction, OpponentAction, DiceRolling, CoinMoving, Connecting, Syncing, GameOver;

        /**
         * The state in which execute handles messages and the turn clock runs. The lounge, game
         * over and both recovery states are excluded.
         */
        fun isPlaying(): Boolean {
            return !listOf(Lounge, GameOver, Connecting, Syncing).contains(this)
        }
        /**
         * Only in these two states are inbound sync messages executed and deferred network events
         * run immediately.
         */
        fun isToAction(): Boolean {
            return listOf(SelfAction, OpponentAction).contains(this)
        }
        /**
         * Leaving one of these animation states for any other state makes changeState call
         * screenFreed.
         */
        fun isScreenAction(): Boolean {
            return this == DiceRolling || this == CoinMoving
        }
    }

    /**
     * Offline is never picked in onCreate. It is only set after the user accepts an offline
     * continuation.
     */
    internal enum class Match {
        Offline, Public, Private, Bots;

        fun isBots(): Boolean {
            return this == Bots
        }

        fun isOffline(): Boolean {
            return this == Offline
        }

        /**
         * Text shown in the lounge while the room lookup runs. Offline has none.
         */
        val loungeMessage: String
            get() = when(this) {
                Offline -> ""
                Public -> "Please wait, connecting to servers.."
                Private -> "Please wait as we are connecting to the match room."
                Bots -> "Please wait, polling for online players.."
            }
    }

    /**
     * Publishes the device player's coin choice and also refreshes locally, so execute's
     * ChooseCoin branch applies the choice to the board.
     */
    override fun handleCoinChosen(coin: CoinData) {
        val message = Message(Action.ChooseCoin, publish = true, refresh = true)
        message.setPlayer(data.get(devicePlayer))
        message.setCoinChosen(syncMessageId, message.diceResult, coin.position)
        execute(message)
    }

    /**
     * refresh is false, so execute only publishes the retirement and its local refresh branch is
     * skipped.
     */
    override fun selfPlayerDecidedToRetire(retire: Boolean, diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)
        val message = Message(Action.RetireCoin, publish = true, refresh = false)
        message.setPlayer(data.get(devicePlayer))
        message.setCoinRetired(syncMessageId, retire)
        execute(message)
    }

    /**
     * The recipients are only the opponents picked by the user, sent as colours.
     */
    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        val message = Message(Action.Emoji, publish = true, refresh = false)
        message.setPlayer(data.get(devicePlayer))
        message.recipients = opponents.map { it.color }.toTypedArray()
        message.emoji = emoji
        execute(message)
    }

    /**
     * Restarts the clock at presetCount seconds. For example, with presetCount 5 the baseline
     * moves 5,000 ms into the past and the next tick reports about 6. Calling it without a handler
     * silences the timer.
     */
    private fun resetCounter(handler: ((count: Long) -> Unit)? = null) {
        counterKickedTime = System.currentTimeMillis() - (presetCount * 1000)
        counterHandler = handler;
    }

    internal fun stopCounter() {
        resetCounter()
    }

    private var hasCounterTimedOut: Boolean = false
    /**
     * Installs the turn-clock handler. The display counts down from 16, a local timeout fires once
     * at 17 seconds, and at 24 seconds the match is re-synced from the server.
     */
    private fun kickCounterForPlayerTurn(clearPresetCount: Boolean = false) {
        hasCounterTimedOut = false
        resetCounter {
            // the turn has stalled for too long, pull the latest state from the server
            if(it >= 24) {
                stopCounter()
                syncMatch()
                return@resetCounter
            }
            if(status.isPlaying()) {
                if(!counterNotUpdatingUI) {
                    count = (it.toInt())
                    // With count 10 the clock shows 6. Past 16 it shows negative values until the
                    // timeout below handles it.
                    screen?.clockTicked(16 - count)
                    // hasCounterTimedOut limits counterTimedOut to one call per kick, although the
                    // handler keeps running until 24.
                    if(count > 16 && !hasCounterTimedOut) {
                        counterTimedOut();
                    }
                }
            }
        }
        // The reset above already used presetCount. Clearing it afterwards means the carried-over
        // seconds apply only to this kick.
        if(clearPresetCount) {
            presetCount = 0
        }
    }

    /**
     * Only a self turn is reported to the server, after closing any coin dialog. An opponent's
     * timeout only shows that player as connecting. Any other state does nothing.
     */
    private fun counterTimedOut() {
        log("Counter timed-out for ${cPlayer.color}, status $status, lives ${cPlayer.totalLivesLeft}")
        hasCounterTimedOut = true
        when(status) {
            Status.SelfAction -> {
                askRetireCoinsDialog?.dismiss()
                dialogAskWhichCoin?.dismiss()
                manager?.publishTimedOutEvent()
            }
            Status.OpponentAction -> {
                log("setting player ${cPlayer.color} connecting only in screen..")
                screen?.playerConnecting(cPlayer)
            }
            else -> {}
        }
    }


    /**
     * The lounge and room lookup start only once the board has a screen, and only on the first
     * preparation while still in Lounge. Without network access the user can only exit.
     */
    override fun screenPrepared(screen: com.sylanix.apps.ludoorg.game.Screen, width: Float, height: Float) {
        super.screenPrepared(screen, width, height)
        if(this.status == Status.Lounge) {
            runOnUiThread {
                if(app.isDeviceOnline) {
                    showLounge()
                    joinRoom()
                } else {
                    showNetworkError(theme = app.theme_2) {
                        handleUserExit()
                    }
                }
            }
        }
    }

    /**
     * Every roll freezes the turn clock and enters DiceRolling. Only a roll the local player made
     * is published, and not one whose syncMessageId equals the message last applied by syncScreen,
     * because that roll came from the server.
     */
    override fun diceRollStarted(dopl: PlayerData, dice: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean, sx: Float, sy: Float, ex: Float, ey: Float) {
        super.diceRollStarted(dopl, dice, isDevicePlayer, isPlayerInteracted, sx, sy, ex, ey)
        log("Dice Roll Started with Player Interacted: $isPlayerInteracted, Sync Message Id: $syncMessageId, Last Sync Match Message Id: $lastSyncMatchMessageId")
        changeState(Status.DiceRolling)
        stopCounter()
        if(isPlayerInteracted && syncMessageId != lastSyncMatchMessageId) {
            val message = Message(Action.RollDice, publish = true, refresh = false)
            message.setPlayer(data.get(devicePlayer))
            message.setDiceRoll(syncMessageId, dice, sx, sy, ex, ey)
            execute(message)
        }
    }

    /**
     * The roll result reaches the game data on the UI thread, which then drives the next step such
     * as choosing or moving a coin.
     */
    override fun diceRollCompleted(dopl: PlayerData, dice: Int, isDevicePlayer: Boolean, sx: Float, sy: Float, ex: Float, ey: Float) {
        super.diceRollCompleted(dopl, dice, isDevicePlayer, sx, sy, ex, ey)
        log("Dice Roll Completed")
        runOnUiThread {
            data.diceRolled(dice)
        }
    }

    /**
     * The clock stays frozen while a coin animates. The next turn step restarts it.
     */
    override fun coinMoveStarted(dopl: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveStarted(dopl, coin, positions)
        log("Coin Move Started")
        changeState(Status.CoinMoving)
        stopCounter()
    }

    /**
     * Board data learns the move finished on the UI thread, which leads to the next turn callback.
     */
    override fun coinMoveCompleted(dopl: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(dopl, coin, positions)
        log("Coin Move Completed")
        runOnUiThread {
            data.coinMoved()
        }
    }

    /**
     * Emoticons go to everyone. publish without refresh avoids showing them twice locally.
     */
    override fun emoticonSelected(dopl: PlayerData, emoticon: Emoticon) {
        super.emoticonSelected(dopl, emoticon)
        val message = Message(Action.Emoticon, publish = true, refresh = false)
        message.setPlayer(data.get(devicePlayer))
        message.emoticon = emoticon
        execute(message)
    }

    /**
     * Emoji picked on the board go to all connected opponents, unlike
     * opponentsSelectedToSendEmoji, which targets the chosen ones.
     */
    override fun emojiSelected(dopl: PlayerData, emoji: Emoji) {
        super.emojiSelected(dopl, emoji)
        val message = Message(Action.Emoji, publish = true, refresh = false)
        message.setPlayer(data.get(devicePlayer))
        message.emoji = emoji
        message.recipients = getConnectedOpponents().map { it.color }.toTypedArray()
        execute(message)
    }

    /**
     * Creates a fresh lounge dialog on the UI thread and forgets earlier lounge players. Closing
     * it tears down the connection and leaves the activity.
     */
    fun showLounge() {
        runOnUiThread {
            loungePlayers.clear()
            // The second argument is true for every size other than two players.
            val dialog = LoungeDialog(this, totalPlayersRequired != 2, DialogLoungeBinding.inflate(layoutInflater), app.theme_2)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog(closeHandler = {
                cancel()
                changeState(Status.GameOver)
                handleUserExit()
            })
            // A private room shows its number at once, except a hosted room, which still has
            // roomNo 0 until the server assigns one.
            dialog.display((if(match == Match.Private && roomNo != 0) "Room No: $roomNo" else "Connecting.."), match.loungeMessage)
            // Only private rooms get a share action. It is wired to the dedicated share button and
            // to lounge button slot 1.
            if(match == Match.Private) {
                val shareHandler: () -> Unit = {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Hey, want to play Ludo Superstar Master Mindy in online multiplayer?\nJoin my room no. is $roomNo\nDownload from:\nhttps://play.google.com/store/apps/details?id=APP_PACKAGE_ID\nAnd for iOS:\nDownload now - https://apps.apple.com/app/idAPP_STORE_ID"
                    )
                    sendIntent.type = "text/plain"
                    startActivity(sendIntent)
                }
                dialog.setShareButton { shareHandler() }
                dialog.setButton(1, Pair<String, () -> Unit>("SHARE", { shareHandler() }))
            }
            lounge = dialog
        }
    }

    /**
     * Looks up a socket URL by match kind and hands it to joinRoomJoinSocketRoom. Every HTTP
     * failure goes through joinRoomServerError, which ends in exit.
     */
    fun joinRoom() {
        publicMatchData = null
        when(match) {
            // A Bots lookup posts the filter request after a random 100–500 ms delay. A success
            // without socket_url means no players matched, so the user may retry.
            Match.Bots -> handler.postDelayed({
                HTTPManager.postJSON(this, getString(R.string.server_url) + "ludo-t/getplayers", prepareBotsMatchRequest()) { success, code, response, _ ->
                    if (success && code == 200 && response != null) {
                        if (response.has("socket_url")) {
                            publicMatchData = response
                            joinRoomJoinSocketRoom(this, response.getString("socket_url"))
                        } else {
                            showPlayersNotFoundDialog()
                        }
                    } else {
                        joinRoomServerError(this)
                    }
                }
            }, randomLong(100, 500))
            Match.Private -> {
                // roomNo 0 means create a room. Any other number is joined.
                hostingLounge = roomNo == 0
                if (hostingLounge) {
                    HTTPManager.getJSON(this, getString(R.string.server_url) + "ludo-t/private.new") { success, code, response, _ ->
                        if (success && code == 200 && response != null) {
                            // The server's room number replaces 0 before connecting, so the lounge
                            // title and share text use it.
                            roomNo = response.getInt("room_no")
                            val socketURL = response.getString("socket_url")
                            joinRoomJoinSocketRoom(this, socketURL)
                        } else {
                            joinRoomServerError(this@ServerGameActivity)
                        }
                    }
                } else {
                    HTTPManager.postJSON(this, getString(R.string.server_url) + "ludo-t/private.join", JSONObject().also {
                        it.put("room_no", roomNo)
                    }) { success, code, response, _ ->
                        if (success && code == 200 && response != null) {
                            if (response.has("socket_url")) {
                                val socketURL = response.getString("socket_url")
                                joinRoomJoinSocketRoom(this, socketURL)
                            } else {
                                // A join reply without socket_url is treated as a wrong or
                                // already-started room.
                                informUserAndExit(
                                    "Wrong Room No",
                                    "The room no '$roomNo' seems to be wrong or already the match has started. Please try again with proper room no."
                                )
                            }
                        } else {
                            joinRoomServerError(this)
                        }
                    }
                }
            }
            // A Public lookup waits a random 500–2000 ms and then uses the two-player or
            // four-player endpoint with this player's id.
            Match.Public -> handler.postDelayed({
                httpGet(this, "${roomerURL}?id=${DOPlayer.mdbId}") { response ->
                    if (response != null && response.has("socket_url")) {
                        publicMatchData = response
                        joinRoomJoinSocketRoom(this, response.getString("socket_url"))
                    } else {
                        joinRoomServerError(this)
                    }
                }
            }, randomLong(500, 2000))
            else -> {}
        }
    }

    internal fun joinRoomServerError(activity: ServerGameActivity) {
        activity.showServerError(theme = activity.app.theme_2) {
            joinRoomExit(activity)
        }
    }

    internal fun joinRoomExit(activity: ServerGameActivity) {
        activity.changeState(Status.GameOver)
        activity.handleUserExit()
    }

    /**
     * Creates the manager with the activity as both context and listener, then connects with the
     * room number, host flag and player count. This device occupies lounge slot 0 before the
     * roster arrives.
     */
    private fun joinRoomJoinSocketRoom(activity: ServerGameActivity, socketURL: String) {
        activity.manager = ServerManager(activity, activity, socketURL)
        activity.manager!!.connect(activity.roomNo, activity.hostingLounge, activity.totalPlayersRequired, true)
        activity.joinSelfPlayerToLounge()
        activity.lounge?.setTitle("Room No: ${activity.roomNo}")
        activity.lounge?.setMessage(if(activity.hostingLounge) "Share the room no ${activity.roomNo} with your opponents to join the match." else "Please wait as we are joining the room.")
    }

    /**
     * Runs once when the server starts the match, with one JSON object per seat. A roster of one
     * or fewer is ignored and the lounge stays open.
     */
    private fun startMatch(players: Array<JSONObject>) {
        if(players.size <= 1) {
            return
        }
        data.resetForOnlineMatch()
        for (playerData in players) {
            setPlayerData(playerData)
        }
        // The device colour is the seat whose id matches this account, falling back to Green.
        devicePlayer = data.players.firstOrNull { it.id == DOPlayer.mdbId }?.color ?: CoinType.Green
        loungePlayers.clear()
        stopCounter()
        dismissDialogs()
        // The status must leave Lounge before the turn clock is kicked. Later lounge callbacks are
        // then ignored.
        changeState(Status.Wait)
        kickCounterForPlayerTurn()
        // Seated players start with 5 lives and empty seats with 0. This device's own name is
        // shown as "You".
        for(player in data.players) {
            if(player.status != PlayerStatus.NotPlaying) {
                if(devicePlayer == player.color) {
                    player.name = "You"
                }
                player.totalLivesLeft = 5
            } else {
                player.totalLivesLeft = 0
            }
        }
        for(player in data.players) {
            if(player.isPlaying) {
                log("${player.name} ${player.id} ${player.color} ${if(player.type == PlayerType.Player) "Player" else "Bot"}")
            }
        }
        // The first roll comes from the clock. For example, a timestamp ending so that time % 6 ==
        // 3 gives a dice value of 4.
        val initialDiceResult = (Date().time % 6).toInt() + 1
        screen?.startGame(data.get(devicePlayer), initialDiceResult)
        data.startMatch()

        // Slots 0–3 hold the avatar URLs and slots 4–7 the flag URLs, both in CoinType order 0–3.
        for (i in 0..3) {
            val type = CoinType.of(i)!!
            urls[i] = getAvatarURL(data.get(type))
        }
        for (i in 4..7) {
            val type = CoinType.of(i - 4)!!
            urls[i] = getFlagURL(data.get(type))
        }
        startLoadingNextImage()

        // Seats of type 1 are added to the app's opponent notification list once their player data
        // has been filled in.
        for (playerData in players) {
            if(playerData.getInt("type") == 1) {
                data.players.firstOrNull { it.id == playerData.getString("id")}?.let {
                    val player = getNotificationPlayer(it)
                    app.addNotificationOpponentPlayer(player)
                    log("Added ${it.name} to the notification list")
                }
            }
        }

        // Opening the chat publishes a status of true, and sending publishes the prefixed,
        // shortened text to the chosen colours.
        prepareChatDialog(
            true,
            {
                val message = Message(Action.ChatStatus, publish = true, refresh = false)
                message.setPlayer(data.get(devicePlayer))
                message.chatStatus = true
                execute(message)
            },
            { chat, withColors ->
                val message = Message(Action.Chat, publish = true, refresh = false)
                message.setPlayer(data.get(devicePlayer))
                message.chatMessage = "${DOPlayer.playerName}: ${chatShorten(chat)}"
                message.recipients = withColors.toTypedArray()
                execute(message)
            }
        )
        // Closing the chat publishes a status of false so opponents stop showing this player as
        // typing.
        setChatDialogDismissListener() {
                val message = Message(Action.ChatStatus, publish = true, refresh = false)
                message.setPlayer(data.get(devicePlayer))
                message.chatStatus = false
                message.publish = true
                execute(message)
            }
        // Discards queued messages older than syncMessageId. The one matching it runs only if an
        // action state has already been reached.
        executeInboundQueue()
    }

    /**
     * Fills the board seat chosen by the JSON colour index. An unknown colour is skipped. A seat
     * whose status is not joined becomes an empty, non-playing seat; otherwise it is Self when the
     * id is this account and Opponent when it is not.
     */
    private fun setPlayerData(playerData: JSONObject) {
        CoinType.of(playerData.getInt("color"))?.let {
            val player = data.get(it)
            player.id = playerData.getString("id")
            player.name = playerData.getString("name")
            player.color = it
            player.profileId = playerData.getInt("profile")
            player.profileURI = playerData.getString("profile_uri")
            player.countryId = playerData.getInt("country")
            player.totalWins = playerData.getInt("wins")
            player.totalLivesLeft = 5
            player.isIOS = playerData.getBoolean("ios")
            val status = MatchPlayerStatus.of(playerData.getInt("status")) ?: MatchPlayerStatus.NotJoined
            player.type = if(status == MatchPlayerStatus.NotJoined) PlayerType.None else PlayerType.Player
            player.status = if(status == MatchPlayerStatus.NotJoined) PlayerStatus.NotPlaying else if(player.id == DOPlayer.mdbId) PlayerStatus.Self else PlayerStatus.Opponent
        }
    }

    /**
     * Runs at most one inbound message, the one whose id equals syncMessageId. Older ones are
     * discarded and newer ones wait, so opponent actions apply strictly in order.
     */
    private fun executeInboundQueue() {
        val keysToRemove = inboundQueue.keys.filter { it < syncMessageId }
        keysToRemove.forEach {
            inboundQueue.remove(it)
        }
        // Outside SelfAction and OpponentAction the message stays queued. handleSyncAction calls
        // this again when an opponent's turn begins.
        if(this.status.isToAction()) {
            val message = inboundQueue.remove(syncMessageId)
            if(message != null) {
                message.execute(publish = false, refresh = true)
                // The sender's lives snapshot, indexed by colour, overwrites the local lives and
                // connection indicators before the action itself is replayed.
                for((position, live) in message.lives.withIndex()) {
                    CoinType.of(position)?.let {
                        val player = data.get(it)
                        player.totalLivesLeft = live
                        screen?.playerLifeLost(player, live)
                        screen?.playerReconnected(player, player.totalLivesLeft)
                    }
                }
                log("Executing outbound message [$syncMessageId]")
                log("${getPositions(data).toPrint()} == ${message.positions.toPrint()} = ${message.positions.matching(getPositions(data))}")
                execute(message)
            }
        }
    }

    /**
     * Central message path on the UI thread: a message may be published, may refresh the local
     * board, or both. Nothing happens unless the status is a playing one.
     */
    fun execute(message: Message) {
        runOnUiThread {
            log("Executing message with status: $status message: ${message.action} id: ${message.id}, refresh: ${message.refresh}, publish: ${message.publish}, count: $count")
            if(status.isPlaying()) {
                if(!match.isOffline()) {
                    counterNotUpdatingUI = false
                }
                if(message.publish) {
                    // Sync actions get a snapshot of turn, lives, dice, positions and pending coin
                    // choices, so a receiver or a later syncScreen can rebuild the board from this
                    // message alone.
                    if(!message.action.isAsync()) {
                        if(message.action == Action.RollDice) {
                            message.startPointX = message.startPointX * widthRatio;
                            message.endPointX = message.endPointX * widthRatio;
                            message.startPointY = message.startPointY * heightRatio;
                            message.endPointY = message.endPointY * heightRatio;
                        }
                        message.count = count
                        // Lives are sent as four entries in the fixed order Green, Red, Blue,
                        // Yellow.
                        message.lives = (mutableListOf<Int>().let {
                            listOf(CoinType.Green, CoinType.Red, CoinType.Blue, CoinType.Yellow).forEach { color ->
                                it.add(data.get(color).totalLivesLeft)
                            }
                            it.toTypedArray()
                        })
                        message.whosTurn = this.cPlayer.color
                        message.lastDiceResult = this.diceResult
                        message.lastCoinPosition = this.lastUpdatedCoinPosition
                        message.positions = getPositions(data)
                        message.coinChoices = coinChoices?.let {
                            val choices = mutableListOf<Array<Int>>()
                            coinChoices?.forEach { coin ->
                                choices.add(arrayOf(coin.player.value, coin.position))
                            }
                            choices.toTypedArray()
                        }
                        // Kept until socketSyncMessageAcknowledged removes this id. After a quick
                        // rejoin, pushPendingMessages sends it again.
                        outboundQueue[this.syncMessageId] = message
                    }
                    // Without a live connection the message is not sent now. A sync message still
                    // stays in outboundQueue.
                    if(manager?.connected == true) {
                        log("Publishing ${if(message.action.isAsync()) "async" else "sync"} message: ${message.id} for ${message.action}")
                        manager?.publish(message) { response ->
                            handleSocketMessageResponse(message, response)
                        }
                    }
                }

                val type = message.senderColor
                if(type != null && status.isPlaying()) {
                    // In private matches a message from the player to move that allows it restarts
                    // that player's turn clock.
                    if(this.match == Match.Private && this.cPlayer.color == type && message.canKickCounterForAsyncMessage) {
                        kickCounterForPlayerTurn()
                    }
                }

                if(message.refresh) {
                    when(message.action) {
                        Action.RollDice -> {
                            // While paused there is no animation. The result goes straight into
                            // the game data and the screen is redrawn on resume.
                            if (devicePaused) {
                                this.diceResult = message.diceResult
                                data.diceRolled(message.diceResult)
                                refreshScreen = true
                            } else {
                                screen?.rollDice(
                                    message.diceResult,
                                    message.startPointX / widthRatio,
                                    message.startPointY / heightRatio,
                                    message.endPointX / widthRatio,
                                    message.endPointY / heightRatio
                                )
                            }
                        }
                        // The coin is looked up by board position on the player to move. An
                        // unknown position is ignored.
                        Action.ChooseCoin -> {
                            val coin = cPlayer.getCoin(message.coinPosition)
                            if(coin != null) {
                                screen?.hideCoinIndicators()
                                data.coinChosen(coin.index, this.diceResult)
                            }
                        }
                        Action.RetireCoin -> {
                            askRetireCoinsDialog?.dismiss()
                            this.coinChoices?.let {
                                data.coinRetired(message.hasRetired, this.diceResult, it)
                            }
                        }
                        Action.Emoticon -> message.emoticon?.let {
                            message.senderColor?.let { color ->
                                data.get(color).emoticon = it
                                screen?.setEmoticon(data.get(color), it)
                            }
                        }
                        Action.Emoji -> {
                            if(BoardData.emojiFilesExist) {
                                // A message missing its emoji, sender or recipients is dropped
                                // without effect.
                                val emoji = message.emoji ?: return@runOnUiThread
                                val senderColor = message.senderColor ?: return@runOnUiThread
                                val recipients = message.recipients ?: return@runOnUiThread
                                screen?.showEmoji(emoji, data.get(senderColor), recipients.map { recipient -> data.get(recipient) })
                            } else {
                                askToDownloadEmojis()
                            }
                        }
                        Action.ChatStatus -> {
                            val senderColor = message.senderColor ?: return@runOnUiThread
                            val status = message.chatStatus ?: return@runOnUiThread
                            updateChatStatus(data.get(senderColor), status)
                        }
                        Action.Chat -> {
                            // Chat is shown only when this device's colour is a recipient. It also
                            // clears the sender's typing status.
                            if(message.recipients?.contains(devicePlayer) == true) {
                                val senderColor = message.senderColor ?: return@runOnUiThread
                                val chatMessage = message.chatMessage ?: return@runOnUiThread
                                updateChatStatus(data.get(senderColor), false)
                                updateOnlineChatMessage(data.get(senderColor), false, chatMessage)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * While Syncing, incoming turn messages are dropped because syncScreen rebuilds the whole
     * board from the server's latest message.
     */
    private fun handleSocketSyncMessage(messageObject: JSONObject) {
        runOnUiThread {
            if(this.status != Status.Syncing) {
                val message = Message.parseJSON(messageObject)
                message?.let { inboundQueue[it.id] = it }
                executeInboundQueue()
            }
        }
    }

    /**
     * Async messages skip the ordered queue. They are replayed locally after their own delay,
     * without republishing.
     */
    private fun handleSocketAsyncMessage(message: JSONObject) {
        Message.parseJSON(message)?.let { msg ->
            handler.postDelayed({
                msg.publish = false
                msg.refresh = true
                execute(msg)
            }, msg.delay)
        }
    }

    /**
     * A sync message the server did not queue, or one that got no response at all, means the ids
     * have diverged, so the whole match is re-synced. Async messages never trigger a sync.
     */
    fun handleSocketMessageResponse(message: Message, response: JSONObject?) {
        if(response != null) {
            if(!message.action.isAsync() && !response.getBoolean("queued")) {
                log("publishing ${message.action}.. but not queued in server, message id mismatch, syncing the match")
                syncMatch()
            }
        } else {
            log("publishing ${message.action}.. http response null, syncing the match")
            if(!message.action.isAsync()) {
                syncMatch()
            }
        }
    }

    /**
     * Empty or already dropped seats are ignored. After game over, or while more than two players
     * are still active, only that seat is dropped. Otherwise the last opponent has left and the
     * user is offered an offline match.
     */
    fun opponentDropped(opponent: PlayerData) {
        if(opponent.type == PlayerType.None || opponent.status == PlayerStatus.NotPlaying) {
            return
        }
        if(this.status == Status.GameOver) {
            drop(opponent)
        } else {
            if(data.players.isNotEmpty()) {
                // For example, four active players, one of whom drops, gives a count of 4 > 2, so
                // only that player is dropped. With two active players the match cannot continue
                // online.
                if (data.players.count { it.status == PlayerStatus.Self || it.status == PlayerStatus.Opponent } > 2) {
                    drop(opponent)
                    return
                }
            }
            manager?.disconnect()
            stopCounter()
            askForOfflineMatch("Opponent Dropped",
                "All your opponents dropped from the match, do you want to continue with Android or exit the match?",
                getToActionState(cPlayer))
        }
    }

    /**
     * An opponent who had not already won and leaves mid-match counts as a score of 1 for this
     * player. The seat is then cleared, and the turn clock stops if it was that player's turn.
     */
    private fun drop(player: PlayerData) {
        log("Dropping player ${player.name} with id: ${player.id}..")
        if(player.status != PlayerStatus.Won && this.status != Status.Lounge && this.status != Status.GameOver) {
            selfPlayerScored(1)
        }
        updateOnlineChatMessage(player, false, "DISCONNECTED..")
        player.status = PlayerStatus.NotPlaying
        player.type = PlayerType.None
        if(cPlayer == player) {
            stopCounter()
            screen?.hideCoinIndicators()
        }
        data.playerDropped(player.color)
        screen?.playerDisconnected(player)
    }

    /**
     * The Syncing check stops overlapping syncs. Both queues are emptied because the fetched
     * server message replaces all of their contents.
     */
    private fun syncMatch() {
        if (this.status != Status.Syncing) {
            stopCounter()
            runOnUiThread {
                changeState(Status.Syncing)
                inboundQueue.clear()
                outboundQueue.clear()
                rejoinDialog.dismiss()
                showMatchSyncDialog()
                manager?.fetchLatestMessage(SyncMatchCallback(this))
            }
        }
    }

    /**
     * Rebuilds the whole board from one server message: id, action, dice, turn, every coin
     * position, lives and pending coin choices. It then resumes with the turn clock advanced by
     * syncInterval seconds.
     */
    fun syncScreen(message: Message, syncInterval: Int) {
        runOnUiThread {
            log("Syncing to latest message..")
            log(message.toString())

            this.syncMessageId = message.id
            this.lastSyncMatchMessageId = message.id
            data.currentAction = message.action
            this.currentSyncAction = message.action
            // A roll message carries its own result. Any other action carries the last roll in
            // lastDiceResult.
            this.diceResult = if (message.action == Action.RollDice) message.diceResult else message.lastDiceResult
            data.whoIsTurn = message.whosTurn ?: data.whoIsTurn
            if (message.action == Action.ChooseCoin || message.action == Action.RetireCoin) {
                data.setLastCoinPosition(message.lastCoinPosition)
            }

            var dropped = false
            // message.positions is indexed in CoinType.values() order, four coins per colour. A
            // colour with all coins home is marked Won.
            for ((index, type) in CoinType.values().withIndex()) {
                val player = data.get(type)
                for (i in 0..3) {
                    player.get(i).position = message.positions[index][i]
                }
                if (player.reachedHouse) {
                    player.status = PlayerStatus.Won
                }
            }

            for ((position, life) in message.lives.withIndex()) {
                CoinType.of(position)?.let { type ->
                    val player = data.get(type)
                    if (player.isPlaying) {
                        // A life of -1 is the server's mark for a dropped seat.
                        if (life > -1) {
                            player.totalLivesLeft = life
                            screen?.setPlayerLives(player, life)
                        } else {
                            if (type == devicePlayer) {
                                dropped = true
                            }
                            // A -1 life drops that colour. This device's own colour stays, and the
                            // offline offer is shown below instead of resuming.
                            if (type != devicePlayer) drop(data.get(type))
                        }
                    }
                }
            }
            data.players.forEach { player ->
                if(player.hasWon) {
                    screen?.playerWon(player)
                }
            }

            // Coin choices arrive as colour/position pairs. Pairs that match no coin are skipped,
            // and an absent list leaves an empty choice list.
            val coins = mutableListOf<CoinData>()
            message.coinChoices?.forEach { choice ->
                CoinType.of(choice[0])?.let { color ->
                    val coin = data.get(color).coins.firstOrNull { it.position == choice[1] }
                    coin?.let {
                        coins.add(it)
                    }
                }
            }
            this.coinChoices = coins.toList()
            log("syncInterval: $syncInterval")
            this.presetCount = syncInterval
            this.counterNotUpdatingUI = false
            screen?.refresh(this.diceResult)
            screen?.hideCoinIndicators()

            // If the server dropped this device's own colour, the connection is cut and the user
            // is offered an offline match instead of resuming.
            if (dropped) {
                cancel()
                inboundQueue.clear()
                askForOfflineMatch("Can't Connect",
                    "Sorry, we are not able to join the match. Would you like to play the same match with Android?",
                    getToActionState(cPlayer))
            } else {
                // Resumes in the mover's action state, so handleAsyncNetworkEvent runs execute at
                // once and replays the message locally without publishing it.
                changeState(getToActionState(cPlayer))
                message.publish = false
                message.refresh = true
                askRetireCoinsDialog?.dismiss()
                handleAsyncNetworkEvent {
                    execute(message)
                }
                manager?.publishMatchSyncedEvent()
            }
            data.players.filter { it.isPlaying }.forEach { player ->
                log("setting player ${player.color} lives ${player.totalLivesLeft}")
                screen?.playerReconnected(player, player.totalLivesLeft)
            }
        }
    }

    /**
     * Shown while syncMatch waits for the server's latest message. It cannot be closed.
     */
    private fun showMatchSyncDialog(): MessageDialog {
        matchSyncDialog.show()
        matchSyncDialog.setDialog("Connected, Syncing..", "Please wait, as we have connected to the match and trying to pull the latest game data.")
        matchSyncDialog.hideCloseButton()
        return matchSyncDialog
    }

    /**
     * The 24-second text matches handleRejoinDialog's starting count.
     */
    private fun showRejoinDialog(): MessageDialog {
        rejoinDialog.show()
        rejoinDialog.setDialog("Poor Internet Connection", "Attempting to reconnect - 24 secs")
        rejoinDialog.hideCloseButton()
        return rejoinDialog
    }

    private fun updateRejoinDialog(count: Int) {
        rejoinDialog.setMessage("Attempting to reconnect - $count secs")
    }

    /**
     * Begins a turn step: advances syncMessageId, enters SelfAction or OpponentAction, and runs
     * deferred network events. It then either waits for local input, plays automatically, or pulls
     * the opponent's queued message.
     */
    private fun handleSyncAction(action: Action, player: CoinType? = null) {
        log("handleSyncAction called with $action for status $status, with ${networkEvents.size} network events")
        screen?.displayLog("$match, $action [${this.lastAckSyncMessageId}][${this.syncMessageId}] $status")
        // For example, an id of 7 becomes 8, so the next inbound message that can run, and the
        // next one published, is id 8.
        this.syncMessageId++;
        log("Sync Message ID[${this.syncMessageId}] incremented for $action by ${cPlayer}")
        val offline = this.match.isOffline()
        displayBoard(action.boardInstruction(this.isDevicePlayerTurn, cPlayer))
        if(cPlayer.isOnlinePlayerSelf) {
            changeState(Status.SelfAction)
            informDevicePlayerTurn()
        } else {
            changeState(Status.OpponentAction)
        }
        // Each deferred network event is removed in arrival order and invoked with false.
        while(networkEvents.isNotEmpty()) {
            runOnUiThread {
                networkEvents.removeAt(0)(false)
            }
        }
        // If those events switched the match to Offline, only a self turn continues here.
        if(this.match.isOffline() && !offline) {
            if(!cPlayer.isOnlinePlayerSelf) {
                return
            }
        }
        if(cPlayer.isOnlinePlayerSelf) {
            if(testPlay) {
                handler.postDelayed({
                    handleAutoSyncAction()
                }, testPlayDelay)
            } else if(action == Action.RollDice) {
                screen?.waitDiceRoll();
            } else if(action == Action.RetireCoin && player != null) {
                this.coinChoices?.let {
                    askSelfPlayerForCoinRetire(this.diceResult, player, it)
                }
            }
        } else {
            // In offline play the device moves for every other seat. Online, the opponent's queued
            // message for the new id is tried.
            if(this.match.isOffline()) {
                handleAutoSyncAction()
            } else if(cPlayer.isOnlinePlayerOpponent) {
                executeInboundQueue()
            }
        }
    }

    /**
     * After a random 500–2000 ms delay, builds a move for the player to move: a clock-based roll,
     * the coin data suggests (position 0 if none), or retiring. It is published only in test play.
     */
    private fun handleAutoSyncAction() {
        log("handling auto sync action $currentSyncAction for ${cPlayer.color}..")
        handler.postDelayed({
            runOnUiThread {
                var message: Message? = null
                when(this.currentSyncAction) {
                    Action.RollDice -> {
                        message = Message.randomDiceRollMessage(
                            syncMessageId,
                                (Date().time % 6).toInt() + 1,
                                screen,
                                (match.isBots() || match.isOffline())
                            )
                    }
                    Action.ChooseCoin -> {
                        message = Message(Action.ChooseCoin)
                        message.id = syncMessageId
                        message.diceResult = this.diceResult
                        val coin = data.getPossibleCoin(coinChoices, this.diceResult)
                        message.coinPosition = coin?.position ?: 0
                    }
                    Action.RetireCoin -> {
                        message = Message(Action.RetireCoin)
                        message.setCoinRetired(syncMessageId, true)
                    }
                    else -> {}
                }
                message?.let {
                    it.setPlayer(data.get(devicePlayer), cPlayer)
                    it.publish = testPlay
                    it.refresh = true
                    log("setting sender ${cPlayer.name}, isAuto ${it.isAuto}, refresh ${it.refresh}, publish ${it.publish} to the message")
                    execute(it)
                }
            }
        }, randomLong(500, 2000))
    }

    /**
     * After every roll turn change the status is Wait for 500 ms, then the clock is restarted and
     * the roll step begins. If play just passed to an opponent device while this device's messages
     * are unacknowledged, the clock restart waits for the acknowledgement.
     */
    override fun rollDice(type: CoinType, changedTurn: Boolean) {
        super.rollDice(type, changedTurn)
        changeState(Status.Wait)
        handler.postDelayed({
            hasMovedToNextDevice = cPlayer.isOpponentDevice && pPlayer.isSelfDevice
            if(hasMovedToNextDevice) {
                if(outboundQueue.isEmpty()) {
                    kickCounterForPlayerTurn(true)
                    counterNotUpdatingUI = false
                    hasMovedToNextDevice = false
                } else {
                    counterNotUpdatingUI = true
                }
            } else {
                kickCounterForPlayerTurn(true)
            }
            screen?.preparePlayer(cPlayer)
            handleSyncAction(Action.RollDice)
        }, 500)
    }

    /**
     * The 250 ms delay lets the board settle before coin indicators are shown and the choice step
     * begins with a fresh clock.
     */
    override fun chooseCoin(type: CoinType, coins: List<CoinData>) {
        super.chooseCoin(type, coins)
        hasMovedToNextDevice = false
        handler.postDelayed({
            screen?.showCoinIndicators(cPlayer, coins, this.isDevicePlayerTurn)
            kickCounterForPlayerTurn(true)
            handleSyncAction(Action.ChooseCoin)
        }, 250)
    }

    /**
     * The retire step runs immediately, without the delays used for rolls and coin choices.
     */
    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)
        screen?.hideCoinIndicators()
        hasMovedToNextDevice = false
        kickCounterForPlayerTurn(true)
        handleSyncAction(Action.RetireCoin, player)
    }

    /**
     * Waits 100 ms, then animates the move or the retirement. While paused it skips animation and
     * completes the move 400 ms later in the mover's action state.
     */
    override fun coinUpdated(type: CoinType, coin: CoinData, positions: Array<Int>, retiredCoins: List<CoinData>?) {
        super.coinUpdated(type, coin, positions, retiredCoins)
        changeState(Status.Wait)
        handler.postDelayed({

            if(this.devicePaused) {
                this.refreshScreen = true
                this.changeState(this.getToActionState(cPlayer))
                handler.postDelayed({
                    coinMoveCompleted(cPlayer, coin, positions)
                }, 400)
                return@postDelayed
            }

            if(retiredCoins != null) {
                screen?.retireCoins(retiredCoins)
            } else {
                screen?.moveCoin(data.get(type), coin, positions)
            }
        }, 100)
    }

    /**
     * An acknowledged game event (for example a dialog the player confirmed) freezes the turn
     * clock.
     */
    override fun gameEventAcknowledged() {
        super.gameEventAcknowledged()
        stopCounter()
    }

    /**
     * Marks the seat as Won and, for another player's win, sends a local WON notice. When this
     * device wins, it records the score as data.totalPlayersPlaying + 1 and increments one win
     * counter.
     */
    override fun playerWon(type: CoinType) {
        super.playerWon(type)
        log("Player ($type) has won")
        if(type != devicePlayer) {
            execute(Message.prepareSelfChatMessage("WON", data.get(type)))
        }
        data.get(type).status = PlayerStatus.Won
        screen?.playerWon(data.get(type))
        if(type == devicePlayer) {
            selfPlayerScored(data.totalPlayersPlaying + 1)
            // totalPlayersPlaying 1 maps to Won1 in two-player matches and Won3 otherwise, 2 maps
            // to Won2, and 3 maps to Won1. Any other value changes no counter.
            when(data.totalPlayersPlaying) {
                1 ->
                    if(this.totalPlayersRequired == 2) {
                        StatsData.totalOnlineMatchesWon1 += 1
                    } else {
                        StatsData.totalOnlineMatchesWon3 += 1
                    }
                2 -> StatsData.totalOnlineMatchesWon2 += 1
                3 -> StatsData.totalOnlineMatchesWon1 += 1
            }
            app.saveMatchWinningStatsData()
        }
        screen?.hideCoinIndicators()
    }

    /**
     * The game-over UI is shown only when the match was still playing. A public match keeps its
     * socket for another 60 seconds and then disconnects and marks this player as disconnected.
     */
    override fun gameOver(isGameCompleted: Boolean) {
        log("Game is Over")
        super.gameOver(isGameCompleted)
        stopCounter()
        if(this.status.isPlaying()) {
            changeState(Status.GameOver)
            execute(Message.prepareSelfChatMessage("GAME OVER", data.get(devicePlayer)))
            data.players.filter { it.id.count() == 0 }.forEach {
                screen?.playerReconnected(it, it.totalLivesLeft)
            }
            screen?.gameOver(isGameCompleted)
        }
        if(match == Match.Public && manager?.connected == true) {
            handler.postDelayed({
                if(manager?.connected == true) {
                    manager?.disconnect()
                    val player = data.get(devicePlayer)
                    execute(Message.prepareSelfChatMessage("DISCONNECTED", player))
                    data.playerDropped(player.color)
                    screen?.playerDisconnected(player)
                }
            }, 60000)
        }
        screen?.hideCoinIndicators()
    }

    /**
     * Publishing the stored room data waits 1.5–3 seconds after the connection and happens only
     * while still in the lounge.
     */
    override fun socketClientConnected() {
        runOnUiThread {
            log("socketClientConnected isPreConnecting: $isPreConnecting, status: $status, outbound queue: ${outboundQueue.size}")
            if(this.status == Status.Lounge) {
                // publish the public match data once connected to the room
                handler.postDelayed({
                    publicMatchData?.let {
                        manager?.publishMatchData(it)
                    }
                }, randomLong(1500, 3000))
            }
        }
    }

    /**
     * The server can restart the turn clock and clear any carried-over seconds.
     */
    override fun socketResetCounter() {
        kickCounterForPlayerTurn(true)
    }

    /**
     * true means the opponent is reconnecting and false means they are back with the given lives.
     * Events about this account are ignored.
     */
    override fun socketPlayerReconnectStatus(status: Boolean, playerId: String, totalLives: Int) {
        val player = data.get(playerId)
        if(player != null && player.id != DOPlayer.mdbId) {
            if(status) {
                screen?.playerConnecting(player)
            } else {
                screen?.playerReconnected(player, totalLives)
            }
        }
    }

    /**
     * A successful rejoin inside the 6-second grace window only republishes unacknowledged
     * messages. A later one rebuilds the board from the server message with no carried-over
     * seconds. A failed one offers offline play.
     */
    override fun socketClientRejoinStatus(status: Boolean, message: JSONObject) {
        runOnUiThread {
            rejoinDialog.dismiss()
            if(status) {
                if(isPreConnecting) {
                    isPreConnecting = false
                    if(outboundQueue.isNotEmpty()) {
                        log("pushing the pending messages")
                        pushPendingMessages()
                        changeState(getToActionState(cPlayer))
                    }
                } else {
                    Message.parseJSON(message)?.let { msg ->
                        syncScreen(msg, 0)
                    }
                }
            } else {
                manager?.disconnect()
                askForOfflineMatch("Poor Network Connection",
                    "You are disconnected from the match, do you want to continue the same match with Android or exit?",
                    getToActionState(cPlayer))
            }
            isSelfTurnAtDisconnect = false
            timeAtDisconnect = null
        }
    }

    /**
     * For public and bot matches, shows the roster and starts an expiry clock. After expireIn
     * seconds with no start, the user is asked to retry. Private rooms wait for the host.
     */
    override fun socketMatchJoined(players: Array<JSONObject>, expireIn: Int) {
        runOnUiThread {
            if(this.status == Status.Lounge) {
                if(match != Match.Private) {
                    lounge?.display("Connected..", "Please be patient as we are looking for your opponents.")
                    updateLounge(players)
                    resetCounter { elapsed ->
                        if(elapsed >= expireIn) {
                            stopCounter()
                            showPlayersNotFoundDialog()
                        }
                    }
                }
            }
        }
    }

    override fun socketRefreshLounge(players: Array<JSONObject>) {
        runOnUiThread {
            if(this.status == Status.Lounge) {
                updateLounge(players)
            }
        }
    }

    /**
     * Ignored once the match has left the lounge, so a repeated start event cannot restart the
     * board.
     */
    override fun socketMatchStarted(players: Array<JSONObject>) {
        runOnUiThread {
            if(this.status == Status.Lounge) {
                startMatch(players)
            }
        }
    }

    /**
     * Keeps the same board, and the offline continuation resumes with the player to move.
     */
    fun gameServerProblem() {
        runOnUiThread {
            askForOfflineMatch("Game Server Problem",
                "Sorry, we are unable to connect to our game servers at the moment. Do you want to continue the same match with Android?",
                getToActionState(cPlayer))
        }
    }

    /**
     * In a private room the host leaving ends the match for everyone, so the socket and timer are
     * stopped before the exit prompt.
     */
    override fun socketHostDisconnected() {
        runOnUiThread {
            cancel()
            informUserAndExit("Host Disconnected", "Your host player has disconnected from the match, please start a new private match.")
        }
    }

    /**
     * A full room ends a private join, but a public or bot match just looks for another room.
     */
    override fun socketMatchRoomFull() {
        runOnUiThread {
            if(this.status == Status.Lounge) {
                if(match == Match.Private) {
                    informUserAndExit("Room is full", "The room '$roomNo' is already full, you can create a room and start a new private match.")
                } else {
                    rejoinPublicMatch()
                }
            }
        }
    }

    override fun socketMatchPlayingAlready() {
        runOnUiThread {
            if(this.status == Status.Lounge) {
                if(match == Match.Private) {
                    informUserAndExit("Wrong Room No", "The room no '$roomNo' seems to be wrong or already the match has started. Please try again with proper room no.")
                } else {
                    rejoinPublicMatch()
                }
            }
        }
    }

    /**
     * Losing this account means all lives are gone, so play can only continue offline. An
     * opponent's drop waits for an action state, so it does not interrupt an animation.
     */
    override fun socketPlayerDropped(player: JSONObject) {
        runOnUiThread {
            val playerId = player.getString("id")
            if(playerId == DOPlayer.mdbId) {
                manager?.disconnect()
                askForOfflineMatch("Lost all lives", "You have lost all the lives, do you want to continue the match with Android or exit?", Status.SelfAction)
                return@runOnUiThread
            }
            data.get(playerId)?.let { opponent ->
                opponent.totalLivesLeft = 0
                handleAsyncNetworkEvent {
                    opponentDropped(opponent)
                }
            }
        }
    }

    override fun socketClientReconnecting() {
        runOnUiThread {
            log("socketClientReconnecting")
        }
    }

    /**
     * In the lounge a drop ends the attempt. During play there is a 6-second grace window: if no
     * rejoin status clears isPreConnecting by then, the rejoin dialog and countdown start.
     */
    override fun socketClientDisconnected() {
        log("socketClientDisconnected called with $status")
        if(this.status == Status.Lounge) {
            manager?.disconnect()
            stopCounter()
            lounge?.dismiss()
            informUserAndExit("Network Issue", "You have not connected to the network, please check your network and try again.")
        } else if(this.status.isPlaying()) {
            isSelfTurnAtDisconnect = isSelfDeviceTurn()
            timeAtDisconnect = Date()
            isPreConnecting = true
            log("now delaying it for pre-connecting")
            handler.postDelayed({
                log("delay completed with pre-connecting $isPreConnecting")
                if(isPreConnecting) {
                    handleSelfDeviceDisconnection()
                }
            }, 6000)
        }
    }

    /**
     * Deferred to an action state. It then freezes the clock, marks Connecting and starts a
     * 24-step reconnect countdown.
     */
    private fun handleSelfDeviceDisconnection() {
        handleAsyncNetworkEvent {
            isPreConnecting = false
            stopCounter()
            changeState(Status.Connecting)
            showRejoinDialog()
            handleRejoinDialog(24)
        }
    }

    /**
     * Each second it shows count and schedules count - 1. From 24 this shows 24 down to 1, and
     * about 25 seconds after the start it gives up and offers offline play. Dismissing the dialog,
     * as a rejoin status does, stops the chain.
     */
    private fun handleRejoinDialog(count: Int) {
        runOnUiThread {
            handler.postDelayed({
                if(rejoinDialog.isShowing) {
                    if(count > 0) {
                        updateRejoinDialog(count)
                        handleRejoinDialog(count - 1)
                    } else {
                        rejoinDialog.dismiss()
                        manager?.disconnect()
                        askForOfflineMatch("Disconnected", "You are disconnected from the match due to poor internet connection in your device, do you want to continue with Android or exit the match?", getToActionState(cPlayer))
                    }
                }
            }, 1000)
        }
    }

    /**
     * Dice rolls, coin choices and retirements are turn actions and go through the ordered sync
     * path.
     */
    override fun socketDiceRolledReceived(messageObject: JSONObject) {
        log("socketDiceRolledReceived")
        handleSocketSyncMessage(messageObject)
    }

    override fun socketCoinChosenReceived(messageObject: JSONObject) {
        log("socketCoinChosenReceived")
        handleSocketSyncMessage(messageObject)
    }

    override fun socketCoinRetiredReceived(messageObject: JSONObject) {
        log("socketCoinRetiredReceived")
        handleSocketSyncMessage(messageObject)
    }

    /**
     * Chat, chat status, emoji and emoticons go through the unordered async path.
     */
    override fun socketChatMessageReceived(messageObject: JSONObject) {
        log("socketChatMessageReceived")
        handleSocketAsyncMessage(messageObject)
    }

    override fun socketChatStatusReceived(messageObject: JSONObject) {
        log("socketChatStatusReceived")
        handleSocketAsyncMessage(messageObject)
    }

    override fun socketEmojiReceived(messageObject: JSONObject) {
        log("socketEmojiReceived")
        handleSocketAsyncMessage(messageObject)
    }

    override fun socketEmoticonReceived(messageObject: JSONObject) {
        log("socketEmoticonReceived")
        handleSocketAsyncMessage(messageObject)
    }

    /**
     * Removes the acknowledged message. If the turn was waiting on this device's outbox, the last
     * acknowledgement restarts the held clock.
     */
    override fun socketSyncMessageAcknowledged(playerId: String, messageId: Int) {
        this.lastAckSyncMessageId = messageId
        outboundQueue.remove(messageId)
        if(hasMovedToNextDevice && outboundQueue.isEmpty()) {
            kickCounterForPlayerTurn()
            counterNotUpdatingUI = false
            hasMovedToNextDevice = false
        }
    }

    /**
     * Records the new status. Entering an action state refreshes every playing seat's connection
     * indicator in online matches, and leaving an animation state calls screenFreed.
     */
    internal fun changeState(newState: Status) {
        log("Status: $status to $newState for ${cPlayer.color}")
        val executeEvents: Boolean = this.status.isScreenAction() && !newState.isScreenAction()
        this.status = newState
        if(this.status.isToAction()) {
            if(match != Match.Offline) {
                val players = data.players.filter { it.isPlaying }
                for(player in players) {
                    screen?.playerReconnected(player, player.totalLivesLeft)
                }
            }
        }
        if(executeEvents) {
            screenFreed()
        }
    }

    private fun screenFreed() {
        runOnUiThread {
        }
    }

    /**
     * Runs the handler at once with true when a player must act. Otherwise it is queued until
     * handleSyncAction drains it with false.
     */
    private fun handleAsyncNetworkEvent(handle: (Boolean) -> Unit) {
        if(this.status.isToAction()) {
            handle(true)
        } else {
            networkEvents.add(handle)
        }
    }

    /**
     * Before asking, the connection and the shared timer are stopped and dialogs closed. Accepting
     * switches to Offline and resumes in postState, playing automatically if it is an opponent's
     * turn. Declining exits.
     */
    private fun askForOfflineMatch(title: String, message: String, postState: Status) {
        runOnUiThread {
            cancel()
            super.askForOfflineMatch(title, message, {
                match = Match.Offline
                changeState(postState)
                if(postState == Status.OpponentAction) {
                    handleAutoSyncAction()
                }
            }, {
                changeState(Status.GameOver)
                handleUserExit()
            })
        }
    }

    /**
     * The device player gives SelfAction. Offline, any other seat gives OpponentAction unless its
     * id is this account. Online, the answer depends on whether the player to move is an online
     * opponent.
     */
    internal fun getToActionState(player: PlayerData): Status {
        return if(player.isOnlinePlayerSelf) {
            Status.SelfAction
        } else {
            if (match.isOffline()) {
                if (player.id == DOPlayer.mdbId) Status.SelfAction else Status.OpponentAction
            } else {
                if (cPlayer.isOnlinePlayerOpponent) Status.OpponentAction else Status.SelfAction
            }
        }
    }

    /**
     * Iterates over a copy of the keys because response handlers can trigger syncMatch, which
     * clears the map.
     */
    private fun pushPendingMessages() {
        outboundQueue.keys.toList().forEach {
            val message = outboundQueue[it] ?: return@forEach
            manager?.publish(message) { obj -> handleSocketMessageResponse(message, obj) }
        }
    }

    /**
     * Branches are checked in order, so a top-player match ignores the new-player, country and
     * opponent-id filters. A country id above -1 wins over an opponent id.
     */
    private fun prepareBotsMatchRequest(): JSONObject {
        return JSONObject().also {
            it.put("mdb_id", DOPlayer.mdbId)
            it.put("opponent_count", totalPlayersRequired - 1)
            if(isTopPlayerMatch) {
                it.put("country", -1)
                it.put("total_wins", -1)
                it.put("wins_above", 300)
                it.put("type", 3)
            } else if(isNewPlayerMatch) {
                it.put("country", -1)
                it.put("total_wins", 0)
                it.put("wins_above", -1)
            } else if(opponentCountryId > -1) {
                it.put("country", opponentCountryId)
                it.put("total_wins", -1)
                it.put("wins_above", -1)
                it.put("type", 3)
            } else if(!opponentObjectId.isNullOrBlank()) {
                it.put("opponent_id", opponentObjectId)
            } else {
                it.put("country", -1)
                it.put("total_wins", -1)
                it.put("wins_above", -1)
                it.put("type", 3)
            }
        }
    }

    /**
     * Adds this device at slot 0 only when the lounge list is still empty, so a roster that has
     * already arrived is not duplicated.
     */
    private fun joinSelfPlayerToLounge() {
        if(loungePlayers.isNotEmpty()) {
            return
        }
        val player = LoungePlayer(false)
        player.setSelfDOPlayer()
        loungePlayers.add(player)
        lounge?.playerJoined(0, player)
    }

    /**
     * Rebuilds the lounge from the server roster. This account always takes slot 0 and others fill
     * 1, 2, 3 in roster order. For example, [A, self, B] puts A at 1, self at 0 and B at 2.
     */
    private fun updateLounge(players: Array<JSONObject>) {
        runOnUiThread {
            loungePlayers.clear()
            lounge?.dropAllOpponents(true)
            var position = 0;
            for(obj in players) {
                if(obj.getString("id") == DOPlayer.mdbId) {
                    updateLoungeJoinPlayerToLounge(this, obj, 0)
                    continue;
                }
                updateLoungeJoinPlayerToLounge(this, obj, ++position)
            }
            // The host can start once at least one opponent has joined.
            if(match == Match.Private && hostingLounge) {
                if(loungePlayers.size > 1) {
                    lounge?.setButton(0, Pair<String, () -> Unit>("START", StartMatchAction(this)))
                } else {
                    lounge?.hideButton(0)
                }
            }
            if(totalPlayersRequired == loungePlayers.size) {
                updateLoungeSetStarting(this)
            }
        }
    }

    /**
     * Positions 4 and above, and unknown player types, are skipped. Any type other than Player is
     * flagged in the lounge entry.
     */
    private fun updateLoungeJoinPlayerToLounge(activity: ServerGameActivity, obj: JSONObject, position: Int) {
        if(position < 4) {
            MatchPlayerType.of(obj.getInt("type"))?.let {
                val player = LoungePlayer(it != MatchPlayerType.Player)
                player.setObject(obj)
                activity.loungePlayers.add(player)
                activity.lounge?.playerJoined(position, player)
            }
        }
    }

    fun updateLoungeSetStarting(activity: ServerGameActivity) {
        activity.lounge?.setTitle("Starting")
        activity.lounge?.setMessage("Please wait as we are starting the match..")
        if(activity.match == Match.Private) {
            activity.lounge?.disableButton(0, "STARTING")
        }
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise, confirming the message ends
     * the match, exits and disconnects.
     */
    private fun informUserAndExit(title: String, message: String) {
        runOnUiThread {
            if(!this.isFinishing) {
                showMessageDialog(title, message, app.theme_2, false) {
                    changeState(Status.GameOver)
                    handleUserExit()
                    manager?.disconnect()
                }
            }
        }
    }

    /**
     * Starts a fresh lookup with a new lounge after the server refused the current room.
     */
    private fun rejoinPublicMatch() {
        runOnUiThread {
            publicMatchData = null
            dismissDialogs()
            showLounge()
            lounge?.setTitle("Reconnecting")
            joinRoom()
        }
    }

    /**
     * Retrying reopens the lounge and repeats the room lookup. Cancelling ends the match and
     * exits.
     */
    private fun showPlayersNotFoundDialog() {
        askDialog(this,
            "Players not found",
            "Do you want to try again to find the players?",
            app.theme_2,
            "Ok", "Cancel", {
                    dismissDialogs()
                    showLounge()
                    lounge?.setTitle("Reconnecting")
                    joinRoom()
            }, {
                joinRoomExit(this)
            })
    }

    private fun threadLog() {
        log(if(Looper.getMainLooper().thread == Thread.currentThread()) "Main Thread" else "Sub Thread");
    }

    /**
     * Two-player public matches use the bi endpoint and all other sizes use quad.
     */
    private val roomerURL: String get() {
        return if(this.totalPlayersRequired == 2) getString(R.string.server_url) + "ludo-t/public/bi" else getString(R.string.server_url) + "ludo-t/public/quad"
    }

    /**
     * Closes every dialog this activity owns. The two message dialogs are lateinit, so this needs
     * onCreate to have run.
     */
    fun dismissDialogs() {
        lounge?.dismiss()
        askRetireCoinsDialog?.dismiss()
        dialogAskWhichCoin?.dismiss()
        rejoinDialog.dismiss()
        matchSyncDialog.dismiss()
    }

    /**
     * Stops the socket and the shared timer together. Nothing here restarts the timer, so no clock
     * runs afterwards.
     */
    private fun cancel() {
        log("manager.disconnect cancel")
        manager?.disconnect()
        counter.cancel()
        dismissDialogs()
    }

}
