/*
 * Keeps the app's lasting state in one SharedPreferences file and copies it into shared objects at
 * start. onCreate fills BoardData, DOPlayer, GPGSPlayer, StatsData, the opponent list, the current
 * theme and gameData, and the getters, setters and save methods write their changes back. Most
 * simple settings are not cached: each property reads or writes the preference on every access.
 * Because preferences is assigned in onCreate, no member that touches it may run before onCreate.
 */
package com.sylanix.apps.ludoorg

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.firebase.FirebaseApp
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.ludoorg.notif.NotificationService
import com.sylanix.apps.ludoorg.data.AdsData
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.GPGSPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.NotifPlayers
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app-wide state: the settings, the player, the current theme, the offline game and the
 * statistics, all kept in one SharedPreferences file and loaded at start.
 */
class LudoApplication : Application() {

    /**
     * lateinit, so any read before onCreate assigns it throws
     * UninitializedPropertyAccessException; every preference-backed property depends on it.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * One instance for the whole process: loadGameSettings fills it in place and saveGameSettings
     * writes it out, so screens sharing it see the same board.
     */
    val gameData = GameData()
    val adData = AdsData()
    /**
     * While this is null, setGPGSScore and unlockAchievementsForCoinCut do nothing.
     */
    var googleSignInAccount: GoogleSignInAccount? = null
    /**
     * Holds four parallel opponent lists (ids, names, avatars, flags); notifPlayers reads them by
     * the same index, so they must stay the same length.
     */
    private val notifications = NotifPlayers()

    /**
     * Runs once per process, before any activity; the loads below must come after preferences is
     * assigned.
     */
    override fun onCreate() {
        super.onCreate()
        AppConstants.serverURL = getString(R.string.server_url)
        preferences = getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE)

        // Without google-services values Firebase stays uninitialised and its calls do nothing.
        FirebaseApp.initializeApp(this)
        // Initialising here means the imageLoader helper in Helpers finds isInited true and never
        // applies its own plainer configuration, so this one, with memory and disk caching by
        // default, is used.
        ImageLoader.getInstance().init(
            ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build()
        )

