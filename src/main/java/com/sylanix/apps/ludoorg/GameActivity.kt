/*
 * Hosts a Ludo match inside a libGDX Android application and connects the board screen, the shared
 * GameData, ads, sign-in and dialogs. onCreate takes GameData from the application and registers
 * itself as its listener. It then embeds LudoGame in a RelativeLayout with a bottom banner and
 * loads an interstitial. Screen callbacks and GameData callbacks record the running animation in
 * screenAction and the pending request in currentSyncAction. onPause, onResume and a theme reload
 * use those records to finish an interrupted step in the data and to ask the player again.
 * Subclasses provide coin handling, online disconnect and emoji sending, and exits pass through
 * handleUserExit, an optional interstitial and then finish.
 */
package com.sylanix.apps.ludoorg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.backends.android.AndroidApplication
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.ludoorg.data.ChatData
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.PartStatsData
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogStatsBinding
import com.sylanix.apps.ludoorg.dialog.ChatDialog
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.StatsDialog
import com.sylanix.apps.ludoorg.game.Screen
import com.sylanix.apps.ludoorg.game.ScreenListener
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.GameDataListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.game.game.LudoGame
import com.sylanix.apps.ludoorg.game.util.ImageLoader
import com.sylanix.apps.ludoorg.util.DOManager
import com.sylanix.apps.ludoorg.util.ZipFileDownloader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * The constructor flag is copied into isOnlineMatch and into the static BoardData in init, so
 * subclasses choose online or offline behaviour when they construct the activity.
 */
abstract class GameActivity(isOnlineMatch: Boolean) : AndroidApplication(), ScreenListener, GameDataListener {

    /**
     * Both are set in onCreate. data is the application's GameData, so each new activity rebinds
     * its listener to itself.
     */
    internal lateinit var app: LudoApplication
    internal lateinit var data: GameData

    var isOnlineMatch = isOnlineMatch

    //Screen
    internal var screen: Screen? = null
    /**
     * Multiplying a screen coordinate by this gives a percentage of the width; a width of 800
     * gives 0.125, so x = 400 maps to 50.
     */
    protected var widthRatio: Float = 0.toFloat()
    protected var heightRatio: Float = 0.toFloat()
    /**
     * The animation currently on screen. It is set when a dice roll or coin move starts and
     * cleared when it completes, so onPause and resumeAfterThemeUpdate know which step to finish
     * in the data.
     */
    protected var screenAction = ScreenAction.None
    /**
     * The last request GameData made (roll, choose or retire). onResume and resumeAfterThemeUpdate
     * use it to ask for that input again.
     */
    protected var currentSyncAction = Action.RollDice
    /**
     * Eight image URL slots. startLoadingNextImage saves indexes 0–3 as "a" files and 4–7 as "f"
     * files, and skips empty slots.
     */
    protected val urls = mutableListOf("", "", "", "", "", "", "", "")
    /**
     * Set by chooseCoin and retireCoin, and null until one of them has run.
     */
    internal var coinChoices: List<CoinData>?=null
    /**
     * Starts at -1 so the first increment in startLoadingNextImage loads index 0.
     */
    private var imageLoadIndex = -1
    /**
     * The last known dice result, 6 before any roll. onPause and the resume paths pass it to
     * diceRolled.
     */
    internal var diceResult = 6
    protected var lastUpdatedCoinPosition: Int = 0
    internal var isEmojiDownloadInProgress: Boolean = false
    /**
     * True between onPause and onResume.
     */
    protected var devicePaused: Boolean = false
    /**
     * Makes onResume redraw an online match even when no animation was interrupted; cleared once
     * the redraw runs.
     */
    protected var refreshScreen: Boolean = false
    /**
     * Assigned outside onCreate, so screenPrepared checks isInitialized before reading it.
     */
    internal lateinit var devicePlayer: CoinType
    /**
     * Set by themeButtonPressed; screenPrepared then redraws the running match instead of only
     * loading emojis.
     */
    internal var isThemeUpdated = false
    // Callbacks posted to handler that must not run after the activity exits.
    internal val runnables = mutableListOf<Runnable>()

