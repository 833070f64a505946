/*
 * Runs a Bluetooth ludo match in which the host device always plays Green, and guests send only to
 * the host, which relays guest messages to the other guests. Messages are '~'-separated strings
 * whose first field is a code. Negative codes are handshake codes: -1 assigns a color, -3 carries
 * a guest profile and -2 reports a drop. Codes 0 to 2 are synced turn steps, and 3 to 6 are chat,
 * chat status, emoticon and emoji. A guest goes through three stages: its first incoming message
 * gives its color, its second is the serialized match data, and later ones are game messages. Turn
 * steps are ordered by syncMessageId: each local step raises it, and incoming steps wait in
 * syncMessageQueue until their id matches.
 */
package com.sylanix.apps.ludoorg

import android.os.Bundle
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ArrayAdapter
import com.sylanix.apps.ludoorg.data.BluetoothMatchData
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogPickerBinding
import com.sylanix.apps.ludoorg.dialog.BluetoothAcceptDialog
import com.sylanix.apps.ludoorg.dialog.BluetoothConnectDialog
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.PickerDialog
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.BluetoothManager
import kotlin.jvm.internal.Ref

class BluetoothGameActivity : GameActivity(true) {

    /**
     * Rules and players shared with guests. The host fills it in prepareMatchDataForBluetooth, and
     * a guest replaces it with the object it deserializes from its second incoming message.
     */
    private var matchData = BluetoothMatchData()

    /**
     * Guest handshake stages. The first incoming message sets this flag, the second sets
     * hasThisGuestReceivedGameData, and only after both is incoming data passed to executeData.
     */
    private var hasThisGuestAssignedColor = false
    private var hasThisGuestReceivedGameData = false
    lateinit var connectDialog: BluetoothConnectDialog
    private lateinit var acceptDialog: BluetoothAcceptDialog
    /**
     * Set when the player chooses Continue after a drop. retireCoin then decides retirements
     * locally instead of waiting for another device.
     */
    var isOfflineNow = false
    /**
     * Set at the end of startMatch. gameOver and the Exit choice of the offline dialog touch the
     * game screen only once it is true.
     */
    private var hasMatchStarted = false
    private var hosting = false
    lateinit var manager: BluetoothManager
    /**
     * Host only: the number of seats given to hostMatch, the host's own seat included.
     */
    private var totalPlayers = 0
    /**
     * Host only: the count of -3 profile messages received so far. With 4 seats, the match starts
     * at the third profile, since 3 + 1 == 4.
     */
    private var totalPlayersSendProfile = 0

    /**
     * Id of the current synced step. It starts at -1, so the first rollDice, chooseCoin or
     * retireCoin raises it to 0. That matches the first id a sender publishes when both devices
     * count the same steps.
     */
    var syncMessageId = -1
    /**
     * Synced step messages keyed by the id in their third field. A message that arrives before
     * this device reaches its step waits here, and a second message with the same id replaces the
     * first.
     */
    private val syncMessageQueue = mutableMapOf<Int, String>()
    var cannotEnterPopupShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BoardData.resetForBluetoothMatches()
        sendFirebaseCustomEvent("match_type", "Bluetooth")

