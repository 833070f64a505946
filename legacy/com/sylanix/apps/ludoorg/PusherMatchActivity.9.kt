package com.sylanix.apps.ludoorg

import android.os.CountDownTimer
import android.os.Handler
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import org.json.JSONObject

class PusherMatchActivity : MatchActivity(), PusherListener {

    enum class PusherStatus {
        Connected, Connecting, Buffer, Disconnected;

        val isReconnecting: Boolean
            get() = this == Connecting || this == Buffer
    }

    enum class Type(val value: Int = 0) {
        Type0(0), Type1(1), Type2(2), Type3(3);

        companion object {
            /**
             * Returns null for values outside 0–3.
             */
            fun of(value: Int) : Type? { return values().firstOrNull { it.value == value } }
        }
    }

    enum class Mode {
        Private, Public, Bots;

        val isPublicMatch: Boolean get() = this == Public
        val isPrivateMatch: Boolean get() = this == Private
        val isBotsMatch: Boolean get() = this == Bots
    }

    enum class Status {
        Lounge, Started, Over;

        fun isPlaying() : Boolean { return this == Started }
    }

    enum class CounterPhase { Phase1, Phase2, Phase3 }

    lateinit var type: Type
    lateinit var manager: PusherManager
    var status = Status.Lounge
    var isSelfInitiatedDisconnection = false

    var totalPlayersRequired = 0

    private var oppoCountryId = 0
    private var isTopPlayerMatch = false
    private var isNewPlayerMatch = false
    var oppoObjectId: String? = null
    var loungePlayers = mutableListOf<LoungePlayer>()

    // Seats each lounge player on a coin colour, depending on how many are in the lounge
    private fun updateGameData() {

        val players = loungePlayers

        if (players.size == 0) return

        fun updatePlayer(posIndex: Int, coinType: CoinType) {
            val loungePlayer = players[posIndex]
            val playerData = data.get(coinType)
            // The second argument is true only for the entry whose id matches the device player's
            // object id.
            loungePlayer.setPlayerDataPlaying(playerData, (loungePlayer.id == DOPlayer.objectID))

            if (playerData.onlineType.isBotPlayer) {
                playerData.setOnlineStatus(true, isHosting(), OnlinePlayerStatus.Playing)
            }
        }

        updatePlayer(0, CoinType.Green)

        // Only lobby sizes 2, 3 and 4 seat more than one player. Any other size seats just the
        // first player on Green.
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

        // Emptying the list means a second call returns early at the size check until the lounge
        // is refilled.
        players.clear()
    }

    private fun getNewBotPlayer(newPlayers: List<JSONObject>) : JSONObject? {

        for (bot in newPlayers) {
            // Returns the first candidate whose "_id" is not already in the lounge. getString
            // throws if "_id" is absent.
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
        // Counts opponents only. For example, 4 required players sends 3.
        body.put("oppoCount", totalPlayersRequired-1)

        // Only the first matching branch is applied, so top-player takes precedence over
        // new-player, then country, then a specific opponent.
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
            // oppoCountryId starts at 0, so this branch is taken unless it has been set below
            // zero.
            oppoCountryId > -1 -> {
                body.put("country", oppoCountryId)
                body.put("totalWins", -1)
                body.put("winsAbove", -1)
                body.put("type", 3)
            }
            oppoObjectId.isNullOrBlank().not() -> {
                // This overwrites the device player's id put earlier under the same key.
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

        // Any count other than 2 uses the four-player endpoints.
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
        // Set before disconnecting so that anything triggered by the disconnect already sees it as
        // self-initiated.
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
            dismissDialogs()
            turnOffTimerAndDisconnect()
            status = Status.Over
            handleUserExit()
        })
    }

    internal fun dismissDialogs() {

        runOnUiThread(Runnable {
            if (!isFinishing) {
                if (loungeDialog.isShowing) loungeDialog.dismiss()
                if (rejoinDialog.isShowing) rejoinDialog.dismiss()
                askRetireCoinsDialog?.let { if (it.isShowing) it.dismiss() }
            }
        })
    }

    private lateinit var counter: CountDownTimer

    private lateinit var oppoReconnectTimer: Handler
    private var oppoReconnectRunnable: Runnable? = null

    private fun expireThreads() {
        // If oppoReconnectTimer or counter is uninitialized, the exception is swallowed and the
        // remaining cleanup steps are skipped.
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
