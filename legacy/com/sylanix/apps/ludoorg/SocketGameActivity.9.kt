package com.sylanix.apps.ludoorg

import android.os.CountDownTimer
import android.os.Handler
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager

class SocketGameActivity : GameActivity(), SocketListener {

    internal lateinit var match: Match
    internal var type: PublicMatchType = PublicMatchType.Type3

    private var loungePlayers = mutableListOf<LoungePlayer>()

    enum class Match {
        Offline, Public, Private, Bots;

        val isOffline: Boolean
            get() = this == Offline
        val isOnline: Boolean
            get() = !isOffline
        val isBots: Boolean
            get() = this == Bots
    }

    enum class PublicMatchType(val value: Int = 0) {
        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object {
            /**
             * Cached once so lookups do not copy the array on each call.
             */
            private val values = PublicMatchType.values()

            /**
             * Returns null for any value outside 0..3; callers must handle that.
             */
            fun of(value: Int): PublicMatchType? {
                for (type in values) {
                    if (type.value == value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    enum class Status {
        PlayersJoining,
        GameRunning,
        NetworkConnecting,
        MatchSyncing,
        GameOver;

        val isSyncing: Boolean
            get() = this == MatchSyncing
        val isLounge: Boolean
            get() = this == PlayersJoining
        val isReconnecting: Boolean
            get() = this == NetworkConnecting
        val isStarted: Boolean
            get() = this == GameRunning
        val isOver: Boolean
            get() = this == GameOver
    }

    private enum class CounterPhase {
        Phase1,
        Phase2,
        Phase3
    }

    /**
     * index must be valid in loungePlayers. The flag marks whether this lounge player is the local
     * user.
     */
    private fun updateGameDataSet(index: Int, color: CoinType) {
        val p = loungePlayers[index]
        val pData = data[color]
        p.setPlayerDataPlaying(pData, p.id == DOPlayer.mdbId)
        // Bot slots are set to Playing here, since no client reports their status.
        if (pData.onlineType.isBotPlayer) {
            pData.setOnlineStatus(true, isHosting(), OnlinePlayerStatus.Playing)
        }
    }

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

    /**
     * count is shown as seconds left, matching the initial 60-second text.
     */
    internal fun updateRejoinDialog(count: Int) {
        rejoinDialog.setMessage("Attempting to reconnect - $count secs")
    }

    private fun handleBotResponse(event: MatchEvent,
                                  pData: PlayerData? = null,
                                  diceResult: Int = 1,
                                  coin: CoinData? = null,
                                  retired: Boolean = false,
                                  randomBot: Boolean = false,
                                  allBots: Boolean = false) {
        runOnUiThread {
            // Only the hosting device answers for bots. On other devices every event is silently
            // dropped, so bot replies are never sent twice.
            if (isDeviceHostingOnlineMatch()) {
                when (event) {
                    MatchEvent.MatchStart -> {
                        handle(respondToMatchStart(data.randomBotSelfPlayer ?: return@runOnUiThread, match.isBots))
                    }
                    MatchEvent.PlayerWon, MatchEvent.GameOver, MatchEvent.PlayerAsyncEvent -> {
                        for (p in data.players.filter { x -> x.isOnlinePlayingSelfBot }) handle(respondToPlayer(p))
                    }
                    MatchEvent.Random -> {
                        // Events aimed at one player need that player to be a self bot playing
                        // online; otherwise nothing is sent.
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
                        // Skipped when there is no random bot or it is not a self bot playing
                        // online.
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
     * A null recipients list is left null. Otherwise only colours of players still playing online,
     * minus the sender, are kept; the list can end up empty.
     */
    private fun prepareRecipients(ms: Message) {
        ms.recipients?.run {
            val tempList = data.players.filter { x -> x.isPlayingOnline && x.color != ms.senderColor }.map { pd -> pd.color }
            ms.recipients = filter { cd -> tempList.contains(cd) }.toTypedArray()
        }
    }

    /**
     * Bot matches are marked refresh instead of publish; the two flags are always opposite.
     */
    private fun handlePublishStatus(ms: Message): Message {
        ms.publish = !match.isBots
        ms.refresh = match.isBots
        return ms
    }

    private fun handle(ms: Message?) {
        runOnUiThread {
            ms?.run {
                // Recipients are narrowed before any posting, so delayed sends use the filtered
                // list.
                prepareRecipients(ms)

                if (ms.action == Action.Chat) {
                    // Self bot chat message
                    ms.senderColor?.run {
                        val time = (
                            random(1000, 3000)
                        )
                        // Chat status is timed to end as the message lands: with a delay of 5000
                        // ms and a random time of 2000 ms it posts at 3000 ms. If the delay is
                        // shorter than the random time, it posts at once (0 ms) and is not clamped
                        // negative.
                        val diff = if (ms.delay >= time) ms.delay - time else 0L
                        handler.postDelayed({
                            execute(handlePublishStatus(
                                Message.chatStatus(this@SocketGameActivity.data[this], true)
                            ))
                        }, diff)
                    }
                }
                // Every message, chat or not, is posted after its own delay on the shared handler,
                // so expireThreads can cancel it before it runs.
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

    private fun informUserAndExit(title: String, message: String) {
        runOnUiThread {
            // No dialog is shown once the activity is finishing. Otherwise finish runs from the
            // dialog callback.
            if (!isFinishing) {
                showMessageDialog(this, title, message, app.theme, false) {
                    finish()
                }
            }
        }
    }

    internal var lounge: LoungeDialog? = null
    internal var manager: SocketManager? = null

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

    private fun expireThreads() {
        // Any exception ends the cleanup silently, and the steps after it are skipped.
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

    private fun cancelGame() {
        selfDisconnectSocket()
        stopCounter()
        dismissDialogs()
        expireThreads()
    }

    private lateinit var rejoinDialog: MessageDialog
    private lateinit var matchSyncDialog: MessageDialog

    private var oppoReconnectRunnable: Runnable? = null
    private lateinit var oppoReconnectTimer: Handler
    private lateinit var counter: CountDownTimer
}
