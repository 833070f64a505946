package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import org.json.JSONObject
import kotlin.math.max

class SocketGameActivity : GameActivity(), SocketListener {

    lateinit var match: Match
    var manager: SocketManager? = null

    /* match type defined here */
    enum class Match {
        Offline,
        Public,
        Private,
        Bots;
        fun isOffline(): Boolean {
            return this == Offline
        }
        fun isOnline(): Boolean {
            return !isOffline()
        }
        fun isBots(): Boolean {
            return this == Bots
        }
    }

    /* match status defined here */
    enum class Status {
        PlayersJoining,
        GameRunning,
        NetworkConnecting,
        MatchSyncing,
        GameOver;
        fun isSyncing(): Boolean {
            return this == MatchSyncing
        }
        fun isLounge(): Boolean {
            return this == PlayersJoining
        }
        fun isReconnecting(): Boolean {
            return this == NetworkConnecting
        }
        fun isStarted(): Boolean {
            return this == GameRunning
        }
        fun isOver(): Boolean {
            return this == GameOver
        }
    }

    /* To select the move within the stipulated time. */
    private var counting: Boolean = false
    private var count: Int = 0
    private var targetCount: Int = 0
    private var counterKickedTime: Long = 0
    private var presetKickerTime: Int = 0
    private var counterNotUpdatingUI: Boolean = false

    fun stopCounter() {
        counting = false
    }

