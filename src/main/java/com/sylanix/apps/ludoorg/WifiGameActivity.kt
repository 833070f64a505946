/*
 * Runs a Ludo match over a local wifi network, with one device hosting as Green and the others
 * joining through a WifiManager whose callbacks arrive in this activity. Board events from the
 * GameActivity base become "~"-separated text messages whose first field is a numeric code: 0 dice
 * roll, 1 coin choice, 2 retire decision, 3 chat, 4 typing, 5 emoticon, 6 emoji, and negative
 * codes for setup and drops. The host relays each guest's messages to the other guests. A guest
 * first gets its color, replies with its profile, and then receives serialized NetworkMatchData,
 * which starts its match. Remote turn actions are keyed by a sync counter that every local turn
 * step increments, and they wait in a queue until the local board reaches that step.
 */
package com.sylanix.apps.ludoorg

import android.os.Bundle
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.NetworkMatchData
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding
import com.sylanix.apps.ludoorg.databinding.DialogNetworkAcceptBinding
import com.sylanix.apps.ludoorg.databinding.DialogNetworkConnectBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.NetworkAcceptDialog
import com.sylanix.apps.ludoorg.dialog.NetworkConnectDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.WifiManager
import com.sylanix.apps.ludoorg.util.WifiManagerListener

/**
 * Implements WifiManagerListener, so connection, discovery and message callbacks land here; most
 * of them hop to the UI thread before touching dialogs or board state.
 */
class WifiGameActivity : GameActivity(true), WifiManagerListener {

    /**
     * Decided once in onCreate: every BT_MODE except 3 counts as hosting.
     */
    private var hosting: Boolean = false
    private lateinit var manager: WifiManager

    /**
     * Set only by hostMatch; the host compares it with the number of received profiles to know
     * when every guest has joined.
     */
    private var totalPlayers = 0

    /**
     * Host-side count of -3 profile messages. The host itself never sends one, so
     * allGuestsHaveJoined fires when this count plus one equals totalPlayers.
     */
    private var totalPlayersSendProfile = 0
    /**
     * The host fills it with prepare and broadcasts it; a guest replaces it with the deserialized
     * copy. Both sides read the avatar URLs from it in startMatch.
     */
    private var matchData = NetworkMatchData()

    private lateinit var acceptDialog: NetworkAcceptDialog
    private lateinit var connectDialog: NetworkConnectDialog

    /**
     * For a guest this stays false until the host's first message gives it a color; later messages
     * are then read as match data or as game actions.
     */
    private var hasThisDeviceAssignedColor = false
    /**
     * Guest-only flag: after it is set, every incoming message goes to executeData instead of
     * being parsed as NetworkMatchData.
     */
    private var hasThisGuestReceivedGameData = false
    /**
     * Set at the end of startMatch; disconnect and failure handlers use it to choose between an
     * offline prompt and a plain failure dialog.
     */
    private var hasMatchStarted = false

    /**
     * Once true, remote players' turns are played locally by rollDice, chooseCoin and retireCoin
     * instead of waiting for network messages.
     */
    private var isOfflineNow = false

    /**
     * Starts at -1, so the first turn step (rollDice, chooseCoin or retireCoin) moves it to 0.
     * Devices that process the same sequence of steps hold the same id, and that id travels in
     * messages with codes 0, 1 and 2.
     */
    private var syncMessageId = -1
    /**
     * Raw turn messages keyed by the sender's sync id. A second message with the same id
     * overwrites the first, and an entry is removed only when the local id reaches it.
     */
    private val syncMessageQueue = mutableMapOf<Int, String>()
    /**
     * Set when handleCoinChosen has already warned about entering the house, so the next
     * coinUpdated does not warn a second time; coinUpdated clears it after every coin update.
     */
    private var cannotEnterPopupShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BoardData.resetForNetworkMatches()
        sendFirebaseCustomEvent("match_type", "Wifi")

        // Values 0 to 2 host a match for 2 to 4 players and 3 joins one. A missing extra gives -1,
        // which counts as hosting but matches neither branch of the when below.
        val btMode = intent.getIntExtra("BT_MODE", -1)
        hosting = btMode != 3
        app.setWifiPlayed()

        // The manager is built before either branch runs, because both hostMatch and joinMatch
        // call manager.start.
        manager = WifiManager(this, hosting, btMode + 2, this)

