/*
 * Drives settings, account removal, boot handling, help, stats and push messages, each through the
 * Android entry point the app registers for it. Every test shares the application cast to
 * LudoApplication. It sets preferences or saved data there, builds an activity, receiver or
 * service, and taps or calls into it. It then reads the result back from the app's state or from
 * Robolectric shadows: the alarm manager, notification manager, started intents and sent
 * broadcasts. Settings rows are addressed by adapter position: 2 and 0 are the notification and
 * sound toggles the first test flips, 3 removes the account and 4 opens the help centre.
 */
package com.sylanix.apps.ludoorg

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import android.view.View
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.StatsData
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import com.sylanix.apps.ludoorg.fcm.FCMConnection
import com.sylanix.apps.ludoorg.fcm.FCMLocalMessageHandlerActivity
import com.sylanix.apps.ludoorg.fcm.FCMReceiverService
import com.sylanix.apps.ludoorg.notif.BootReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.StandInServer

/**
 * The screens and background jobs beside the match: settings, stats and push messages.
 */
@RunWith(RobolectricTestRunner::class)
class SideScreensTest {

    private val app = RuntimeEnvironment.getApplication() as LudoApplication

    /**
     * measure(0, 0) is an UNSPECIFIED measure spec. The fixed 480x4000 layout is tall enough for
     * rows up to position 4 to get view holders. findViewHolderForAdapterPosition returns null for
     * a row that was not laid out, so a missing row fails here on !!.
     */
    private fun RecyclerView.tapRow(position: Int) {
        measure(0, 0); layout(0, 0, 480, 4000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun settingsTurnNotificationsOffWithTheirAlarmAndSaveSoundOff() {
        app.notificationPreference = true
        app.soundPreference = true
        // With notifications on, this schedules one alarm. That count is the baseline the tap on
        // the notification row must bring to zero.
        app.runWakeLockService()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)

        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.setting_rv)
        list.tapRow(2)
        list.tapRow(0)

        assertFalse(app.notificationPreference)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(app.soundPreference)
    }

    @Test
    fun removingTheAnonymousAccountForgetsThePlayerAndTellsTheLaunchHub() {
        DOPlayer.setJSON(JSONObject().put("mdb_id", "p1").put("name", "Anon Player").put("country", 3).put("profile", 4))
        // Saving makes isSelfDOPlayerExisting true before removal, so the false read at the end
        // comes from the removal itself.
        app.saveDOPlayer()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<RecyclerView>(R.id.setting_rv).tapRow(3)
        // Confirms the removal in the newest dialog, the one the tap on row 3 opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_option_one_btn).performClick()
        // Runs the work the confirm click posted to the main looper before the result intent and
        // finishing state are checked.
        ShadowLooper.idleMainLooper()

        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("removed", false))
        assertFalse(app.isSelfDOPlayerExisting)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bootSetsTheAlarmAgainOnlyWithinThreeDaysOfTheLastStart() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        app.notificationPreference = true
        // Records the current time as the last start. The receiver reads that time back and, being
        // well within three days, sets the alarm.
        app.setAppOpened()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)

        // Moves the stored start back exactly three days (3 × 86,400,000 ms = 259,200,000 ms). At
        // that age the receiver leaves no alarm, so the earlier one is also gone; the cut-off lies
        // below a full three days.
        app.getSharedPreferences("sylanix.ludonew.pref", Context.MODE_PRIVATE).edit()
            .putLong("lastOpened", System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun helpCenterOpensHelpWithItsFirstEntryExpanded() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<RecyclerView>(R.id.setting_rv).tapRow(4)
        val open = shadowOf(settings).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, open.component!!.className)

        val help = Robolectric.buildActivity(HelpActivity::class.java, open).setup().get()
        val list = help.findViewById<RecyclerView>(R.id.help_rv)
        // Same measure and layout as tapRow, so the first two help rows get view holders.
        list.measure(0, 0); list.layout(0, 0, 480, 4000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Android Strategy", first.findViewById<TextView>(R.id.txt_help_title).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.container_help_item).visibility)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<View>(R.id.container_help_item).visibility)
    }

    @Test
    fun statsShowWhatAFinishedMatchSaved() {
        StatsData.clearStats()
        // Reads the current count of sixes first; faces 1 to 6 sit at indices 0 to 5. The expected
        // text is this baseline plus 3, so the check holds whatever count clearStats leaves. With
        // a baseline of 0 the screen must show "3".
        val sixes = StatsData.diceCountOfflineYou[5]
        repeat(3) { StatsData.countDiceResult(6, isDevicePlayer = true, isOnline = false) }
        // Persists the counts, since StatsActivity builds its screen from what was saved.
        app.saveDiceOutcomesOfflineStatsData()

        val activity = Robolectric.buildActivity(StatsActivity::class.java).setup().get()

        assertEquals("${sixes + 3}", activity.findViewById<TextView>(R.id.dice_60_count).text.toString())
    }

    @Test
    fun aPushMessageIsShownAndItsTapAcknowledgesItToTheServer() {
        val service = Robolectric.setupService(FCMReceiverService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("messageTitle", "New board")
            .addData("messageSummary", "Try it").addData("messageId", "m7").build())

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // savedIntent is the intent the notification's PendingIntent would send when tapped.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(FCMLocalMessageHandlerActivity::class.java.name, tap.component!!.className)

        val handler = Robolectric.buildActivity(FCMLocalMessageHandlerActivity::class.java, tap).setup().get()
        // Opening the handler activity starts FCMConnection with the acknowledgement request; that
        // intent is replayed below.
        val request = shadowOf(handler).nextStartedService
        assertEquals(FCMConnection::class.java.name, request.component!!.className)

        // The server runs only while handleIntent processes the request on the test thread.
        // finally stops it even if the handling throws.
        val server = StandInServer.start()
        try {
            Robolectric.buildIntentService(FCMConnection::class.java, request).handleIntent()
        } finally {
            server.stop()
        }
        // single with a predicate fails if there is no pushServerResponse broadcast, or more than
        // one.
        val answer = shadowOf(app).broadcastIntents.single { it.action == "pushServerResponse" }
        assertEquals(200, answer.getIntExtra("responseCode", 0))
        assertNotNull(answer.getStringExtra("response"))
    }
}