    /**
     * Created in onCreate. A theme change disposes and recreates it on the libGDX thread.
     */
    private lateinit var game: LudoGame

    //FireBase
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    //Ads
    internal var interstitialAd: InterstitialAd?=null
    /**
     * Set on the first pass through handleInterstitialAdBeforeExit whether or not an ad was
     * loaded; afterwards exits finish directly.
     */
    internal var hasInterstitialAdShown = false

    //Dialogs
    private var chatDialog: ChatDialog? = null

    /**
     * Created at the end of onCreate. onBackPressed and statsButtonPressed read it.
     */
    private lateinit var statsDialog: StatsDialog

    /**
     * Kept so onResume does not build a second coin-cut dialog when one already exists.
     */
    protected var askRetireCoinsDialog: CustomDialog? = null
    protected var dialogAskWhichCoin: CustomDialog? = null

    //Data
    private var chats: MutableList<ChatData> = ArrayList()

    /**
     * Runs before onCreate, so the static board state knows the match type before the game is
     * created.
     */
    init {
        BoardData.isOnlineMatch = this.isOnlineMatch
    }

    internal val cPlayer: PlayerData
        get() = data.currentPlayer

    protected val pPlayer: PlayerData
        get() = data.prevPlayer

    /**
     * True when the seat whose turn it is belongs to this device.
     */
    internal val isDevicePlayerTurn: Boolean
        get() = devicePlayer == cPlayer.color


    /**
     * setActivityWindow runs before super.onCreate because window features must be requested
     * before any content view is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        setActivityWindow()
        super.onCreate(savedInstanceState)

        app = application as LudoApplication
        data = app.gameData
        data.listener = this

        var currentTheme = app.currentTheme
        // When a non-default theme fails app.checkThemesParity(), it is reported deleted and theme
        // 0 is stored and loaded, before BoardData.theme is read below.
        if (currentTheme != 0) {
            if (!app.checkThemesParity()) {
                app.themeDeleted(currentTheme)
                currentTheme = 0
                app.currentTheme = currentTheme
                app.loadCurrentTheme()
            }
        }
        BoardData.theme = app.theme_2.id

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Files downloaded or saved later, such as emoji data and profile images, are resolved
        // against this internal-storage root.
        val path = filesDir
        BoardData.localRootPath = path.absolutePath

        //Sign in
        if (app.googleSignInAccount == null) {

            GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .silentSignIn().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val googleAccount = task.result
                            if (googleAccount != null) {
                                app.googleSignInAccount = googleAccount
                                fetchLeaderboardScore(googleAccount)
                            }
                        }
                    }
        } else {
            fetchLeaderboardScore(app.googleSignInAccount!!)
        }

        game = LudoGame(this, data)

        // The libGDX view is added first, so the ad container added later is drawn above the
        // board.
        val gameLayout = RelativeLayout(this)
        gameLayout.addView(initializeForView(game))

        //Ads
        MobileAds.initialize(applicationContext, "ca-app-pub-0000000000000000~0000000000")
        createAdaptiveAdView(gameLayout)
        createInterstitial()
        setContentView(gameLayout)

        statsDialog = StatsDialog(this, DialogStatsBinding.inflate(layoutInflater), app.theme_2)

        // Per-match dice statistics start empty; diceRollCompleted fills them.
        PartStatsData.clearStats()
        StatsData.clearStats()
    }

    /**
     * Any exception thrown while a key is dispatched is swallowed and the event is reported as
     * handled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: Exception) {
            true
        }

    }

    /**
     * Statistics are saved first, then one thing is handled in order: an open chat dialog closes,
     * an open stats dialog closes, a finished game exits, or otherwise the screen is told and the
     * exit dialog appears.
     */
    override fun onBackPressed() {

        saveDiceOutcomesStatsData()

        if ((chatDialog != null) && chatDialog!!.isShowing) {
            chatDialog!!.dismiss()
            return
        }

        if (statsDialog.isShowing)
            statsDialog.dismiss()
        else if (data.isGameOver)
            handleUserExit()
        else {
            screen?.backPressedByUser()
            showExitDialog()
        }
    }

