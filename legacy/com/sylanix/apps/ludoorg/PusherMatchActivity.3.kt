package com.sylanix.apps.ludoorg

import android.content.Intent
import android.util.Log
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import java.util.Collections
import org.json.JSONObject

class PusherMatchActivity : MatchActivity(), PusherListener {

    private lateinit var loungeDialog : LoungeDialog

    var status = Status.Lounge
    var isOffline = false

    /*region Variables*/
    // 1. Initialised in activity
    private lateinit var manager: PusherManager
    lateinit var mode: Mode
    var roomNo = 0

    var hasMovedToNextDevice = false

    private var lastAckSyncMessageId = 0
    var syncMessageId = 0

    /*region Lounge*/
    var totalPlayersRequired = 0
    lateinit var type: Type

    var loungePlayers = mutableListOf<LoungePlayer>()
    var botRawObjects = mutableListOf<JSONObject>()

    private var timedOut = false

    var publicMatchRoomExpiry = 0
    var publicMatchBot1TriggerTime = 0
    var publicMatchBot2TriggerTime = 0

    // Match
    var hostPlayer = CoinType.Green
    /*endregion*/

    override fun retireCoin(diceResult: Int, player: CoinType, coins: MutableList<CoinData>) {
        // Once the match is over, later retire callbacks are ignored, so no prompt, counter or
        // auto move starts after game over.
        if (this.status == Status.Over) {
            return
        }

        super.retireCoin(diceResult, player, coins)
            screen?.displayLog("$mode, ${if(isHosting)"Host" else "Guest"}, Retire Coin [${lastAckSyncMessageId}][${syncMessageId}]")
            screen?.playerReconnected(cPlayer, cPlayer.getTotalLivesLeft())

            // Each retire step bumps the sync id, which is later compared against the last
            // acknowledged id to keep devices in step.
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
                handler.postDelayed({
                    this.performAuto()
                }, 500)
            }else if (cPlayer.isOnlinePlayerSelf) {
                this.queueChatIfDialogShowing(this.data[this.devicePlayer], true, "YOUR TURN NOW!..")

                this.askSelfPlayerForCoinRetire(diceResult, player, coins)
            }else if (cPlayer.onlineType == OnlinePlayerType.BotSelf || (this.isHosting && cPlayer.onlineStatus == OnlinePlayerStatus.Auto)) {
                val autoPlayer = cPlayer
                handler.postDelayed({
                    // The player is captured and rechecked when the delay fires, because they may
                    // have won or dropped during the wait.
                    if (autoPlayer.onlineStatus.isPlaying) {
                        this.performAuto()
                    }
                }, randomLong(500, 1000))
            }else if (cPlayer.isOnlinePlayerOpponent) {
                // When it is the opponent's turn, their move comes from queued inbound messages,
                // not from this device.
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

        // While paused, the coin animation is skipped. The screen is flagged for refresh and the
        // move is completed directly.
        if (this.devicePaused) {
            this.refreshScreen = true

            handler.postDelayed({
                this.coinMoveCompleted(this.cPlayer, coin, positions)
            }, 500)
        }else {
            handler.postDelayed({
                if (retiredCoins != null) {
                    (this.screen as? Screen)?.retireCoins(retiredCoins)
                } else {
                    (this.screen as? Screen)?.moveCoin(this.data[player], coin, positions)
                }
            }, 100)
        }

        // Runs whether paused or not, after the 100 ms animation start and together with the
        // paused completion.
        handler.postDelayed({
            this.handlePlayerCoinMovement(this.data[player], coin)
        }, 500)
    }

    override fun gameEventAcknowledged() {
        super.gameEventAcknowledged()

        // An acknowledgement clears the timeout flag and stops the kick counter for this turn.
        this.timedOut = false
        this.stopCounter()
    }

