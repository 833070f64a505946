/*
 * Runs the home screen of a Ludo game: it sets up the window, menu buttons, launcher shortcuts and
 * theme artwork, then sends the player to offline, public, private or Bluetooth matches. Online
 * matches need a server-side player record (the DOPlayer state). When none exists, registration
 * runs first, and registrationMode records which flow to resume once the record is saved. At
 * launch, the DO check-in and the Google Play Games sign-in run in parallel. Each one sets its own
 * completion flag, and checkInCompleted merges their win counts only after both flags are true.
 * Results from the settings and notifications screens, and from sign-in, come back through
 * registered activity-result handlers that pick the next step.
 */
package com.sylanix.apps.ludoorg

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.google.android.gms.games.Player
import com.google.android.gms.games.leaderboard.LeaderboardScore
import com.google.android.gms.games.leaderboard.LeaderboardVariant
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.GPGSPlayer
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogEditPlayerBinding
import com.sylanix.apps.ludoorg.databinding.DialogJoinRoomBinding
import com.sylanix.apps.ludoorg.databinding.DialogLeaderboardBinding
import com.sylanix.apps.ludoorg.databinding.DialogMoreAppsBinding
import com.sylanix.apps.ludoorg.databinding.DialogRegistrationHomeBinding
import com.sylanix.apps.ludoorg.databinding.LayoutLaunchBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.EditPlayerDialog
import com.sylanix.apps.ludoorg.dialog.JoinRoomDialog
import com.sylanix.apps.ludoorg.dialog.LeaderboardDialog
import com.sylanix.apps.ludoorg.dialog.MoreAppsDialog
import com.sylanix.apps.ludoorg.dialog.RegistrationDialog
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.util.DOManager
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.ZipFileDownloader
import com.sylanix.apps.ludoorg.view.LaunchHeaderViewListener

import org.json.JSONObject
import kotlin.math.max

/**
 * Implements LaunchHeaderViewListener so that taps on the header's avatar and coin reach
 * avatarPressed and coinPressed below.
 */
class LaunchActivity : AppCompatActivity(), LaunchHeaderViewListener {

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * finishes the activity.
     */
    private var isToastAlreadyShowing = false
    /**
     * Win totals reported by the DO check-in and the Games leaderboard; checkInCompleted compares
     * them with the local count and keeps the largest.
     */
    private var doTotalWins = 0
    private var gpgsTotalWins = 0
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var app: LudoApplication
    /**
     * Both dialogs are lateinit and assigned only once showRateNowDialog or
     * handleLeftOutLastPlayedGame has actually shown them.
     */
    private lateinit var rateNowDialog: CustomDialog
    private lateinit var lastPlayedDialog: CustomDialog
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var progressDialog: ProgressDialog
    lateinit var binding: LayoutLaunchBinding
    /**
     * Filled by refreshCover from whichever player source exists; rank and wins stay -1 until
     * refreshCover has run with a player present.
     */
    private var coverName: String? = null
    private var coverAvatarURL: String? = null
    var coverRank = -1
    var coverWins = -1
    /**
     * Only when this is true does a failed silent sign-in show an error; it goes back to false
     * after either outcome.
     */
    private var isUserInitiatedGPGSSignin = false
    /**
     * When true, onResume shows the rate dialog once the player has at least one win, then clears
     * the flag so the dialog appears only once.
     */
    private var isFirstTimePlayer = false
    /**
     * Assigned in createPlayer; facebookResulted and the creation handlers touch it, and they only
     * run after createPlayer has set it.
     */
    private lateinit var registrationDialog: RegistrationDialog
    /**
     * Remembers which match flow to resume after a new player is saved; NoAction means nothing
     * follows registration.
     */
    private var registrationMode = RegistrationMode.NoAction

    /**
     * The callback manager is created in createPlayer and fed by onActivityResult; the tracker is
     * stopped in onDestroy. fbProfileURI holds the Facebook profile id and is sent as profile_uri.
     */
    private var fbCallbackManager: CallbackManager? = null
    private var fbProfile: Profile? = null
    private var fbProfileTracker: ProfileTracker? = null
    var fbProfileURI = ""
    /**
     * Both flags must be true before checkInCompleted merges win counts, whatever order the two
     * check-ins finish in.
     */
    private var hasDOCheckInCompleted = false
    private var hasGPGSCheckInCompleted = false
    /**
     * True between onResume and onPause; it gates fetchDOPlayerWithGPGSId and btPermissionGranted.
     */
    private var isActivityVisible = false
    /**
     * The loader is the library's process-wide singleton; the display options are built once in
     * initImageLoader.
     */
    private lateinit var imageLoader: ImageLoader
    private lateinit var displayOptions : DisplayImageOptions