        when (btMode) {
            0,1,2 -> hostMatch(btMode + 2)
            3 -> joinMatch()
        }
    }

    /**
     * The host always plays Green and knows its color at once, unlike a guest. It resets its own
     * slot, shows the accept dialog and starts the manager. nsdFailed calls it again with the
     * stored totalPlayers when the user retries.
     */
    internal fun hostMatch(totalPlayers: Int) {
        this.totalPlayers = totalPlayers

        devicePlayer = CoinType.Green
        hasThisDeviceAssignedColor = true

        data[devicePlayer].reset()
        setSelfDOPlayerData(data[devicePlayer])
        data[devicePlayer].apply {
            type = PlayerType.Player
            status = PlayerStatus.Self
        }

        if (!isFinishing) {
            val dialogBinding = DialogNetworkAcceptBinding.inflate(layoutInflater)
            val dialog = NetworkAcceptDialog(this, "You", totalPlayers, dialogBinding, app.theme_2)
            dialog.show()
            // Cancelling the accept dialog disconnects the manager and dismisses the dialog.
            dialog.setDialog {
                manager.disconnect()
                dialog.dismiss()
            }
            acceptDialog = dialog
            dialog.waitForConnection()
        }

        manager.start()
    }

    /**
     * A guest shows the connect dialog and starts the manager. Its color stays unknown until the
     * first host message handled in messageReceived.
     */
    internal fun joinMatch()
    {
        val dialogBinding = DialogNetworkConnectBinding.inflate(layoutInflater)
        val dialog = NetworkConnectDialog(this, "You", dialogBinding, app.theme_2)
        dialog.show()
        dialog.setDialog {
            manager.disconnect()
        }
        manager.start()
        connectDialog = dialog
    }


    /**
     * Only clears the theme flag after the base class has prepared the screen.
     */
    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        super.screenPrepared(screen, w, h)

        if (isThemeUpdated) {
            isThemeUpdated = false
        }
    }


    /**
     * Each roll step takes a new sync id and, after 500 ms, prepares the board for cPlayer. The
     * device player waits for a tap. In offline mode another player's roll is made locally.
     * Otherwise a roll message that arrived early for this id is applied.
     */
    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        super.rollDice(player, hasTurnChanged)

        screen?.hideCoinIndicators()
        syncMessageId++

        handler.postDelayed({
            screen?.preparePlayer(this.cPlayer)
            displayBoard((if (isDevicePlayerTurn) "Your" else this.cPlayer.name) + " turn now..")
            if (isDevicePlayerTurn) {
                queueChatIfDialogShowing(data[devicePlayer], true,"YOUR TURN NOW!..")
                screen?.waitDiceRoll()
            }
            else if (isOfflineNow) {
                handler.postDelayed({
                    // Offline rolls wait a random 500 to 2000 ms. The throw offsets are random
                    // fractions of the screen size, up to 0.25 with the fling effect on and 0.01
                    // without it.
                    diceResult = random(1, 6)
                    val randoms = if (BoardData.isFlingEffectEnabled) {
                        Pair(random(-0.25F, 0.25F), random(-0.25F, 0.25F))
                    }
                    else {
                        Pair(random(-0.01F, 0.01F), random(-0.01F, 0.01F))
                    }
                    val (r1, r2) = randoms
                    screen?.rollDice(diceResult, -r1*screen!!.width, r1*screen!!.width, -r2*screen!!.height, r2*screen!!.height)
                }, randomLong(500, 2000))
            }
            else {
                // If the remote roll for this step has not arrived yet, nothing happens here;
                // executeData calls executeSyncQueue again when it arrives.
                executeSyncQueue()
            }
        }, 500)
    }

    /**
     * Only rolls made on this device are broadcast, as
     * 0~color~syncId~result~startX~startY~endX~endY. The coordinates are multiplied by this
     * device's widthRatio and heightRatio, and the receiver divides by its own ratios in
     * executeSyncQueue.
     */
    override fun diceRollStarted(player: PlayerData, result: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        super.diceRollStarted(player, result, isDevicePlayer, isPlayerInteracted, startPointX, startPointY, endPointX, endPointY)

        runOnUiThread {
            if (isDevicePlayerTurn) {
                publish("0~${devicePlayer.value}~$syncMessageId~$result~${startPointX*widthRatio}~${startPointY*heightRatio}~${endPointX*widthRatio}~${endPointY*heightRatio}")
            }
        }
    }

    /**
     * Hands the result to the board model on the UI thread. executeSyncQueue also calls this
     * directly with zero coordinates when the device is paused.
     */
    override fun diceRollCompleted(player: PlayerData, result: Int, isDevicePlayer: Boolean, startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        super.diceRollCompleted(player, result, isDevicePlayer, startPointX, startPointY, endPointX, endPointY)

        runOnUiThread {
            data.diceRolled(result)
        }
    }

    /**
     * While paused, the animation is skipped: the screen is flagged for refresh and the move is
     * completed at once, so the board model keeps advancing. Otherwise, after 100 ms, retired
     * coins are animated, a coin jumping past the house gets a warning on the device's turn, or
     * the coin is simply moved.
     */
    override fun coinUpdated(player: CoinType, coin: CoinData, positions: Array<Int>, retiredCoins: List<CoinData>?) {
        super.coinUpdated(player, coin, positions, retiredCoins)

        if (devicePaused) {
            refreshScreen = true
            coinMoveCompleted(cPlayer, coin, positions)
            return
        }

        screen?.hideCoinIndicators()
        handler.postDelayed({

            if (retiredCoins != null) {
                screen?.retireCoins(retiredCoins)
            }
            else if (coin.jumpingHouse && !cannotEnterPopupShown && isDevicePlayerTurn) {
                if (!isFinishing) {
                    val canNotEnterDialogBinding = DialogCustomBinding.inflate(layoutInflater)
                    val canNotEnterDialog = CustomDialog(this, canNotEnterDialogBinding, app.theme_2)
                    canNotEnterDialog.show()
                    canNotEnterDialog.setDialog("Cannot Enter", "Please note, your coin can enter the house only after cutting your opponent's coins at least once.", null, null,
                        Pair("OK") {
                            screen?.moveCoin(data[player], coin, positions)
                        }
                    )
                    canNotEnterDialog.setCancelable(false)
                }
            }
            else {
                screen?.moveCoin(data[player], coin, positions)
            }

            // Cleared on every update, so a warning from handleCoinChosen suppresses this dialog
            // for only one coin update.
            cannotEnterPopupShown = false
        }, 100)
    }

    /**
     * Tells the board model on the UI thread that the move animation is done, so it can go on to
     * the next step.
     */
    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        super.coinMoveCompleted(player, coin, positions)

        runOnUiThread {
            data.coinMoved()
        }
    }

    /**
     * A coin-choice step also takes a new sync id. After 500 ms it shows indicators; then the
     * device player taps, offline play picks a coin locally, or a queued remote choice is applied.
     */
    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        super.chooseCoin(player, coins)

        syncMessageId++

        handler.postDelayed({
            screen?.showCoinIndicators(cPlayer, coins, isDevicePlayerTurn)
            if (isDevicePlayerTurn) {
                queueChatIfDialogShowing(data[devicePlayer], true,"YOUR TURN NOW!..")
            }
            else if (isOfflineNow) {
                // Offline choice tries rules in priority order (cut an opponent, a coin in danger,
                // launch, barrier, safe cell, outside the house) and takes the first coin any rule
                // returns. return@postDelayed leaves the delayed block right after that choice.
                listOf<(List<CoinData>, Int)-> CoinData?>(
                    data::areThereOpponentCoinsToCut,
                    data::areThereDangerOpponentCoins,
                    data::areThereCoinsToLaunch,
                    data::areThereCoinsToBarrier,
                    data::areThereCoinsToSafe,
                    data::areThereCoinsOutsideHouse
                ).forEach {
                    val coinToMove = it(coins, diceResult)
                    if (coinToMove != null) {
                        screen?.hideCoinIndicators()
                        data.coinChosen(coinToMove.index, diceResult)
                        return@postDelayed
                    }
                }
                screen?.hideCoinIndicators()
                // Falls back to a random candidate when no rule picks a coin.
                data.coinChosen(coins.random().index, diceResult)
            }
            else {
                executeSyncQueue()
            }
        }, 500)
    }

    /**
     * Unlike rolling and choosing, this step runs without a delay. The device player is asked,
     * offline play always retires after 500 ms, and a remote player's decision comes from the
     * queue.
     */
    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.retireCoin(diceResult, player, coins)

        syncMessageId++
        screen?.hideCoinIndicators()

        if (isDevicePlayerTurn) {
            queueChatIfDialogShowing(data[devicePlayer], true,"YOUR TURN NOW!..")
            askSelfPlayerForCoinRetire(diceResult, player, coins)
        }
        else if (isOfflineNow) {
            handler.postDelayed({
                data.coinRetired(true, diceResult, coins)
            }, 500)
        }
        else {
            executeSyncQueue()
        }
    }

    /**
     * An emoji picked from the board goes to every opponent of the device player through the same
     * path as a chat-dialog selection.
     */
    override fun emojiSelected(player: PlayerData, emoji: Emoji) {
        super.emojiSelected(player, emoji)
        opponentsSelectedToSendEmoji(emoji, data.opponentPlayers(data[devicePlayer]))
    }

    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {
        super.emoticonSelected(player, emoticon)

        runOnUiThread {
            // Emoticons are not tied to a turn, so the message is sent as 5~color~emoticon with no
            // sync id.
            publish("5~${devicePlayer.value}~${emoticon.value}")
        }
    }


    override fun playerWon(player: CoinType) {
        super.playerWon(player)
        queueChatIfDialogShowing(data[player], player == devicePlayer, "WON")
        screen?.playerWon(data[player])
        // Only this device's own win is reported with the number of players still playing.
        if (player == devicePlayer)
            selfPlayerScored(data.totalPlayersPlaying)
    }

    override fun disconnectOnline() {
        manager.disconnect()
    }


    /**
     * Handles a tap on a coin by the device player. An unmovable coin, checked only when auto
     * choice is off, gets a dialog. A coin jumping the house without a cut gets a warning that can
     * be continued or cancelled. Any other coin is broadcast and moved.
     */
    override fun handleCoinChosen(coin: CoinData) {
        runOnUiThread {
            if (!BoardData.autoCoinChosenEnabled && !data.canMoveCoin(coin, diceResult)) {
                if (!isFinishing) {
                    val cannotMoveDialogBinding = DialogCustomBinding.inflate(layoutInflater)
                    val cannotMoveDialog = CustomDialog(this, cannotMoveDialogBinding, app.theme_2)
                    cannotMoveDialog.show()
                    coinChoices?.apply {
                        cannotMoveDialog.setDialog("Cannot Move",
                            if (this.size > 1) "You cannot move the coin, please select another." else "You cannot move the coin, turning to next player now.", null, null,
                            Pair("OK") {
                                // With several choices the indicators come back; with only one,
                                // the turn passes through cannotMovePopupShown.
                                if (this.size > 1) {
                                    screen?.showCoinIndicators(cPlayer, this, true)
                                } else {
                                    screen?.hideCoinIndicators()
                                    data.cannotMovePopupShown(diceResult)
                                }
                            }
                        )
                    }
                    cannotMoveDialog.setCancelable(false)
                }
            }
            else if (!BoardData.canEnterHouseWithoutCutting && data.isCoinJumpingTheHouse(coin, diceResult)) {
                // Marks that a warning was already shown, so the coinUpdated that follows Continue
                // does not show a second one.
                cannotEnterPopupShown = true
                if (!isFinishing) {
                    val canNotEnterDialogBinding = DialogCustomBinding.inflate(layoutInflater)
                    val canNotEnterDialog = CustomDialog(this, canNotEnterDialogBinding, app.theme_2)
                    canNotEnterDialog.show()
                    canNotEnterDialog.setDialog("Cannot Enter", "Please note, you cannot enter house without cutting your opponent's coins at least once.", null, null,
                        Pair("Continue") {
                            screen?.hideCoinIndicators()
                            // The message is built before data.coinChosen runs, so it carries the
                            // sync id of the chooseCoin step being answered.
                            publish("1~${coin.player.value}~$syncMessageId~${coin.index}")
                            data.coinChosen(coin.index, diceResult)
                        },
                        Pair("Cancel") {
                            coinChoices?.apply {
                                screen?.showCoinIndicators(cPlayer, this, true)
                            }
                        }
                    )
                    canNotEnterDialog.setCancelable(false)
                }
            }
            else {
                screen?.hideCoinIndicators()
                publish("1~${coin.player.value}~$syncMessageId~${coin.index}")
                data.coinChosen(coin.index, diceResult)
            }
        }
    }

    override fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>) {
        // Target colors are joined into one field, one entry per color value, and receivers test
        // them with contains; the host's relay in messageReceived reads this field.
        val opponentsStr = opponents.joinToString("") { it.color.value.toString() }
        publish("6~${devicePlayer.value}~$opponentsStr~${emoji.value}")
    }


    override fun gameOver(isGameCompleted: Boolean) {
        super.gameOver(isGameCompleted)

        // Before the match starts there is no chat or board to update.
        if (hasMatchStarted) {
            queueChatIfDialogShowing(data[devicePlayer], true,"GAME OVER")
            screen?.gameOver(isGameCompleted)
        }
    }


    override fun deviceNotSupported() {
        runOnUiThread {
            // Closing this dialog ends the game through finishGame.
            showMessageDialog("Wifi Network Issue", "It looks like your wifi network is unavailable or not supporting multi-cast service networking. Please note, if you are on a public wifi or institutional wifi, there is a high chance that the network is not supporting multi-cast services. Please change to the supported wifi network and try again.", app.theme_2, false) {
                finishGame()
            }
        }
    }

    override fun startedListening() {
        runOnUiThread {
            // Only the host has an accept dialog; it is told that listening has begun.
            if (hosting)
                acceptDialog.connected()
        }
    }

    override fun nsdSuccess() {
    }

    /**
     * After the match starts, a discovery failure is treated as being dropped. Before that, the
     * user may retry while the manager's totalNSDAttempts is below 3; after that,
     * deviceNotSupported is shown. Retrying disconnects and reruns hostMatch or joinMatch.
     */
    override fun nsdFailed() {
        runOnUiThread {
            if (hasMatchStarted) {
                askForOfflineMatch("Connection Problem", "You are dropped from the match. Do you want to continue the same match with Android?")
            }
            else {
                manager.disconnect()
                if (manager.totalNSDAttempts < 3) {
                    val tryAgainDialogBinding = DialogCustomBinding.inflate(layoutInflater)
                    val tryAgainDialog = CustomDialog(this, tryAgainDialogBinding, app.theme_2)
                    tryAgainDialog.show()
                    tryAgainDialog.setDialog("Network Issue", "Do you want to try again? Also, please verify that you are connected to the correct wifi network.", null, null,
                        Pair("YES") {
                            manager.disconnect()
                            if (hosting) hostMatch(totalPlayers)
                            else joinMatch()
                        },
                        Pair("NO") { finishGame() }
                    )
                    tryAgainDialog.setCancelable(false)
                }
                else {
                    deviceNotSupported()
                }
            }
        }
    }

    /**
     * Host side: the joining color becomes an opponent with a placeholder name until its -3
     * profile arrives. Only that client receives -1~color, which is the color assignment a guest
     * reads in messageReceived.
     */
    override fun clientConnected(player: CoinType) {
        runOnUiThread {
            acceptDialog.playerJoined("Opponent")
            data[player].setData(player.name, "Opponent", PlayerType.Player, PlayerStatus.Opponent)
            publishTo("-1~${player.value}", player)
        }
    }

    override fun clientDisconnected(player: CoinType) {
        runOnUiThread {
            // Green is the host's own color, so a Green drop means this device lost its own
            // session.
            if (player == CoinType.Green) {
                selfPlayerDisconnected()
                manager.disconnect()
            }
            else {
                opponentPlayerDisconnected(player)
                // Other guests learn of the drop through a -2 message, which their executeData
                // handles.
                publish("-2~${player.value}")
            }
        }
    }

    override fun hostConnected() {
        runOnUiThread {
            // Guest side: updates the connect dialog once the host accepts the connection.
            connectDialog.sessionJoined("Opponent")
        }
    }

    override fun hostDisconnected() {
        runOnUiThread {
            // A lost host after the start offers offline play; before the start, the dialogs close
            // and a failure message is shown.
            if (hasMatchStarted) {
                selfPlayerDisconnected()
                manager.disconnect()
            }
            else {
                handleDisconnection()
            }
        }
    }

    override fun connectionError() {
        runOnUiThread {
            // Handled like hostDisconnected: offline prompt once the match has started, failure
            // message before that.
            if (hasMatchStarted) {
                selfPlayerDisconnected()
                manager.disconnect()
            }
            else
                handleDisconnection()
        }
    }

    /**
     * Every message is handled on the UI thread. The host handles setup, chat and emoji itself and
     * rebroadcasts other game messages. A guest goes through three phases: color assignment, match
     * data, then game actions.
     */
    override fun messageReceived(messageIn: String) {

        runOnUiThread {

            if (hosting) {
                // dropLastWhile removes trailing empty fields. For example, a profile "-3~2~Name~"
                // with an empty avatar splits to 3 fields, so the size check below gives an empty
                // avatarURL.
                val args = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                when (args[0].toInt()) {
                    -3 -> {
                        totalPlayersSendProfile++
                        val player = CoinType.of(args[1].toInt())
                        player?.also {
                            data[it].apply {
                                name = args[2].unescapeField()
                                avatarURL = if (args.size == 4) args[3].unescapeField() else ""
                            }
                        }
                        // For example, with totalPlayers 4 the third profile gives 3 + 1 == 4, and
                        // the start dialog appears.
                        if (totalPlayersSendProfile+1 == totalPlayers) {
                            allGuestsHaveJoined()
                        }
                    }
                    -2 -> {
                        val player = CoinType.of(args[1].toInt())
                        player?.let {
                            if (it != CoinType.Green)
                                opponentPlayerDisconnected(it)
                        }
                    }
                    3 -> {
                        val player = CoinType.of(args[1].toInt())
                        player?.apply {

                            val playerData = data[this]
                            // Splitting with limit 4 keeps any "~" inside the chat text, which
                            // args would have cut into pieces.
                            val chatText = messageIn.split("~", limit = 4)[3]
                            clearChatStatus(this)

                            // forward the chat to each selected guest, keeping the sender's color
                            if (args[2].contains(CoinType.Green.value.toString()))
                                // Green is this host, so the chat is shown locally instead of
                                // being sent.
                                updateOnlineChatMessage(playerData, false, chatText)
                            if (args[2].contains(CoinType.Red.value.toString()))
                                // Each forwarded copy names only its recipient in the target field
                                // and keeps the sender's color.
                                publishTo("3~${this.value}~${CoinType.Red.value}~$chatText", CoinType.Red)
                            if (args[2].contains(CoinType.Blue.value.toString()))
                                publishTo("3~${this.value}~${CoinType.Blue.value}~$chatText", CoinType.Blue)
                            if (args[2].contains(CoinType.Yellow.value.toString()))
                                publishTo("3~${this.value}~${CoinType.Yellow.value}~$chatText", CoinType.Yellow)
                        }
                    }
                    6 -> {
                        val player = CoinType.of(args[1].toInt())
                        player?.apply {

                            val playerData = data[this]
                            if (args[2].contains(CoinType.Green.value.toString())) {
                                Emoji.of(args[3].toInt())?.also {
                                    showEmojiInScreen(it, playerData, listOf(data[devicePlayer]))
                                }
                            }
                            if (args[2].contains(CoinType.Red.value.toString()))
                                // Emoji messages are forwarded unchanged; only the targeted guests
                                // get a copy.
                                publishTo(messageIn, CoinType.Red)
                            if (args[2].contains(CoinType.Blue.value.toString()))
                                publishTo(messageIn, CoinType.Blue)
                            if (args[2].contains(CoinType.Yellow.value.toString()))
                                publishTo(messageIn, CoinType.Yellow)
                        }
                    }
                    else -> {
                        // Turn actions, typing and emoticon messages are applied here and then
                        // sent to every guest except the sender. A message naming Green or an
                        // unknown color is not rebroadcast.
                        val player = executeData(messageIn)
                        if (player != null && player != CoinType.Green) {
                            manager.sendMessageExcept(messageIn, player)
                        }
                    }
                }
            }
            else {
                if (hasThisDeviceAssignedColor) {
                    if (hasThisGuestReceivedGameData) {
                        executeData(messageIn)
                    }
                    else {
                        // The second phase expects the serialized match data. If it cannot be
                        // parsed, this guest disconnects and is offered offline play.
                        val data = NetworkMatchData.deserialize(messageIn)
                        if (data != null) {
                            hasThisGuestReceivedGameData = true
                            this.matchData = data
                            data.set(this.data)
                            // The copied data marks the host's Green slot, which is then set to
                            // Opponent. This device's own slot is set to Self afterwards and is
                            // never Green for a guest.
                            this.data[CoinType.Green].status = PlayerStatus.Opponent
                            this.data[devicePlayer].status = PlayerStatus.Self
                            startMatch()
                        }
                        else {
                            manager.disconnect()
                            askForOfflineMatch("Connection Problem", "The devices are not properly synced in wifi mode, please re-join again or continue offline.")
                        }
                    }
                }
                else {
                    // first message from the host assigns this guest's color
                    hasThisDeviceAssignedColor = true
                    // The host's first message is -1~color, so args[1] holds this guest's color.
                    val args = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val devicePlayer = CoinType.of(args[1].toInt())
                    devicePlayer?.let {
                        this@WifiGameActivity.devicePlayer = it
                        // The profile reply is sent only while the connect dialog is still
                        // showing. Its name and avatar are escaped with escapeField and restored
                        // by unescapeField on the host.
                        if (connectDialog.isShowing) {
                            this@WifiGameActivity.connectDialog.colorHasAssigned(it)
                            val playerName = if (DOPlayer.playerName.isEmpty()) "You" else DOPlayer.playerName
                            val imageURL = DOPlayer.getAvatarImageURI(true) ?: ""
                            publish("-3~${it.value}~${playerName.escapeField()}~${imageURL.escapeField()}")
                        }
                    }
                }
            }
        }
    }


    /**
     * Closes the waiting dialogs. The host then sets Green to move first and broadcasts the match
     * data; this call also runs on guests once that data arrives. Both sides wire the chat, start
     * the screen and board, and load the avatars.
     */
    internal fun startMatch() {
        closeDialogs()
        if (hosting) {
            data.whoIsTurn = CoinType.Green
            matchData.prepare(this.data)
            publish(matchData.serialize())
        }

        prepareChatDialog(true, {
            // Opening and closing the chat dialog sends typing status 4~color~true or false.
            publish("4~${this.devicePlayer.value}~true")
        }) { s, opponents ->
            val message = "${data[devicePlayer].name}: ${chatShorten(s)}"
            // The host sends each chosen opponent its own copy. A guest sends one message with all
            // target colors joined, which the host relays.
            if (hosting) {
                opponents.forEach {
                    publishTo("3~${data[devicePlayer].color.value}~${it.value}~${message}", it)
                }
            }
            else {
                publish("3~${data[devicePlayer].color.value}~${opponents.joinToString("") { it.value.toString() }}~${message}")
            }
        }
        setChatDialogDismissListener {
            publish("4~${this.devicePlayer.value}~false")
        }

        screen?.startGame(data[devicePlayer], random(1, 6))
        data.startMatch()
        hasMatchStarted = true

        // Avatars are loaded in the order yellow, green, red, blue.
        urls[0] = matchData.yellowPlayerAvatarURL
        urls[1] = matchData.greenPlayerAvatarURL
        urls[2] = matchData.redPlayerAvatarURL
        urls[3] = matchData.bluePlayerAvatarURL
        startLoadingNextImage()
        if (BoardData.starCellsEnabled) screen?.starCellsEnabled()
    }

    /**
     * Lets the host choose when to start; the dialog cannot be cancelled, so Start is the only way
     * forward.
     */
    private fun allGuestsHaveJoined() {
        runOnUiThread {
            if (!isFinishing) {
                val startDialogBinding = DialogMessageBinding.inflate(layoutInflater)
                val startDialog = MessageDialog(this, startDialogBinding, app.theme_2)
                startDialog.setCancelable(false)
                startDialog.show()
                startDialog.setDialog("Start A Match?", "All players have joined, ready to start the match?", null, Pair("Start") {
                    startMatch()
                })
            }
        }
    }

    /**
     * Applies one game message and returns the sender's color, or null when args[1] names no
     * color, in which case nothing is applied. Turn actions are not applied at once but queued by
     * their sync id.
     */
    private fun executeData(messageIn: String): CoinType? {
        val args = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val player = CoinType.of(args[1].toInt())
        if (player != null) {
            when (args[0].toInt()) {
                -2 -> opponentPlayerDisconnected(player)
                // turn actions are queued by sync id and applied in order
                0,1,2 -> {
                    syncMessageQueue[args[2].toInt()] = messageIn
                    executeSyncQueue()
                }
                // Hosts handle chat in messageReceived, so only guests show it here; the size
                // check skips a chat with no text field.
                3 -> if (!hosting) { clearChatStatus(player); if (args.size > 3) updateOnlineChatMessage(data[player], false, messageIn.split("~", limit = 4)[3]) }
                4 -> {
                    val playerData = data[player]
                    val isTyping = args[2].toBoolean()
                    screen?.updateChatStatus(playerData, isTyping)
                    updateChatStatus(playerData, isTyping)
                }
                // Emoticons are stored on the player and drawn on the screen.
                5 -> Emoticon.of(args[2].toInt())?.also {
                    data[player].emoticon = it
                    screen?.setEmoticon(data[player], it)
                }
                6 -> Emoji.of(args[3].toInt())?.also {
                    // The host forwards emoji only to targeted guests, so a guest shows every
                    // emoji it receives.
                    showEmojiInScreen(it, data[player], listOf(data[devicePlayer]))
                }
            }
            return player
        }
        return null
    }

    /**
     * Applies only the queued message whose id equals the current sync id and removes it. For
     * example, at local id 5 a message for id 6 waits in the map until the next turn step raises
     * the id to 6 and calls this again.
     */
    private fun executeSyncQueue() {
        syncMessageQueue.remove(syncMessageId)?.also { messageIn ->
            val args = messageIn.split("~".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            when (args[0].toInt()) {
                // When the device is paused, the roll animation is skipped, and the result goes
                // straight to diceRollCompleted with the screen flagged for refresh.
                0 -> if (!devicePaused) {
                    screen?.hideCoinIndicators()
                    screen?.rollDice(args[3].toInt(), args[4].toFloat()/widthRatio, args[5].toFloat()/heightRatio, args[6].toFloat()/widthRatio, args[7].toFloat()/heightRatio)
                }
                else {
                    this.refreshScreen = true
                    diceRollCompleted(cPlayer, args[3].toInt(), cPlayer.color == devicePlayer, 0F, 0F, 0F, 0F)
                }
                1 -> {
                    screen?.hideCoinIndicators()
                    data.coinChosen(args[3].toInt(), diceResult)
                }
                2 -> {
                    screen?.hideCoinIndicators()
                    // The retire decision applies to the current coinChoices, with the flag taken
                    // from args[3].
                    coinChoices?.apply { data.coinRetired(args[3].toBoolean(), diceResult, this) }
                }
            }
        }
    }

    /**
     * Emoji are drawn only when their files are present; otherwise the user is asked to download
     * them.
     */
    private fun showEmojiInScreen(emoji: Emoji, player: PlayerData, opponents: List<PlayerData>) {
        runOnUiThread {
            if (BoardData.emojiFilesExist)
                screen?.showEmoji(emoji, player, opponents)
            else
                askToDownloadEmojis()
        }
    }


    /**
     * Each side dismisses only the dialog it created: the host its accept dialog, a guest its
     * connect dialog.
     */
    private fun closeDialogs() {
        if (hosting)
            acceptDialog.dismiss()
        else
            connectDialog.dismiss()
    }

    /**
     * Broadcasts this device's retire decision with the current sync id, so other devices apply it
     * at the matching step.
     */
    override fun selfPlayerDecidedToRetire(retire: Boolean, diceResult: Int, player: CoinType, coins: List<CoinData>) {
        super.selfPlayerDecidedToRetire(retire, diceResult, player, coins)
        publish("2~${player.value}~${syncMessageId}~$retire")
    }

    private fun selfPlayerDisconnected() {
        runOnUiThread {
            // Before a color is assigned, devicePlayer may not point to this device's slot, so no
            // chat notice is queued.
            if (hasThisDeviceAssignedColor) {
                queueChatIfDialogShowing(data[devicePlayer], true, "DISCONNECTED")
            }
            askForOfflineMatch("Connection Problem", "You are dropped from the match. Do you want to continue the same match with Android?")
        }
    }

    /**
     * Used for drops before the match starts: the waiting dialogs close and a failure message is
     * shown.
     */
    private fun handleDisconnection() {
        closeDialogs()
        if (!isFinishing) {
            showMessageDialog("Connection Failed", "Please ensure you are on the proper wifi network and physically within the range of receiving the wifi signal.", app.theme_2)
        }
    }


    /**
     * With more than two players still playing, the dropped player is removed and the match goes
     * on. Otherwise the user is asked to continue offline.
     */
    private fun opponentPlayerDisconnected(player: CoinType) {
        queueChatIfDialogShowing(data[player], false, "DROPPED")
        updateChatStatus(data[player], false)

        if ((data.totalPlayersPlaying > 2)) {
            data.playerDropped(player)
            screen?.playerDisconnected(data[player])
        }
        else {
            askForOfflineMatch("Opponent Dropped", "There are no more opponents to play with, Do you want to continue the same match with Android?")
        }
    }

    /**
     * Accepting switches to offline mode, so remote turns are played locally, and the current step
     * is kicked. Declining ends the game.
     */
    private fun askForOfflineMatch(title: String, message: String) {
        super.askForOfflineMatch(title, message, {
            isOfflineNow = true
            screen?.offline()
            data.offline()
            data.kickAction()
        }) {
            finishGame()
        }
    }

    /**
     * Drops this device's player and ends the match; the game-over screen appears only if the
     * match had started.
     */
    internal fun finishGame() {
        data.playerDropped(devicePlayer)
        data.matchOver()
        if (hasMatchStarted) {
            screen?.gameOver(false)
        }
    }


    /**
     * The host sends to every client except its own color; a guest sends only to the host.
     */
    internal fun publish(message: String) {
        if (hosting)
            manager.sendMessageExcept(message, devicePlayer)
        else
            manager.sendMessage(message)
    }

    /**
     * Each targeted send runs on a new thread, away from the UI thread that calls it.
     */
    private fun publishTo(message: String, player: CoinType) {
        Thread {
            manager.sendMessage(message, player)
        }.start()
    }

}