    override fun playerWon(player: CoinType) {
        super.playerWon(player)

        if (player != this.devicePlayer) {
            this.updateOnlineChatMessage(this.data[player], false, "WON")
        }

        this.data[player].onlineStatus = OnlinePlayerStatus.Won
        this.screen?.playerWon(this.data[player])

        this.respondToPlayerForBot()


        // A host who has won hands hosting over so the public match keeps a host.
        if (this.mode.isPublicMatch && this.hostPlayer == player) {
            Log.d("WHILOGS", "Switching host as player has won")
            this.switchHost()
        }

        if (player == this.devicePlayer) {
            // The place passed is the number still playing plus one. It is counted after this
            // player is already marked Won.
            this.selfPlayerScored(this.data.getTotalPlayersPlaying() + 1)
        }

        val cp = this.data[player]
        if (cp.onlineType.isBotPlayer || cp.onlineStatus == OnlinePlayerStatus.Auto) {
            // Bots and auto players leave the room a while after winning
            handler.postDelayed({
                // Bots and auto players leave 2 to 10 seconds after winning.
                this.playerDropped(cp)
            }, randomLong(2000, 10000))
        }
    }

    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)
        this.stopCounter()

        // The status guard keeps the game over UI to one run. Stopping the counter, the delayed
        // disconnect and the bot drops still run on every call.
        if (this.status != Status.Over) {
            this.respondToPlayerForBot()
            this.status = Status.Over

            this.updateOnlineChatMessage(this.data[this.devicePlayer], true, "GAME OVER")

            this.data.players.forEach {
                if (it.name.isNotEmpty()) {
                    this.screen?.playerReconnected(it, it.getTotalLivesLeft())
                }
            }

            this.screen?.gameOver(isGameCompleted)
        }

        if (this.mode.isPublicMatch) {
            if (this.manager.connected) {
                handler.postDelayed({
                    // Checked again after the 60 second wait, since the connection may have closed
                    // in the meantime.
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
    enum class Mode {
        Private, Public, Bots;

        val isBotsMatch: Boolean get() { return this == Bots }
        val isPublicMatch: Boolean get() { return this == Public }
        val isPrivateMatch: Boolean get() { return this == Private }
    }

    enum class Status {
        Lounge, Started, Over;

        val isPlaying: Boolean get() { return this == Started }
    }

    enum class Type(val value: Int = 0) {
        Type0(0), Type1(1), Type2(2), Type3(3);

        companion object {
            /**
             * Cached because values() builds a new array on every call. of returns null for an
             * unknown int.
             */
            private val values = values()

            fun of(value: Int): Type? = values.firstOrNull { it.value == value }
        }
    }

    fun showLounge() {
        // The second argument is true for any room larger than two players.
        val loungeDialog = LoungeDialog(this, this.totalPlayersRequired != 2, app.theme_2)
        loungeDialog.setCancelable(false)
        loungeDialog.show()
        // Leaving the lounge closes the match
        loungeDialog.setDialog({
            loungeDialog.dismiss()
            this.finish()
        })

        when(this.mode) {
            Mode.Bots -> {
                loungeDialog.display("Connecting..", "Please wait, polling for online players..")
            }
            Mode.Public -> {
                loungeDialog.display("Connecting..", "Please wait, connecting to servers..")
            }
            Mode.Private -> {
                loungeDialog.display("Room No: $roomNo", "Please wait as we are connecting to the match room.")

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

        // Stored for joinRoom and roomJoined, so showLounge must run before them.
        this.loungeDialog = loungeDialog
    }

    private fun joinRoom(isFailOverAttempt: Boolean = false, isRejoining: Boolean = false) {
        val onResponse = { isCreator: Boolean ->
            this.manager.connect(this.roomNo, isCreator)
        }
        when(this.mode) {
            Mode.Bots -> {
                // Bots mode contacts no server. The join is simulated after a short random delay.
                this.kickCounter(70)
                handler.postDelayed({
                    this.roomJoined()
                }, randomLong(500, 2000))
            }
            Mode.Public -> {
                // Only the first attempt starts the counter, so a failover retry keeps the
                // original deadline.
                if (!isFailOverAttempt) {
                    // 40 to 49 seconds for two player rooms, 70 to 79 otherwise.
                    this.kickCounter(if (this.totalPlayersRequired == 2) random(40, 49) else random(70, 79))
                }
                // On failure, the failover URL is tried once. If that also fails, nothing more
                // happens and the counter is left to expire.
                HTTPManager.getJSON(this,this.getRoomerURL(isFailOverAttempt) + "?id="+DOPlayer.getObjectID(), { isSuccess, _, _, _ ->
                    if (isSuccess) {
                        // Public joins always connect as a non-creator.
                        onResponse(false)
                    } else if (!isFailOverAttempt) {
                        this.joinRoom(isFailOverAttempt = true)
                    }
                })
            }
            Mode.Private -> {
                var isNewRoom = false
                // A room number of 0 means no room yet. A six digit number is generated and this
                // device becomes the creator.
                if (this.roomNo == 0) {
                    this.roomNo = random(100000, 999999)
                    isNewRoom = true
                }

                this.loungeDialog.setTitle("Room No: $roomNo")
                if (isNewRoom) {
                    // The creator is alone in the new room, so it is added to the lounge at once.
                    this.loungeSelfPlayerJoined()
                    this.loungeDialog.setMessage("Share the room no $roomNo with your opponents to join the match.")
                } else {
                    this.loungeDialog.setMessage("Please wait as we are joining the room.")
                }

                onResponse.invoke(isNewRoom)
            }
        }
    }

    fun roomJoined() {
        // Other members get lounge indexes from 1 in channel order, and self is added separately.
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

                var playersIdle = this.loungePlayers.size
                if (this.totalPlayersRequired == 4) {
                    // Seconds the room has been open, assuming a 60 second room. For example, an
                    // expiry of 45 gives 15, which is compared with the bot trigger times.
                    val ex = 60 - this.publicMatchRoomExpiry

                    when(this.type) {
                        Type.Type3 -> {
                            // The second trigger is tested first, so when both times are reached
                            // the two bot branch wins.
                            if (ex >= this.publicMatchBot2TriggerTime) {
                                if (playersIdle == 1) {
                                    this.addNewBotToLounge()
                                    this.addNewBotToLounge()
                                } else if (playersIdle == 2) {
                                    this.addNewBotToLounge()
                                }
                            }else if (ex >= this.publicMatchBot1TriggerTime) {
                                // Both checks read the same unchanged count, so at most one bot is
                                // added here.
                                if (playersIdle == 1)
                                    this.addNewBotToLounge()
                                if (playersIdle == 2)
                                    this.addNewBotToLounge()
                            }
                        }
                        Type.Type2 -> {
                            // Three waiting in a four player room: one bot fills it at once,
                            // whatever the time.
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
                        Type.Type1 -> {
                            // Two waiting: two bots fill the room straight away, with no time
                            // check.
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

                // Recounted after bots were added. The match starts only when the lounge exactly
                // matches the required count.
                playersIdle = this.loungePlayers.size

                if (this.totalPlayersRequired == playersIdle) {
                    this.startPublicMatch()
                }
            }
            Mode.Private -> {
                // A missing channel counts as self only, so the lounge fills only once others are
                // present.
                val size = this.channel?.users?.size ?: 1
                if (size > 1) {
                    this.loungeDialog.setMessage("Waiting for the match to start.")

                    var index = 1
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
     * Adds one bot per call and reschedules itself every 2 to 8 seconds. Once no bots remain, it
     * picks the host and starts.
     */
    fun startBotsJoining(delay: Long) {
        handler.postDelayed({
            if (this.botRawObjects.isEmpty()) {
                // Shuffling sets a random seat order, and the host colour below depends on it.
                Collections.shuffle(this.loungePlayers)

                var hp = CoinType.Green

                when(this.loungePlayers.size) {
                    2 -> {
                        // With two seats, self in seat 0 is Green, otherwise Blue.
                        if (this.loungePlayers[0].id == DOPlayer.getObjectID()) {
                            hp = CoinType.Green
                        }else{
                            hp = CoinType.Blue
                        }
                    }
                    3, 4 -> {
                        var self = -1
                        run loop@{
                            this.loungePlayers.forEachIndexed { index, it ->
                                if (it.id == DOPlayer.getObjectID()) {
                                    self = index
                                    return@loop
                                }
                            }
                        }

                        // Seat 1 is Red, 2 is Blue and 3 is Yellow. Seat 0 or self not found gives
                        // Green.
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

                this.startMatch(hp, hp)
            }else {
                // Bots join first in, first out, each at the next free lounge index.
                this.loungePlayerJoined(this.loungePlayers.size, this.botRawObjects.removeAt(0), null)
                if (this.botRawObjects.isEmpty()) {
                    // Shown once, when the last bot has been taken.
                    this.loungeDialog.starting()
                }

                this.startBotsJoining(randomLong(2000, 8000))
            }
        }, delay)
    }
    /*endregion*/
}
