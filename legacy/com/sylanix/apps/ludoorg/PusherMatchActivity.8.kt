package com.sylanix.apps.ludoorg

import android.app.AlertDialog
import android.os.Handler
import android.util.Log
import com.sylanix.apps.ludoorg.data.SyncMessage
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import kotlin.random.Random

class PusherMatchActivity : MatchActivity(), PusherListener {

    private lateinit var type: Type
    internal var status: Status = Status.Lounge
    internal lateinit var mode: Mode
    var hostPlayer = CoinType.Green
    private lateinit var manager: PusherManager
    private var isOffline = false
    private var syncMessageId = 0

    internal enum class Status {
        Lounge,
        Started,
        Over;

        fun isPlaying(): Boolean = this == Started
    }

    internal enum class Mode {
        Private,
        Public,
        Bots;

        fun isBotsMatch(): Boolean = this == Bots

        fun isPublicMatch(): Boolean = this == Public

        fun isPrivateMatch(): Boolean = this == Private
    }

    private fun randomEmoticon() : Emoticon = arrayOf(Emoticon.Angry, Emoticon.Happy, Emoticon.Bad, Emoticon.Sad, Emoticon.Normal).random()

    /**
     * Only Expressive bots react, and only when random(0, 3) returns 2.
     */
    private fun canBotRespondToEvents(bot: PlayerData) = random(0, 3) == 2 && bot.botExpressiveType == BotExpressiveType.Expressive

