package com.sylanix.apps.ludoorg

import android.util.Log
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import org.json.JSONObject

class PusherMatchActivity : MatchActivity(), PusherListener {
    enum class Mode {
        Private, Public, Bots;

        fun isPrivateMatch() = (this == Private)
        fun isPublicMatch() = (this == Public)
        fun isBotsMatch() = (this == Bots)
    }

    enum class Status {
        Lounge, Started, Over;

        fun isPlaying() = (this == Started)
    }

    var loungePlayers = mutableListOf<LoungePlayer>()

    override fun pusherMatchStartReceived(messageObject: JSONObject) {
        runOnUiThread {
            // Match start is honoured only for a private match still in the lounge, so a repeated
            // start message after the match has begun is ignored.
            if (!mode.isPrivateMatch() || status != Status.Lounge) return@runOnUiThread
            // Reorders lounge players into green, red, blue, yellow order. Lounge players absent
            // from the message are dropped, and an empty id matches no one.
            val colors = arrayOf("greenPlayerId", "redPlayerId", "bluePlayerId", "yellowPlayerId")
            val players = ArrayList<LoungePlayer>()
            colors.forEach { playerId ->
                val hasPlayer = messageObject.getString(playerId)
                loungePlayers.firstOrNull { lPlayer ->
                    hasPlayer.isNotEmpty() && lPlayer.id == hasPlayer
                }?.let { coinPlayer -> players.add(coinPlayer) }
            }
            loungePlayers.clear()
            players.forEach { player -> loungePlayers.add(player) }
            // This is -1 when the device's id is not among the listed players.
            val deviceColorIndex = loungePlayers.indexOfFirst { lPlayer ->
                lPlayer.id == DOPlayer.objectID
            }
            // With two players they take green and blue. For example, with players [A, B] and the
            // device being B, the device plays Blue.
            if (loungePlayers.size == 2) {
                val devicePlayer = if (deviceColorIndex == 0) CoinType.Green else CoinType.Blue
                startMatch(devicePlayer, CoinType.Green)
            } else {
                // If grbyOf yields null, no match is started.
                CoinType.grbyOf(deviceColorIndex)?.let { colorType -> startMatch(colorType, CoinType.Green) }
            }
        }
    }