    private fun resumeCounter() {
        counting = true
    }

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
                // When no coin is possible for this roll, the message carries position 0.
                it.coinPosition = data.getPossibleCoin(coinChoices, diceResult)?.position ?: 0
            }
            Action.RetireCoin -> Message(Action.RetireCoin).also {
                it.setCoinRetired(syncMessageId, true)
            }
            else -> null
        }
    }

    fun handleAutoSyncAction() {
        // Automatic moves are skipped entirely while the rejoin dialog is up, so nothing is
        // scheduled during a reconnect.
        if (!rejoinDialog.isShowing()) {
            var doNetworkCall = false
            // Delay ranges are in milliseconds, drawn by randomLong. Turns of the device's own
            // player run at once, and auto players get a longer spread of up to two seconds.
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

    private var syncMessageId:Int = 0

    private var loungePlayers: MutableList<LoungePlayer> = mutableListOf()

    var lounge: LoungeDialog? = null

    var type: PublicMatchType = PublicMatchType.Type3

    private var privateMatchShifts: Int = 0

    var totalPlayersRequired: Int = 0

    // seconds spent in the lounge after which bots are added
    var publicMatchBot1TriggerTime: Int = 0
    var publicMatchBot2TriggerTime: Int = 0

    var status: Status = Status.PlayersJoining

    private var phase: CounterPhase =
        CounterPhase.Phase1
    var publicMatchRoomExpiry: Int = 0

    val publicMatchBotRawObjects: MutableList<JSONObject> = mutableListOf()

    fun publishMatchStartEvent() {
        if (loungePlayers.size > 1) {
            // Rotating the lounge list before seating decides which player gets which colour.
            for (i in 0 until privateMatchShifts) shiftUp(loungePlayers)

            // With two players the seats are green and blue, and red and yellow stay empty. With
            // three, only yellow is empty.
            val green = loungePlayers[0].id
            val red = if (loungePlayers.size == 2) "" else loungePlayers[1].id
            val blue = (if (loungePlayers.size == 2) loungePlayers[1] else loungePlayers[2]).id
            val yellow = if (loungePlayers.size == 4) loungePlayers[3].id else ""

            lounge?.setTitle("Match Starting!..")

            // The device's own colour comes from matching its id against the seats. An id that
            // matches none falls back to green.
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

    var timedOut = false

    private fun attemptConnectingToNetwork(
        total: Int,
        current: Int,
        attempt: (Int) -> Unit,
        success: (Int) -> Unit,
        timedOut: () -> Unit
    ) {
        // This runs before the timeout check, so the last calls pass negative values. Callers
        // clamp them with max(0, ...). With total 60 there are 61 one-second waits before timedOut
        // fires.
        attempt(total - current)
        if (current > total) {
            timedOut()
        } else {
            handler.postDelayed({
                // Success depends only on status turning to GameRunning, which checkNetwork sets
                // once the network is available again.
                if (status == Status.GameRunning) {
                    success(current)
                } else {
                    checkNetwork()
                    attemptConnectingToNetwork(total, current + 1, attempt, success, timedOut)
                }
            }, 1000)
        }
    }

    private var networkCheckingInProgress = false
    private fun checkNetwork() {
        runOnUiThread {
            // Only one availability check thread runs at a time. Ticks that arrive while one is
            // pending do nothing.
            if (!networkCheckingInProgress) {
                networkCheckingInProgress = true
                Thread {
                    if (app.isNetworkAvailable()) {
                        status = Status.GameRunning
                    }
                    networkCheckingInProgress = false
                }.start()
            }
        }
    }

    fun httpFailure() {
        runOnUiThread {
            // Once in NetworkConnecting, further failures are ignored until the status changes.
            if (!status.isReconnecting()) {
                stopCounter()
                status = Status.NetworkConnecting
                // If the network is up, the fault is treated as a server problem. Only a bots
                // match waits for the network to return; other matches go to the socket rejoin
                // flow.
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
            if (!rejoinDialog.isShowing()) {
                dismissDialogs()
                showRejoinDialog()
                runRejoinCounter(60, 0)
            }
        }
    }

    private lateinit var rejoinDialog: MessageDialog

    private fun rejoinTimedOut() {
        runOnUiThread {
            askForOfflineMatch("Network Problem", "Sorry, we can't connect to the network , do you want to continue the match with Android?")
        }
    }

    private fun runRejoinCounter(target:Int, elapsed: Int)  {
        // Dismissing the dialog stops the countdown silently. Timeout comes one tick after the
        // display reaches 0.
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

    private var hasMovedToNextDevice = false

    private fun kickCounter(target: Int, forOpponentTurn: Boolean = false) {
        targetCount = target
        // The start time is pushed back by the preset seconds, so the count resumes part-way. The
        // preset is used once and then cleared.
        counterKickedTime = System.currentTimeMillis() - (presetKickerTime * 1000)
        presetKickerTime = 0
        phase =
            CounterPhase.Phase1
        counting = true
        // Only opponent turns reset the UI flag and the device hand-over flag.
        if (forOpponentTurn) {
            counterNotUpdatingUI = false
            hasMovedToNextDevice = false
        }
    }

    private fun counted(count: Int) {
        // Ticks are ignored for offline matches and while the counter is stopped.
        if (match.isOnline() && counting) {
            this.count = count
            if (count >= targetCount) {
                counterFinished()
            } else {
                when (status) {
                    Status.GameRunning -> {
                        if (!counterNotUpdatingUI) {
                            // The clock counts down from 16 and goes negative after that.
                            screen?.clockTicked(16 - count)
                            // Phase2 fires at count 17 and Phase3 at count 26. The phase check
                            // makes each one fire only once per kick.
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

                            // A two-player room that expires becomes a bots match with one bot.
                            if (totalPlayersRequired == 2) {
                                publicMatchRoomExpiry -= 1
                                if (publicMatchRoomExpiry <= 0) {
                                    makeItBotsMatch(1)
                                }
                            } else {
                                publicMatchRoomExpiry -= 1
                                if (publicMatchRoomExpiry <= 0) {
                                    // Bots fill the empty seats. The public match goes ahead only
                                    // if more than one human has joined; otherwise the whole
                                    // lounge turns into a bots match.
                                    val botsToJoin =
                                        totalPlayersRequired - loungePlayers.size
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
                                    // Assumes the room starts with 60 seconds. For example, an
                                    // expiry of 45 means 15 seconds spent. These checks repeat on
                                    // every tick until the lounge is full.
                                    val timeSpent = 60 - publicMatchRoomExpiry
                                    if (timeSpent > publicMatchBot1TriggerTime && loungePlayers.size == 1) {
                                        addNewBotToLounge()
                                    }
                                    // Tops the lounge up to three players.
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

    private fun makeItBotsMatch(botCount: Int) {
        // The socket is dropped before switching to Bots. Raw bot objects that yield null are
        // skipped, so fewer than botCount bots may join. Joining waits a random 1–2 seconds.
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

    private fun counterPhased() {
        runOnUiThread {
            when (phase) {
                CounterPhase.Phase2 -> {
                    // A stalled turn costs a life only on the device that owns it, or on the host
                    // for an auto player. Other devices just show that the player is connecting.
                    if (isDevicePlayerTurn || (isHosting() && cPlayer.isOnlinePlayerAuto())){
                        timedOut = true
                        askRetireCoinsDialog?.dismiss()
                        askWhichCoinDialog?.dismiss()
                        cPlayer.totalLivesLeft --
                        if (cPlayer.totalLivesLeft == 0) {
                            if (isDevicePlayerTurn) {
                                manager?.publishMatchExitEvent(cPlayer.id)
                                selfDisconnectSocket()
                                // The offline-match prompt is not shown while the device is
                                // paused.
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
                    // On a long-stalled opponent turn the counter pauses while cached messages
                    // from syncMessageId are fetched, then resumes.
                    if (isOpponentDeviceTurn()) { //Other devices turn
                        stopCounter()
                        status = Status.MatchSyncing
                        manager?.fetchCacheMessages(syncMessageId) { _, _ ->
                            status = Status.GameRunning
                            resumeCounter()
                        }
                    }
                }
                else -> {}
            }
        }
    }

    private fun counterFinished() {
        // The counting flag makes this run once per kick. A timeout is fatal only in the lounge.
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

    private enum class CounterPhase {
        Phase1, Phase2, Phase3
    }

    private fun handleAutoSyncActionExecute() {
        runOnUiThread {
            // Actions with no sync message publish nothing.
            generateSyncMessage()?.let { message ->
                manager?.publishSyncMessage(message)
            }
        }
    }

}
