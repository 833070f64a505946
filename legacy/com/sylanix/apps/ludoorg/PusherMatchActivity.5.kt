package com.sylanix.apps.ludoorg

import android.util.Log
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import org.json.JSONArray
import org.json.JSONObject

class PusherMatchActivity : MatchActivity(), PusherListener {

    enum class Status{
        Lounge,
        Started,
        Over;

        val isPlaying: Boolean get() = (this == Started)
    }

    enum class Mode{
        Private,
        Public,
        Bots;

        val isBotsMatch: Boolean get() = (this == Bots)

        val isPublicMatch: Boolean get() = (this == Public)

        val isPrivateMatch: Boolean get() = (this == Private)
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

        /**
         * Both Connecting and Buffer hold outbound messages back as pending.
         */
        val isReconnecting: Boolean get() = (this == Connecting || this == Buffer)
    }

    lateinit var type: Type
    lateinit var mode: Mode
    lateinit var manager: PusherManager
    lateinit var currentMessage: SyncMessage
    var status: Status = Status.Lounge
    var roomNo: Int = 0
    var matchSyncingInProgress: Boolean = false
    var syncMessageId: Int = 0
    var hostPlayer: CoinType = CoinType.Green
    val inboundQueue: MutableMap<Int, SyncMessage> = mutableMapOf()
    val outboundQueue: MutableMap<Int, SyncMessage> = mutableMapOf()
    private val outboundPendingQueue: MutableMap<Int, SyncMessage> = mutableMapOf()
    var count: Int = 0
    private var counting: Boolean = false
    private var timedOut: Boolean = false
    private var counterPhase: CounterPhase = CounterPhase.Phase1
    var counterNotUpdatingUI: Boolean = false
    var hasMovedToNextDevice: Boolean = false
    var pusherStatus: PusherStatus = PusherStatus.Disconnected