    /**
     * In an online match, a dice roll or coin move that was animating is completed in the data at
     * once, as if its animation had ended. Offline matches only set the flag and save statistics.
     */
    override fun onPause() {
        super.onPause()

        devicePaused = true
        saveDiceOutcomesStatsData()

        if (isOnlineMatch) {

            screen?.appPaused()

            runOnUiThread {
                when (screenAction) {
                    ScreenAction.DiceRolling -> data.diceRolled(diceResult)
                    ScreenAction.CoinMoving -> data.coinMoved()
                    else -> {}
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        devicePaused = false

        // Runs only for online matches, when a redraw was forced or onPause interrupted an
        // animation. Offline, screenAction is simply reset below.
        if (isOnlineMatch && (refreshScreen || !screenAction.noAction())) {

            // The board is rebuilt from the last dice result and the device player's data before
            // the pending request is asked again.
            screen?.appResumed(diceResult, data[devicePlayer])
            refreshScreen = false

            when (currentSyncAction) {

                Action.RollDice -> if (isDevicePlayerTurn) {
                    screen?.waitDiceRoll()
                }

                // Coin indicators are shown on any turn; the third argument says whether this
                // device may pick.
                Action.ChooseCoin -> if (coinChoices != null)

                    screen?.showCoinIndicators(cPlayer, coinChoices!!, isDevicePlayerTurn)

                Action.RetireCoin -> if (isDevicePlayerTurn) {

                    // An existing coin-cut dialog is not created again.
                    if (askRetireCoinsDialog == null && coinChoices != null) {

                        askSelfPlayerForCoinRetire(diceResult, cPlayer.color, coinChoices!!)
                    }
                }
                else -> {
                }
            }
        }

        screenAction = ScreenAction.None
    }

    /**
     * Both answers first call the open hook and then report to GameData with the same dice result
     * and coins. The dialog cannot be cancelled, so one of them runs.
     */
    protected fun askSelfPlayerForCoinRetire(diceResult: Int, player: CoinType, coins: List<CoinData>) {

        if (!this.isFinishing) {
            val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
            dialog.show()
            dialog.setDialog("Coin Cut", "Do you want to cut your opponent's coin / token?",
                    null, null,
                    Pair("Yes") {
                        selfPlayerDecidedToRetire(true, diceResult, player, coins)
                        data.coinRetired(true, diceResult, coins)
                    },
                    Pair("No") {
                        selfPlayerDecidedToRetire(false, diceResult, player, coins)
                        data.coinRetired(false, diceResult, coins)
                    })
            dialog.setCancelable(false)
            askRetireCoinsDialog = dialog
        }
    }

    /**
     * The base version only unlocks the coin-cut achievement for the answer; subclasses may add
     * more.
     */
    protected open fun selfPlayerDecidedToRetire(retire: Boolean, diceResult: Int, player: CoinType, coins: List<CoinData>) {

        app.unlockAchievementsForCoinCut(retire)
    }

    override fun screenPrepared(screen: Screen, w: Float, h: Float) {
        this.screen = screen
        // Stores 100 divided by the screen size; for example, a 1080-wide screen gives about
        // 0.0926.
        this.widthRatio = 100f / w
        this.heightRatio = 100f / h

        // After a theme change the screen is prepared again; it is redrawn from the match state.
        if (isThemeUpdated && ::devicePlayer.isInitialized) {
            screen.startGame(data[devicePlayer], diceResult)
            // Posted to the UI thread and run after startGame has redrawn the board.
            runOnUiThread { resumeAfterThemeUpdate() }
        }

        // The check for existing emoji files and the emoji loading run on a background thread, so
        // screen.emojisLoaded is called from there. The returned value is not read.
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any? {
                BoardData.emojiFilesExist = ZipFileDownloader.fileExists(this@GameActivity, "data/emojis0.txt", "data/emojis0.png")
                if (BoardData.emojiFilesExist) {
                    ImageLoader.loadEmojis()
                    screen.emojisLoaded()
                }
                return "SUCCESS"
            }
        }.execute()
    }

    /**
     * A download already in progress is not started a second time.
     */
    override fun downloadEmojis() {
        if (!isEmojiDownloadInProgress)
            runOnUiThread(DownloadEmojisRunnable(this))
    }

    override fun askForOpponentsToSendEmoji(emoji: Emoji, player: PlayerData, opponents: List<PlayerData>) {
        runOnUiThread(AskForOpponentsToSendEmojiRunnable(this, opponents, emoji, player))
    }

    override fun diceRollStarted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean, isPlayerInteracted: Boolean,
                                 startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {
        screenAction = ScreenAction.DiceRolling
        // Stored when the roll starts, so a pause or theme reload during the animation can still
        // complete the roll with this value.
        this.diceResult = diceResult
    }

    override fun diceRollCompleted(player: PlayerData, diceResult: Int, isDevicePlayer: Boolean,
                                   startPointX: Float, startPointY: Float, endPointX: Float, endPointY: Float) {

        this.diceResult = diceResult
        screenAction = ScreenAction.None
        PartStatsData.countDiceResult(player.color, diceResult)
        StatsData.countDiceResult(diceResult, isDevicePlayer, isOnlineMatch)
        // A new result is recorded, so the next saveDiceOutcomesStatsData call writes again.
        hasDiceStatsDataSaved = false
    }

    override fun coinMoveStarted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        screenAction = ScreenAction.CoinMoving
    }

    override fun coinMoveCompleted(player: PlayerData, coin: CoinData, positions: Array<Int>) {
        screenAction = ScreenAction.None
    }

    override fun exitButtonPressed() {
        runOnUiThread {
            saveDiceOutcomesStatsData()
            // Once the game is over and the interstitial step has run, the activity finishes
            // without asking; otherwise the exit dialog is shown.
            if (hasInterstitialAdShown && data.isGameOver)
                exitActivity()
            else
                showExitDialog()
        }
    }

    override fun ratingButtonPressed() {
        runOnUiThread {

            sendFirebaseEvent("ratenow_game_screen")

            val appPackageName = packageName
            openPlayStore(this, appPackageName)
            app.setUserRated()
        }
    }

    override fun soundButtonPressed() {

    }

    /**
     * The chosen theme is loaded into the running board: the screen is prepared again, and
     * isThemeUpdated tells screenPrepared to redraw the match instead of starting it.
     */
    override fun themeButtonPressed() {
        runOnUiThread {
            if (!isFinishing) {
                prepareThemeDialog(this, reset = false, if (app.theme_2.isDefault) null else app.theme_2) {
                    isThemeUpdated = true
                    BoardData.theme = app.theme_2.id
                    // The LudoGame is disposed and recreated on the libGDX thread, not on the UI
                    // thread where this lambda runs.
                    Gdx.app.postRunnable {
                        game.dispose()
                        game.create()
                    }
                }
            }
        }
    }

    /**
     * The new screen has no animation running and waits for nothing: an interrupted dice roll or
     * coin move is completed in the data (as onPause does), and a human's pending roll or coin
     * choice is asked for again. Android seats and opponents act on the new screen by themselves.
     */
    private fun resumeAfterThemeUpdate() {
        // Online, only the device's seat counts as a human turn. Offline, any seat whose player
        // type is a person counts, so every local human is asked again.
        val humanTurn = if (isOnlineMatch) isDevicePlayerTurn else cPlayer.isPlayerTypePlayer
        // An interrupted animation is completed in the data and nothing is asked; only when
        // nothing was running is the pending roll or coin choice asked again.
        when (screenAction) {
            ScreenAction.DiceRolling -> data.diceRolled(diceResult)
            ScreenAction.CoinMoving -> data.coinMoved()
            else -> when (currentSyncAction) {
                Action.RollDice -> if (humanTurn) screen?.waitDiceRoll()
                Action.ChooseCoin -> coinChoices?.let { screen?.showCoinIndicators(cPlayer, it, humanTurn) }
                else -> {}
            }
        }
        screenAction = ScreenAction.None
    }

    override fun statsButtonPressed() {
        runOnUiThread {
            if (!isFinishing) {
                statsDialog.show()
                statsDialog.setDialog()
            }
        }
    }

    override fun chatButtonPressed() {
        runOnUiThread {
            if (!isFinishing) {
                if (chatDialog != null) {
                    chatDialog!!.show()
                }
            }
        }
    }

    /**
     * These three callbacks only record the pending request and the coins offered, for the resume
     * paths to use.
     */
    override fun rollDice(player: CoinType, hasTurnChanged: Boolean) {
        currentSyncAction = Action.RollDice
    }

    override fun chooseCoin(player: CoinType, coins: List<CoinData>) {
        currentSyncAction = Action.ChooseCoin
        coinChoices = coins
    }

    override fun retireCoin(diceResult: Int, player: CoinType, coins: List<CoinData>) {
        currentSyncAction = Action.RetireCoin
        coinChoices = coins

    }

    /**
     * Coins on different places (1 and 53) make the player pick one; otherwise the first coin is
     * taken. The subclass handles the chosen coin.
     */
    override fun coinsChosen(player: PlayerData, coins: List<CoinData>) {
        // The list must not be empty, because its first element is read without a check.
        val coin1 = coins[0]
        // Coins at places 1 and 53 give false and open the dialog; coins all on one place skip the
        // dialog and take the first coin.
        val hasSamePositionForAllCoins = coins.all { it.position == coin1.position }

        runOnUiThread {
            if (!hasSamePositionForAllCoins) {
                if (!isFinishing) {
                    val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                    dialog.show()
                    dialog.setDialog("Which coin?", "Do you want to choose the coin at place 1 or 53?",
                            null, null,
                            Pair("Place 1") { player.getCoin(1)?.let { handleCoinChosen(it) } },
                            Pair("Place 53") { player.getCoin(53)?.let { handleCoinChosen(it) } })
                    dialog.setCancelable(false)
                    dialogAskWhichCoin = dialog
                }
            } else {
                handleCoinChosen(coin1)
            }
        }
    }

    override fun hittingBarrier(player: CoinType) {

    }

    /**
     * The position is remembered for subclasses, and offline matches are saved through the
     * application after every coin update.
     */
    override fun coinUpdated(player: CoinType, coin: CoinData, positions: Array<Int>, retiredCoins: List<CoinData>?) {
        lastUpdatedCoinPosition = coin.position
        if (!isOnlineMatch)
            app.saveGameSettings()
    }

    override fun playerWon(player: CoinType) {
        saveDiceOutcomesStatsData()
    }

    override fun playerThrownMagicNo3TimesConsec(player: CoinType) {

        val currentAccount = app.googleSignInAccount

        // The achievement is unlocked only while a signed-in account is cached; otherwise the
        // event is ignored.
        if (currentAccount != null) {
            Games.getAchievementsClient(this, currentAccount)
                    .unlock(getString(R.string.achievement_magic_magnet))
        }
    }

    override fun gameOver(isGameCompleted: Boolean) {
        // Statistics are saved before the interstitial is requested, so they are not lost if the
        // ad closes the activity.
        saveDiceOutcomesStatsData()
        showInterstitialAd()
    }

    override fun gameEventAcknowledged() {

    }

    override fun emojiSelected(player: PlayerData, emoji: Emoji) {

    }

    override fun emoticonSelected(player: PlayerData, emoticon: Emoticon) {

    }

    internal fun startEmojisDownload() {
        runOnUiThread(StartEmojisDownloadRunnable(this))
    }

    internal fun emojisDownloading(percentage: Int) {
        screen?.emojisDownloading(percentage)
    }

    internal fun emojisDownloaded() {
        // The flag is set before the screen is told, so code that checks it sees the emojis as
        // present.
        BoardData.emojiFilesExist = true
        if (screen != null)
            screen!!.emojisDownloaded()
    }

    internal fun emojiDownloadFailed() {
        showMessageDialog("Download Failed", "Sorry, we could not download the emojis, please check with your internet and try again.", app.theme_2)
    }

    internal abstract fun opponentsSelectedToSendEmoji(emoji: Emoji, opponents: List<PlayerData>)

    internal abstract fun disconnectOnline()

    protected abstract fun handleCoinChosen(coin: CoinData)

    /**
     * The dialog is built, shown, dismissed at once and then stored; chatButtonPressed shows it
     * later. Recipients are the seats still playing, minus this device.
     */
    protected fun prepareChatDialog(isOpen: Boolean, typeHandler: (() -> Unit)? = null, handler: (chatText: String, opponents: List<CoinType>) -> Unit) {
        if (!isFinishing) {
            val dialog = ChatDialog(this, data, isOpen, chats, data.players.filter { it.isPlaying && it.color != devicePlayer }.map { it.color }, app.theme_2)
            dialog.show()
            // When the dialog reports, existing messages become "Few mins ago" and status entries
            // such as typing notices are removed from the shared chats list.
            dialog.setDialog({
                chats.forEach {
                    it.time = "Few mins ago"
                }
                val statsChats = chats.filter { it.isStatus }
                chats.removeAll(statsChats)
            }) { chatText, opponents ->
                if (chatText.isNotBlank()) {

                    // Non-blank text is added locally as this player's own message, in the form
                    // "name: shortened text", before the handler sends it on.
                    val self = data.get(devicePlayer)
                    updateOnlineChatMessage(self, true, self.name + ": " + chatShorten(chatText))

                    handler(chatText, opponents)
                }
            }
            if (typeHandler != null)
                dialog.setTypingHandler { typeHandler() }

            dialog.dismiss()
            chatDialog = dialog
        }
    }

    /**
     * Both dismiss and cancel call the handler, so it runs however the dialog closes.
     */
    protected fun setChatDialogDismissListener(handler: () -> Unit) {
        chatDialog?.apply {
            setOnDismissListener { handler() }
            setOnCancelListener { handler() }
        }
    }

    /**
     * Nothing happens until prepareChatDialog has created the dialog. When the dialog is hidden,
     * the message is also shown on the board.
     */
    protected open fun updateOnlineChatMessage(whoSent: PlayerData, isSelfPlayer: Boolean, chatText: String) {

        runOnUiThread {
            if (chatDialog != null) {

                val pos = chatText.indexOf(":")
                //Must trim start and end data too
                val showText = if (pos > 0 && pos + 1 < chatText.length) chatText.substring(pos + 1).trim { it <= ' ' } else chatText
                chatDialog!!.queue(ChatData(whoSent.color, whoSent.name, showText,
                        "Just Now", getAvatarURL(whoSent), isSelfPlayer))

                if (!chatDialog!!.isShowing)
                    screen?.chatMessage(whoSent, showText)
            }
        }
    }

    /**
     * Unlike updateOnlineChatMessage, nothing is queued while the dialog is hidden, so no board
     * message appears.
     */
    internal fun queueChatIfDialogShowing(whoSent: PlayerData, isSelfPlayer: Boolean, chatText: String) {
        if (chatDialog != null)
            if (chatDialog!!.isShowing)
                updateOnlineChatMessage(whoSent, isSelfPlayer, chatText)
    }

    protected fun clearChatStatus(player: CoinType) {
        runOnUiThread {

            if (chatDialog != null) {

                //clear chat
                val chats = chats.filter { it.who == player && it.isStatus }
                this.chats.removeAll(chats)
                if (chatDialog!!.isShowing)
                    chatDialog!!.refresh()
            }
        }
    }

    /**
     * With the dialog open, a typing entry is queued or that player's status entries are removed.
     * With it closed, the screen shows the status instead.
     */
    protected open fun updateChatStatus(whoSent: PlayerData, chatting: Boolean) {

        runOnUiThread {

            if (chatDialog != null) {
                if (chatDialog!!.isShowing) {
                    if (chatting)
                        chatDialog!!.queue(ChatData(whoSent.color, whoSent.name,
                                "Typing..", "Just Now",
                                getAvatarURL(whoSent), false, true))
                    else {

                        //clear chat
                        val chats = chats.filter { it.who == whoSent.color && it.isStatus }
                        this.chats.removeAll(chats)
                        chatDialog!!.refresh()
                    }
                } else
                    screen?.apply { updateChatStatus(whoSent, chatting) }
            }
        }
    }

    private fun fetchLeaderboardScore(account: GoogleSignInAccount) {
        val playersClient = Games.getPlayersClient(this, account)
        // The listener gets the account and this activity; it is called only when the
        // current-player request succeeds.
        playersClient.currentPlayer.addOnSuccessListener(FetchLeaderboardScoreSuccessListener(this, account))
    }

    /**
     * Wins are added in the application first. A registered player's new total is saved and copied
     * into DOPlayer, and then the games score is updated.
     */
    protected fun selfPlayerScored(wins: Int) {

        runOnUiThread {
            app.addPlayerWins(wins)

            // Save the score if the player exists
            if (app.isSelfDOPlayerExisting) {

                val winScore = app.playerWins
                DOManager(this@GameActivity).saveScore(winScore)
                DOPlayer.totalWins = winScore
            }

            app.setGPGSScore()
        }
    }

    protected fun askToDownloadEmojis() {
        runOnUiThread(AskToDownloadEmojisRunnable(this))
    }

    private fun setActivityWindow() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * False until the first save and reset by every completed roll. Back, pause, exit, win and
     * game-over all call the save, and only the first call after a roll writes.
     */
    private var hasDiceStatsDataSaved = false
    internal fun saveDiceOutcomesStatsData() {
        if (!hasDiceStatsDataSaved) {
            if (isOnlineMatch)
                app.saveDiceOutcomesOnlineStatsData()
            else
                app.saveDiceOutcomesOfflineStatsData()
            hasDiceStatsDataSaved = true
        }
    }

    //Ads
    private fun createAdaptiveAdView(gameLayout: RelativeLayout) {

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val adContainer = LinearLayout(this)
        gameLayout.addView(adContainer, params)

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adContainer.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        val adView = AdView(this)
        adView.adSize = adSize
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"

        val adRequestBuilder = AdRequest.Builder()
        adView.loadAd(adRequestBuilder.build())

        adContainer.addView(adView)
    }

    /**
     * Closing the ad calls closeActivity, which finishes only when the game is not over.
     */
    private fun createInterstitial() {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/1111111111"
        interstitialAd.loadAd(AdRequest.Builder().build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                closeActivity()
            }
        }
        this.interstitialAd = interstitialAd
    }