    // The bot's reaction is shown after a random delay between startTime and endTime
    private fun sendEmoticonForBot(bot: PlayerData, emoticon: Emoticon, startTime: Int, endTime: Int) {
        runOnUiThread {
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

        // Without the fling effect the offsets stay within ±0.01 of the screen size, so the throw
        // barely moves.
        if (BoardData.isFlingEffectEnabled) {
            dx = random(-.25f, .25f)
            dy = random(-.25f, .25f)
        } else {
            dx = random(-.01f, .01f)
            dy = random(-.01f, .01f)
        }

        val message = SyncMessage(syncMessageId, SyncAction.RollDice)
        message.diceResult = diceResult
        screen?.run {
            // dx sets the start point and dy the end point, with X mirrored. For example, dx = 0.1
            // on a 1000 px wide screen gives start Y 100 and start X -100.
            message.startPointY = dx * width
            message.startPointX = -dx * width
            message.endPointY = dy * height
            message.endPointX = -dy * height
        }
        return message
    }

    /**
     * Tries rules in priority order: cut an opponent, release on the magic number, attack, a safer
     * move, chase, then the most advanced coin. Returns null when there are no coin choices.
     */
    internal fun getPossibleCoin(): CoinData? {
        coinChoices?.let { mainCoins ->
            val getAttackCoin = {
                if (BoardData.magicDiceNo == 6 ||
                    BoardData.magicDiceNo == diceResult || diceResult == 6) {
                    data.getMinAttackCoin(mainCoins, diceResult)
                } else {
                    null
                }
            }

            val getOpponentCoins = data.getOpponentCoinsToCut(mainCoins, diceResult)
            if (getOpponentCoins.isNotEmpty())
                // When several moves cut an opponent, the coin furthest along the track is chosen.
                return getOpponentCoins.maxByOrNull { it.position }

            if (diceResult == BoardData.magicDiceNo) {
                val insideCoins = mainCoins.filter { it.position == 0 }
                if (insideCoins.size == 1) {
                    val attackCoin = getAttackCoin()
                    // With one coin still at home, a far-advanced attack coin (past 27) is
                    // preferred to releasing. With two at home the bar rises to 40. With three or
                    // four at home, one is always released.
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

            val getSaferCoins = data.getSaferCoins(mainCoins, diceResult)
            if (getSaferCoins.isNotEmpty())
                return getSaferCoins.maxByOrNull { it.position }

            val outsideCoins = data.coinsOutsideHouse(mainCoins).toMutableList()
            for (outsideCoin in outsideCoins) {
                if (data.canChaseOpponentCoin(outsideCoin, diceResult)) {
                    return outsideCoin
                }
            }

            // Most advanced coins are tried first in the loop below.
            outsideCoins.sortByDescending { it.position }

            for (outsideCoin in outsideCoins) {
                // On a 5, or on a 6 when 6 is the magic number, the most advanced outside coin
                // moves without the safety check.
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
        if (player.onlineStatus == OnlinePlayerStatus.Connecting) {
            // An opponent returning within the window cancels the pending drop.
            oppoReconnectRunnable?.run { oppoReconnectTimer.removeCallbacks(this) }
            player.onlineType = OnlinePlayerType.PlayerOpponent
            player.onlineStatus = OnlinePlayerStatus.Playing
        }
    }

    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null
    private fun initiatePlayerReconnectTimer(player: PlayerData) {
        // A player already marked Connecting keeps the original one-minute window instead of
        // restarting it.
        if (player.onlineStatus == OnlinePlayerStatus.Connecting) return
        else {
            if (hostPlayer == player.color) {
                Log.d("WHILOGS", "Switching host as player marked for reconnection")
                switchHost()
            }
            player.onlineStatus = OnlinePlayerStatus.Connecting

            // Only one reconnect runnable is kept. Starting a timer for a second player cancels
            // the first player's pending drop.
            oppoReconnectRunnable?.run { oppoReconnectTimer.removeCallbacks(this) }
            oppoReconnectRunnable = Runnable {
                if (player.onlineStatus == OnlinePlayerStatus.Connecting) {
                    Log.d("WHILOGS", "Dropping opponent player with status ${player.onlineStatus}")
                    screen?.playerReconnected(player,
                        player.totalLivesLeft
                    )
                    playerDropped(player)
                }
            }
            // The drop fires after 60000 ms (one minute). The runnable checks the status again, so
            // a player who rejoined in the meantime and is no longer Connecting is not dropped.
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
        // Final removal of a player: awards a point, marks them Disconnected, notifies the manager
        // and clears their turn if it was active.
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

        val switchToBotMatch = {
            selfDisconnectPusher()
            mode = Mode.Bots
        }

        val offlineMatch = {
            selfDisconnectPusher()
            askForOfflineMatch("Opponent Dropped",
                "All your opponents dropped from the match, do you want to continue with Android or exit the match?")
        }

        // Drops during the lounge are ignored.
        when (status) {
            Status.Started -> {
                if (player.onlineStatus.isParticipating()) {
                    if (player.onlineType.isBotPlayer) {
                        respondDisconnectionMessageForBot(player)
                        onDisconnectedTwice(player)
                        if (mode.isPublicMatch() && isHosting()) {
                            manager.publishMatchExitEvent(player.id)
                        }
                    } else {
                        // Captured before switchHost, so it reflects whether the dropped player
                        // was the host.
                        val isHost = hostPlayer == player.color
                        // Cancels any pending reconnect drop so the same player is not dropped
                        // twice.
                        oppoReconnectRunnable?.run {
                            oppoReconnectTimer.removeCallbacks(this)
                        }
                        if (isHost) {
                            Log.d("WHILOGS", "Switching host as player has dropped from the match")
                            switchHost()
                        }

                        if (mode.isPrivateMatch()) {
                            // Once two or fewer physical players remain, the match cannot continue
                            // online and offline play is offered.
                            if (totalPlayingPhysicalPlayers <= 2) {
                                offlineMatch()
                            } else {
                                onDisconnectedTwice(player)
                            }
                        } else if (mode.isPublicMatch()) {
                            // With lives left and no win yet, the player is kept in the match
                            // under Auto control rather than removed.
                            if (player.totalLivesLeft > 1 && player.onlineStatus != OnlinePlayerStatus.Won) {
                                // The device player takes over hosting the bots
                                if (data[devicePlayer].onlineStatus == OnlinePlayerStatus.Won && isHost && player.color == hostPlayer) {
                                    hostPlayer = devicePlayer
                                    data.players.forEach { d ->
                                        if (d.onlineStatus.isPlaying() && d.onlineType.isBotPlayer) {
                                            d.setOnlineStatus(true, true, d.onlineStatus)
                                        }
                                    }
                                }

                                player.onlineStatus = OnlinePlayerStatus.Auto

                                val remainingPlayers = data.players.count { it.onlineStatus.isPlaying() && it.onlineType.isPhysicalPlayer
                                        && it.onlineStatus != OnlinePlayerStatus.Auto
                                }
                                // When only one non-Auto physical player remains, the match
                                // continues as a bots match.
                                if (remainingPlayers == 1) {
                                    switchToBotMatch()
                                }

                                if (data.totalPlayersPlaying > 1) {
                                    // The host plays the Auto player's turn immediately, because
                                    // no other device will.
                                    if (isHosting() && cPlayer.isOnlinePlayerAuto)
                                        performAuto()
                                } else {
                                    offlineMatch()
                                }
                            } else {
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
                onDisconnectedTwice(player)
            }
            else -> Unit
        }
    }

    /**
     * Each self bot gets a chance in list order, weighted by how expressive it is. Returns null if
     * none is picked.
     */
    private fun getRandomBotSelfPlayer(): PlayerData? {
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
        // Candidates follow the turn order Green, Red, Blue, Yellow, starting after the current
        // host. If no other physical player is still playing, hostPlayer is left unchanged.
        val switchColors = when (hostPlayer) {
            CoinType.Green -> arrayOf(CoinType.Red, CoinType.Blue, CoinType.Yellow)
            CoinType.Red -> arrayOf(CoinType.Blue, CoinType.Yellow, CoinType.Green)
            CoinType.Blue -> arrayOf(CoinType.Yellow, CoinType.Green, CoinType.Red)
            CoinType.Yellow -> arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue)
        }

        for (type in switchColors) {
            val player = data[type]
            if (player.onlineStatus.isPlaying() && player.onlineType.isPhysicalPlayer) {
                hostPlayer = type
                data.players.forEach { d ->
                    if (d.onlineStatus.isPlaying() && d.onlineType.isBotPlayer) {
                        // isHosting() is read after hostPlayer is reassigned, so bots are flagged
                        // for the new host.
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
            // Cannot be dismissed, so the user must choose to continue offline or exit.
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
            // The mode is switched before the remaining players are converted, so later events are
            // handled as a bots match.
            isOffline = true
            mode = Mode.Bots
            selfDisconnectPusher()
            screen?.offline()

            // Every other player still playing becomes a device-controlled bot shown with the
            // Android avatar.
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
            data.players.filter { it.onlineStatus.isParticipating() }.forEach {
                // Participants are redrawn with 0 lives left, since reconnection no longer applies
                // offline.
                screen?.playerReconnected(
                    it,
                    0
                )
            }
        }
    }
}
