package com.sylanix.apps.ludoorg

import com.pusher.client.channel.User
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.PusherListener
import com.sylanix.apps.ludoorg.util.PusherManager
import org.json.JSONObject

class PusherMatchActivity() : MatchActivity(), PusherListener {

    enum class Status {Lounge, Started, Over; fun isPlaying() = this==Started}
    var status = Status.Lounge
    internal var loungePlayers = mutableListOf<LoungePlayer>()
    internal var hostPlayer = CoinType.Green

    internal var botRawObjects = mutableListOf<JSONObject>()

    private var count = 0
    private var counterKickedTime = 0L
    internal var counterNotUpdatingUI = false
    private var counting = false
    protected var isOffline = false

    enum class CounterPhase {Phase1, Phase2, Phase3}
    private var counterPhase = CounterPhase.Phase1

    private var targetCount = 0
    enum class Mode {Private, Public, Bots; fun isBotsMatch() = this == Bots; fun isPublicMatch() = this == Public; fun isPrivateMatch() = this == Private}
    lateinit var mode : Mode
    lateinit var type : Type
    private lateinit var manager: PusherManager
    private lateinit var loungeDialog: LoungeDialog

    internal var presetKickerTime  = 0

    internal val publicMatchBotRawObjects = mutableListOf<JSONObject>()
    internal var publicMatchBot1TriggerTime = 0
    internal var publicMatchBot2TriggerTime = 0
    internal var totalPlayersRequired  = 0
    internal var publicMatchShifts = 0
    internal var publicMatchRoomExpiry = 0

    private fun counted(count: Int) {
        if (isOffline || !counting)
            return
        this.count = count
        // Reaching the target ends the counter before any per-status handling runs on that tick.
        if (count >= targetCount) {
            counterFinished()
            return
        }

        when (status) {
            Status.Lounge -> {
                loungeDialog.setCounter(targetCount - count)
                if (!mode.isPublicMatch())
                    return
                when {
                    publicMatchBotRawObjects.isEmpty() -> {}
                    // The decrement runs only when bot templates exist, since the empty check
                    // comes first; each tick then takes one off the room expiry until it reaches
                    // zero.
                    --publicMatchRoomExpiry <= 0 -> {
                        val shiftToBots = {bots: Int ->
                            selfDisconnectPusher()
                            mode = Mode.Bots
                            botRawObjects.clear()
                            for (i in 0 until bots) {
                                // A null template is skipped, so fewer bots than requested may be
                                // added.
                                val botRawObject = getNewBotPlayer(publicMatchBotRawObjects)
                                if (botRawObject != null)
                                    botRawObjects.add(botRawObject)
                            }
                            startBotsJoining(random(1_000, 2_000))
                        }

                        if (totalPlayersRequired == 2)
                            shiftToBots(1)
                        else {
                            val humans = loungePlayers.fold(0) {humans, player -> if (player.isBot()) humans else humans + 1}
                            // With more than one human the room is filled with bots and played as
                            // a public match; with one human the device leaves the room and plays
                            // a bots match instead.
                            if (humans > 1) {
                                for (i in 0 until totalPlayersRequired-loungePlayers.size) {
                                    addNewBotToLounge()
                                }
                                startPublicMatch()
                            } else {
                                shiftToBots(totalPlayersRequired-loungePlayers.size)
                            }
                        }
                    }
                    // Two-player rooms get no bots before expiry; bots are added only once the
                    // room expires.
                    totalPlayersRequired == 2 -> {}
                    else -> {
                        // seconds elapsed since the room opened
                        val elapsed = 60 - publicMatchRoomExpiry
                        if (elapsed > publicMatchBot1TriggerTime && loungePlayers.size == 1) {
                            addNewBotToLounge()
                        }
                        // After the second trigger time the lounge is topped up to three players.
                        if (elapsed > publicMatchBot2TriggerTime) {
                            if (loungePlayers.size == 1) {
                                addNewBotToLounge()
                                addNewBotToLounge()
                            } else if (loungePlayers.size == 2)
                                addNewBotToLounge()
                        }
                    }
                }
            }

            Status.Started -> {
                if (counterNotUpdatingUI)
                    return
                // The clock shows 16 minus the count, so it reaches zero at 16 while the counter
                // keeps running to its target.
                screen?.clockTicked(16-count)
                when {
                    // Phase 2 begins after 16 counts and phase 3 at 26; each phase change happens
                    // once per kick.
                    count > 16 && counterPhase == CounterPhase.Phase1 -> {
                        counterPhase = CounterPhase.Phase2
                        counterPhased()
                    }
                    count >= 26 && counterPhase == CounterPhase.Phase2 -> {
                        counterPhase = CounterPhase.Phase3
                        counterPhased()
                    }
                }

            }
            else -> {}
        }
    }