    private fun counterPhased() {
        when(counterPhase) {
            CounterPhase.Phase2 -> {
                // Only the device that owns the turn, or the host acting for an Auto player,
                // deducts a life. Other devices just show the player as connecting.
                if(cPlayer.onlineType.isSelfDevice || (isHosting && cPlayer.onlineStatus == OnlinePlayerStatus.Auto)){
                    // No life is taken while this device's own connection is down, unless it is a
                    // bots match.
                    if(mode.isBotsMatch || pusherStatus == PusherStatus.Connected){
                        timedOut = true
                        cPlayer.totalLivesLeft -= 1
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
                    screen?.playerConnecting(cPlayer)
                }
            }
            CounterPhase.Phase3 -> {
                if(!cPlayer.onlineType.isSelfDevice){
                    stopCounter()
                    matchSyncingInProgress = true
                    // Cached messages are requested from the id just before the expected one, so
                    // the missed message is included.
                    manager.fetchCacheMessages(roomNo, syncMessageId - 1){ messagesArray, failureCount ->
                        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)
                        if(messagesArray != null) {
                            // The syncing flag is cleared only when the fetch returns data. On a
                            // null result the self player is dropped and the flag stays set.
                            matchSyncingInProgress = false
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
                                if(cPlayer.onlineType.isBotPlayer) {
                                    // For a bot player, the reconnect timer is started for the
                                    // host player instead of the bot.
                                    initiatePlayerReconnectTimer(data[hostPlayer]!!)
                                } else {
                                    initiatePlayerReconnectTimer(cPlayer)
                                }
                                cPlayer.totalLivesLeft -= 1
                                screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                                // Uses <= 0 so a count already at zero still drops the player.
                                // Phase2 checks only == 0.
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
        // The counting check makes a finish after stopCounter a no-op.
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
        kickCounter(30)
        // The UI-update and next-device flags are reset for the new opponent turn.
        counterNotUpdatingUI = false
        hasMovedToNextDevice = false
    }

    fun performAuto() {
        Log.d("WHILOGS", "Performing auto for $currentSyncAction..")
        when(currentSyncAction) {
            SyncAction.RollDice -> {
                diceResult = random(1, 6)
                handlePlayerDiceRoll(cPlayer)
                respondAutoEvent(randomDiceRollMessage())
            }
            SyncAction.ChooseCoin -> {
                val coinChosen: CoinData? = getPossibleCoin()
                // With no possible coin, nothing is published for this auto move.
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
                // In a bots match, a self-playing bot may decline to retire. This happens only
                // when it is not angry or sad and its coin-cut parity is non-negative, and then
                // either the opponent has not cut a coin or a random roll hits.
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
        // Publishing mutates currentMessage, which inbound execution also replaces on the UI
        // thread. Running both there keeps them from interleaving.
        runOnUiThread {
            currentMessage = message
            publishCurrentSyncMessage()
        }
    }

    private fun syncMessageReceived(action: SyncAction, messageObject: JSONObject) {
        val messageId: Int = messageObject.getInt("messageId")
        Log.d("WHILOGS", "Pusher sync message $messageId received with matchSyncingInProgress: $matchSyncingInProgress..")
        // A message with the expected id from a player marked Connecting proves that player is
        // back.
        if(messageId == syncMessageId && cPlayer.onlineStatus == OnlinePlayerStatus.Connecting){
            Log.d("WHILOGS", "Opponent[${cPlayer.color}] marked as rejoined because of incoming sync message..")
            opponentSubscribed(cPlayer)
        }
        val message: SyncMessage = SyncMessage(messageId, action)
        message.setJSON(messageObject)
        inboundQueue[messageId] = message
        // During a cache fetch, incoming messages are only queued. The fetch callback drains them
        // afterwards, so live and cached messages are not run twice or out of order.
        if(!matchSyncingInProgress){
            executeInboundPusherMessage()
        }
    }

    fun publishCurrentSyncMessage() {
        // A bots match publishes nothing, so the outbound queues stay empty.
        if(!mode.isBotsMatch) {
            if(cPlayer.isOnlinePlayerSelf || cPlayer.onlineType == OnlinePlayerType.BotSelf
                || (isHosting && (cPlayer.onlineStatus == OnlinePlayerStatus.Auto || cPlayer.onlineStatus == OnlinePlayerStatus.Connecting))){
                outboundQueue[syncMessageId] = currentMessage
                if(currentMessage.action == SyncAction.RollDice){
                    // This scales currentMessage in place, and it is the same object just stored
                    // in outboundQueue. The queued entry therefore also holds the scaled points.
                    currentMessage.startPointX *= widthRatio
                    currentMessage.startPointY *= heightRatio
                    currentMessage.endPointX *= widthRatio
                    currentMessage.endPointY *= heightRatio
                }
                // While reconnecting, the turn, dice and board positions are attached and the
                // message is parked in outboundPendingQueue instead of being sent.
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
        val payload = syncMessage.getJSON(roomNo, cPlayer.id)
        payload.put("timedOut", timedOut)
        payload.put("time", count)
        val livesArray: JSONArray = JSONArray()
        // The fixed colour order keeps each array index tied to one player. The receiver reads
        // lives by the player's normalised colour.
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
            // A null HTTP response is treated as a lost connection for the local player.
            if(it == null) {
                Log.d("WHILOGS", "Sync messaging publishing http response null, trying to reconnect")
                handleSelfPlayerReconnecting(cPlayer.color, count)
            }
        }
    }

    fun executeInboundPusherMessage() {
        runOnUiThread {
            if(status == Status.Started) {
                // Only the message whose id equals syncMessageId runs. Messages with later ids
                // stay in inboundQueue until the expected id is reached, and each call runs at
                // most one message.
                val message: SyncMessage? = inboundQueue.remove(syncMessageId)
                if(message != null) {
                    if(!devicePaused){
                        screen?.hideCoinIndicators()
                    }
                    currentMessage = message
                    Log.d("WHILOGS", "Executing inbound message with player lives ${currentMessage.lives}")
                    // Lives are overwritten from the sender's array only for timed-out turns, the
                    // only case where the sender deducted a life.
                    if(currentMessage.timedOut){
                        cPlayer.totalLivesLeft = currentMessage.lives[cPlayer.color.normalised()]
                        screen?.playerLifeLost(cPlayer, cPlayer.totalLivesLeft)
                    }
                    // Any phase past Phase1 means another device may have acted as host for this
                    // turn, so the host is taken from the message. An unknown index keeps the
                    // current host.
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
                            if(devicePaused){
                                diceResult = message.diceResult
                                data.diceRolled(message.diceResult)
                                refreshScreen = true
                            } else {
                                // Coordinates arrive multiplied by the sender's ratios in
                                // publishCurrentSyncMessage, so dividing by this device's ratios
                                // maps them back onto the local board.
                                screen?.rollDice(message.diceResult, message.startPointX / widthRatio, message.startPointY / heightRatio,
                                    message.endPointX / widthRatio, message.endPointY / heightRatio)
                            }
                        }
                        SyncAction.ChooseCoin -> {
                            val coinChosen: CoinData? = cPlayer.getCoin(message.coinPosition)
                            if(coinChosen != null) {
                                screen?.hideCoinIndicators()
                                data.coinChosen(coinChosen.index, diceResult)
                            }
                        }
                        SyncAction.RetireCoin -> {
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
}
