package com.sylanix.apps.ludoorg

import android.app.Activity
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.ThemeStoreDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StandInServer
import java.io.File
import java.time.Duration

/** The theme store lists the server's themes, downloads one and applies it. */
@RunWith(RobolectricTestRunner::class)
class ThemeStoreTest {

    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds (HTTP answers and downloads come from other threads). */
    private fun waitFor(condition: () -> Boolean) {
        // At most 200 rounds, each moving the simulated clock 100 ms and sleeping 25 ms for real:
        // about 5 s of wall time, 20 s of looper time.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Reads from the first laid-out row only, so every check concerns the store's first theme; it
     * fails on !! if no row has been laid out.
     */
    private fun RecyclerView.button(id: Int): Button = getChildAt(0).findViewById(id)!!

    @Test
    fun themeIsDownloadedAppliedAndRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = activity.application as LudoApplication
        val applied = ArrayList<Int>()
        // The lambda records each theme id the store applies, in order. The third removal check
        // relies on that order.
        prepareThemeDialog(activity, false, null) { applied.add(it) }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<ThemeStoreDialog>().single()
        val list = dialog.findViewById<RecyclerView>(R.id.theme_store_list_view)
        // Waits until the list request has been answered and at least one row exists, since
        // button() needs a laid-out child.
        waitFor { list.adapter != null && list.childCount > 0 }
        val button = list.button(R.id.btn_theme_download)
        assertEquals("DOWNLOAD", button.text.toString())

        button.performClick()
        waitFor { list.button(R.id.btn_theme_download).text.toString() == "APPLY" }
        // A downloaded theme lands under filesDir/data/themes/<id>; id 1 is the first row's theme.
        assertTrue(File(activity.filesDir, "data/themes/1/pack.txt").exists())

        list.button(R.id.btn_theme_download).performClick()
        waitFor { applied.isNotEmpty() }
        assertEquals(listOf(1), applied)
        assertEquals(1, app.currentTheme)
        assertEquals(1, app.theme_2.id)
        assertTrue(app.checkThemesParity())

        // Removing the applied theme goes back to the built-in one and deletes its files.
        waitFor { list.button(R.id.btn_theme_download).text.toString() == "APPLIED" }
        list.button(R.id.btn_theme_remove).performClick()
        // No wait here: removal calls back with 0, the built-in theme, before performClick
        // returns.
        assertEquals(listOf(1, 0), applied)
        assertEquals(0, app.currentTheme)
        assertTrue(!File(activity.filesDir, "data/themes/1").exists())
    }

    @Test
    fun storeThatCannotBeLoadedClosesWithNetworkError() {
        // With the server down before the dialog opens, the theme list request fails.
        server.stop()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        prepareThemeDialog(activity, false, null) {}
        val store = ShadowDialog.getShownDialogs().filterIsInstance<ThemeStoreDialog>().single()
        // The store dismisses itself, then shows a MessageDialog, which getLatestDialog picks up
        // as the newest dialog.
        waitFor { !store.isShowing }
        val message = ShadowDialog.getLatestDialog()
        assertTrue(message is MessageDialog && message.isShowing)
        assertEquals("No Network", message.findViewById<android.widget.TextView>(R.id.title_txt)!!.text.toString())
    }
}