    private fun publishMatchStartEvent(ignoreResponse: Boolean = false) {
        val p1 = if (loungePlayers.isNotEmpty()) loungePlayers[0].id  else data[CoinType.Green].id
        // With two lounge players the second one goes to the third slot and the second and fourth
        // are sent empty; for example, players A and B are sent as A, "", B, "".
        val p2 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 2) "" else loungePlayers[1].id)    else     data[CoinType.Red].id
        val p3 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 2) loungePlayers[1] else loungePlayers[2]).id else data[CoinType.Blue].id
        val p4 = if (loungePlayers.isNotEmpty()) (if (loungePlayers.size == 4) loungePlayers[3].id else "")  else     data[CoinType.Yellow].id
        loungeDialog.setTitle("Match Starting!..")
        manager.publishStartMatchEvent(loungePlayers.size, p1, p2, p3, p4) { json ->

            if (ignoreResponse)
                // When the match has already been started locally, the server response is not
                // used.
                return@publishStartMatchEvent

            if (json != null) {
                startMatch(CoinType.Green, CoinType.Green)
            } else {
                informUserAndClose("Server Problem", "Sorry, we are not able to connect to the game server. Please ensure proper network connection and try again.")
            }
        }
    }

    fun startPublicMatch() {
        stopCounter()
        handler.postDelayed({
            loungeDialog.setTitle("Starting")
            loungeDialog.setMessage("Starting the match as we have enough players in the room to play the match.")

            // Sorting by id makes the order depend only on ids, not on join order; the shifts then
            // rotate that order.
            loungePlayers.sortBy { it.id }

            repeat(publicMatchShifts) {shiftUp(loungePlayers)}

            val myPosition = loungePlayers.indexOfFirst { it.id == DOPlayer.objectID }
            // The host is the first non-bot player in the sorted and rotated order.
            val hostPosition = loungePlayers.indexOfFirst { it.isBot().not() }

            // Two-player matches use Green and Blue only: position 0 is Green, any other is Blue.
            val devicePlayer = if (loungePlayers.size == 2)
                if (myPosition == 0) CoinType.Green else CoinType.Blue
            else
                CoinType.grbyOf(myPosition) ?: CoinType.Green
            val hostPlayer = if (loungePlayers.size == 2)
                if (hostPosition == 0) CoinType.Green else CoinType.Blue
            else
                CoinType.grbyOf(hostPosition) ?: CoinType.Green

            startMatch(devicePlayer, hostPlayer)
            if (isHosting()) {
                if (manager.connected) {
                    publishMatchStartEvent(true)
                }
            }
        }, 2_000)
    }

    //To be called only for start of the match
    private fun startMatch(devicePlayer : CoinType, hostPlayer : CoinType) {

        // Keeps a second start request from resetting a match that is already running.
        if (status == Status.Started)
            return

        setDevicePlayer(devicePlayer)
        this.hostPlayer = hostPlayer
        updateGameData()

        stopCounter()
        dismissDialogs()

        status = Status.Started
        kickCounter(30)
        data.players.forEach {
            // Players who are not playing get zero lives; the remaining setup steps are skipped
            // for them.
            if (!it.onlineStatus.isPlaying()) {
                it.totalLivesLeft = 0
                return@forEach
            }
            if (it.onlineType.isBotPlayer())
                it.setBotBehavior()

            if (devicePlayer == it.color)
                it.name = "You"

            it.totalLivesLeft = 5
        }

        screen?.startGame(data[devicePlayer], random(1,6))
        data.startMatch()

        (0..3).forEach {
            urls[it] = getAvatarURL(data[CoinType.of(it)!!])
        }

        (4..7).forEach {
            urls[it] = getFlagURL(data[CoinType.of(it-4)!!])
        }
        startLoadingNextImage()

        //Preparing notifications for the bot players
        data.players.filter { it.onlineType.isBotPlayer() }.forEach {
            app.addNotificationOpponentPlayer(getNotificationPlayer(it))
        }
        prepareChatDialog(true,
            {publishChatStatus(data[devicePlayer], true)},
            {text, opponents ->  publishChatMessage(data[devicePlayer], opponents, "${DOPlayer.playerName}: ${chatShorten(text)}")})
        setChatDialogDismissListener { publishChatStatus(data[devicePlayer], false) }

        respondToMatchStartForBot()

        screen?.displayLog(if (isHosting()) "Host" else "Guest")
    }

    fun addNewBotToLounge() {
        val newBotPlayer = getNewBotPlayer(publicMatchBotRawObjects) ?: return
        // The current lounge size is used as the slot, so the bot takes the next free slot.
        loungePlayerJoined(loungePlayers.size, newBotPlayer)
    }

    internal fun loungeSelfPlayerJoined() {
        val selfPlayerObject = LoungePlayer(false)
        selfPlayerObject.setSelfDOPlayer()
        loungePlayers.add(selfPlayerObject)
        loungeDialog.playerJoined(0, selfPlayerObject)
    }

    private fun loungePlayerJoined(colorValue: Int, opponentPlayer: JSONObject? = null, user: User? = null) {
        // Only slots 0 to 3 exist; higher slots are ignored.
        if (colorValue >= 4)
            return
        opponentPlayer?.let {
            val object1 = LoungePlayer(true)
            object1.setObject(it)
            loungePlayers.add(object1)
            loungeDialog.playerJoined(colorValue, object1)
        }

        user?.let {
            val object1 = LoungePlayer(false)
            object1.setUserInfo(it.id, it.info)
            loungePlayers.add(object1)
            loungeDialog.playerJoined(colorValue, object1)
        }
    }

    internal fun loungePlayerDropped(player: LoungePlayer) {
        loungePlayers.remove(player)
        loungeDialog.dropAllOpponents()
        // The self player keeps slot 0, so the other players are renumbered from 1.
        loungePlayers.filter { it.id != DOPlayer.objectID }.forEachIndexed {index, loungePlayer -> loungeDialog.playerJoined(index+1, loungePlayer)}
    }

    internal fun kickCounter(target : Int) {
        targetCount = target
        // Backdates the start by the preset seconds so the counter resumes part-way; a preset of 5
        // makes it behave as if kicked 5 seconds ago. The preset is then cleared so it applies
        // once.
        counterKickedTime = System.currentTimeMillis() - (presetKickerTime * 1_000)
        presetKickerTime = 0
        counting = true
        counterPhase = CounterPhase.Phase1
    }
}
