/*
 * Runs LaunchActivity and the screens around it on Robolectric against a StandInServer that is
 * started for each test. The tests cover buttons, launcher shortcuts, registration, check-in, the
 * leaderboard, notifications, alarms and store links. Intents that get started are read from the
 * shadows instead of being launched, and dialogs are found through ShadowDialog. HTTP answers
 * arrive on other threads, so waitFor keeps running the main looper with short real sleeps until a
 * condition holds. Tests create players by posting to the server directly and then save them as
 * the app's own player before launching.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.EditPlayerDialog
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.JoinRoomDialog
import com.sylanix.apps.ludoorg.dialog.LeaderboardDialog
import com.sylanix.apps.ludoorg.dialog.RegistrationDialog
import com.sylanix.apps.ludoorg.notif.NotificationService
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * Started in setUp and stopped in stopServer after every test, so each test begins with a new
     * server.
     */
    private lateinit var server: StandInServer
    /**
     * The cast reaches the LudoApplication state that the tests set and assert: the saved player,
     * preferences, game data and ad data.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LudoApplication

    /** The Facebook SDK starts from its init provider, which Robolectric starts only on request. */
    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.sylanix.apps.ludoorg.FacebookInitProvider")
        server = StandInServer.start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Advances looper time only, 3 s by default, with no real waiting. It settles animations and
     * delayed posts but not answers from other threads.
     */
    private fun idle(seconds: Long = 3) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until the condition holds (HTTP answers come from other threads). */
    private fun waitFor(condition: () -> Boolean) {
        // Runs up to 200 rounds of 100 ms looper time plus a 25 ms sleep, about 5 s of real time
        // and 20 s of looper time. After that it throws "timed out".
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)): LaunchActivity {
        // setup() takes the activity through create, start and resume. The 3 s idle then lets the
        // launch hub's delayed work run before the test continues.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * In the tests, mode 0 is offline and modes 1 to 3 are online; 2 opens the room-size dialog
     * and 3 opens the join-room dialog.
     */
    private fun shortcut(mode: Int) = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
        .setAction("LOCATION_SHORTCUT").putExtra("SHORTCUT_MODE", mode)

    /**
     * Dismissed dialogs stay in getShownDialogs, so only those still showing are kept.
     */
    private fun shownRegistration() = ShadowDialog.getShownDialogs().filterIsInstance<RegistrationDialog>().filter { it.isShowing }

    /** The launcher animates its coins and circle, then opens the launch hub with its buttons. */
    @Test
    fun splashOpensLaunchActivityWhichShowsItsButtons() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Five seconds of looper time let the splash animations finish and start the next
        // activity.
        idle(5)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val launch = launch(next)
        // Every one of these buttons and the header must be visible once the hub has settled.
        listOf(launch.binding.launchBtnOffline, launch.binding.launchBtnPublic, launch.binding.launchBtnPrivate,
            launch.binding.launchBtnNotif, launch.binding.launchBtnBluetooth, launch.binding.launchBtnSnl,
            launch.binding.launchBtnSettings, launch.binding.launchBtnLeaderboard, launch.binding.launchBtnAchievements,
            launch.binding.launchBtnStats, launch.binding.launchBtnRating, launch.binding.launchBtnThemes,
            launch.binding.launchHeaderView
        ).forEach { assertEquals(View.VISIBLE, it.visibility) }
    }

    @Test
    fun offlineButtonOpensOfflineGameSettings() {
        val activity = launch()
        activity.binding.launchBtnOffline.performClick()
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(GameSettingsActivity::class.java.name, next.component!!.className)
        // SCREEN_TYPE 0 is the offline settings screen, and the shortcut test below expects the
        // same value.
        assertEquals(0, next.getIntExtra("SCREEN_TYPE", -1))
    }

    /** The offline shortcut goes straight to the offline game settings. */
    @Test
    fun offlineShortcutOpensOfflineGameSettings() {
        val activity = launch(shortcut(0))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(GameSettingsActivity::class.java.name, next.component!!.className)
        assertEquals(0, next.getIntExtra("SCREEN_TYPE", -1))
    }

    /** The online shortcuts need a player first; without one, each opens the registration. */
    @Test
    fun onlineShortcutsWithoutPlayerOpenRegistration() {
        // Each mode launches a new activity. The dialog is dismissed after the check, so the next
        // round counts only its own registration dialog.
        for (mode in 1..3) {
            launch(shortcut(mode))
            val registration = shownRegistration()
            assertEquals("mode $mode", 1, registration.size)
            registration[0].dismiss()
        }
    }

    /** With a player, "New Room" asks for the room size and "Join Room" for the room number. */
    @Test
    fun roomShortcutsWithPlayerOpenTheirDialogs() {
        // With a saved player, the online shortcuts skip registration.
        registerOnServer("Shortcut Player")
        launch(shortcut(2))
        // The room-size choice is the newest CustomDialog, identified by its title.
        val sizes = ShadowDialog.getShownDialogs().filterIsInstance<CustomDialog>().last()
        assertEquals("Challenge Your Friends", sizes.findViewById<TextView>(R.id.dialog_title).text.toString())
        launch(shortcut(3))
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<JoinRoomDialog>().single().isShowing)
    }

    /** "Continue with Facebook" opens the Facebook login screen. */
    @Test
    fun facebookButtonOpensFacebookLogin() {
        val activity = launch()
        // With no saved player, pressing the avatar opens the registration dialog.
        activity.avatarPressed()
        idle()
        shownRegistration().single().findViewById<View>(R.id.fb_login_btn).performClick()
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun registrationRefusesAnEmptyName() {
        val activity = launch()
        activity.avatarPressed()
        idle()
        val dialog = shownRegistration().single()
        // Switches the dialog to the anonymous form, the one with the name field and the register
        // button.
        dialog.showPlayerAnonymousLogin()
        dialog.findViewById<Button>(R.id.register_btn).performClick()
        idle()
        val validation = dialog.findViewById<TextView>(R.id.validation_txt)
        assertEquals(View.VISIBLE, validation.visibility)
        assertEquals("Kindly provide name to create a new player.", validation.text.toString())
        // Nothing was sent: the dialog is still open and no player exists.
        assertTrue(dialog.isShowing)
        // The failed validation leaves no saved player behind.
        assertFalse(app.isSelfDOPlayerExisting)
    }

    /** An anonymous player registered from the cover is created on the stand-in and kept. */
    @Test
    fun anonymousRegistrationCreatesPlayerOnServer() {
        val activity = launch()
        activity.avatarPressed()
        idle()
        val dialog = shownRegistration().single()
        dialog.showPlayerAnonymousLogin()
        // The avatar count asked for when the dialog opened arrives while the player fills it in.
        waitFor { app.totalAvatarsCount > 4 }
        dialog.findViewById<View>(R.id.profile_img).performClick()
        idle()
        val avatars = ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.grid_avatars)
        assertEquals(app.totalAvatarsCount, avatars.adapter.count)
        // Position 4 is the fifth avatar, and the registered player is expected to get profileID
        // 5.
        avatars.performItemClick(null, 4, 4L)
        dialog.findViewById<EditText>(R.id.player_name_edit_text).setText("Ann Lee")
        val country = dialog.findViewById<AutoCompleteTextView>(R.id.country_edit_text)
        country.setText("Ind")
        // Typing "Ind" fetches country suggestions from the server, so the test waits until at
        // least one is in the adapter.
        waitFor { country.adapter.count > 0 }
        // Calls the listener directly, as a tap on the first suggestion would.
        country.onItemClickListener.onItemClick(null, null, 0, country.adapter.getItemId(0))
        dialog.findViewById<Button>(R.id.register_btn).performClick()
        waitFor { app.isSelfDOPlayerExisting }
        // The registered name drops the space and gains a two-digit number from 10 to 99, for
        // example "AnnLee42".
        assertTrue(Regex("AnnLee[1-9][0-9]").matches(DOPlayer.playerName))
        assertEquals(5, DOPlayer.profileID)
        assertFalse(dialog.isShowing)
        // The stand-in knows the player now.
        val checkin = post("ludo-t/checkin", JSONObject().put("mdb_id", DOPlayer.mdbId))
        assertTrue(checkin.getBoolean("available"))
    }

    /** Without Play Games, the leaderboard button lists the stand-in's leaderboard.json, best first. */
    @Test
    fun leaderboardListsServerScores() {
        // Four players with 40, 30, 20 and 10 wins. The expected order follows the wins, best
        // first.
        listOf("Alpha One" to 40, "Bravo Two" to 30, "Charlie Three" to 20, "Delta Four" to 10).forEach { (name, wins) ->
            post("ludo-t/addplayer", JSONObject().put("name", name).put("country", 1).put("profile", 1).put("wins", wins))
        }
        registerOnServer("Self Player")
        val activity = launch()
        activity.binding.launchBtnLeaderboard.performClick()
        idle()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<LeaderboardDialog>().single()
        val list = dialog.findViewById<RecyclerView>(R.id.leaderboard_rv)
        // Waits for the header row and at least one row below it.
        waitFor { list.childCount > 1 }
        // The top three names sit in the header (child 0). The fourth player is the first ordinary
        // row (child 1).
        val header = list.getChildAt(0)
        assertEquals("Alpha One", header.findViewById<TextView>(R.id.player_one_name).text.toString())
        assertEquals("Bravo Two", header.findViewById<TextView>(R.id.player_two_name).text.toString())
        assertEquals("Charlie Three", header.findViewById<TextView>(R.id.player_three_name).text.toString())
        assertEquals("Delta Four", list.getChildAt(1).findViewById<TextView>(R.id.player_name).text.toString())
    }

    /** A saved player checks in at launch; the stand-in counts it online, and the hub shows the count. */
    @Test
    fun checkInShowsOnlineCount() {
        registerOnServer("Checkin Player")
        val activity = launch()
        waitFor { activity.binding.launchOnlinePlayersCountTxt.visibility == View.VISIBLE }
        // Only the saved player has checked in with the new server, so the count is 1.
        assertEquals("1 online", activity.binding.launchOnlinePlayersCountTxt.text.toString())
        assertTrue(app.isSelfDOPlayerExisting)
    }

    /** A player the server no longer knows is removed at check-in. */
    @Test
    fun checkInOfUnknownPlayerRemovesIt() {
        // The server holds no player with this mdb_id.
        DOPlayer.setJSON(JSONObject().put("mdb_id", "unknown").put("name", "Gone Player").put("country", 3).put("profile", 2))
        app.saveDOPlayer()
        assertTrue(app.isSelfDOPlayerExisting)
        launch()
        // The saved player is removed after the server's check-in answer.
        waitFor { !app.isSelfDOPlayerExisting }
    }

    /** A pending offline game is offered at launch; YES resumes it through the game settings. */
    @Test
    fun pendingOfflineGameDialogResumesTheGame() {
        // The flag and a moved coin make a game to resume.
        app.lastPlayedGamePending = true
        app.gameData.players[0].coins[0].position = 10
        val activity = launch()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CustomDialog>().single { it.isShowing }
        assertEquals("Pending Offline Game!..", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        // Only the buttons the launch hub hands in are shown.
        listOf(R.id.dialog_option_three_btn, R.id.dialog_option_four_btn, R.id.dialog_play_btn)
            .forEach { assertEquals(View.GONE, dialog.findViewById<View>(it).visibility) }
        // Option one is the YES button; it opens the game settings with SCREEN_TYPE 2.
        dialog.findViewById<Button>(R.id.dialog_option_one_btn).performClick()
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(GameSettingsActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("SCREEN_TYPE", -1))
    }

    /** A local notification of type 3 (country) opens a two-player match against that country. */
    @Test
    fun countryNotificationOpensCountryMatch() {
        // Type 3 goes straight to ServerGameActivity with the notification's country and two
        // players, without a dialog.
        val activity = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
            .putExtra("NOTIFICATION_TYPE", 3).putExtra("NOTIFICATION_COUNTRY_ID", 19))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ServerGameActivity::class.java.name, next.component!!.className)
        assertEquals(19, next.getIntExtra("countryId", 0))
        assertEquals(2, next.getIntExtra("totalPlayers", 0))
    }

    /** An opponent-live notification is honoured for two minutes; later it offers other players instead. */
    @Test
    fun lateOpponentNotificationOffersOtherPlayers() {
        // TRIGGERED_TIME is three minutes ago, past the two-minute window, so no activity starts
        // and a dialog is shown instead.
        val activity = launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
            .putExtra("NOTIFICATION_TYPE", 2).putExtra("NOTIFICATION_OBJECT_ID", "abc")
            .putExtra("TRIGGERED_TIME", System.currentTimeMillis() - 3 * 60 * 1000))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Adds a player on the stand-in (as the registration does) and keeps it as the saved player. */
    /** A Notifications row answers the launch hub, which starts the matching online match. */
    @Test
    fun notificationRowStartsItsMatch() {
        registerOnServer("Row Player")
        val launch = launch()
        // The notifications button starts NotificationActivity for a result.
        launch.findViewById<View>(R.id.launch_btn_notif).performClick()
        idle()
        val open = shadowOf(launch).nextStartedActivityForResult
        // NotificationActivity is built from the intent the hub asked for, so its result can be
        // returned to that request.
        val rows = Robolectric.buildActivity(NotificationActivity::class.java, open.intent).setup().get()
        idle()
        val list = rows.findViewById<RecyclerView>(R.id.notification_rv)
        // Measure and layout make the RecyclerView create its view holders. The 20000 px height
        // lets every row be laid out so findViewHolderForAdapterPosition finds it.
        list.measure(0, 0)
        list.layout(0, 0, 480, 20000)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { "Top Players are live" in texts(it) }.performClick()

        // Hands the rows' result intent back to the hub, as the system would after
        // NotificationActivity finishes.
        shadowOf(launch).receiveResult(open.intent, android.app.Activity.RESULT_OK, shadowOf(rows).resultIntent)
        val match = shadowOf(launch).nextStartedActivity
        assertEquals(ServerGameActivity::class.java.name, match.component!!.className)
        assertTrue(match.getBooleanExtra("topPlayers", false))
    }

    /** A day after the last start, the alarm's broadcast posts a notification that opens the launch hub. */
    @Test
    fun alarmPostsANotificationThatOpensTheLaunchHub() {
        app.notificationPreference = true
        // Sets lastOpened to one day and one minute ago. It is called again before the second
        // round so that round also starts more than a day after the last start.
        val dayAfterLastStart = {
            app.getSharedPreferences("sylanix.ludonew.pref", android.content.Context.MODE_PRIVATE).edit()
                .putLong("lastOpened", System.currentTimeMillis() - android.app.AlarmManager.INTERVAL_DAY - 60000).commit()
        }
        dayAfterLastStart()
        // Schedules the alarm whose broadcast is read below.
        app.runWakeLockService()
        val alarms = shadowOf(app.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager)
        // The system delivers the alarm's broadcast to the receiver it names.
        val broadcast = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(NotificationService::class.java.name, broadcast.component!!.className)
        // onReceive is called directly, in place of the system delivering the broadcast.
        NotificationService().onReceive(app, broadcast)
        val posted = shadowOf(app.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        // The notification is posted from another thread, so the test waits for it.
        waitFor { posted.allNotifications.isNotEmpty() }

        val first = posted.allNotifications.single()
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component!!.className)
        // Without a player, the notification is of type 1.
        assertEquals(1, tap.getIntExtra("NOTIFICATION_TYPE", -1))
        launch(tap)
        // Opening the hub from that tap shows a CustomDialog.
        assertTrue(ShadowDialog.getShownDialogs().any { it is CustomDialog && it.isShowing })

        // A day later, with a player, other kinds are posted (3, 4, 5 or 6): each tap carries its own type.
        registerOnServer("Notified Player")
        dayAfterLastStart()
        // Up to 100 broadcasts, 50 ms apart, until a second notification appears; the type of each
        // is not fixed.
        repeat(100) {
            if (posted.allNotifications.size < 2) {
                NotificationService().onReceive(app, broadcast)
                Thread.sleep(50)
            }
        }
        waitFor { posted.allNotifications.size > 1 }
        // Compares by identity to pick the notification that is not the first one.
        val next = shadowOf(posted.allNotifications.first { it !== first }.contentIntent).savedIntent
        assertTrue(next.getIntExtra("NOTIFICATION_TYPE", -1) in setOf(3, 4, 5, 6))
        // The first notification's tap intent still carries type 1 after the later post.
        assertEquals(1, shadowOf(first.contentIntent).savedIntent.getIntExtra("NOTIFICATION_TYPE", -1))
    }

    /** More apps lists the stand-in's ads.json apps and opens the chosen one in the Play Store; Rate opens this app's page. */
    @Test
    fun moreAppsAndRateOpenThePlayStore() {
        val launch = launch()
        // The ad data loads from the server after launch, so the test waits for it.
        waitFor { app.adData.apps.isNotEmpty() }
        launch.findViewById<View>(R.id.launch_btn_snl).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val first = dialog.findViewById<View>(R.id.promo_app1_layout)
        // The promo layout's title is its first non-empty text.
        assertEquals(app.adData.apps[0].title, texts(first).first { it.isNotEmpty() })
        first.performClick()
        // A tap opens the Play Store page of the app's appId through the market scheme.
        assertEquals("market://details?id=${app.adData.apps[0].appId}", shadowOf(launch).nextStartedActivity.dataString)

        launch.findViewById<View>(R.id.launch_btn_rating).performClick()
        idle()
        assertEquals("market://details?id=com.sylanix.apps.ludoorg", shadowOf(launch).nextStartedActivity.dataString)
    }

    /** Achievements without a Play Games sign-in ask the player to register or sign in. */
    @Test
    fun achievementsWhenSignedOutAskToSignIn() {
        val launch = launch()
        // With no Play Games sign-in, the achievements button shows a "Not logged in!.." dialog
        // instead.
        launch.findViewById<View>(R.id.launch_btn_achievements).performClick()
        idle()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CustomDialog>().last { it.isShowing }
        assertEquals("Not logged in!..", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("Google Play", dialog.findViewById<Button>(R.id.dialog_option_two_btn).text.toString())
    }

    /** The player edits the name from the cover; the stand-in keeps the new name. */
    @Test
    fun editedPlayerIsSavedOnTheServer() {
        registerOnServer("Edit Me Now")
        val launch = launch()
        launch.avatarPressed()
        idle()
        // For a saved player, the avatar dialog's option one opens EditPlayerDialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_option_one_btn).performClick()
        idle()
        val edit = ShadowDialog.getShownDialogs().filterIsInstance<EditPlayerDialog>().single { it.isShowing }
        edit.findViewById<EditText>(R.id.player_name_edit_text).setText("Bob Stone")
        edit.findViewById<Button>(R.id.register_btn).performClick()
        // The edited name loses its space and gains a suffix, as in registration, and the dialog
        // closes.
        waitFor { DOPlayer.playerName.startsWith("BobStone") && !edit.isShowing }
        // A MessageDialog follows the successful edit.
        waitFor { ShadowDialog.getShownDialogs().any { it is MessageDialog && it.isShowing } }

        // Posting only the mdb_id returns the server's stored player, so the test can compare its
        // name with the local one.
        val onServer = post("ludo-t/editplayer", JSONObject().put("mdb_id", DOPlayer.mdbId)).getJSONObject("player")
        assertEquals(DOPlayer.playerName, onServer.getString("name"))
    }

    /**
     * Collects every TextView's text depth-first, in child order, including Buttons and EditTexts.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The server answers with the new player under "player". setJSON and saveDOPlayer make it the
     * app's saved player before the next launch.
     */
    private fun registerOnServer(name: String) {
        val answer = post("ludo-t/addplayer", JSONObject().put("name", name).put("country", 5).put("profile", 7))
        DOPlayer.setJSON(answer.getJSONObject("player"))
        app.saveDOPlayer()
    }

    /**
     * Sends body as JSON and parses the answer as one JSON object. HttpURLConnection's
     * getInputStream throws IOException on an error status, which fails the test.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