        // Reads currentTheme, which goes through preferences, so this must follow the assignment
        // above.
        loadCurrentTheme()
        loadDOPlayer()
        // The "" default means that with nothing saved the id is empty and
        // isSelfGPGSPlayerExisting is false.
        GPGSPlayer.id = preferences.getString("gpgsId", "")!!
        GPGSPlayer.name = preferences.getString("gpgsName", "")!!
        GPGSPlayer.avatarURI = preferences.getString("gpgsAvatar", "")!!
        // Each board value falls back to BoardData's current value, so defaults come from
        // BoardData itself.
        loadBoardSettings()
        loadGameSettings()
        loadStatsData()
        // The four strings are the ones addNotificationOpponentPlayer saves; an absent key gives
        // "".
        notifications.loadOpponentPlayers(preferences.getString("oppoIDs", ""), preferences.getString("oppoNames", ""),
            preferences.getString("oppoAvatars", ""), preferences.getString("oppoFlags", ""))
    }

    ///////////////////////////////////////////////////////////////////////
    //  Themes
    ///////////////////////////////////////////////////////////////////////

    /** The id of the applied theme; 0 is the built-in one. */
    var currentTheme: Int
        get() = preferences.getInt("currentTheme", 0)
        set(value) = preferences.edit().putInt("currentTheme", value).apply()

    /**
     * Replaced, not changed in place, by loadCurrentTheme, so code holding the old reference keeps
     * drawing with the old theme.
     */
    var theme_2 = ThemeData()
    /** Set when another theme was applied, so a screen already open redraws itself. */
    var themeUpdated = false

    /**
     * Reads the current theme's store entry, saved by themeDownloaded; without one the theme
     * keeps the default colours.
     */
    fun loadCurrentTheme() {
        // The key joins "theme" and the id: theme 7 is read from "theme7", the same key
        // themeDownloaded and themeDeleted use.
        val json = preferences.getString("theme$currentTheme", null)
        // Without a saved entry the ThemeData gets an object holding only the id.
        theme_2 = ThemeData(if (json != null) JSONObject(json) else JSONObject().put("id", currentTheme))
    }

    /**
     * Keeps a downloaded theme's store entry, so loadCurrentTheme can read it once applied.
     */
    fun themeDownloaded(theme: ThemeData) {
        // The whole store entry is kept as its JSON text, which loadCurrentTheme parses back.
        preferences.edit().putString("theme${theme.id}", theme.json.toString()).apply()
    }

    /**
     * True when the current theme's files are there: the board atlas and the images the launch
     * screen reads.
     */
    fun checkThemesParity(): Boolean {
        // The built-in theme needs no downloaded files.
        if (currentTheme == 0) return true
        // For theme 3 this is <filesDir>/data/themes/3.
        val folder = File(filesDir, "data/themes/$currentTheme")
        // A single missing file makes the result false.
        return listOf("pack.txt", "bg.png", "bg_header.png", "bg_footer.png", "logo_two.png").all { File(folder, it).exists() }
    }

    /**
     * Removes a downloaded theme's folder and store entry; prepareThemeDialog switches to theme 0
     * first when the removed theme is the applied one.
     */
    fun themeDeleted(id: Int) {
        // The built-in theme has nothing to remove.
        if (id == 0) return
        // The result of deleteRecursively is not checked, so files that fail to delete stay on
        // disk.
        File(filesDir, "data/themes/$id").deleteRecursively()
        // With the entry gone, a later load of this id gets only the id, with default colours.
        preferences.edit().remove("theme$id").apply()
    }

    ///////////////////////////////////////////////////////////////////////
    //  Preferences
    ///////////////////////////////////////////////////////////////////////

    /** The game sound; the same setting as the game settings' sound switch. */
    var soundPreference: Boolean
        get() = BoardData.isSoundEnabled
        set(value) {
            // Changes the shared board setting first, so the save below writes the new value.
            BoardData.isSoundEnabled = value
            // Writes every board setting, not only the sound one.
            saveBoardSettings()
        }

    /**
     * "Green" until the user picks a colour.
     */
    var colorPreference: String
        get() = preferences.getString("colorPreference", "Green")!!
        set(value) = preferences.edit().putString("colorPreference", value).apply()

    /**
     * Notifications count as wanted until switched off.
     */
    var notificationPreference: Boolean
        get() = preferences.getBoolean("notificationPreference", true)
        set(value) = preferences.edit().putBoolean("notificationPreference", value).apply()

    /**
     * False until setChatDisclaimerAgreed; nothing in this class sets it back.
     */
    val chatDisclaimerStatus: Boolean
        get() = preferences.getBoolean("chatDisclaimer", false)

    fun setChatDisclaimerAgreed() = preferences.edit().putBoolean("chatDisclaimer", true).apply()

    /**
     * The key holds the version code, so each new build starts at false again: version 42 reads
     * "latestUpdatePopup42".
     */
    val isLatestUpdatePopupShown: Boolean
        get() = preferences.getBoolean("latestUpdatePopup${BuildConfig.VERSION_CODE}", false)

    fun setLatestUpdatePopupShown() = preferences.edit().putBoolean("latestUpdatePopup${BuildConfig.VERSION_CODE}", true).apply()

    /**
     * Either this flag or userDenied makes canRatingNowShown false; this class never clears them.
     */
    fun setUserRated() = preferences.edit().putBoolean("userRated", true).apply()

    fun setUserDenied() = preferences.edit().putBoolean("userDenied", true).apply()

    /**
     * The rating request comes after every fifth start, until the user rated or refused.
     */
    fun canRatingNowShown(): Boolean =
        !preferences.getBoolean("userRated", false) && !preferences.getBoolean("userDenied", false)
                && preferences.getInt("totalTimesPlayed", 0) >= 5

    /**
     * After a reset canRatingNowShown stays false until setAppOpened has counted five more starts.
     */
    fun resetTotalTimesPlayed() = preferences.edit().putInt("totalTimesPlayed", 0).apply()

    /**
     * Counts the start towards the rating request and notes the day for the notifications.
     */
    fun setAppOpened() = preferences.edit()
        .putInt("totalTimesPlayed", preferences.getInt("totalTimesPlayed", 0) + 1)
        .putLong("lastOpened", System.currentTimeMillis())
        .apply()

    /** Whole days since setAppOpened, Int.MAX_VALUE before the first. */
    val noOfDaysSinceLastOpened: Int
        get() {
            // -1 marks a start never recorded.
            val lastOpened = preferences.getLong("lastOpened", -1L)
            if (lastOpened < 0) return Int.MAX_VALUE
            // Integer division drops the part day: 47 hours since the last start gives 1. A clock
            // set back before lastOpened gives a negative count.
            return ((System.currentTimeMillis() - lastOpened) / AlarmManager.INTERVAL_DAY).toInt()
        }

    /**
     * Each flag below starts false and is only ever set to true here.
     */
    fun setBluethoothPlayed() = preferences.edit().putBoolean("bluetoothPlayed", true).apply()
    fun setWifiPlayed() = preferences.edit().putBoolean("wifiPlayed", true).apply()
    fun setPublic4PlayersPlayed() = preferences.edit().putBoolean("public4Played", true).apply()
    fun hasBluetoothPlayedOnce() = preferences.getBoolean("bluetoothPlayed", false)
    fun hasPublic4PlayersPlayedOnce() = preferences.getBoolean("public4Played", false)
    fun setSubscribeNotifShown() = preferences.edit().putBoolean("subscribeNotifShown", true).apply()
    fun hasSubscribeNotifShownOnce() = preferences.getBoolean("subscribeNotifShown", false)

    ///////////////////////////////////////////////////////////////////////
    //  Player
    ///////////////////////////////////////////////////////////////////////

    var playerWins: Int
        get() = preferences.getInt("playerWins", 0)
        set(value) = preferences.edit().putInt("playerWins", value).apply()

    /**
     * Goes through playerWins, so the new total is written back at once.
     */
    fun addPlayerWins(wins: Int) {
        // apply updates the in-memory preferences at once, so two calls in a row add up: 10, then
        // +1 and +2, gives 13.
        playerWins += wins
    }

    /**
     * -1 until a rank has been saved.
     */
    var playerRank: Int
        get() = preferences.getInt("playerRank", -1)
        set(value) = preferences.edit().putInt("playerRank", value).apply()

    /** The number of served avatars, as last fetched. */
    var totalAvatarsCount: Int
        get() = preferences.getInt("totalAvatarsCount", 0)
        set(value) = preferences.edit().putInt("totalAvatarsCount", value).apply()

    /**
     * Depends on loadDOPlayer having run; an empty mdbId means no player.
     */
    val isSelfDOPlayerExisting: Boolean
        get() = DOPlayer.mdbId.isNotEmpty()

    /**
     * A Facebook player also needs a DO player, as well as a non-empty profileURI.
     */
    fun isSelfFBPlayerExisting() = isSelfDOPlayerExisting && DOPlayer.profileURI.isNotEmpty()

    val isSelfGPGSPlayerExisting: Boolean
        get() = GPGSPlayer.id.isNotEmpty()

    /**
     * Saves DOPlayer as JSON text under "doPlayer"; loadDOPlayer reads it back.
     */
    fun saveDOPlayer() = preferences.edit().putString("doPlayer", DOPlayer.toJSON().toString()).apply()

    /**
     * With nothing saved "{}" is parsed, so setJSON gets an empty object rather than null.
     */
    fun loadDOPlayer() = DOPlayer.setJSON(JSONObject(preferences.getString("doPlayer", "{}")!!))

    /**
     * Clears the player in memory and on disk, so the next loadDOPlayer reads "{}".
     */
    fun removeDOPlayer() {
        DOPlayer.empty()
        preferences.edit().remove("doPlayer").apply()
    }

    /** True when the player's Facebook picture is shown rather than a served avatar. */
    val lastSetDOAvatarType: Boolean
        get() = preferences.getBoolean("doAvatarType", false)

    /**
     * True selects the Facebook picture, false a served avatar.
     */
    fun setDOAvatarType(isFacebook: Boolean) = preferences.edit().putBoolean("doAvatarType", isFacebook).apply()

    /**
     * Updates memory and disk together, under the keys onCreate reads.
     */
    fun setGPGSPlayerInfo(id: String, name: String, avatar: String) {
        GPGSPlayer.id = id
        GPGSPlayer.name = name
        GPGSPlayer.avatarURI = avatar
        preferences.edit().putString("gpgsId", id).putString("gpgsName", name).putString("gpgsAvatar", avatar).apply()
    }

    /** Sends the wins to the Play Games leaderboard when signed in. */
    fun setGPGSScore() {
        googleSignInAccount?.let {
            // The score sent is the stored total of wins, widened to Long.
            Games.getLeaderboardsClient(this, it).submitScore(getString(R.string.leaderboard_main), playerWins.toLong())
        }
    }

    /**
     * The first cut of an opponent's coin unlocks the cutter achievement; declining a cut
     * unlocks nothing.
     */
    fun unlockAchievementsForCoinCut(retire: Boolean) {
        // A declined cut returns before any Play Games call.
        if (!retire) return
        googleSignInAccount?.let {
            Games.getAchievementsClient(this, it).unlock(getString(R.string.achievement_coin_cutter))
        }
    }

    /**
     * The same URL form as getFlagURL in Helpers.
     */
    fun getFlagImageURI(countryId: Int) = AppConstants.GameAssetsURL + "countries/$countryId.png"

    ///////////////////////////////////////////////////////////////////////
    //  Device
    ///////////////////////////////////////////////////////////////////////

    val isDeviceOnline: Boolean
        /**
         * False when there is no active network at all.
         */
        @Suppress("DEPRECATION")
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** The bonded devices; empty without Bluetooth or its permission. */
    val pairedDevices: Set<BluetoothDevice>
        /**
         * getDefaultAdapter is deprecated; the call is kept with the warning suppressed.
         */
        @Suppress("DEPRECATION")
        get() = try {
            // A device without Bluetooth gives a null adapter and so an empty set.
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet()
        } catch (e: SecurityException) {
            // Reading bonded devices without the Bluetooth permission throws SecurityException,
            // which gives an empty set here.
            emptySet()
        }

    /**
     * Opponents of past online matches, the most recent last (at most 50).
     */
    val notifPlayers: List<LoungePlayer>
        get() = notifications.oppoIDs.indices.map { i ->
            LoungePlayer(false).also {
                // Builds each entry from the four lists at index i.
                it.id = notifications.oppoIDs[i]
                it.name = notifications.oppoNames[i]
                it.avatarURL = notifications.oppoAvatars[i]
                it.flagURL = notifications.oppoFlags[i]
            }
        }

    /**
     * Adds to the lists in memory, then saves all four strings in one edit, so they never drift
     * apart on disk.
     */
    fun addNotificationOpponentPlayer(player: LoungePlayer) {
        notifications.addOpponentPlayer(player.id, player.name, player.avatarURL, player.flagURL)
        preferences.edit()
            .putString("oppoIDs", notifications.opponentIDs)
            .putString("oppoNames", notifications.opponentNames)
            .putString("oppoAvatars", notifications.opponentAvatars)
            .putString("oppoFlags", notifications.opponentFlags)
            .apply()
    }

    /**
     * A daily alarm that lets notif.NotificationService decide on a local notification.
     */
    fun runWakeLockService() {
        // Schedules the daily broadcast to NotificationService.
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first alarm comes a day from now and then about daily; inexact, so the system may
        // shift it, and RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY, notificationIntent())
    }

    /**
     * cancel matches notificationIntent's PendingIntent (same request code 0 and target), so it
     * stops the alarm runWakeLockService set.
     */
    fun stopWakeLockService() {
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(notificationIntent())
    }

    /**
     * FLAG_IMMUTABLE is needed on newer Android; FLAG_UPDATE_CURRENT keeps one PendingIntent for
     * both scheduling and cancelling.
     */
    private fun notificationIntent(): PendingIntent = PendingIntent.getBroadcast(this, 0,
        Intent(this, NotificationService::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    ///////////////////////////////////////////////////////////////////////
    //  Board and game
    ///////////////////////////////////////////////////////////////////////

    fun saveBoardSettings() = preferences.edit()
        .putInt("whosTurn", BoardData.whosTurn.value)
        .putInt("boardType", BoardData.boardType.type)
        .putBoolean("isSoundEnabled", BoardData.isSoundEnabled)
        .putBoolean("isFlingEffectEnabled", BoardData.isFlingEffectEnabled)
        .putBoolean("isRealDice", BoardData.isRealDice)
        .putBoolean("isFasterDice", BoardData.isFasterDice)
        .putBoolean("isMultiColorDice", BoardData.isMultiColorDice)
        .putBoolean("starCellsEnabled", BoardData.starCellsEnabled)
        .putInt("magicDiceNo", BoardData.magicDiceNo)
        .putBoolean("canPlayerThrowAgainAfterMagicNo", BoardData.canPlayerThrowAgainAfterMagicNo)
        .putBoolean("askPlayerForCuttingOpponentsCoin", BoardData.askPlayerForCuttingOpponentsCoin)
        .putBoolean("magicNo3Times", BoardData.magicNo3Times)
        .putBoolean("areBarriersBeingAllowed", BoardData.areBarriersBeingAllowed)
        .putBoolean("canEnterHouseWithoutCutting", BoardData.canEnterHouseWithoutCutting)
        .putBoolean("autoCoinChosenEnabled", BoardData.autoCoinChosenEnabled)
        .putInt("androidIntelligence", BoardData.androidIntelligence.value)
        .putInt("coinMoveSpeedProgress", BoardData.coinMoveSpeedProgress)
        .apply()

    /**
     * Values never saved keep BoardData's defaults.
     */
    fun loadBoardSettings() = with(preferences) {
        // A saved number with no CoinType falls back to Green.
        BoardData.whosTurn = CoinType.of(getInt("whosTurn", BoardData.whosTurn.value)) ?: CoinType.Green
        // A saved number with no BoardType falls back to Wood.
        BoardData.boardType = BoardType.of(getInt("boardType", BoardData.boardType.type)) ?: BoardType.Wood
        BoardData.isSoundEnabled = getBoolean("isSoundEnabled", BoardData.isSoundEnabled)
        BoardData.isFlingEffectEnabled = getBoolean("isFlingEffectEnabled", BoardData.isFlingEffectEnabled)
        BoardData.isRealDice = getBoolean("isRealDice", BoardData.isRealDice)
        BoardData.isFasterDice = getBoolean("isFasterDice", BoardData.isFasterDice)
        BoardData.isMultiColorDice = getBoolean("isMultiColorDice", BoardData.isMultiColorDice)
        BoardData.starCellsEnabled = getBoolean("starCellsEnabled", BoardData.starCellsEnabled)
        // Like the other values, an absent key keeps BoardData's current value.
        BoardData.magicDiceNo = getInt("magicDiceNo", BoardData.magicDiceNo)
        BoardData.canPlayerThrowAgainAfterMagicNo = getBoolean("canPlayerThrowAgainAfterMagicNo", BoardData.canPlayerThrowAgainAfterMagicNo)
        BoardData.askPlayerForCuttingOpponentsCoin = getBoolean("askPlayerForCuttingOpponentsCoin", BoardData.askPlayerForCuttingOpponentsCoin)
        BoardData.magicNo3Times = getBoolean("magicNo3Times", BoardData.magicNo3Times)
        BoardData.areBarriersBeingAllowed = getBoolean("areBarriersBeingAllowed", BoardData.areBarriersBeingAllowed)
        BoardData.canEnterHouseWithoutCutting = getBoolean("canEnterHouseWithoutCutting", BoardData.canEnterHouseWithoutCutting)
        BoardData.autoCoinChosenEnabled = getBoolean("autoCoinChosenEnabled", BoardData.autoCoinChosenEnabled)
        // A saved number with no AndroidIntelligence level falls back to Expert.
        BoardData.androidIntelligence = AndroidIntelligence.of(getInt("androidIntelligence", BoardData.androidIntelligence.value)) ?: AndroidIntelligence.Expert
        BoardData.coinMoveSpeedProgress = getInt("coinMoveSpeedProgress", BoardData.coinMoveSpeedProgress)
    }

    /**
     * Saves the players of gameData (seat, name, coins) and whose turn it is.
     */
    fun saveGameSettings() {
        // Players are saved in gameData's order, because loadGameSettings restores them by index.
        val players = JSONArray()
        // Each coin is saved as its position alone.
        gameData.players.forEach { player ->
            players.put(JSONObject()
                .put("id", player.id)
                .put("name", player.name)
                .put("type", player.type.type)
                .put("status", player.status.status)
                .put("cut", player.hasCutOpponentCoinOnce)
                .put("coins", JSONArray(player.coins.map { it.position })))
        }
        // The turn and players are written as one JSON text under "gameData".
        preferences.edit().putString("gameData", JSONObject()
            .put("whoIsTurn", gameData.whoIsTurn.value)
            .put("players", players).toString()).apply()
    }

    /**
     * With nothing saved, gameData gets a new match's seats (GameData.prepareForNewMatch).
     */
    fun loadGameSettings() {
        // With nothing saved this returns early after setting up a new match.
        val json = JSONObject(preferences.getString("gameData", null) ?: return gameData.prepareForNewMatch())
        val players = json.getJSONArray("players")
        // Fills the existing player objects by index rather than making new ones.
        gameData.players.forEachIndexed { index, player ->
            val saved = players.optJSONObject(index) ?: return@forEachIndexed
            player.id = saved.getString("id")
            player.name = saved.getString("name")
            // An unknown saved type keeps the player's current type; status at the next line does
            // the same.
            player.type = PlayerType.of(saved.getInt("type")) ?: player.type
            player.status = PlayerStatus.of(saved.getInt("status")) ?: player.status
            player.hasCutOpponentCoinOnce = saved.getBoolean("cut")
            val coins = saved.getJSONArray("coins")
            // Takes positions by index; a saved coin list shorter than player.coins makes getInt
            // throw JSONException.
            player.coins.forEachIndexed { i, coin -> coin.position = coins.getInt(i) }
        }
        // An unknown saved turn falls back to Green.
        gameData.whoIsTurn = CoinType.of(json.getInt("whoIsTurn")) ?: CoinType.Green
    }

    /** Set while an offline match runs, so the next start offers to resume it. */
    var lastPlayedGamePending: Boolean
        get() = preferences.getBoolean("lastPlayedGamePending", false)
        set(value) = preferences.edit().putBoolean("lastPlayedGamePending", value).apply()

    /**
     * Saves the step an offline match is at, with the board as it is before the step.
     */
    fun saveLastPlayed(action: Action, diceResult: Int, coinPosition: Int, whoIsTurn: CoinType) {
        // The turn is kept separately from gameData's whoIsTurn and is read back by
        // loadLastPlayedCurrentTurn.
        preferences.edit()
            .putInt("lastAction", action.type)
            .putInt("lastDiceResult", diceResult)
            .putInt("lastCoinPosition", coinPosition)
            .putInt("lastTurn", whoIsTurn.value)
            .apply()
        // Saves the board too, so the step and the board it applies to are both stored, in two
        // separate edits.
        saveGameSettings()
    }

    /** The saved step: action, dice result and coin position. */
    fun loadLastPlayed(): Triple<Action, Int, Int> = Triple(
        Action.of(preferences.getInt("lastAction", Action.RollDice.type)) ?: Action.RollDice,
        preferences.getInt("lastDiceResult", 1),
        preferences.getInt("lastCoinPosition", 0)
    )

    /**
     * With nothing saved, or a saved value with no CoinType, Green is returned.
     */
    fun loadLastPlayedCurrentTurn(): CoinType = CoinType.of(preferences.getInt("lastTurn", 0)) ?: CoinType.Green

    fun resetForOnlineMatches() = BoardData.resetForNetworkMatches()

    ///////////////////////////////////////////////////////////////////////
    //  Statistics
    ///////////////////////////////////////////////////////////////////////

    private fun loadStatsData() = with(StatsData) {
        // Each count array is stored as comma-joined text: "4,2,7" fills its first three entries.
        loadCounts("diceCountOfflineYou", diceCountOfflineYou)
        loadCounts("diceCountOfflineAnd", diceCountOfflineAnd)
        loadCounts("diceCountOnlineYou", diceCountOnlineYou)
        loadCounts("diceCountOnlineOppo", diceCountOnlineOppo)
        // Totals never saved start at 0.
        totalOfflineMatchesPlayed = preferences.getInt("totalOfflineMatchesPlayed", 0)
        totalOfflineMatchesWon = preferences.getInt("totalOfflineMatchesWon", 0)
        totalOfflineMatchesLost = preferences.getInt("totalOfflineMatchesLost", 0)
        totalOfflineMatchesWonGreen = preferences.getInt("totalOfflineMatchesWonGreen", 0)
        totalOfflineMatchesWonRed = preferences.getInt("totalOfflineMatchesWonRed", 0)
        totalOfflineMatchesWonBlue = preferences.getInt("totalOfflineMatchesWonBlue", 0)
        totalOfflineMatchesWonYellow = preferences.getInt("totalOfflineMatchesWonYellow", 0)
        totalOnlineMatchesPlayed = preferences.getInt("totalOnlineMatchesPlayed", 0)
        totalOnlineMatchesWon1 = preferences.getInt("totalOnlineMatchesWon1", 0)
        totalOnlineMatchesWon2 = preferences.getInt("totalOnlineMatchesWon2", 0)
        totalOnlineMatchesWon3 = preferences.getInt("totalOnlineMatchesWon3", 0)
        totalOnlineMatchesWonGreen = preferences.getInt("totalOnlineMatchesWonGreen", 0)
        totalOnlineMatchesWonRed = preferences.getInt("totalOnlineMatchesWonRed", 0)
        totalOnlineMatchesWonBlue = preferences.getInt("totalOnlineMatchesWonBlue", 0)
        totalOnlineMatchesWonYellow = preferences.getInt("totalOnlineMatchesWonYellow", 0)
    }

    /**
     * With no saved text the array is left as it is.
     */
    private fun loadCounts(key: String, counts: Array<Int>) {
        // Each piece is parsed with toInt; more pieces than the array has entries throws.
        preferences.getString(key, null)?.split(",")?.forEachIndexed { i, count -> counts[i] = count.toInt() }
    }

    /**
     * addMatchDiceCounts runs first, so the saved arrays already include this match.
     */
    fun saveDiceOutcomesOfflineStatsData() {
        StatsData.addMatchDiceCounts(isOnline = false)
        // Only the two offline arrays are written here.
        preferences.edit()
            .putString("diceCountOfflineYou", StatsData.diceCountOfflineYou.joinToString(","))
            .putString("diceCountOfflineAnd", StatsData.diceCountOfflineAnd.joinToString(","))
            .apply()
    }

    /**
     * Same order as the offline save: add the match, then write.
     */
    fun saveDiceOutcomesOnlineStatsData() {
        StatsData.addMatchDiceCounts(isOnline = true)
        // Only the two online arrays are written here.
        preferences.edit()
            .putString("diceCountOnlineYou", StatsData.diceCountOnlineYou.joinToString(","))
            .putString("diceCountOnlineOppo", StatsData.diceCountOnlineOppo.joinToString(","))
            .apply()
    }

    /**
     * An online match won by the device's player (its place is counted by the caller): counts
     * the match and the player's colour, and saves the online results.
     */
    fun saveMatchWinningStatsData() = with(StatsData) {
        // Counts the match as played; in this class the total rises only here.
        totalOnlineMatchesPlayed += 1
        // Without a self player no colour is counted, but the match still is.
        when (gameData.players.firstOrNull { it.isPlayerSelf }?.color) {
            CoinType.Green -> totalOnlineMatchesWonGreen += 1
            CoinType.Red -> totalOnlineMatchesWonRed += 1
            CoinType.Blue -> totalOnlineMatchesWonBlue += 1
            CoinType.Yellow -> totalOnlineMatchesWonYellow += 1
            null -> {}
        }
        // Writes all nine online totals, including Won1 to Won3 as the caller left them in
        // StatsData; offline totals are not written.
        preferences.edit()
            .putInt("totalOnlineMatchesPlayed", totalOnlineMatchesPlayed)
            .putInt("totalOnlineMatchesWon1", totalOnlineMatchesWon1)
            .putInt("totalOnlineMatchesWon2", totalOnlineMatchesWon2)
            .putInt("totalOnlineMatchesWon3", totalOnlineMatchesWon3)
            .putInt("totalOnlineMatchesWonGreen", totalOnlineMatchesWonGreen)
            .putInt("totalOnlineMatchesWonRed", totalOnlineMatchesWonRed)
            .putInt("totalOnlineMatchesWonBlue", totalOnlineMatchesWonBlue)
            .putInt("totalOnlineMatchesWonYellow", totalOnlineMatchesWonYellow)
            .apply()
    }
}