    /**
     * Receives the interactive sign-in started from the leaderboard prompt. The DO flag is set to
     * true so that the merge waits only on the Games side.
     */
    private val leaderboardLoginHandler =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result ->
            hasDOCheckInCompleted = true
            try {
                // Calling result on the returned Task throws when sign-in failed or was cancelled;
                // the empty catch leaves the account unset in that case.
                val signInAccount = GoogleSignIn.getSignedInAccountFromIntent(result.data).result
                if (signInAccount != null) onGPGSSignedIn(signInAccount)
            } catch (_: Exception) {
            }
            // Runs even after a failed or cancelled sign-in. showLeaderboardPopup then falls back
            // to the DO leaderboard, or to the login prompt again.
            showLeaderboardPopup()
        }

    /**
     * Same flow as the leaderboard handler, but it reopens the achievements screen afterwards.
     */
    private val achievementsLoginHandler =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result ->
            hasDOCheckInCompleted = true
            try {
                val signInAccount = GoogleSignIn.getSignedInAccountFromIntent(result.data).result
                if (signInAccount != null) onGPGSSignedIn(signInAccount)
            } catch (_: Exception) {
            }
            showAchievements()
        }

    /**
     * Only launches the Games achievements screen; whatever it returns is ignored.
     */
    private val achievementsHandler =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { }

    /**
     * The settings screen reports a boolean "removed" extra; when it is set, the local DO player
     * is cleared and the header is reset.
     */
    private val settingsHandler =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.data != null) {
                // A missing extra defaults to false, so a result with no data changes nothing.
                if (result.data!!.getBooleanExtra("removed", false)) {
                    DOPlayer.empty()
                    refreshCover()
                }
            }
        }

    /**
     * Reads extras returned by the notifications screen. The checks are independent, so each extra
     * present triggers its own action, in this order: online, bluetooth, public4, player, country,
     * rank, wins.
     */
    private val notificationsHandler =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result ->
            binding.txtNotificationCount.visibility = View.INVISIBLE
            if (result.data != null) {
                if (result.data!!.getBooleanExtra("online", false)) {
                    app.saveDOPlayer()
                    refreshCover()
                    askPlayerForPublicRoomMatch()
                }
            }
            if (result.data != null) {
                if (result.data!!.getBooleanExtra("bluetooth", false)) {
                    userWantsBluetoothMatch()
                }
            }
            if (result.data != null) {
                if (result.data!!.getBooleanExtra("public4", false)) {
                    joinPublicRoom(4)
                }
            }
            if (result.data != null) {
                // A specific opponent's objectId starts a direct 2-player server match. Without a
                // DO player, registration runs instead, and it later resumes with the public-match
                // chooser, not with this opponent.
                val objectId = result.data!!.getStringExtra("player")
                if (objectId != null && objectId.isNotEmpty()) {
                    if (app.isSelfDOPlayerExisting) {
                        val intent = Intent(this, ServerGameActivity::class.java)
                        intent.putExtra("totalPlayers", 2)
                        intent.putExtra("objectId", objectId)
                        startActivity(intent)
                    } else {
                        registrationMode = RegistrationMode.PublicMatch
                        createPlayer()
                    }
                }
            }
            // Defaults to 0, and only positive ids start a country match; for example, country 5
            // launches a 2-player match with countryId 5.
            var countryID = 0
            if (result.data != null) {
                countryID = result.data!!.getIntExtra("country", 0)
            }
            if (countryID > 0) {
                val intent = Intent(this, ServerGameActivity::class.java)
                intent.putExtra("totalPlayers", 2)
                intent.putExtra("countryId", countryID)
                startActivity(intent)
            }
            if (result.data != null) {
                // Only the fact that rank is positive matters; the value itself is not forwarded,
                // only topPlayers=true.
                val rank = result.data!!.getIntExtra("rank", 0)
                if (rank > 0) {
                    val intent = Intent(this, ServerGameActivity::class.java)
                    intent.putExtra("totalPlayers", 2)
                    intent.putExtra("topPlayers", true)
                    startActivity(intent)
                }
            }
            if (result.data != null) {
                // Defaults to -1 so that a value of 0 wins still counts as present and starts a
                // new-players match.
                val wins = result.data!!.getIntExtra("wins", -1)
                if (wins > -1) {
                    val intent = Intent(this, ServerGameActivity::class.java)
                    intent.putExtra("totalPlayers", 2)
                    intent.putExtra("newPlayers", true)
                    startActivity(intent)
                }
            }
        }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is set, so the window is configured
        // before super.onCreate and setContentView.
        initializeActivityWindow()
        super.onCreate(savedInstanceState)
        binding = LayoutLaunchBinding.inflate(layoutInflater)
        // setDefaultNightMode applies to the whole app process, forcing the light theme
        // everywhere.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // If the Application is not LudoApplication, app stays uninitialised; onResume repeats
        // this type check for that reason.
        if (application is LudoApplication) {
            app = (application as LudoApplication)
            app.setAppOpened()
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            setContentView(binding.root)
            // Posting to the main looper defers the emoji file check until after onCreate returns;
            // the result is stored on BoardData.emojiFilesExist.
            Handler(Looper.getMainLooper()).post {
                //Check whether emoji assets exist
                BoardData.emojiFilesExist = ZipFileDownloader.fileExists(this, "data/emojis0.txt", "data/emojis0.png")
            }
            prepareShortcuts()
            initImageLoader()
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            googleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            // Task listeners attached without an executor run on the main thread, so this
            // completion cannot run before onCreate finishes, and progressDialog below will exist
            // by then.
            signInGPGSSilently()
            if (app.notificationPreference) app.runWakeLockService()
            progressDialog = ProgressDialog(this)
            progressDialog.setCancelable(false)
            refreshCover()
            // random() over 0..4 includes both ends; 0 removes the badge with GONE, and for
            // example 3 shows "3".
            val notifCount = (0..4).random()
            if (notifCount == 0) binding.txtNotificationCount.visibility = View.GONE
            else binding.txtNotificationCount.text = notifCount.toString()
            // Online, an existing player is checked in with the server; otherwise the DO side is
            // marked done at once. Offline, this block leaves the DO flag false, so the merge does
            // not run from this path.
            if (app.isDeviceOnline) {
                if (app.isSelfDOPlayerExisting) checkInDOPlayer()
                else {
                    hasDOCheckInCompleted = true
                    fetchOnlinePlayerCount()
                }
            }
            handleMainButtons()
            handleBottomButtons()
            prepareThemeStore()
            binding.launchHeaderView.listener = this
            // Both extras default to -1. A notification type takes precedence over a shortcut
            // mode, and with neither, the rate and pending-game prompts run.
            val shortcutMode = intent.getIntExtra("SHORTCUT_MODE", -1)
            val localNotification = intent.getIntExtra("NOTIFICATION_TYPE", -1)
            if (localNotification > -1) handleLocalNotification(localNotification)
            else if (shortcutMode > -1) {
                // Mode numbers match those passed in prepareShortcuts: 0 offline, 1 public, 2 new
                // private room, 3 join private room.
                when (shortcutMode) {
                    0 -> startOfflineMatch()
                    1 -> userWantsPublicMatch()
                    2 -> startPrivateRoom()
                    3 -> joinPrivateRoom()
                }
            } else {
                // Every button of the rate dialog ends in handleLeftOutLastPlayedGame, so the
                // pending-game prompt always follows it in turn rather than overlapping.
                if (app.canRatingNowShown()) {
                    isFirstTimePlayer = false
                    showRateNowDialog()
                } else handleLeftOutLastPlayedGame()
            }
            // Theme 0 is left alone here. A custom theme that fails the app's parity check is
            // deleted, then the app falls back to theme 0 and reloads it; otherwise the theme
            // artwork is applied.
            val theme = app.currentTheme
            if (theme != 0) {
                if (!app.checkThemesParity()) {
                    app.themeDeleted(theme)
                    app.currentTheme = 0
                    app.loadCurrentTheme()
                } else applyTheme()
            }
            downloadAds()
        } else {
            // Not cancelable; closing it finishes the activity and opens the store page for this
            // package.
            showMessageDialog(
                title = "Error",
                msg = "Please download the game from Google Play Store and try again!..",
                cancelable = false
            ) {
                finish()
                openHttpPage(this, "https://play.google.com/store/apps/details?id=$packageName")
            }
        }
        // Registered in both branches, so the double-press exit also works on the error path.
        this.onBackPressedDispatcher.addCallback {
            if (isToastAlreadyShowing) finish()
            else {
                Toast.makeText(this@LaunchActivity, "Press again to close!..", Toast.LENGTH_SHORT).show()
                isToastAlreadyShowing = true
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ isToastAlreadyShowing = false }, 2000)
            }
        }
    }

    /**
     * Hides the title bar and sets fullscreen; FLAG_FORCE_NOT_FULLSCREEN is cleared so it cannot
     * override the fullscreen flag.
     */
    private fun initializeActivityWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Any exception thrown while dispatching a key is swallowed, and the event is reported as
     * consumed by returning true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: Exception) {
            true
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    override fun onDestroy() {
        fbProfileTracker?.stopTracking()
        super.onDestroy()
    }

    /**
     * Runs on every return to this screen, so changes made in other activities (player, wins,
     * theme) show up here.
     */
    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        if (application is LudoApplication) {
            refreshCover()
            fetchOnlinePlayerCount()
            if (isFirstTimePlayer) {
                if (app.playerWins > 0) {
                    isFirstTimePlayer = false
                    showRateNowDialog()
                }
            }
            // themeUpdated is a one-shot flag set elsewhere; it is cleared after applying so the
            // artwork is not reloaded on every resume.
            if (app.themeUpdated) {
                applyTheme()
                app.themeUpdated = false
            }
        }
    }

    /**
     * Codes 1 to 6 come in through the NOTIFICATION_TYPE extra; any other value does nothing.
     */
    private fun handleLocalNotification(notificationType: Int) {
        when (notificationType) {
            1 -> {
                if (app.isDeviceOnline) askUserForOnlineMatch(false)
                else showNetworkError(theme = app.theme_2)
            }
            2 -> {
                // The match starts only if the notification fired less than 120000 ms ago. For
                // example, triggered at T and opened at T+90 s starts the match, while T+150 s
                // shows the fallback dialog. A missing TRIGGERED_TIME defaults to 0 and always
                // fails the check.
                val triggeredFor = System.currentTimeMillis()
                val triggeredAt = intent.getLongExtra("TRIGGERED_TIME", 0L)
                if (triggeredFor - triggeredAt < (2 * 60 * 1000)) {
                    val intent = Intent(this, ServerGameActivity::class.java)
                    intent.putExtra("totalPlayers", 2)
                    // The local val named intent shadows the activity's intent, so getIntent() is
                    // needed to read the notification extras.
                    intent.putExtra("objectId", getIntent().getStringExtra("NOTIFICATION_OBJECT_ID"))
                    startActivity(intent)
                }
                else {
                    showMessageDialog(
                        title = "Not Available!..",
                        msg = "The opponent is either not online at the moment or playing with other opponents. Do you also want to play with others?",
                        theme = app.theme_2
                    ) { runOnUiThread { userWantsPublicMatch() } }
                }
            }
            3 -> {
                // This line still reads the activity's intent, because the local val is declared
                // after it. The id is forwarded even when it is 0, unlike the check in
                // notificationsHandler.
                val countryID = intent.getIntExtra("NOTIFICATION_COUNTRY_ID", 0)
                val intent = Intent(this, ServerGameActivity::class.java)
                intent.putExtra("totalPlayers", 2)
                intent.putExtra("countryId", countryID)
                startActivity(intent)
            }
            4 -> joinPublicRoom(4)
            5 -> {
                val intent = Intent(this, ServerGameActivity::class.java)
                intent.putExtra("totalPlayers", 2)
                intent.putExtra("topPlayers", true)
                startActivity(intent)
            }
            6 -> {
                val intent = Intent(this, ServerGameActivity::class.java)
                intent.putExtra("totalPlayers", 2)
                intent.putExtra("newPlayers", true)
                startActivity(intent)
            }
        }
    }

    /**
     * Dynamic shortcuts exist from API 25 (N_MR1). The whole list is replaced on each launch, and
     * the fixed ids sc1 to sc4 keep the same four shortcuts updated.
     */
    private fun prepareShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            val shortCutsList = ArrayList<ShortcutInfo>()
            shortCutsList.add(shortcutIntent(3,"sc4", "Join Room", "Join A Private Match", R.drawable.cut_challenge))
            shortCutsList.add(shortcutIntent(2,"sc3", "New Room", "Start A Private Match", R.drawable.cut_challenge))
            shortCutsList.add(shortcutIntent(1,"sc2", "Public Match", "Start A Public Match", R.drawable.cut_online))
            shortCutsList.add(shortcutIntent(0,"sc1", "Offline Match", "Start An Offline Match", R.drawable.cut_offline))
            shortcutManager!!.dynamicShortcuts = shortCutsList
        }
    }

    /**
     * Builds a launcher shortcut that reopens this activity with SHORTCUT_MODE set; onCreate turns
     * that mode into an action.
     */
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private fun shortcutIntent(mode: Int, id: String, sname: String, lname: String, drawable: Int): ShortcutInfo {
        val builder = ShortcutInfo.Builder(this, id)
        builder.setShortLabel(sname)
        builder.setLongLabel(lname)
        builder.setIcon(Icon.createWithResource(this, drawable))
        val actionIntent = Intent(this, LaunchActivity::class.java)
        // ShortcutInfo requires its intent to carry an action, so one is set even though onCreate
        // only reads the extra.
        actionIntent.action = "LOCATION_SHORTCUT"
        actionIntent.putExtra("SHORTCUT_MODE", mode)
        builder.setIntent(actionIntent)
        return builder.build()
    }

    /**
     * Binds the six main buttons; each press goes through the buttonLitePress helper.
     */
    private fun handleMainButtons() {
        binding.launchBtnOffline.buttonLitePress(this) { startOfflineMatch() }
        binding.launchBtnPublic.buttonLitePress(this) { userWantsPublicMatch() }
        binding.launchBtnPrivate.buttonLitePress(this) {
            // The version notice is shown only the first time; once it is marked shown, later
            // presses go straight to userWantsPrivateMatch.
            if (app.isLatestUpdatePopupShown) userWantsPrivateMatch()
            else {
                app.setLatestUpdatePopupShown()
                showMessageDialog(
                    "Latest Version",
                    "Hi there, you are using the latest version of Classic Ludo, Kindly ensure your opponents are also using the latest update for both Android & iOS.",
                    app.theme_2,
                    false
                ) { PrivateMatchCallback(this).invoke() }
            }
        }
        binding.launchBtnNotif.buttonLitePress(this) {
            binding.txtNotificationCount.visibility = View.INVISIBLE
            // Whatever the notifications screen returns is handled in notificationsHandler.
            notificationsHandler.launch(Intent(this, NotificationActivity::class.java))
        }
        binding.launchBtnBluetooth.buttonLitePress(this) { userWantsBluetoothMatch() }
        binding.launchBtnSnl.buttonLitePress(this) {
            val dialog = MoreAppsDialog(this, DialogMoreAppsBinding.inflate(layoutInflater), app.theme_2)
            sendFirebaseEvent("launch_more_apps")
            dialog.show()
            // setDialog is called after show(); the chosen entry from app.adData is passed to
            // MoreAppsChosenCallback.
            dialog.setDialog(app.adData) { MoreAppsChosenCallback(this).invoke(it) }
        }
    }

    /**
     * Leaderboard and achievements need a network connection; settings, stats and rating do not.
     */
    private fun handleBottomButtons() {
        binding.launchBtnSettings.buttonPress(this) { settingsHandler.launch(Intent(this, SettingsActivity::class.java)) }
        binding.launchBtnLeaderboard.buttonPress(this) {
            if (app.isDeviceOnline) {
                sendFirebaseEvent("launch_leaderboard")
                showLeaderboardPopup()
            } else showNetworkError(theme = app.theme_2)
        }
        binding.launchBtnAchievements.buttonPress(this) {
            if (app.isDeviceOnline) {
                sendFirebaseEvent("launch_achievements")
                showAchievements()
            } else showNetworkError(theme = app.theme_2)
        }
        binding.launchBtnStats.buttonPress(this) { startActivity(Intent(this, StatsActivity::class.java)) }
        binding.launchBtnRating.buttonPress(this) {
            sendFirebaseEvent("settings_rateus")
            openPlayStore(this, packageName)
            // Marks the user as rated as soon as the store opens, whatever happens there.
            app.setUserRated()
        }
    }

    /**
     * Without a Games account, the login prompt is shown with isLeaderboard=false, so a successful
     * sign-in returns through achievementsLoginHandler, which calls this again.
     */
    private fun showAchievements() {
        if (app.googleSignInAccount == null) askUserToLoginToGooglePlayServies(false)
        else {
            val achievementsClient = app.googleSignInAccount?.let { Games.getAchievementsClient(this, it) }
            achievementsClient?.achievementsIntent?.addOnSuccessListener { intent -> achievementsHandler.launch(intent) }
        }
    }

    /**
     * Three cases: a Games account shows the Games leaderboard dialog (flag true); otherwise a DO
     * player gets the dialog with flag false and scores fetched from the server; otherwise the
     * login prompt. runOnUiThread makes it callable from any thread.
     */
    private fun showLeaderboardPopup() {
        runOnUiThread {
            if (app.googleSignInAccount != null) {
                val dialog = LeaderboardDialog(this, app, true, DialogLeaderboardBinding.inflate(layoutInflater), app.theme_2)
                dialog.show()
                dialog.setDialog()
            } else if (app.isSelfDOPlayerExisting) {
                val dialog = LeaderboardDialog(this, app, false, DialogLeaderboardBinding.inflate(layoutInflater), app.theme_2)
                dialog.show()
                dialog.setDialog()
                DOManager(this).fetchLeaderboard { ShowLeaderboardScoresCallback(this, dialog).invoke(it) }
            } else askUserToLoginToGooglePlayServies(true)
        }
    }

    /**
     * Requests the avatar count from the server and hands the reply to AvatarsCountCallback;
     * createPlayer and editPlayer read app.totalAvatarsCount right after calling this.
     */
    private fun updateAvatarsCount() {
        runOnUiThread {
            HTTPManager.getJSON(this, getString(R.string.server_url) + "ludo-t/avatar.count") { a,b,c,d -> AvatarsCountCallback(this).invoke(a, b, c, d) }
        }
    }

    /**
     * Shows the registration dialog and sets up the Facebook login in the same call. Submitting
     * the dialog saves a new player or edits the existing one, and the result callbacks go on to
     * handlePlayerCreationSuccessEvent or handlePlayerCreationFailEvent.
     */
    private fun createPlayer() {
        if (!app.isDeviceOnline) showNetworkError(theme = app.theme_2)
        else {
            updateAvatarsCount()
            val avatarsCount = app.totalAvatarsCount
            registrationDialog = RegistrationDialog(this, avatarsCount, DialogRegistrationHomeBinding.inflate(layoutInflater), app.theme_2)
            registrationDialog.show()
            registrationDialog.setDialog { name, profileID, countryID ->
                if (name == null) handlePlayerCreationFailEvent(false)
                else {
                    val playerObj = JSONObject()
                    playerObj.put("name", name)
                    playerObj.put("country", countryID)
                    playerObj.put("profile", profileID)
                    playerObj.put("wins", app.playerWins)
                    playerObj.put("gpgs_id", GPGSPlayer.id)
                    playerObj.put("profile_type", 1)
                    playerObj.put("profile_uri", fbProfileURI)
                    playerObj.put("is_ios", false)
                    val doManager = DOManager(this)
                    // An existing player is edited using its mdb_id; otherwise a new player record
                    // is created on the server.
                    if (app.isSelfDOPlayerExisting) {
                        playerObj.put("mdb_id", DOPlayer.mdbId)
                        doManager.editPlayer(playerObj) { ExistingPlayerSavedCallback(name, countryID, profileID, this).invoke(it) }
                    } else doManager.saveNewPlayer(playerObj) { NewPlayerSavedCallback(this).invoke(it) }
                }
            }
            // A new CallbackManager is made on each call; onActivityResult forwards results to
            // whichever one is current.
            fbCallbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance().registerCallback(
                fbCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onCancel() {
                        this@LaunchActivity.showMessageDialog(
                            title = "Facebook Login",
                            msg = "Please register with your facebook account, so that you can play in multiple devices and maintain your score with the same account.",
                            theme = app.theme_2
                        )
                    }
                    override fun onError(error: FacebookException) {
                        log("Facebook Login Exception: ${error.message}")
                        this@LaunchActivity.showMessageDialog(
                            title = "Error",
                            msg = "Sorry, there was a problem connecting to facebook, please ensure proper internet connection and try again.",
                            theme = app.theme_2
                        )
                    }
                    // Success only logs; the profile details arrive through the ProfileTracker
                    // below.
                    override fun onSuccess(result: LoginResult) {
                        log("Facebook Success Login")
                    }
                },
            )
            // The previous tracker is stopped first, so repeated calls do not leave several
            // trackers all calling facebookResulted.
            fbProfileTracker?.stopTracking()
            fbProfileTracker = object : ProfileTracker() {
                override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                    log("onCurrentProfileChanged: ${currentProfile?.id} | ${currentProfile?.name} | ${currentProfile?.getProfilePictureUri(200, 200)} | ${currentProfile?.id?.let { DOPlayer.prepareFBProfileURL(it) }}")
                    fbProfile = currentProfile
                    facebookResulted()
                }
            }
            fbProfileTracker?.startTracking()
            // With a session already present, the current profile is used right away rather than
            // waiting for the tracker to report a change.
            if (AccessToken.getCurrentAccessToken() != null) {
                fbProfile = Profile.getCurrentProfile()
                log("getCurrentAccessToken: ${fbProfile?.id} | ${fbProfile?.name} | ${fbProfile?.getProfilePictureUri(200, 200)} | ${fbProfile?.id?.let { DOPlayer.prepareFBProfileURL(it) }}")
                facebookResulted()
            }
        }
    }

    /**
     * Facebook login results come back through this legacy callback; the manager stays null until
     * createPlayer has run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (fbCallbackManager != null) fbCallbackManager!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The local DOPlayer fields are updated before the server replies; EditPlayerCallback receives
     * the server outcome. The dialog is dismissed only when a name was entered.
     */
    private fun editPlayer() {
        if (!app.isDeviceOnline) showNetworkError(theme = app.theme_2)
        else {
            updateAvatarsCount()
            val avatarsCount = app.totalAvatarsCount
            val editPlayerDialog = EditPlayerDialog(this, avatarsCount, DialogEditPlayerBinding.inflate(layoutInflater), app.theme_2)
            editPlayerDialog.show()
            editPlayerDialog.setDialog { name, profileID, countryID ->
                if (name != null) {
                    DOPlayer.playerName = name
                    DOPlayer.profileID = profileID
                    DOPlayer.countryID = countryID
                    val playerObj = JSONObject()
                    playerObj.put("mdb_id", DOPlayer.mdbId)
                    playerObj.put("name", name)
                    playerObj.put("country", countryID)
                    playerObj.put("profile", profileID)
                    DOManager(this).editPlayer(playerObj) { EditPlayerCallback(this).invoke(it) }
                    editPlayerDialog.dismiss()
                }
            }
        }
    }

    /**
     * Skipped while the activity is finishing. With a profile id, the id is stored and the
     * registration dialog is notified. If the existing DO player is already linked to that id, the
     * details are filled straight away. Otherwise the server is searched by profile_uri, behind a
     * progress dialog.
     */
    private fun facebookResulted() {
        if (!isFinishing) {
            fbProfile?.id?.let { id ->
                fbProfileURI = id
                log("facebookResulted: $id | ${fbProfile?.getProfilePictureUri(200, 200)}")
                if (registrationDialog.isShowing) registrationDialog.fbProfileIsSet()
                if (app.isSelfDOPlayerExisting && DOPlayer.profileURI == fbProfileURI) setFacebookProfileDetails()
                else {
                    progressDialog.show()
                    DOManager(this).findFBPlayer(arguments(JSONObject(), mapOf(Pair("profile_uri", fbProfileURI)))
                    ) {
                        if (!isFinishing) {
                            progressDialog.dismiss()
                            if (it) {
                                doTotalWins = DOPlayer.totalWins
                                // A found player forces both check-in flags to true, so the merge
                                // runs at once with DOPlayer's wins and without waiting for Games
                                // sign-in.
                                hasDOCheckInCompleted = true
                                hasGPGSCheckInCompleted = true
                                checkInCompleted()
                            }
                            // Runs whether or not a server player was found, so the dialog always
                            // gets the Facebook name and picture.
                            setFacebookProfileDetails()
                        }
                    }
                }
            }
            // No profile, for example after logging out, brings back the request to register with
            // Facebook.
            if (fbProfile == null) {
                showMessageDialog(
                    title = "Facebook Login",
                    msg = "Please register with your facebook account, so that you can play in multiple devices and maintain your score with the same account.",
                    theme = app.theme_2
                )
            }
        }
    }

    /**
     * Builds a suggested name by removing spaces, passing the result through shorten(), and
     * appending a random number from 10 to 99; if shorten returned "AnnLee", the name could be
     * "AnnLee42". This only happens when the profile has a name.
     */
    private fun setFacebookProfileDetails() {
        fbProfile?.name?.let {
            val anonymousName = "${it.replace(" ", "").shorten()}${(10..99).random()}"
            registrationDialog.showPlayerAnonymousLogin()
            fbProfile?.id?.let { id -> registrationDialog.setPlayerFBDetails(DOPlayer.prepareFBProfileURL(id), anonymousName) }
            app.setDOAvatarType(true)
        }
    }

    /**
     * Saves the player locally, updates the header and closes any open dialogs, then resumes the
     * flow recorded in registrationMode. QuickMatch goes straight into a 2-player public room, and
     * NoAction stops here.
     */
    fun handlePlayerCreationSuccessEvent() {
        app.saveDOPlayer()
        refreshCover()
        if (registrationDialog.isShowing) registrationDialog.dismiss()
        if (progressDialog.isShowing) progressDialog.dismiss()
        when(registrationMode) {
            RegistrationMode.JoinMatch -> askPlayerToJoinAChallenge()
            RegistrationMode.PrivateMatch -> askPlayerForPrivateRoomMatch()
            RegistrationMode.PublicMatch -> askPlayerForPublicRoomMatch()
            RegistrationMode.QuickMatch -> joinPublicRoom(2)
            else -> {}
        }
    }

    /**
     * Closes the dialogs; a server problem shows the network error, otherwise a message appears
     * only when a match was waiting on registration.
     */
    fun handlePlayerCreationFailEvent(isServerProblem: Boolean) {
        if (registrationDialog.isShowing) registrationDialog.dismiss()
        if (progressDialog.isShowing) progressDialog.dismiss()
        if (isServerProblem) showNetworkError(theme = app.theme_2)
        else if (registrationMode != RegistrationMode.NoAction) showMessageDialog(
            title = "New Player",
            msg = "Please create a new player (facebook or anonymous player) to continue the match.",
            theme = app.theme_2
        )
    }

    /**
     * Clears the DO flag, then asks the server about this mdb_id. A null users value leaves wins
     * at 0. False means the server has no such player, so the local record is removed, cleared and
     * saved. Either way the DO side is then marked complete.
     */
    private fun checkInDOPlayer() {
        hasDOCheckInCompleted = false
        DOManager(this).checkInPlayer(arguments(JSONObject(),
            mapOf(Pair("mdb_id", DOPlayer.mdbId)))
        ) { users, totalWins, absoluteWins, usersOnline ->
            var wins = 0
            if (users != null) {
                wins = totalWins
                kickOnlineLiveCounter(usersOnline)
                if (users == false) {
                    app.removeDOPlayer()
                    DOPlayer.empty()
                    app.saveDOPlayer()
                }
            }
            doTotalWins = wins
            hasDOCheckInCompleted = true
            checkInCompleted()
        }
    }

    /**
     * Once both sides are done, the highest of the local, DO and Games win counts is written back
     * to every source that is lower. For example, local 5, DO 8 and Games 3 give 8: local becomes
     * 8, DO is unchanged and 8 is submitted to Games.
     */
    private fun checkInCompleted() {
        runOnUiThread {
            if (hasGPGSCheckInCompleted && hasDOCheckInCompleted) {
                val pWins = app.playerWins
                val maxPoints = max(max(pWins, doTotalWins),gpgsTotalWins)
                if (pWins != maxPoints) app.playerWins = maxPoints
                if (doTotalWins != maxPoints) setDOPlayerScore()
                if (gpgsTotalWins != maxPoints) setGPGSScore()
                refreshCover()
            }
        }
    }

    /**
     * Sends the stored Games id to the server, only when a DO player exists.
     */
    private fun setPlayerGPGSId() {
        if (app.isSelfDOPlayerExisting) {
            DOManager(this).saveGPGSId()
        }
    }

    /**
     * Uses app.playerWins, which checkInCompleted has already raised to the merged maximum.
     */
    private fun setDOPlayerScore() {
        if (app.isSelfDOPlayerExisting) {
            DOManager(this).saveScore(app.playerWins)
        }
    }

    /**
     * Does nothing without a signed-in Games account; otherwise it submits the current win count
     * to the main leaderboard.
     */
    private fun setGPGSScore() {
        app.googleSignInAccount?.let { signInAccount ->
            Games
                .getLeaderboardsClient(this, signInAccount)
                .submitScore(getString(R.string.leaderboard_main), app.playerWins.toLong())
        }
    }

    /**
     * Uses NoAction mode, so finishing the edit does not start any match flow.
     */
    private fun askForEditAvatarPopup(): CustomDialog {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog(
            title = "Edit Avatar",
            msg = "Are you sure you want to edit your player avatar?",
            btnLeft = Pair("Edit Avatar") {
                registrationMode = RegistrationMode.NoAction
                editPlayer()
            },
            onCancel = {},
            btnMiddle = Pair("Cancel") {}
        )
        return dialog
    }

    /**
     * The Register button appears only when no DO player exists. The Google Play button marks the
     * DO side done and the Games side pending, so the merge waits for the new sign-in. The sign-in
     * result then goes to the leaderboard or achievements handler.
     */
    private fun askUserToLoginToGooglePlayServies(isLeaderboard: Boolean) {
        val regBtn = if (app.isSelfDOPlayerExisting) null else Pair("Register") {
            registrationMode = RegistrationMode.NoAction
            createPlayer()
        }
        CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2).apply {
            show()
             setDialog(
                title = "Not logged in!..",
                msg = "Please register as a new player or login into Google Play Games to access the leaderboard and achievements.",
                btnMiddle = Pair("Google Play") {
                    isUserInitiatedGPGSSignin = true
                    hasDOCheckInCompleted = true
                    hasGPGSCheckInCompleted = false
                    if (isLeaderboard) leaderboardLoginHandler.launch(googleSignInClient.signInIntent)
                    else achievementsLoginHandler.launch(googleSignInClient.signInIntent)
                },
                onCancel = {},
                btnLeft = regBtn
            )
        }
    }

    /**
     * The DO player takes precedence over the Games player. With neither, the header is reset and
     * the method returns before rank and wins are copied. The avatar image is loaded only for a
     * non-blank URL, and RefreshCoverListener receives the name.
     */
    fun refreshCover() {
        if (app.isSelfDOPlayerExisting) {
            coverName = DOPlayer.playerName
            coverAvatarURL = DOPlayer.getAvatarImageURI(app.lastSetDOAvatarType)
            log("coverAvatarURL: $coverAvatarURL")
        }
        else if (app.isSelfGPGSPlayerExisting) {
            coverName = GPGSPlayer.name
            coverAvatarURL = GPGSPlayer.avatarURI
        } else {
            coverName = ""
            coverAvatarURL = ""
            runOnUiThread { binding.launchHeaderView.reset() }
            return
        }
        coverRank = app.playerRank
        coverWins = app.playerWins
        runOnUiThread {
            if (coverName != null && coverAvatarURL != null && !coverAvatarURL!!.isBlank()) {
                imageLoader.loadImage(coverAvatarURL, RefreshCoverListener(this, coverName!!))
            }
        }
    }

    /**
     * Tries sign-in without UI. Success continues in onGPGSSignedIn; failure shows an error only
     * for user-initiated attempts, then completes the Games side with 0 wins.
     */
    private fun signInGPGSSilently() {
        googleSignInClient.silentSignIn().addOnCompleteListener { task ->
            if (progressDialog.isShowing) progressDialog.dismiss()
            if (task.isSuccessful) {
                val signInAccount = task.result
                if (signInAccount != null) onGPGSSignedIn(signInAccount)
            } else {
                if (isUserInitiatedGPGSSignin) showMessageDialog(
                    title = "Login Failed",
                    msg = "We are not able to connect to Google Play Services, please try again after ensuring a proper network connection.",
                    theme = app.theme_2
                )
                isUserInitiatedGPGSSignin = false
                resetGPGSWins()
            }
        }
    }

    /**
     * Stores the account, then loads the current player and their all-time public score on the
     * main leaderboard. A failed task or a missing score falls back to resetGPGSWins.
     */
    private fun onGPGSSignedIn(signInAccount: GoogleSignInAccount) {
        app.googleSignInAccount = signInAccount
        isUserInitiatedGPGSSignin = false
        Games.getPlayersClient(this, signInAccount).currentPlayer.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val player = task.result
                if (player != null) {
                    Games
                        .getLeaderboardsClient(this, signInAccount)
                        .loadCurrentPlayerLeaderboardScore(
                            getString(R.string.leaderboard_main),
                            LeaderboardVariant.TIME_SPAN_ALL_TIME,
                            LeaderboardVariant.COLLECTION_PUBLIC)
                        .addOnCompleteListener { task2 ->
                            if (task2.isSuccessful) {
                                // get() on the annotated result gives null when the player has no
                                // score on this leaderboard yet.
                                val score: LeaderboardScore? = task2.result?.get()
                                if (score != null) onGPGSPlayerFetched(player, score)
                                else resetGPGSWins()
                            } else resetGPGSWins()
                        }
                }
            } else resetGPGSWins()
        }
    }

    /**
     * Records rank and score, then links the accounts. A DO player without a Games id adopts this
     * one and saves it. A matching id completes the Games side. A different id removes the local
     * DO player and looks the player up by the Games id, as happens when no DO player exists.
     */
    private fun onGPGSPlayerFetched(player: Player, leaderboardScore: LeaderboardScore) {
        runOnUiThread {
            // rank and rawScore are Long values narrowed to Int here.
            coverRank = leaderboardScore.rank.toInt()
            app.playerRank = coverRank
            gpgsTotalWins = leaderboardScore.rawScore.toInt()
            app.setGPGSPlayerInfo(player.playerId, player.displayName, getAvatarURL(player))
            if (app.isSelfDOPlayerExisting) {
                if (DOPlayer.gpgsID.isBlank()) {
                    DOPlayer.gpgsID = player.playerId
                    app.saveDOPlayer()
                    setPlayerGPGSId()
                    hasGPGSCheckInCompleted = true
                    checkInCompleted()
                }
                else if (DOPlayer.gpgsID == player.playerId) {
                    hasGPGSCheckInCompleted = true
                    checkInCompleted()
                }
                else {
                    app.removeDOPlayer()
                    fetchDOPlayerWithGPGSId(player.playerId)
                }
            } else fetchDOPlayerWithGPGSId(player.playerId)
        }
    }

    /**
     * Runs only while the screen is visible. The Games side is marked complete whether or not a
     * player was found; doTotalWins changes only when the lookup found one.
     */
    private fun fetchDOPlayerWithGPGSId(id: String) {
        if (isActivityVisible) {
            progressDialog.setMessage("Please wait, while we load the player information.")
            progressDialog.show()
            DOManager(this).findGPGSPlayer(id) {
                if (!isFinishing) {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                }
                hasGPGSCheckInCompleted = true
                if (it) doTotalWins = DOPlayer.totalWins
                checkInCompleted()
            }
        }
    }

    /**
     * Counts the Games side as done with 0 wins, so the merge keeps the local and DO totals.
     */
    private fun resetGPGSWins() {
        gpgsTotalWins = 0
        hasGPGSCheckInCompleted = true
        checkInCompleted()
    }

    /**
     * A null count leaves the online label untouched.
     */
    private fun fetchOnlinePlayerCount() {
        DOManager(this).fetchOnlinePlayerCount { if (it != null) kickOnlineLiveCounter(it) }
    }

    /**
     * Logs the event, needs a connection, then shows the private chooser: Challenge Friends or
     * Accept Challenge.
     */
    fun userWantsPrivateMatch() {
        sendFirebaseEvent("launch_private")
        if (!app.isDeviceOnline) {
            showNetworkError(theme = app.theme_2)
            return
        }
        askUserForOnlineMatch(true)
    }

    /**
     * Requires a connection and a DO player, and needs the chat disclaimer to be accepted before
     * the 2 or 4 player chooser. Agreeing calls this method again so that every check runs once
     * more. Without a player, registration starts in PublicMatch mode and resumes here afterwards.
     */
    private fun userWantsPublicMatch() {
        sendFirebaseEvent("launch_public")
        if (!app.isDeviceOnline) {
            showNetworkError(theme = app.theme_2)
            return
        }
        if (app.isSelfDOPlayerExisting) {
            if (app.chatDisclaimerStatus) askPlayerForPublicRoomMatch()
            else {
                val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                dialog.setCancelable(false)
                dialog.show()
                // Two line separators in a row leave a blank line between the two paragraphs.
                val msg = "Chat tool is built to assist players to convey game related messages to their opponents. We expect all our users to respect their opponents and maintain harmony in the game." +
                        System.getProperty("line.separator") +
                        System.getProperty("line.separator") +
                        "If at all, you wish not to receive any chat messages from a specific player, you can mute him / her."
                dialog.setDialog(
                    title = "Chat Disclaimer",
                    msg = msg,
                    btnLeft = Pair("I Agree") {
                        app.setChatDisclaimerAgreed()
                        dialog.dismiss()
                        userWantsPublicMatch()
                    },
                    onCancel = { PublicMatchCancel(dialog).invoke() })
            }
        } else {
            registrationMode = RegistrationMode.PublicMatch
            createPlayer()
        }
    }

    /**
     * Private mode shows two buttons (Challenge Friends, Accept Challenge); public mode shows
     * three (Join Public Match, Challenge Friends, Accept Challenge).
     */
    private fun askUserForOnlineMatch(isPrivateMatch: Boolean): CustomDialog {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        val leftBtn = if (isPrivateMatch) Pair("Challenge Friends") { startPrivateRoom() }
                        else Pair("Join Public Match") { userWantsPublicMatch() }
        val middleBtn = if (isPrivateMatch) Pair("Accept Challenge") { joinPrivateRoom() }
                        else Pair("Challenge Friends") { startPrivateRoom() }
        val rightBtn = if (isPrivateMatch) null
                        else Pair("Accept Challenge") { joinPrivateRoom() }

        dialog.show()
        dialog.setDialog(
            title = "Online - Facebook, Anonymous",
            msg = "What do you would like to do now?",
            onCancel = {},
            btnLeft = leftBtn, btnMiddle = middleBtn, btnRight = rightBtn
        )
        return dialog
    }

    private fun askPlayerForPublicRoomMatch(): CustomDialog {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog(
            title = "Online Multi-player Match",
            msg = "Please select the multi-player match you want to play now.",
            onCancel = {},
            btnLeft = Pair("2 PLAYERS") { joinPublicRoom(2) },
            btnMiddle = Pair("4 PLAYERS") { joinPublicRoom(4) }
        )
        return dialog
    }

    /**
     * Sends only the player count and no roomNo, unlike the challenge-match intents.
     */
    private fun joinPublicRoom(totalPlayers: Int) {
        val intent = Intent(this, ServerGameActivity::class.java)
        intent.putExtra("totalPlayers", totalPlayers)
        startActivity(intent)
    }

    /**
     * Needs a DO player; otherwise registration in JoinMatch mode reopens the room-number dialog
     * once the player is saved.
     */
    private fun joinPrivateRoom() {
        if (app.isSelfDOPlayerExisting) askPlayerToJoinAChallenge()
        else {
            registrationMode = RegistrationMode.JoinMatch
            createPlayer()
        }
    }

    /**
     * The left, middle and right buttons give 2, 3 and 4 players, even though btnMiddle is passed
     * last.
     */
    private fun askPlayerForPrivateRoomMatch(): CustomDialog {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog(
            title = "Challenge Your Friends",
            msg = "Please select the type of challenging match  you would like to invite your friends for.",
            onCancel = {},
            btnLeft = Pair("2 PLAYERS") { startAChallengeMatch(2) },
            btnRight = Pair("4 PLAYERS") { startAChallengeMatch(4) },
            btnMiddle = Pair("3 PLAYERS") { startAChallengeMatch(3) })

        return dialog
    }

    private fun askPlayerToJoinAChallenge(): JoinRoomDialog {
        val dialog = JoinRoomDialog(this, DialogJoinRoomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog { roomNo -> joinAChallengeMatch(roomNo) }
        return dialog
    }

    private fun startPrivateRoom() {
        if (app.isSelfDOPlayerExisting) askPlayerForPrivateRoomMatch()
        else {
            registrationMode = RegistrationMode.PrivateMatch
            createPlayer()
        }
    }

    /**
     * Starting a challenge sends roomNo 0 together with the player count, while joining sends the
     * entered room number without a count.
     */
    private fun startAChallengeMatch(totalPlayers: Int) {
        val intent = Intent(this, ServerGameActivity::class.java)
        intent.putExtra("roomNo", 0)
        intent.putExtra("totalPlayers", totalPlayers)
        startActivity(intent)
    }

    private fun joinAChallengeMatch(roomNo: Int) {
        val intent = Intent(this, ServerGameActivity::class.java)
        intent.putExtra("roomNo", roomNo)
        startActivity(intent)
    }

    /**
     * From API 31 (S), BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions and must be
     * granted first; older versions continue directly.
     */
    @SuppressLint("MissingPermission")
    private fun userWantsBluetoothMatch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (gotPermission(this, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) btPermissionGranted()
            else askBluetoothPermission()
        }
        else btPermissionGranted()
    }

    /**
     * Explains the request before the system prompt; request code 1000 is matched in
     * onRequestPermissionsResult.
     */
    private fun askBluetoothPermission() {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog(title = "Permission Required",
            msg = "The game requires access to bluetooth, kindly grant the access in the next screen.\n",
            onCancel = {},
            btnLeft = Pair("Ok") { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 1000)  },
            btnMiddle = Pair("Cancel") {}
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, for BLUETOOTH_SCAN, is read. Any other request code, or a denial,
        // shows the Bluetooth error message.
        if (requestCode == 1000 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) btPermissionGranted(true)
        else showMessageDialog("Can't access Bluetooth", "Sorry, the game cannot access your device's bluetooth to continue the match.")
    }

    private fun btPermissionGranted(permissionGranted: Boolean = false) {
        //Proceed only when the permission was just granted or the activity is in the foreground
        if (permissionGranted || isActivityVisible) {
            try {
                // getAdapter returns null on a device without Bluetooth; the exception that
                // follows is caught below and shown as "Bluetooth not found".
                val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
                if (bluetoothAdapter.isEnabled) {
                    val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
                    dialog.show()
                    dialog.setDialog(
                        title = "Instructions",
                        msg = "In order to play the game on bluetooth mode,\n" +
                                "1. Ensure all opponent devices are already paired with your device\n" +
                                "2. Ensure the game is opened in all the devices\n" +
                                "3. In any one device, you can host a match with your preferred game settings\n" +
                                "4. From all other devices (1 to 3), you can join the hosted match",
                        btnLeft = Pair("OK") {
                            val intent = Intent(this, GameSettingsActivity::class.java)
                            // CLEAR_TOP brings back an existing settings activity in the task
                            // instead of stacking another copy.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("SCREEN_TYPE", GameSettingsActivity.Types.Bluetooth.type)
                            startActivity(intent)
                        },
                        onCancel = {}
                    )
                } else showMessageDialog(
                    title = "Bluetooth turned off",
                    msg = "Before you start a match in bluetooth mode, please turn on your device's bluetooth and pair it with your opponent devices.",
                    theme = app.theme_2
                )
            } catch (e: Exception) {
                showMessageDialog(
                    title = "Bluetooth not found",
                    msg = "Your device no longer supports Bluetooth. Please ensure you are playing the match in Bluetooth enabled devices.",
                    theme = app.theme_2
                )
            }
        }
    }

    private fun startOfflineMatch() {
        val intent = Intent(this, GameSettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("SCREEN_TYPE", GameSettingsActivity.Types.Offline.type)
        sendFirebaseEvent("launch_offline")
        startActivity(intent)
    }

    /**
     * Passes the current theme to the theme dialog, or null when the default theme is active.
     */
    private fun prepareThemeStore() {
        binding.launchBtnThemes.buttonLitePress(this) {
            prepareThemeDialog(this, reset = false, if (app.theme_2.isDefault) null else app.theme_2) { ThemeChosenCallback(this).invoke(it) }
        }
    }

    /**
     * The default theme uses bundled drawables. A custom theme decodes PNG files with fixed names
     * from filesDir/<folderPath>/. If a step throws, the theme is deleted, theme 0 is loaded and
     * this method runs again, taking the default branch.
     */
    fun applyTheme() {
        if (app.theme_2.isDefault) {
            binding.layoutLaunchRoot.setBackgroundResource(R.drawable.bg)
            binding.launchHeaderView.applyTheme(BitmapFactory.decodeResource(resources, R.drawable.bg_header), app.theme_2.coverTextColor)
            binding.imgLogoTwo.setImageResource(R.drawable.logo_two)
            binding.launchBtnOffline.setImageResource(R.drawable.btn_offline)
            binding.launchBtnPublic.setImageResource(R.drawable.btn_public)
            binding.launchBtnPrivate.setImageResource(R.drawable.btn_private)
            binding.launchBtnNotif.setImageResource(R.drawable.btn_notification)
            binding.launchBtnBluetooth.setImageResource(R.drawable.btn_bt)
            binding.launchBtnSnl.setImageResource(R.drawable.btn_snl)
            binding.launchImgFooter.setImageResource(R.drawable.bg_footer)
            binding.launchBtnSettings.setImageResource(R.drawable.btn_settings)
            binding.launchBtnLeaderboard.setImageResource(R.drawable.btn_leaderboard)
            binding.launchBtnAchievements.setImageResource(R.drawable.btn_achievements)
            binding.launchBtnStats.setImageResource(R.drawable.btn_stats)
            binding.launchBtnRating.setImageResource(R.drawable.btn_rating)
            binding.launchBtnThemes.setImageResource(R.drawable.btn_themes)
        } else {
            try {
                val folderPath = "${filesDir.absolutePath}/${app.theme_2.folderPath}/"
                binding.layoutLaunchRoot.background = BitmapDrawable(resources, BitmapFactory.decodeFile("${folderPath}bg.png"))
                binding.launchHeaderView.applyTheme(BitmapFactory.decodeFile("${folderPath}bg_header.png"), app.theme_2.coverTextColor)
                binding.imgLogoTwo.setImageBitmap(BitmapFactory.decodeFile("${folderPath}logo_two.png"))
                binding.launchBtnOffline.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_offline.png"))
                binding.launchBtnPublic.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_public.png"))
                binding.launchBtnPrivate.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_private.png"))
                binding.launchBtnNotif.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_notification.png"))
                binding.launchBtnBluetooth.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_bt.png"))
                binding.launchBtnSnl.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_snl.png"))
                binding.launchImgFooter.setImageBitmap(BitmapFactory.decodeFile("${folderPath}bg_footer.png"))
                binding.launchBtnSettings.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_settings.png"))
                binding.launchBtnLeaderboard.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_leaderboard.png"))
                binding.launchBtnAchievements.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_achievements.png"))
                binding.launchBtnStats.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_stats.png"))
                binding.launchBtnRating.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_rating.png"))
                binding.launchBtnThemes.setImageBitmap(BitmapFactory.decodeFile("${folderPath}btn_themes.png"))
            } catch (e: Exception) {
                e.printStackTrace()
                showMessageDialog(title = "Error", msg = "Sorry, the downloaded theme files are incorrect, please try again") {
                    runOnUiThread {
                        app.themeDeleted(app.currentTheme)
                        app.currentTheme = 0
                        app.loadCurrentTheme()
                        applyTheme()
                    }
                }
            }
        }
    }

    /**
     * Every event is logged as select_content, with the given value as its content_type.
     */
    fun sendFirebaseEvent(value: String) {
        val bundle = Bundle()
        bundle.putString("content_type", value)
        mFirebaseAnalytics.logEvent("select_content", bundle)
    }

    /**
     * The singleton is initialised only once per process. The 52 dp corner radius becomes pixels,
     * so at a density of 3.0 it is 156 px.
     */
    private fun initImageLoader() {
        imageLoader = ImageLoader.getInstance()
        if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, resources.displayMetrics).toInt()
        displayOptions = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.player)
            .showImageOnFail(R.drawable.player)
            .displayer(RoundedBitmapDisplayer(px))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build()
    }

    /**
     * Each button, and each way of cancelling, logs its own event and then moves on to the
     * pending-game check. Remind Later resets the play count, and Not Interested records a
     * refusal.
     */
    private fun showRateNowDialog() {
        val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
        dialog.show()
        dialog.setDialog(
            title = "I would like to hear from you!",
            msg = "Like your Game? Please take a moment to rate it and leave your valuable comments. My goal is to take you back to your childhood days with this game, hope I'm doing that. But, I would also love to hear from you.",
            onCancel = { sendFirebaseEvent("ratenow_popup_cancel"); handleLeftOutLastPlayedGame() },
            btnLeft = Pair("Rate Now") { sendFirebaseEvent("ratenow_popup_rate"); openPlayStore(this, packageName); app.setUserRated(); handleLeftOutLastPlayedGame() },
            btnMiddle = Pair("Remind Later") { sendFirebaseEvent("ratenow_popup_later"); app.resetTotalTimesPlayed(); handleLeftOutLastPlayedGame() },
            btnRight = Pair("Not Interested") { sendFirebaseEvent("ratenow_popup_no"); app.setUserDenied(); handleLeftOutLastPlayedGame() }
        )
        dialog.setOnCancelListener {
            sendFirebaseEvent("ratenow_popup_cancel")
            handleLeftOutLastPlayedGame()
        }
        rateNowDialog = dialog
    }

    /**
     * Prompts only when the app flag and the saved game data both report a pending offline game.
     * YES reopens it in LastPlayed mode. NO clears only the player data, and cancel clears the
     * game data as well.
     */
    private fun handleLeftOutLastPlayedGame() {
        if (app.lastPlayedGamePending && app.gameData.isLastPlayedGamePending()) {
            val dialog = CustomDialog(this, DialogCustomBinding.inflate(layoutInflater), app.theme_2)
            dialog.setCancelable(false)
            dialog.show()
            dialog.setDialog(
                title = "Pending Offline Game!..",
                msg = "Do you want to continue from the last pending offline match?",
                onCancel = {
                    app.gameData.reset()
                    app.gameData.resetPlayerData()
                    app.saveGameSettings()
                },
                btnLeft = Pair("YES") {
                    val intent = Intent(this, GameSettingsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("SCREEN_TYPE", GameSettingsActivity.Types.LastPlayed.type)
                    startActivity(intent)
                },
                btnMiddle = Pair("NO") {
                    app.gameData.resetPlayerData()
                    app.saveGameSettings()
                },
            )
            lastPlayedDialog = dialog
        }
    }

    /**
     * Checks isShowing before dismissing; both fields are lateinit and only hold a value once
     * their dialogs have been shown.
     */
    private fun hideInitialDialogs() {
        if (lastPlayedDialog.isShowing) lastPlayedDialog.dismiss()
        if (rateNowDialog.isShowing) rateNowDialog.dismiss()
    }

    /**
     * Posted to the main looper so it runs after onCreate; the ads JSON goes to
     * AdsDownloadedCallback.
     */
    private fun downloadAds() {
        Handler(Looper.getMainLooper()).post {
            HTTPManager.getJSON(this, getString(R.string.server_url) + "ludo/ads/ads.json") { s,a,b,c -> AdsDownloadedCallback(this).invoke(s, a, b, c) }
        }
    }

    /**
     * A count of 0 or below leaves the label as it was rather than hiding it; a positive count,
     * for example 12, shows "12 online".
     */
    private fun kickOnlineLiveCounter(count: Int) {
        runOnUiThread {
            if (count > 0) {
                binding.launchOnlinePlayersCountTxt.visibility = View.VISIBLE
                binding.launchOnlinePlayersCountTxt.text = "$count online"
            }
        }
    }

    /**
     * Wraps a plain-text send intent in a chooser titled "Share".
     */
    private fun shareText(subject: String, body: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }

    /**
     * Set before createPlayer and read by handlePlayerCreationSuccessEvent to pick the flow that
     * follows registration.
     */
    enum class RegistrationMode { NoAction, PublicMatch, PrivateMatch, JoinMatch, QuickMatch }

    /**
     * Online, an existing player is asked to confirm an avatar edit, and anyone else is sent to
     * registration with no follow-up match.
     */
    override fun avatarPressed() {
        sendFirebaseEvent("launch_avatar")
        if (app.isDeviceOnline) {
            if (app.isSelfDOPlayerExisting) askForEditAvatarPopup()
            else {
                registrationMode = RegistrationMode.NoAction
                createPlayer()
            }
        } else showNetworkError(theme = app.theme_2)
    }

    /**
     * Logs both the coin event and the leaderboard event before opening the leaderboard, as the
     * leaderboard button does.
     */
    override fun coinPressed() {
        sendFirebaseEvent("launch_coin")
        if (app.isDeviceOnline) {
            sendFirebaseEvent("launch_leaderboard")
            showLeaderboardPopup()
        } else showNetworkError(theme = app.theme_2)
    }
}