    private fun showExitDialog() {

        runOnUiThread(ShowExitDialogRunnable(this))
    }

    /**
     * An online match is disconnected before the ad or exit step.
     */
    internal open fun handleUserExit() {
        if (isOnlineMatch) {
            disconnectOnline()
        }
        handleInterstitialAdBeforeExit()
    }

    /**
     * On the first call a loaded ad is shown and the activity is left to onAdClosed; with no
     * loaded ad it exits at once. Both cases set the flag, and later calls finish directly.
     */
    private fun handleInterstitialAdBeforeExit() {
        if (hasInterstitialAdShown) {
            exitActivity()
        } else {
            if (interstitialAd != null && interstitialAd!!.isLoaded) {
                interstitialAd?.show()
            } else {
                exitActivity()
            }

            hasInterstitialAdShown = true
        }
    }

    private fun showInterstitialAd() {

        runOnUiThread(ShowInterstitialAdRunnable(this))
    }

    /**
     * After a game is over, closing the interstitial leaves the activity open.
     */
    private fun closeActivity() {
        if (!data.isGameOver) {
            exitActivity()
        }
    }

    protected open fun exitActivity() {
        finish()
    }

    // FireBase
    protected fun sendFirebaseCustomEvent(event: String, value: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
        mFirebaseAnalytics.logEvent(event, bundle)
    }