    override fun pusherDiceRolledReceived(messageObject: JSONObject) {
        runOnUiThread {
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
            // Chat is ignored in the lounge or while the device is paused.
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            val sPlayer = data[messageObject.getString("playerId")]
            // Only in a private match, chat from the player whose turn it is restarts the turn
            // counter.
            if (sPlayer != null && status.isPlaying() && mode.isPrivateMatch() && cPlayer == sPlayer) {
                kickCounter(30)
            }
            val recipients = messageObject.getJSONArray("recipients")
            // Chat is shown only when this device is a listed recipient. A duplicate device id in
            // the list shows it again.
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
                if (status.isPlaying() && mode.isPrivateMatch() && cPlayer == emPlayer) {
                    kickCounter(30)
                }
                if (BoardData.emojiFilesExist) {
                    val recipients = mutableListOf<PlayerData>()
                    val recList = messageObject.getJSONArray("recipients")
                    for (index in 0 until recList.length()) {
                        data[recList.getString(index)]?.let { recipients.add(it) }
                    }
                    // Unknown recipient ids are skipped. The emoji is shown only when the device
                    // is a recipient and fewer than four known players are addressed.
                    if (recipients.contains(data[devicePlayer]) && recipients.size < 4) {
                        Emoji.of(messageObject.getInt("emojiId"))?.let { emoji ->
                            screen?.showEmoji(emoji, emPlayer, recipients.toList())
                            respondToPlayerForBot()
                        }
                    }
                } else {
                    askToDownloadEmojis()
                }
            }
        }
    }

    override fun pusherEmoticonReceived(messageObject: JSONObject) {
        runOnUiThread {
            if (status == Status.Lounge || devicePaused) return@runOnUiThread
            data[messageObject.getString("playerId")]?.let {
                // The sender is matched to the current turn by colour from playerIndex, not by
                // player id.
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
            data[playerId]?.let { player -> playerDropped(player) }
        }
    }

    override fun pusherMatchRejoinedReceived(playerId: String) {
        runOnUiThread {
            data[playerId]?.let { player -> opponentSubscribed(player) }
        }
    }

    /**
     * Acks can arrive out of order, so lastAckSyncMessageId holds the most recent ack, not the
     * highest id. Each ack removes its message from outboundQueue by id.
     */
    override fun pusherSyncMessageAcknowledged(playerId: String, messageId: Int) {
        runOnUiThread {
            lastAckSyncMessageId = messageId
            // Removing an id that is not queued has no effect.
            outboundQueue.remove(messageId)
            Log.d("WHILOGS", "pusherSyncMessageAcknowledged for $messageId")
            //Kick the counter once the last queued message is acknowledged
            if (hasMovedToNextDevice && outboundQueue.isEmpty()) {
                kickCounterForOppoDeviceTurn()
            }
        }
    }

    var currentMessage: SyncMessage? = null
    var syncMessageId: Int = 0
    private var lastAckSyncMessageId: Int = 0

    lateinit var type: Type
    lateinit var mode: Mode
    var status = Status.Lounge

    var hasMovedToNextDevice = false
    var counterNotUpdatingUI = false

    /**
     * Keyed by sync message id. An entry stays until its ack arrives.
     */
    val outboundQueue = mutableMapOf<Int, SyncMessage>()

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)
        runOnUiThread {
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
        // The turn counter stops as soon as the roll begins, before the roll is published.
        stopCounter()
        runOnUiThread {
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
            data.diceRolled(diceResult)
        }
    }

    override fun coinMoveStarted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveStarted(player, coin, positions)
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)
        runOnUiThread {
            data.coinMoved()
        }
    }

    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {
        super.coinsChosen(player, coins)
        runOnUiThread(CoinsChosenRunnable(this, coins, player))
    }

    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {
        runOnUiThread {
            super.emoticonSelected(player, emoticon)
            // Bot matches publish nothing. Local bots still get a chance to respond.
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
                publishEmojiEvent(data[devicePlayer], emoji, getConnectedOpponents())
            }
            respondToPlayerForBot()
        }
    }

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        // No further turns once the match is over.
        if (status == Status.Over) return

        super.rollDice(player, hasTurnChanged)
        screen?.displayLog("$mode, ${if (isHosting()) "Host" else "Guest"}, Roll Dice [$lastAckSyncMessageId][$syncMessageId]")
        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)

        //Set this value false for every next message
        counterNotUpdatingUI = false

        // Each roll or choose step gets a fresh id. The message built later for this step carries
        // the incremented value, which is then the key its ack must match.
        syncMessageId++
        Log.d("WHILOGS", "Sync Message ID[$syncMessageId] incremented for Roll Dice")
        // The roll is published from RollDiceRunnable after a 250 ms delay.
        handler.postDelayed(RollDiceRunnable(this), 250)
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        if (status == Status.Over) return

        super.chooseCoin(player, coins)
        screen?.displayLog("$mode, ${if (isHosting()) "Host" else "Guest"}, Choose Coin [$lastAckSyncMessageId][$syncMessageId]")
        screen?.playerReconnected(cPlayer, cPlayer.totalLivesLeft)

        syncMessageId++
        Log.d("WHILOGS", "Sync Message ID[$syncMessageId] incremented for Choose Coin")
        // Cleared at every coin choice, so a late ack from an earlier turn cannot kick the
        // opponent's counter.
        hasMovedToNextDevice = false
        screen?.showCoinIndicators(cPlayer, coins, isDevicePlayerTurn())
        handler.postDelayed(ChooseCoinRunnable(this), 250)
    }
}