        // The handler is bound to the main looper, so messageReceived and everything it calls run
        // on the UI thread.
        manager = BluetoothManager(this, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                messageReceived(msg)
            }
        }, BluetoothAdapter.getDefaultAdapter(), selfDeviceName())

        // BT_MODE 0, 1 and 2 host a match for 2, 3 and 4 players, and 3 joins a match as a guest.
        when (intent.getIntExtra("BT_MODE", -1)) {
            0 -> {
                hostMatch(2)
            }
            1 -> {
                hostMatch(3)
            }
            2 -> {
                hostMatch(4)
            }
            3 -> {
                joinMatch()
            }
        }

        // Any mode other than 3 marks this device as the host.
        hosting = !(intent.getIntExtra("BT_MODE", -1) == 3)
        app.setBluethoothPlayed()
    }

    override fun exitActivity() {
        try {
            // Cancels delayed steps still waiting on the handler, so none of them run after the
            // activity exits. A failure here does not stop the exit.
            for (r in runnables) {
                handler.removeCallbacks(r)
            }
        } catch (ignored: Exception) {

        }
        super.exitActivity()
    }

    /**
     * This device's Bluetooth name, which the other players see; reading it may be refused.
     */
    @SuppressLint("MissingPermission")
    private fun selfDeviceName(): String = try {
        BluetoothAdapter.getDefaultAdapter()?.name ?: ""
    } catch (e: SecurityException) {
        ""
    }

    private fun hostMatch(players: Int) {
        totalPlayers = players
        // The host always takes Green, which is why Green stands for the host in the relay and
        // drop handling below.
        devicePlayer = CoinType.Green

        val selfDeviceName = manager.deviceName
        val playerData = this.data.get(devicePlayer!!)
        // The host's own slot is cleared and filled from the local profile before any guest joins.
        playerData.reset()
        setSelfDOPlayerData(playerData)
        playerData.type = PlayerType.Player
        playerData.status = PlayerStatus.Self

        if (!isFinishing) {
            val dialog = BluetoothAcceptDialog(this, selfDeviceName, players, app!!.theme_2)
            dialog.show()
            dialog.setDialog(HostMatchCancelAction(dialog, this))
            acceptDialog = dialog
        }

        // Passes the full seat count, the host included.
        manager.accept(players)
    }

    private fun joinMatch() {
        val selfDeviceName = manager.deviceName
        val pairedDevices = app!!.pairedDevices

        // Joining needs a device paired beforehand. With none, only a notice is shown and no
        // connection is tried.
        if (pairedDevices.isEmpty()) {
            showMessageDialog(
                "Bluetooth Pairing",
                "Please ensure, you already paired" + "your device with your opponent device in bluetooth.",
                app!!.theme_2
            )
        } else {
            // Picker entries are the paired devices' names in the same order as pairedDevices, and
            // JoinDeviceAction receives both.
            val hostKeys = ArrayAdapter<String>(this, R.layout.view_spinner_choice)

            for (bd in pairedDevices) {
                hostKeys.add(bd.name)
            }

            if (!isFinishing) {
                val pickerDialog = PickerDialog(this, DialogPickerBinding.inflate(layoutInflater), app!!.theme_2)
                pickerDialog.setCancelable(false)
                pickerDialog.show()
                pickerDialog.setDialog(
                    "Select Host Device",
                    hostKeys,
                    NoOpAction,
                    JoinDeviceAction(hostKeys, pairedDevices, this, selfDeviceName)
                )
            }
        }
    }

    private fun allGuestsHaveJoined() {
        runOnUiThread(AllGuestsJoinedRunnable(this))
    }

    private fun messageReceived(msg: Message) {
        when (msg.what) {
            // A device connected. The host takes the seat color from the accept dialog, records
            // the guest as an opponent, and sends '-1~color' to that guest only. A guest only
            // updates its connect dialog.
            BluetoothManager.ConnectSuccess -> {
                val name = msg.data.getString("NAME") ?: ""
                if (hosting) {
                    val (type, _) = acceptDialog.playerJoined(name)

                    val playerData = this.data.get(type)
                    if (playerData != null) {
                        playerData.setData(type.name, name, PlayerType.Player, PlayerStatus.Opponent)
                        manager.sendStringToAGuest("-1~" + type.value, type)
                    }
                } else {
                    connectDialog.sessionJoined(name)
                }
            }
            BluetoothManager.AllGuestsAccepted -> {

            }
            BluetoothManager.DataReceived -> {
                dataReceived(msg.obj as ByteArray, msg.arg1)
            }
            // On the host, the THREAD value is the color whose link failed. Green is the host's
            // own side, so the session ends; any other color is dropped, and a '-2~color' notice
            // goes out to the guests. A guest has only its link to the host, so any failure ends
            // its session.
            BluetoothManager.DataFailed -> {
                if (hosting) {
                    val type = CoinType.of(msg.data.getInt("THREAD"))
                    if (type != null) {
                        if (type == CoinType.Green) {
                            selfPlayerDisconnected()
                            manager.exit()
                        } else {
                            opponentPlayerDisconnected(type)
                            manager.sendStringToAllGuests("-2~" + type.value, type)
                        }
                    }
                } else {
                    selfPlayerDisconnected()
                    manager.exit()
                }
            }
            BluetoothManager.ConnectFailed -> {
                closeDialogs()
                if (!isFinishing) {
                    showMessageDialog(
                        "Bluetooth Failed",
                        "Please ensure you are already paired with your opponent" +
                                " devices and you have opened the game & waiting to connect in" +
                                " all the opponent devices!..",
                        app!!.theme_2
                    )
                }
            }
        }
    }

    /**
     * The host handles profiles, drop notices, chats and emojis itself and passes every other code
     * to executeData. It relays those messages onward when they came from a guest.
     */
    private fun dataReceived(readBuffer: ByteArray, bufferLength: Int) {
        if (hosting) {
            val messageIn = String(readBuffer, 0, bufferLength)
            val array_messageIn = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val code = Integer.parseInt(array_messageIn[0])

            when (code) {
                -3 -> {
                    // Guest profile '-3~color~name~avatar'. The name and avatar are unescaped,
                    // undoing escapeField on the guest; a missing avatar field leaves the URL
                    // empty.
                    totalPlayersSendProfile++
                    val type = CoinType.of(Integer.parseInt(array_messageIn[1]))
                    if (type != null) {
                        val playerData = data.get(type)
                        playerData.name = array_messageIn[2].unescapeField()
                        playerData.avatarURL = if (array_messageIn.size == 4) array_messageIn[3].unescapeField() else ""
                    }

                    // The count also rises when the color is unknown. The host fills one seat, so
                    // all guests have sent profiles once count + 1 reaches totalPlayers.
                    if (totalPlayersSendProfile + 1 == totalPlayers) {
                        allGuestsHaveJoined()
                    }
                }
                -2 -> {
                    // A drop notice sent by a guest. Green is the host itself, so it is not
                    // treated as a dropped opponent here.
                    val type = CoinType.of(Integer.parseInt(array_messageIn[1]))
                    if (type != null) {
                        if (type != CoinType.Green) {
                            opponentPlayerDisconnected(type)
                        }
                    }
                }
                3 -> {
                    // Chat 'code~sender~recipients~text', where recipients is the recipients'
                    // color values written one after another. The text is taken with limit 4 so
                    // any '~' inside it stays: '3~s~r~a~b' gives the text 'a~b'.
                    val chatMessage = {
                        val sender = CoinType.of(Integer.parseInt(array_messageIn[1]))
                        if (sender != null) {
                            val playerData = data.get(sender)
                            val chatText = messageIn.split("~", limit = 4)[3]

                            clearChatStatus(sender)
                            // The chat is shown on the host only if Green is among the recipients.
                            // Each listed guest gets its own copy, naming only itself as
                            // recipient.
                            if (array_messageIn[2].contains(CoinType.Green.value.toString())) {
                                updateOnlineChatMessage(playerData, false, chatText)
                            }
                            // relayed as sender~recipient~text, the same layout the host sends its own chats in
                            if (array_messageIn[2].contains(CoinType.Red.value.toString())) {
                                manager.sendStringToAGuest("3~" + sender.value + "~" + CoinType.Red.value + "~"
                                        + chatText, CoinType.Red)
                            }
                            if (array_messageIn[2].contains(CoinType.Blue.value.toString())) {
                                manager.sendStringToAGuest("3~" + sender.value + "~" + CoinType.Blue.value + "~"
                                        + chatText, CoinType.Blue)
                            }
                            if (array_messageIn[2].contains(CoinType.Yellow.value.toString())) {
                                manager.sendStringToAGuest("3~" + sender.value + "~" + CoinType.Yellow.value + "~"
                                        + chatText, CoinType.Yellow)
                            }
                        }
                    }

                    chatMessage()
                }
                // Emoji 'code~sender~recipients~emoji'. It is shown on the host when Green is
                // listed, and the unchanged message is forwarded to each listed guest.
                6 -> {
                    val receivePlayer = {
                        val sender = CoinType.of(Integer.parseInt(array_messageIn[1]))
                        if (sender != null) {
                            val playerData = data.get(sender)
                            if (array_messageIn[2].contains(CoinType.Green.value.toString())) {
                                val emoji = Emoji.of(Integer.parseInt(array_messageIn[3]))
                                if (emoji != null) {
                                    showEmojiInScreen(emoji, playerData, listOf(data.get(devicePlayer!!)))
                                }
                            }
                            if (array_messageIn[2].contains(CoinType.Red.value.toString())) {
                                manager.sendStringToAGuest(messageIn, CoinType.Red)
                            }
                            if (array_messageIn[2].contains(CoinType.Blue.value.toString())) {
                                manager.sendStringToAGuest(messageIn, CoinType.Blue)
                            }
                            if (array_messageIn[2].contains(CoinType.Yellow.value.toString())) {
                                manager.sendStringToAGuest(messageIn, CoinType.Yellow)
                            }
                        }
                    }

                    receivePlayer()
                }
                else -> {
                    // Turn steps, chat status and emoticons are applied here. They are then sent
                    // on to the guests with the sender's color, unless the host sent them itself.
                    val type = executeData(messageIn)
                    if (type != null) {
                        if (!(type == CoinType.Green)) {
                            manager.sendStringToAllGuests(messageIn, type)
                        }
                    }
                }
            }
        } else {
            if (hasThisGuestAssignedColor) {
                if (hasThisGuestReceivedGameData) {
                    executeData(String(readBuffer, 0, bufferLength))
                } else {
                    hasThisGuestReceivedGameData = true
                    // The second message is the match data. Statuses are then set from this
                    // guest's own view, because the host wrote Green as Self and the other colors
                    // as Opponent.
                    matchData = BluetoothMatchData.deserialize(String(readBuffer, 0, bufferLength))
                    setMatchDataForBluetooth()

                    data.get(CoinType.Green).status = PlayerStatus.Opponent
                    data.get(devicePlayer!!).status = PlayerStatus.Self

                    startMatch()
                }
            } else {
                // The first message is taken as the '-1~color' assignment, with the color in the
                // second field.
                hasThisGuestAssignedColor = true
                val array_messageIn = String(readBuffer, 0, bufferLength).split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = CoinType.of(Integer.parseInt(array_messageIn[1]))
                if (type != null) {
                    devicePlayer = type
                    // The profile reply is sent only while the connect dialog is still showing. It
                    // uses the player name, or the device name when that is empty, and an empty
                    // URL when there is no avatar.
                    if (connectDialog.isShowing) {
                        connectDialog.colorHasAssigned(devicePlayer!!)

                        val name = if (DOPlayer.playerName.isEmpty()) {
                            manager.deviceName
                        } else {
                            DOPlayer.playerName
                        }

                        val image = DOPlayer.getAvatarImageURI(true)
                        val downloadURL = image ?: ""

                        // Name and URL are escaped so that a '~' inside them does not split the
                        // message on the host.
                        publishString("-3~" + devicePlayer!!.value + "~" + name.escapeField() +"~" + downloadURL.escapeField())
                    }
                }
            }
        }
    }

    @Suppress("ComplexMethod", "LongMethod")
    private fun executeData(messageIn: String): CoinType? {
        // Applies one message and returns its sender's color. It returns null when the color field
        // names no color, so the host then relays nothing.
        val array_messageIn = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val type = CoinType.of(Integer.parseInt(array_messageIn[1]))
        if (type != null) {
            when (Integer.parseInt(array_messageIn[0])) {
                -2 -> opponentPlayerDisconnected(type)
                // On the host, chats are already handled in dataReceived. A guest shows the text
                // only when the message has a text field.
                3 -> {
                    if (!hosting) {
                        clearChatStatus(type)
                        if (array_messageIn.size > 3) {
                            updateOnlineChatMessage(data.get(type), false, messageIn.split("~", limit = 4)[3])
                        }
                    }
                }
                4 -> {
                    val playerData = data.get(type)
                    val status = java.lang.Boolean.parseBoolean(array_messageIn[2])
                    screen?.updateChatStatus(playerData, status)
                    updateChatStatus(playerData, status)
                }
                5 -> {
                    val emoticon = Emoticon.of(Integer.parseInt(array_messageIn[2]))
                    if (emoticon != null) {
                        screen?.setEmoticon(data.get(type), emoticon)
                    }
                }
                6 -> {
                    val emoji = Emoji.of(Integer.parseInt(array_messageIn[3]))
                    if (emoji != null) {
                        showEmojiInScreen(emoji, data.get(type), listOf(data.get(devicePlayer!!)))
                    }
                }
                // Turn steps are not run directly: each is stored under its sync id and runs only
                // when that id is the current one.
                0, 1, 2 -> {
                    syncMessageQueue[Integer.parseInt(array_messageIn[2])] = messageIn
                    executeSyncQueue()
                }
            }
            return type
        }
        return null
    }

    /**
     * The host sends to every guest, and a guest sends to the host. For codes other than -3, -2, 3
     * and 6, the host's dataReceived relays the message on to the other guests.
     */
    internal fun publishString(message: String) {
        if (hosting) manager.sendStringToAllGuests(message, devicePlayer) else manager.sendStringToHost(message)
    }

    /**
     * Runs the queued step whose id equals syncMessageId, if there is one. With none queued it
     * does nothing, and each incoming step calls it again.
     */
    internal fun executeSyncQueue() {
        val messageIn = syncMessageQueue.remove(syncMessageId)

        if (messageIn != null) {
            val array_messageIn = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            when (Integer.parseInt(array_messageIn[0])) {
                0 -> {
                    // Roll points were multiplied by the sender's ratios and are divided by this
                    // device's own: 270 sent, with a local widthRatio of 0.25, becomes 1080. While
                    // paused, the animation is skipped, refreshScreen is set and the roll
                    // completes at once.
                    if (!devicePaused) {
                        screen?.hideCoinIndicators()
                        screen?.rollDice(Integer.parseInt(array_messageIn[3]),
                                array_messageIn[4].toFloat() / widthRatio,
                                array_messageIn[5].toFloat() / heightRatio,
                                array_messageIn[6].toFloat() / widthRatio,
                                array_messageIn[7].toFloat() / heightRatio)
                    } else {
                        refreshScreen = true
                        diceRollCompleted(
                            cPlayer!!, Integer.parseInt(array_messageIn[3]),
                            cPlayer!!.color == devicePlayer, 0f, 0f, 0f, 0f
                        )
                    }
                }
                1 -> {
                    screen?.hideCoinIndicators()
                    // Field 3 is passed to coinChosen together with the current dice result.
                    data.coinChosen(Integer.parseInt(array_messageIn[3]), diceResult!!)
                }
                2 -> {
                    screen?.hideCoinIndicators()
                    // A retire decision is applied only when coin choices exist for this step.
                    if (coinChoices != null) {
                        data.coinRetired(java.lang.Boolean.parseBoolean(array_messageIn[3]),
                                diceResult!!, coinChoices!!)
                    }
                }
            }
        }
    }

    /**
     * Emojis need downloaded files. Without them the player is asked to download them instead.
     */
    private fun showEmojiInScreen(emoji: Emoji, player: PlayerData, opponents: List<PlayerData>) {
        runOnUiThread {
            if (BoardData.emojiFilesExist) {
                screen?.showEmoji(emoji, player, opponents)
            } else {
                askToDownloadEmojis()
            }
        }
    }

    /**
     * Each role creates only its own dialog, so only that one is dismissed.
     */
    private fun closeDialogs() {
        if (hosting) {
            acceptDialog.dismiss()
        } else {
            connectDialog.dismiss()
        }
    }

    /**
     * Runs on both sides. The host then sends the serialized match data, which becomes each
     * guest's second incoming message.
     */
    internal fun startMatch() {
        closeDialogs()

        if (hosting) {
            prepareMatchDataForBluetooth()
            manager.sendStringToAllGuests(matchData.serialize(), devicePlayer!!)
        }

        // Opening the chat dialog publishes '4~color~true', and dismissing it publishes
        // '4~color~false'. Other devices show this as the player's chat status.
        prepareChatDialog(true, {
            this.publishString("4~" + devicePlayer!!.value + "~true")
        }) { chatText, selectedOpponents ->
            val playerData = data.get(devicePlayer!!)
            val chatMessage = playerData.name + ": " + chatShorten(chatText)

            // The host reaches each guest directly, with one message per selected color. A guest
            // sends one message to the host listing all recipient colors, which the host splits.
            if (hosting) {
                for (co in selectedOpponents) {
                    manager.sendStringToAGuest("3~" + playerData.color.value + "~"
                            + co.value + "~" + chatMessage, co)
                }
            } else {
                val chatGuestNames = selectedOpponents.joinToString("", transform = OpponentColorName)
                manager.sendStringToHost("3~" + playerData.color.value + "~" + chatGuestNames + "~" + chatMessage)
            }
        }
        setChatDialogDismissListener { publishString("4~" + devicePlayer!!.value + "~false") }

        screen?.startGame(data.get(devicePlayer!!), random(1, 6))
        data.startMatch()

        hasMatchStarted = true

        // Avatar URLs go in the order Yellow, Green, Red, Blue.
        urls[0] = matchData.yellowPlayerAvatarURL
        urls[1] = matchData.greenPlayerAvatarURL
        urls[2] = matchData.redPlayerAvatarURL
        urls[3] = matchData.bluePlayerAvatarURL

        startLoadingNextImage()

        if (BoardData.starCellsEnabled) {
            screen?.starCellsEnabled()
        }
    }

    /**
     * Guest side: copies the rules, the first turn and each player's name, type, status and avatar
     * from the received match data.
     */
    private fun setMatchDataForBluetooth() {
        val setPlayer = MatchDataSetter

        BoardData.magicDiceNo = matchData.magicDiceNo
        BoardData.starCellsEnabled = matchData.starCellsEnabled
        BoardData.areBarriersBeingAllowed = matchData.areBarriersBeingAllowed
        BoardData.canEnterHouseWithoutCutting = matchData.canEnterHouseWithoutCutting

        data.whoIsTurn = matchData.whosTurn

        setPlayer(data.get(CoinType.Green), matchData.greenPlayerName,
            matchData.greenPlayerType, matchData.greenPlayerStatus,
            matchData.greenPlayerAvatarURL)

        setPlayer(data.get(CoinType.Red), matchData.redPlayerName,
            matchData.redPlayerType, matchData.redPlayerStatus,
            matchData.redPlayerAvatarURL)

        setPlayer(data.get(CoinType.Blue), matchData.bluePlayerName,
            matchData.bluePlayerType, matchData.bluePlayerStatus,
            matchData.bluePlayerAvatarURL)

        setPlayer(data.get(CoinType.Yellow), matchData.yellowPlayerName,
            matchData.yellowPlayerType, matchData.yellowPlayerStatus,
            matchData.yellowPlayerAvatarURL)
    }

    /**
     * Host side: the first turn always goes to Green, the host. Green's avatar comes from
     * getAvatarURL, while the others use the URLs their -3 profiles carried.
     */
    private fun prepareMatchDataForBluetooth() {
        matchData.magicDiceNo = BoardData.magicDiceNo
        matchData.starCellsEnabled = BoardData.starCellsEnabled
        matchData.areBarriersBeingAllowed = BoardData.areBarriersBeingAllowed
        matchData.canEnterHouseWithoutCutting = BoardData.canEnterHouseWithoutCutting
        data.whoIsTurn = CoinType.Green

        matchData.whosTurn = data.whoIsTurn

        val greenData = data.get(CoinType.Green)
        matchData.greenPlayerName = greenData.name
        matchData.greenPlayerType = greenData.type
        matchData.greenPlayerStatus = greenData.status
        matchData.greenPlayerAvatarURL = getAvatarURL(greenData)

        val redData = data.get(CoinType.Red)
        matchData.redPlayerName = redData.name
        matchData.redPlayerType = redData.type
        matchData.redPlayerStatus = redData.status
        matchData.redPlayerAvatarURL = redData.avatarURL

        val blueData = data.get(CoinType.Blue)
        matchData.bluePlayerName = blueData.name
        matchData.bluePlayerType = blueData.type
        matchData.bluePlayerStatus = blueData.status
        matchData.bluePlayerAvatarURL = blueData.avatarURL

        val yellowData = data.get(CoinType.Yellow)
        matchData.yellowPlayerName = yellowData.name
        matchData.yellowPlayerType = yellowData.type
        matchData.yellowPlayerStatus = yellowData.status
        matchData.yellowPlayerAvatarURL = yellowData.avatarURL
    }

    //region Game Callback Functions implementation

    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)

        screen?.hideCoinIndicators()
        // The id is raised before the runnable is posted, so the step's id is already current when
        // the runnable runs 500 ms later.
        syncMessageId++
        handler.postDelayed(RollDiceRunnable(this), 500)
    }

    override fun diceRollStarted(
        player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean,
        startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float
    ) {
        super.diceRollStarted(player, diceResult, isDevicePlayer, isPlayerInteracted,
            startPointX, startPointY, endPointX, endPointY)

        runOnUiThread {
            // Only the device whose turn it is broadcasts the roll, and the others replay it from
            // the sync queue. Points are multiplied by this device's ratios, and receivers divide
            // them by their own.
            if (isDevicePlayerTurn) {
                publishString("0~" + devicePlayer!!.value + "~"
                        + syncMessageId + "~" + diceResult + "~"
                        + startPointX * widthRatio + "~" + startPointY * heightRatio + "~"
                        + endPointX * widthRatio + "~" + endPointY * heightRatio)
            }
        }
    }

    override fun diceRollCompleted(
        player: PlayerData, diceResult: Int, isDevicePlayer: Boolean,
        startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float
    ) {
        super.diceRollCompleted(player, diceResult, isDevicePlayer,
            startPointX, startPointY, endPointX, endPointY)

        runOnUiThread {
            // The board state advances on the UI thread once the roll finishes.
            data.diceRolled(diceResult)
        }
    }

    override fun coinUpdated(
        player: CoinType, coin: CoinData,
        positions: Array<Int>, retiredCoins: List<CoinData>?
    ) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        // While paused, the move animation is skipped and the move completes directly. Otherwise
        // the move starts after 100 ms.
        if (devicePaused) {
            refreshScreen = true
            coinMoveCompleted(cPlayer!!, coin, positions)
        } else {
            screen?.hideCoinIndicators()
            handler.postDelayed(CoinUpdatedRunnable(this, retiredCoins, coin, player, positions), 100)
        }
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)

        runOnUiThread {
            data.coinMoved()
        }
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        syncMessageId++
        handler.postDelayed(ChooseCoinRunnable(this, coins), 500)
    }

    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {
        val v = CoinChosenHandler(this, player)
        val currentCoinPosition = coins[0].position
        val allFinalCoinsInHouse = Ref.BooleanRef()
        // True when every coin shares the first coin's position. The list must not be empty, since
        // coins[0] is read. The value sits in a BooleanRef so the runnable gets a mutable holder.
        allFinalCoinsInHouse.element = coins.stream().noneMatch { t -> t.position != currentCoinPosition }

        runOnUiThread(PlaceChoiceRunnable(this, allFinalCoinsInHouse, v, coins, player))
    }

    /**
     * Uses the current player, with the same handler type that coinsChosen builds.
     */
    override fun handleCoinChosen(coin: CoinData) = CoinChosenHandler(this, cPlayer)(coin)

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        syncMessageId++
        screen?.hideCoinIndicators()

        // On the device's own turn, the player is asked. After going offline, the retirement is
        // decided locally as true after 500 ms. Otherwise the opponent's decision may already be
        // queued, so the queue is checked now.
        when {
            isDevicePlayerTurn -> {
                queueChatIfDialogShowing(data.get(devicePlayer!!), true, "YOUR TURN NOW!..")
                askSelfPlayerForCoinRetire(diceResult, player, coins)
            }
            isOfflineNow -> {
                handler.postDelayed({
                    data.coinRetired(true, diceResult, coins)
                }, 500)
            }
            else -> {
                executeSyncQueue()
            }
        }
    }

    override fun emojiSelected(player: PlayerData, emoji: Emoji) {
        super.emojiSelected(player, emoji)

        // The emoji goes to every opponent of the device player.
        opponentsSelectedToSendEmoji(emoji, data.opponentPlayers(data.get(devicePlayer!!)))
    }

    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {
        super.emoticonSelected(player, emoticon)

        runOnUiThread {
            publishString("5~" + devicePlayer!!.value + "~" + emoticon.value)
        }
    }

    override fun playerWon(player: CoinType) {
        super.playerWon(player)

        queueChatIfDialogShowing(data.get(player), player == devicePlayer, "WON")
        screen?.playerWon(data.get(player))

        // Only this device's own win is scored, passing the count of players still playing.
        if (player == devicePlayer) {
            selfPlayerScored(data.totalPlayersPlaying)
        }
    }

    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)

        if (hasMatchStarted) {
            queueChatIfDialogShowing(data.get(devicePlayer!!), true, "GAME OVER")
            screen?.gameOver(isGameCompleted)
        }
    }

    override fun disconnectOnline() {
        manager.exit()
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        // Recipient ids are joined with no separator, matching the contains checks the host runs
        // on the recipients field.
        val names = opponents.joinToString("", transform = PlayerRecipientId)

        publishString("6~" + devicePlayer!!.value + "~" + names + "~" + emoji.value)
    }

    override fun selfPlayerDecidedToRetire(
        retire: Boolean, diceResult: Int,
        player: CoinType, coins: List<CoinData>
    ) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)

        // Sent with the current sync id, so receivers apply it at the same retire step.
        publishString("2~" + player.value + "~" + syncMessageId + "~" + retire)
    }

    //endregion

    //region Self and Opponent Player Dropped Handling

    private fun selfPlayerDisconnected() {
        runOnUiThread {
            queueChatIfDialogShowing(data.get(devicePlayer!!), true, "DISCONNECTED")
            askForOfflineMatch("Connection Problem",
                "You are dropped from the match. Do you want to continue the same" +
                        " match with ${"Android"}?")
        }
    }

    private fun opponentPlayerDisconnected(player: CoinType) {
        queueChatIfDialogShowing(data.get(player), false, "DROPPED")
        updateChatStatus(data.get(player), false)

        // With more than two players, the drop is absorbed and play goes on. With two, no opponent
        // is left, so the player is offered an offline match instead.
        if (data.totalPlayersPlaying > 2) {
            data.playerDropped(player)
            screen?.playerDisconnected(data.get(player))
        } else {
            askForOfflineMatch("Opponent Dropped",
                "There are no more opponents to play with, Do you want to continue the" +
                        " same match with ${"Android"}?")
        }
    }

    private fun askForOfflineMatch(title: String, message: String) {
        if (!isFinishing) {
            val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app!!.theme_2)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog(title, message, null, null,
                Pair("Continue") {
                    // Continue switches the match to offline play. Exit drops this device's player
                    // and ends the match, updating the screen only if the match had started.
                    isOfflineNow = true
                    screen?.offline()
                    data.offline()
                    data.kickAction()
                },
                Pair("Exit") {
                    data.playerDropped(devicePlayer!!)
                    data.matchOver()

                    if (hasMatchStarted) {
                        screen?.gameOver(false)
                    }
                })
        }
    }

    //endregion
}