    internal fun sendFirebaseEvent(value: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Each call requests at most one image and skips empty slots by recursion; index 5 becomes
     * "f5.png" with type false. Calls stop doing anything once the index reaches 8.
     */
    internal fun startLoadingNextImage() {
        imageLoadIndex++
        if (imageLoadIndex < 8) {

            if (urls[imageLoadIndex].isEmpty()) {
                startLoadingNextImage()
                return
            }

            val type = imageLoadIndex < 4

            val fileName = (if (type) "a" else "f") + imageLoadIndex + ".png"

            val request = Net.HttpRequest("GET")
            request.setUrl(urls[imageLoadIndex])
            val finalImageLoadIndex = imageLoadIndex
            // The index is copied into a val so the listener keeps the slot this request was for.
            Gdx.net.sendHttpRequest(request, NextImageLoadListener(this, fileName, type, finalImageLoadIndex))
        }
    }

    /**
     * The image is decoded, rounded and written back to the same path. It must exist and decode,
     * because of the non-null assertion.
     */
    internal fun setProfileImageShadow(filePath: String) {

        var myBitmap = getImageFromInternalStorage(filePath)!!
        myBitmap = getRoundedShadowBitmap(myBitmap)
        saveImageToInternalStorage(myBitmap, filePath)
    }

    private fun getRoundedShadowBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
                bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        // The corner radius is the bitmap width taken as dp, so on densities of 1 or more it is at
        // least the width, well over half the side.
        val roundPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, bitmap.width.toFloat(), resources.displayMetrics).toInt().toFloat()

        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)

        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        // Clears the new bitmap to transparent, so only the filled round rectangle acts as the
        // mask.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        // With SRC_IN, the photo is drawn only where the white mask is opaque. The stroke below
        // uses the same xfermode, so it lands only on pixels already drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        return output
    }

    private fun saveImageToInternalStorage(bitmapImage: Bitmap, imagePath: String) {

        val fp = File(imagePath)

        //check if the file already exists
        if (fp.exists())
            fp.delete()

        var fos: FileOutputStream? = null
        try {

            fos = FileOutputStream(fp)

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns null when the file is missing, and also when decodeStream returns null.
     */
    private fun getImageFromInternalStorage(path: String): Bitmap? {

        var bitmap: Bitmap? = null

        try {
            val f = File(path)
            bitmap = FileInputStream(f).use { BitmapFactory.decodeStream(it) }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return bitmap
    }

    protected fun displayBoard(text: String) {
        screen?.displayMessage(data.currentPlayer, text)
    }

    /**
     * An online match that cannot go on: Continue plays on with Android in the opponents' seats,
     * Exit leaves. Not cancelable, so one of the two is chosen.
     */
    protected fun askForOfflineMatch(title: String, message: String, continueHandler: () -> Unit, exitHandler: () -> Unit) {
        if (!isFinishing) {
            val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
            // Marked non-cancelable before it is shown, so back cannot dismiss it.
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog(title, message, null, null, Pair("Continue") { continueHandler() }, Pair("Exit") { exitHandler() })
        }
    }

    protected fun informDevicePlayerTurn() {
        // Appears only while the chat dialog is open, through queueChatIfDialogShowing.
        queueChatIfDialogShowing(data[devicePlayer], true, "YOUR TURN NOW!..")
    }

    /**
     * The device's seat shows the registered player: id, name, avatar, country and wins.
     */
    protected fun setSelfDOPlayerData(player: PlayerData) {
        // An unregistered player's seat keeps its existing values.
        if (app.isSelfDOPlayerExisting) {
            player.id = DOPlayer.objectID
            player.name = DOPlayer.playerName
            player.profileId = DOPlayer.profileID
            player.profileURI = DOPlayer.profileURI
            player.countryId = DOPlayer.countryID
            player.totalWins = DOPlayer.totalWins
        }
    }

    /**
     * Tracks the animation in progress; None means nothing needs completing on pause, resume or
     * theme reload.
     */
    protected enum class ScreenAction {
        DiceRolling,
        CoinMoving,
        None;

        fun noAction(): Boolean {
            return this == None
        }
    }
}
