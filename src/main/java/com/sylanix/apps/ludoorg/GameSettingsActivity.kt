/*
 * Runs the settings screen that sets up an offline or Bluetooth board-game match: it edits the
 * four player slots, who moves first, the magic dice number and a set of rule flags held in
 * BoardData. Every edit is written straight back through app.saveBoardSettings or
 * app.saveGameSettings, so nothing waits for a confirm step. onCreate reads the SCREEN_TYPE extra
 * and picks one of three start paths: reopen the last game, set up Bluetooth, or reset for offline
 * play. It then copies the stored values into the widgets and only after that attaches the
 * listeners, so filling the screen does not trigger saves. Bluetooth play runs in this order: a
 * host or join button, then a permission or enable request, then a check for paired devices, then
 * BluetoothGameActivity. Leaderboard and achievements depend on the Google Play Games account,
 * which a silent sign-in at start or an explicit sign-in from a dialog stores on app.
 */
package com.sylanix.apps.ludoorg

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogLeaderboardBinding
import com.sylanix.apps.ludoorg.databinding.DialogPlayerNameBinding
import com.sylanix.apps.ludoorg.databinding.LayoutGameSettingsBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.LeaderboardDialog
import com.sylanix.apps.ludoorg.dialog.PlayerNameDialog
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.DOManager
import com.sylanix.apps.ludoorg.view.SliderButtonListener

class GameSettingsActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate, and every view access goes through it; some dialog-building methods
     * declare a local binding that hides this one.
     */
    private lateinit var binding: LayoutGameSettingsBinding
    /**
     * Nullable because it is only created in loadAdmob; onDestroy releases it.
     */
    private var adView: AdView? = null
    /**
     * Position i stands for magic number i + 1, which is why magicNoButtonPressed indexes with no
     * - 1.
     */
    private lateinit var magicBtns: List<Button>
    /**
     * The list index is passed to CoinType.of in both the click handler and updatePlayerNames, so
     * this order has to line up with the colours that call returns.
     */
    private lateinit var playerBtns: List<Button>
    /**
     * These buttons only show the rotated play order; clicking one picks the first turn relative
     * to the current BoardData.whosTurn.
     */
    private lateinit var playOrderBtns: List<Button>
    /**
     * Set in onCreate before any listener or result callback can read it.
     */
    internal lateinit var app: LudoApplication
    /**
     * Stays -1 until a host or join button is pressed. The host buttons for 2, 3 and 4 players
     * store 0, 1 and 2 and the join button stores 3; the value is sent on as the BT_MODE extra.
     */
    private var bluetoothMode = -1

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    internal lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Taken from the SCREEN_TYPE extra. It chooses the start path and also stops updateScreen from
     * showing real dice in Bluetooth mode.
     */
    private lateinit var type: Types
    /**
     * Null means the default look. It is set only when app.currentTheme is not 0 and is passed to
     * every dialog this screen opens.
     */
    internal var currentTheme: ThemeData? = null

    /**
     * Called when the achievements screen returns. On RESULT_OK it tries to read an account from
     * the returned data. Task.result throws if the task failed, and the empty catch then leaves
     * the stored account as it was.
     */
    private val achievementsHandler = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK)
            try {
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(it.data)
                task.result?.let { account -> app.googleSignInAccount = account }
            } catch (ex: Exception) {
            }
    }

    /**
     * Called after an explicit sign-in started from the achievements prompt. It reopens
     * achievements only on RESULT_OK, and if no account was stored, showAchievements shows the
     * login prompt again.
     */
    internal val loginAchievementsHandler = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            try {
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(it.data)
                task.result?.let { account -> app.googleSignInAccount = account }
            } catch (ex: Exception) {
            }
            showAchievements()
        }
    }

    /**
     * Unlike the achievements variant, showLeaderboardPopup runs whatever the result code was; the
     * if guards only the account read. A cancelled sign-in therefore still reaches the popup,
     * which falls back to its other branches.
     */
    internal val loginLeaderboardHandler = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK)
            try {
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(it.data)
                task.result?.let { account -> app.googleSignInAccount = account }
            } catch (ex: Exception) {
            }
        showLeaderboardPopup()
    }

    /**
     * Used below API 31, where the system dialog asks the user to turn Bluetooth on. Any result
     * other than RESULT_OK shows the same message as an empty paired-device list.
     */
    private val requestBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) prepareForBluetooth()
        else bluetoothPermissionDenied()
    }

    /**
     * Used on API 31 and later. The callback acts once per entry in the result map; only
     * BLUETOOTH_CONNECT is requested, so there is one prepare or denied call.
     */
    private val requestMultiplePermissions =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            permissions.entries.forEach {
                if (it.value) {
                    prepareForBluetooth()
                } else {
                    bluetoothPermissionDenied()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        initializeActivityWindow()
        super.onCreate(savedInstanceState)
        binding = LayoutGameSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Forces light mode whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app = application as LudoApplication
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        googleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        // Runs asynchronously, so the account may still be null while the rest of onCreate runs.
        signInGPGSSilently()
        initializeAds()
        if (app.currentTheme != 0) currentTheme = app.theme_2
        // A missing extra defaults to 0, which is Offline. Any value other than 0, 1 or 2 makes
        // Types.of return null, and the !! then throws.
        type = Types.of(intent.getIntExtra("SCREEN_TYPE", 0))!!
        magicBtns = listOf(
            binding.btnMagicOne,
            binding.btnMagicTwo,
            binding.btnMagicThree,
            binding.btnMagicFour,
            binding.btnMagicFive,
            binding.btnMagicSix
        )
        playerBtns = listOf(
            binding.btnPlayerGreen,
            binding.btnPlayerRed,
            binding.btnPlayerBlue,
            binding.btnPlayerYellow
        )
        playOrderBtns = listOf(
            binding.btnPlayerOne,
            binding.btnPlayerTwo,
            binding.btnPlayerThree,
            binding.btnPlayerFour
        )
        // Board settings are loaded before the start path and before updateScreen so that the
        // widgets show the stored values.
        app.loadBoardSettings()
        when (type) {
            // The game activity is started at once, but onCreate still finishes building this
            // screen, which stays beneath it.
            Types.LastPlayed -> {
                app.loadGameSettings()
                openLastPlayedGame()
            }
            Types.Bluetooth -> {
                // Bluetooth starts a fresh match instead of loading saved game settings.
                app.gameData.prepareForNewMatch()
                turnOnBluetoothMode()
            }
            Types.Offline -> {
                app.loadGameSettings()
                // Offline keeps the stored game settings but resets the per-player data.
                app.gameData.resetPlayerData()
            }
            else -> {
            }
        }
        // Runs before any listener below is attached, so checking radios and setting the seek bar
        // here saves nothing.
        updateScreen()
        prepareHelpButtons()
        // Each tap moves that colour's slot to the next state in the cycle kept by
        // offlinePlayerButtonPressed.
        playerBtns.forEachIndexed { index, button ->
            button.buttonPress(this) { offlinePlayerButtonPressed(CoinType.of(index)!!) }
        }
        binding.btn2PlayersHost.setOnClickListener { startBluetoothActivity(0) }
        binding.btn3PlayersHost.setOnClickListener { startBluetoothActivity(1) }
        binding.btn4PlayersHost.setOnClickListener { startBluetoothActivity(2) }
        binding.btnPlayersJoin.setOnClickListener { startBluetoothActivity(3) }
        // The target colour comes from the current BoardData.whosTurn plus the button position,
        // because whosTurnButtonPressed paints the row starting at whosTurn. The choice is saved
        // because savePref is true.
        playOrderBtns.forEachIndexed { index, button -> button.buttonPress(this) { whosTurnButtonPressed(BoardData.whosTurn.next(index), true) } }
        // index + 1 maps the six buttons to magic numbers 1 to 6.
        magicBtns.forEachIndexed { index, button -> button.buttonPress(this) { magicNoButtonPressed(index + 1, true) } }
        // Every progress change is stored and saved at once, including one made in code by
        // updateScreen after a reset. A drag therefore saves once for each step it passes.
        binding.seekBarCoinSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                seekBar?.run {
                    BoardData.coinMoveSpeedProgress = this.progress
                    app.saveBoardSettings()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        // Any checked id other than the fling radio counts as touch.
        binding.radioGrpDiceDynamics.setOnCheckedChangeListener { _, checkedId ->
            BoardData.isFlingEffectEnabled = (checkedId == binding.radioBtnFling.id)
            app.saveBoardSettings()
        }
        binding.radioGrpDiceType.setOnCheckedChangeListener { _, checkedId ->
            BoardData.isRealDice = checkedId == binding.radioBtnRealDice.id
            // INVISIBLE rather than GONE keeps the roll-type group's space, so the layout does not
            // shift when the dice type changes.
            binding.radioGrpDiceRollType.visibility = if (BoardData.isRealDice) View.INVISIBLE else View.VISIBLE
            app.saveBoardSettings()
        }
        binding.radioGrpDiceRollType.setOnCheckedChangeListener { _, checkedId ->
            BoardData.isFasterDice = (checkedId == binding.radioBtnDynamicDice.id)
            app.saveBoardSettings()
        }
        // Each slider below works the same way: it copies turnedOn into one BoardData flag and
        // saves immediately; view and viewIndex are ignored.
        binding.sliderSoundOn.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.isSoundEnabled = turnedOn
                app.saveBoardSettings()
            }
        })
        // Any id other than white or paper falls back to Wood, including the -1 that RadioGroup
        // reports when the group is cleared.
        binding.radioGrpBoardType.setOnCheckedChangeListener { group, checkedId ->
            BoardData.boardType = when (checkedId) {
                binding.radioBtnBoardWhite.id -> BoardType.White
                binding.radioBtnBoardPaper.id -> BoardType.Paper
                else -> BoardType.Wood
            }
            app.saveBoardSettings()
        }
        binding.sliderColorDice.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.isMultiColorDice = turnedOn
                app.saveBoardSettings()
            }
        })
        // As with the board type, any unmatched id, -1 included, becomes Strategist.
        binding.radioGrpAndIntel.setOnCheckedChangeListener { radioGroup, checkedId ->
            BoardData.androidIntelligence = when (checkedId) {
                binding.radioBtnAndIntelTrained.id -> AndroidIntelligence.Trained
                binding.radioBtnAndIntelExpert.id -> AndroidIntelligence.Expert
                else -> AndroidIntelligence.Strategist
            }
            app.saveBoardSettings()
        }
        binding.sliderAskCuttingCoin.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.askPlayerForCuttingOpponentsCoin = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderStarCells.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.starCellsEnabled = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderThrowAfMagicNo3Times.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.magicNo3Times = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderThrowAfMagicNo.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.canPlayerThrowAgainAfterMagicNo = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderBarrier.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.areBarriersBeingAllowed = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderEnterHouse.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.canEnterHouseWithoutCutting = turnedOn
                app.saveBoardSettings()
            }
        })
        binding.sliderChooseAutoCoin.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.autoCoinChosenEnabled = turnedOn
                app.saveBoardSettings()
            }
        })
        // Resets board and game data and starts a fresh match, then saves both before updateScreen
        // refills the widgets. The listeners are attached by now, so they fire again and re-save
        // the same values.
        binding.btnReset.buttonPress(this) {
            BoardData.reset()
            app.gameData.reset()
            app.gameData.prepareForNewMatch()
            app.saveBoardSettings()
            app.saveGameSettings()
            updateScreen()
            showMessageDialog("Reset", "Game Settings have been reset successfully!.", currentTheme)
        }
        // Sends the user to the store page of a different package, not this app.
        binding.btnDownload.buttonPress(this) {
            sendFirebaseEvent("settings_ludo_download")
            openPlayStore(this, "com.sylanix.apps.ludov2.free")
        }
        binding.btnRateUs.buttonPress(this) {
            sendFirebaseEvent("settings_rateus")
            openPlayStore(this, packageName)
            // Marks the user as rated as soon as the store opens, whether or not a rating is
            // actually left.
            app.setUserRated()
        }
        binding.btnMailUs.buttonPress(this) {
            sendFirebaseEvent("settings_mailus")
            mailNow(this)
        }
        binding.btnPlay.buttonPress(this) { offlineMatchPressed() }
        binding.btnExit.buttonPress(this) { runOnUiThread { finish() } }
        binding.btnLeaderboard.buttonPress(this) { showLeaderboardPopup() }
        binding.btnAchievements.buttonPress(this) { showAchievements() }
        binding.btnStats.buttonPress(this) { startActivity(Intent(this, StatsActivity::class.java)) }
        applyTheme()
    }

    private fun initializeAds() {
        loadAdmob()
    }

    /**
     * Passes SCREEN_TYPE 1 to the game activity. FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * above an existing instance of it in the task.
     */
    private fun openLastPlayedGame() {
        val intent = Intent(this, OfflineGameActivity::class.java)
        intent.putExtra("SCREEN_TYPE", 1)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Sets every slot's status first: None slots become NotPlaying and all other types become
     * Self. It then checks the count. With one or no participants, a correction dialog is shown
     * instead of starting a game.
     */
    private fun offlineMatchPressed() {
        app.gameData.players.forEach {
            it.status = if (it.type == PlayerType.None) PlayerStatus.NotPlaying else PlayerStatus.Self
        }
        if (app.gameData.totalPlayersParticipating > 1) {
            // The turn picked by gameData is copied into BoardData.whosTurn before the game
            // activity starts.
            app.gameData.setWhosTurnNow()
            BoardData.whosTurn = app.gameData.whoIsTurn
            startActivity(Intent(this, OfflineGameActivity::class.java))
        } else {
            showMessageDialog(
                "Correction",
                "Please choose minimum two players / android to play.",
                currentTheme
            )
        }
    }

    /**
     * The mode is stored before the request because the result callbacks read bluetoothMode later.
     * API 31 and later ask for the BLUETOOTH_CONNECT runtime permission that Android 12
     * introduced; older versions instead ask for Bluetooth to be turned on.
     */
    private fun startBluetoothActivity(mode: Int) {
        runOnUiThread {
            bluetoothMode = mode
            if (Build.VERSION.SDK_INT >= 31) {
                requestMultiplePermissions.launch(
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
                )
            } else {
                requestBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        }
    }

    /**
     * Reuses the wording of the empty paired-list case, so a refused permission, a refused enable
     * and no paired devices all show the same message.
     */
    private fun bluetoothPermissionDenied() {
        runOnUiThread {
            showMessageDialog(
                "No Paired Devices Found",
                "Please pair the device with which you want to play a match.", currentTheme
            ) {}
        }
    }

    /**
     * On API 31 and later, bondedDevices needs BLUETOOTH_CONNECT, so the permission is checked
     * again here. If it is not granted, nothing is shown and no activity starts.
     */
    private fun prepareForBluetooth() {
        runOnUiThread {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                    val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
                    val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
                    checkBondedDevices(pairedDevices)
                }
            } else {
                val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
                val pairedDevices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
                checkBondedDevices(pairedDevices)
            }
        }
    }

    /**
     * Only checks that at least one paired device exists. No device is passed on;
     * BluetoothGameActivity receives only the BT_MODE value.
     */
    private fun checkBondedDevices(pairedDevices: Set<BluetoothDevice>) {
        if (pairedDevices.isNotEmpty()) {
            val intent = Intent(this, BluetoothGameActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("BT_MODE", bluetoothMode)
            startActivity(intent)
        } else {
            showMessageDialog(
                "No Paired Devices Found",
                "Please pair the device with which you want to play a match.", currentTheme
            )
        }
    }

    /**
     * Switches the screen to Bluetooth layout: the play button and player slots are hidden, the
     * host and join buttons are shown, and turn order and dice type are locked to virtual dice.
     */
    private fun turnOnBluetoothMode() {
        binding.btnPlay.visibility = View.INVISIBLE
        binding.layoutBTMatches.visibility = View.VISIBLE
        binding.layoutPlayers1.visibility = View.GONE
        binding.layoutPlayers2.visibility = View.GONE
        binding.radioBtnRealDice.visibility = View.GONE
        binding.txtTitlePlayers.text =
            "You can host a match and join from other devices or you can join a match which is hosted on other devices"
        playOrderBtns.forEach { button -> button.isEnabled = false }
        binding.textView2.text = "Dice Type: Virtual Dice"
        binding.radioGrpDiceType.isEnabled = false
        // This runs before the dice-type listener is attached, so checking the virtual radio does
        // not overwrite the saved BoardData.isRealDice. updateScreen instead keeps checking type
        // to show virtual dice.
        binding.radioBtnVirtualDice.isChecked = true
        binding.radioBtnVirtualDice.isEnabled = false
        binding.radioBtnRealDice.isEnabled = false
    }

    /**
     * Attaches a GameSettingsHelpButtonPress built from this activity and the given index as the
     * button's press action.
     */
    private fun Button.helpButtonPress(type: Int) {
        this.buttonPress(this@GameSettingsActivity, GameSettingsHelpButtonPress(this@GameSettingsActivity, type))
    }

    /**
     * Each help button gets a distinct index from 0 to 11.
     */
    private fun prepareHelpButtons() {
        binding.btnHelpAndIntel.helpButtonPress(0)
        binding.btnHelpBarrier.helpButtonPress(1)
        binding.btnHelpBoardType.helpButtonPress(2)
        binding.btnHelpAskCuttingCoin.helpButtonPress(3)
        binding.btnHelpDiceDynamics.helpButtonPress(4)
        binding.btnHelpEnterHouse.helpButtonPress(5)
        binding.btnHelpThrowAfMagicNo3Times.helpButtonPress(6)
        binding.btnHelpColorDice.helpButtonPress(7)
        binding.btnHelpDiceType.helpButtonPress(8)
        binding.btnHelpThrowAfMagicNo.helpButtonPress(9)
        binding.btnHelpAutoCoinChosen.helpButtonPress(10)
        binding.btnHelpStarCells.helpButtonPress(11)
    }

    /**
     * Copies BoardData into every widget without saving; the turn and magic-number calls use their
     * default savePref of false.
     */
    private fun updateScreen() {
        updatePlayerNames()
        val boardRadio = when (BoardData.boardType) {
            BoardType.Wood -> binding.radioBtnBoardWood
            BoardType.White -> binding.radioBtnBoardWhite
            BoardType.Paper -> binding.radioBtnBoardPaper
        }
        boardRadio.isChecked = true
        whosTurnButtonPressed(BoardData.whosTurn, false)
        binding.sliderSoundOn.setSliderEnabled(BoardData.isSoundEnabled)
        binding.sliderColorDice.setSliderEnabled(BoardData.isMultiColorDice)
        (if (BoardData.isRealDice && type != Types.Bluetooth) binding.radioBtnRealDice else binding.radioBtnVirtualDice).isChecked = true
        (if (BoardData.isFasterDice) binding.radioBtnDynamicDice else binding.radioBtnStandardDice).isChecked = true
        (if (BoardData.isFlingEffectEnabled) binding.radioBtnFling else binding.radioBtnTouch).isChecked = true
        // Matches the dice-type listener: real dice hide the roll-type group, except in Bluetooth
        // mode, where real dice are never shown.
        binding.radioGrpDiceRollType.visibility = if (BoardData.isRealDice && type != Types.Bluetooth) View.INVISIBLE else View.VISIBLE
        binding.seekBarCoinSpeed.progress = BoardData.coinMoveSpeedProgress
        magicNoButtonPressed(BoardData.magicDiceNo)
        binding.sliderStarCells.setSliderEnabled(BoardData.starCellsEnabled)
        binding.sliderThrowAfMagicNo.setSliderEnabled(BoardData.canPlayerThrowAgainAfterMagicNo)
        binding.sliderThrowAfMagicNo3Times.setSliderEnabled(BoardData.magicNo3Times)
        binding.sliderAskCuttingCoin.setSliderEnabled(BoardData.askPlayerForCuttingOpponentsCoin)
        binding.sliderBarrier.setSliderEnabled(BoardData.areBarriersBeingAllowed)
        binding.sliderEnterHouse.setSliderEnabled(BoardData.canEnterHouseWithoutCutting)
        binding.sliderChooseAutoCoin.setSliderEnabled(BoardData.autoCoinChosenEnabled)
        val intelRadio = when (BoardData.androidIntelligence) {
            AndroidIntelligence.Trained -> binding.radioBtnAndIntelTrained
            AndroidIntelligence.Expert -> binding.radioBtnAndIntelExpert
            AndroidIntelligence.Strategist -> binding.radioBtnAndIntelStrategic
        }
        intelRadio.isChecked = true
    }

    /**
     * Requests a title-less, full-screen window and clears any forced non-full-screen flag.
     */
    private fun initializeActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Logs a SELECT_CONTENT event whose content type is the given label.
     */
    private fun sendFirebaseEvent(value: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * The Google Play button starts an explicit sign-in. isLeaderboard chooses which result
     * handler continues afterwards, the leaderboard or the achievements one.
     */
    private fun askUserToLoginToGooglePlayServies(isLeaderboard: Boolean) {
        val binding = DialogCustomBinding.inflate(layoutInflater)
        val dialog = CustomDialog(this, binding, currentTheme)
        dialog.show()
        dialog.setDialog(
            "Not logged in!..",
            "Please register or login to access the leaderboard and achievements.",
            {}, null, Pair("Google Play", {
                // sign in, then continue to the screen that asked for it
                if (isLeaderboard) loginLeaderboardHandler.launch(googleSignInClient.signInIntent)
                else loginAchievementsHandler.launch(googleSignInClient.signInIntent)
            })
        )
    }

    /**
     * Only a successful task with a non-null account updates app. On failure the account stays
     * null, and the leaderboard and achievements paths then prompt for a login.
     */
    private fun signInGPGSSilently() {
        googleSignInClient.silentSignIn().addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let { account -> app.googleSignInAccount = account }
        }
    }

    /**
     * Unlike the leaderboard path, there is no online check here. The intent is fetched
     * asynchronously and only a successful fetch opens the screen; failures are ignored.
     */
    private fun showAchievements() {
        if (app.googleSignInAccount == null) {
            askUserToLoginToGooglePlayServies(false)
        } else {
            app.googleSignInAccount?.let {
                Games.getAchievementsClient(this, it).achievementsIntent.addOnSuccessListener { intent ->
                    achievementsHandler.launch(intent)
                }
            }
        }
    }

    /**
     * Offline devices get a network error. Online there are three cases: a signed-in account opens
     * the dialog with true; an existing DO player opens it with false and fills it from DOManager;
     * otherwise the user is asked to log in.
     */
    private fun showLeaderboardPopup() {
        if (app.isDeviceOnline) {
            sendFirebaseEvent("settings_leaderboard")
            runOnUiThread {
                if (app.googleSignInAccount != null) {
                    val binding = DialogLeaderboardBinding.inflate(layoutInflater)
                    LeaderboardDialog(this, app, true, binding, currentTheme).run {
                        show()
                        setDialog()
                    }
                } else {
                    if (app.isSelfDOPlayerExisting) {
                        val binding = DialogLeaderboardBinding.inflate(layoutInflater)
                        LeaderboardDialog(this, app, false, binding, currentTheme).run {
                            show()
                            setDialog()
                            // The fetch result is handed to GameSettingsLeaderboardResult together
                            // with the dialog that is already showing.
                            DOManager(this@GameSettingsActivity).fetchLeaderboard(GameSettingsLeaderboardResult(this@GameSettingsActivity, this))
                        }
                    } else {
                        askUserToLoginToGooglePlayServies(true)
                    }
                }
            }
        } else {
            showNetworkError(theme = currentTheme)
        }
    }

    /**
     * no must be between 1 and 6, or the index is out of range. For example, no = 3 resets all six
     * buttons and then highlights magicBtns[2]. A non-null theme then replaces both the base and
     * the highlight colours.
     */
    private fun magicNoButtonPressed(no: Int, savePref: Boolean = false) {
        magicBtns.forEach { it.setTextColor(Color.WHITE) }
        magicBtns[no - 1].setTextColor(resources.getColor(R.color.colorAccent))
        currentTheme?.let { theme ->
            magicBtns.forEach { it.setTextColor(theme.buttonTextColor) }
            magicBtns[no - 1].setTextColor(theme.buttonSelectTextColor)
        }
        if (savePref) {
            BoardData.magicDiceNo = no
            app.saveBoardSettings()
        }
    }

    /**
     * Needs at least four drawables, one for each play-order button in list order.
     */
    private fun updatePlayerOrder(vararg args: Int) {
        playOrderBtns.forEachIndexed { index, button ->
            button.setBackgroundResource(args[index])
        }
    }

    /**
     * Paints the four order buttons as a rotation starting at player; for example, Blue gives
     * blue, yellow, green, red. Any other CoinType leaves the backgrounds as they were but is
     * still saved when savePref is true.
     */
    private fun whosTurnButtonPressed(player: CoinType, savePref: Boolean = false) {
        when (player) {
            CoinType.Green -> updatePlayerOrder(
                R.drawable.coin_green,
                R.drawable.coin_red,
                R.drawable.coin_blue,
                R.drawable.coin_yellow
            )
            CoinType.Red -> updatePlayerOrder(
                R.drawable.coin_red,
                R.drawable.coin_blue,
                R.drawable.coin_yellow,
                R.drawable.coin_green
            )
            CoinType.Blue -> updatePlayerOrder(
                R.drawable.coin_blue,
                R.drawable.coin_yellow,
                R.drawable.coin_green,
                R.drawable.coin_red
            )
            CoinType.Yellow -> updatePlayerOrder(
                R.drawable.coin_yellow,
                R.drawable.coin_green,
                R.drawable.coin_red,
                R.drawable.coin_blue
            )
            else -> {
            }
        }
        if (savePref) {
            BoardData.whosTurn = player
            app.saveBoardSettings()
        }
    }

    /**
     * Cycles the slot None to Player, Player to System (named Android), and System back to None.
     * Other player types are left unchanged. The new names are shown right away.
     */
    private fun offlinePlayerButtonPressed(player: CoinType) {
        val playerData = app.gameData.get(player)
        when (playerData.type) {
            PlayerType.Player -> {
                playerData.type = PlayerType.System
                playerData.status = PlayerStatus.Self
                playerData.name = "Android"
            }
            PlayerType.System -> {
                playerData.type = PlayerType.None
                playerData.status = PlayerStatus.NotPlaying
                playerData.name = "None"
            }
            PlayerType.None -> {
                playerData.type = PlayerType.Player
                playerData.status = PlayerStatus.Self
                // The default name uses the CoinType's string form. The dialog opened next can
                // replace it, and updatePlayerNames runs again when the name is confirmed.
                playerData.name = "$player Player"
                askUserToEnterPlayerText(player, playerData.name)
            }
            else -> {
            }
        }
        updatePlayerNames()
    }

    /**
     * Blank input falls back to the colour's playerNameForSettings; any other input is passed
     * through shorten() before it is stored.
     */
    private fun askUserToEnterPlayerText(player: CoinType, defaultName: String) {
        val binding = DialogPlayerNameBinding.inflate(layoutInflater)
        val dialog = PlayerNameDialog(this, binding, currentTheme)
        dialog.show()
        dialog.setDialog(defaultName, player.playerNameForSettings) {
            val data = app.gameData.get(player)
            data.name = if (it.isBlank()) player.playerNameForSettings else it.shorten()
            updatePlayerNames()
        }
    }

    /**
     * Saves game settings every time it refreshes, so each slot change and name edit is stored
     * immediately.
     */
    private fun updatePlayerNames() {
        runOnUiThread {
            playerBtns.forEachIndexed { index, button ->
                button.text = app.gameData.get(CoinType.of(index)!!).name
            }
            app.saveGameSettings()
        }
    }

    /**
     * Does nothing when currentTheme is null. Button bitmaps are decoded from the theme's folder
     * under filesDir. Player buttons keep fixed colours that do not depend on the theme, and magic
     * buttons get only a background because magicNoButtonPressed sets their text colours.
     */
    private fun applyTheme() {
        currentTheme?.let { theme ->
            val bmpLarge = BitmapDrawable(
                resources,
                BitmapFactory.decodeFile("${filesDir.absolutePath}/${theme.folderPath}/sole_btn_length_s.png")
            )
            val bmpSmall = BitmapDrawable(
                resources,
                BitmapFactory.decodeFile("${filesDir.absolutePath}/${theme.folderPath}/sole_btn_small.png")
            )
            binding.root.setBackgroundColor(theme.activityBgColor)

            binding.btnExit.applyTheme(this, theme, "btn_close")
            binding.btnAchievements.applyTheme(this, theme, "btn_achievements")
            binding.btnLeaderboard.applyTheme(this, theme, "btn_leaderboard")
            binding.btnStats.applyTheme(this, theme, "btn_stats")
            binding.btnPlay.applyTheme(this, theme, "btn_play")

            binding.btn2PlayersHost.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btn3PlayersHost.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btn4PlayersHost.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btnPlayersJoin.applyTheme(bmpLarge, theme.buttonTextColor)

            binding.btnPlayerGreen.applyTheme(bmpLarge, "#FF00FF00")
            binding.btnPlayerRed.applyTheme(bmpLarge, "#FFFF0000")
            binding.btnPlayerYellow.applyTheme(bmpLarge, "#FFFFFF00")
            binding.btnPlayerBlue.applyTheme(bmpLarge, "#FF0000FF")

            binding.btnMagicOne.applyTheme(bmpSmall)
            binding.btnMagicTwo.applyTheme(bmpSmall)
            binding.btnMagicThree.applyTheme(bmpSmall)
            binding.btnMagicFour.applyTheme(bmpSmall)
            binding.btnMagicFive.applyTheme(bmpSmall)
            binding.btnMagicSix.applyTheme(bmpSmall)

            binding.btnReset.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btnDownload.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btnRateUs.applyTheme(bmpLarge, theme.buttonTextColor)
            binding.btnMailUs.applyTheme(bmpLarge, theme.buttonTextColor)

            binding.txtTitlePlayers.setTextColor(theme.activityTextColor)
            binding.txtTitlePlayerOrder.setTextColor(theme.activityTextColor)
            binding.txtTitleMagicNo.setTextColor(theme.activityTextColor)
            binding.txtCoinSpeed.setTextColor(theme.activityTextColor)
            binding.textView1.setTextColor(theme.activityTextColor)
            binding.textView2.setTextColor(theme.activityTextColor)
            binding.textView3.setTextColor(theme.activityTextColor)
            binding.textView4.setTextColor(theme.activityTextColor)
            binding.textView5.setTextColor(theme.activityTextColor)
            binding.textView6.setTextColor(theme.activityTextColor)
            binding.textView7.setTextColor(theme.activityTextColor)
            binding.textView8.setTextColor(theme.activityTextColor)
            binding.textView9.setTextColor(theme.activityTextColor)
            binding.textView10.setTextColor(theme.activityTextColor)
            binding.textView11.setTextColor(theme.activityTextColor)
            binding.textView12.setTextColor(theme.activityTextColor)
            binding.textView13.setTextColor(theme.activityTextColor)
            binding.textView14.setTextColor(theme.activityTextColor)
            binding.textView15.setTextColor(theme.activityTextColor)
            binding.textView16.setTextColor(theme.activityTextColor)
            binding.textView17.setTextColor(theme.activityTextColor)
        }
    }

    /**
     * The banner is built in code and added to its container in the layout.
     */
    private fun loadAdmob() {
        adView = AdView(this)
        adView?.adSize = AdSize.BANNER
        adView?.adUnitId = adIdBannerAppLayout
        adView?.loadAd(AdRequest.Builder().build())
        binding.adBannerGameSettings.addView(adView)
    }

    /**
     * Releases the banner when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    /**
     * The integer codes are what arrive in the SCREEN_TYPE extra.
     */
    enum class Types(val type: Int) {
        Offline(0),
        Bluetooth(1),
        LastPlayed(2);

        companion object {
            /**
             * Linear search over the three values; returns null for any other code.
             */
            fun of(type: Int): Types? {
                values().forEach {
                    if (it.type == type) return it
                }
                return null
            }
        }
    }
}
