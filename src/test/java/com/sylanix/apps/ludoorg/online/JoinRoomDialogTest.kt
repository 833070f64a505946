/*
 * Drives JoinRoomDialog, built from an inflated binding on a bare Activity, by typing a room
 * number and clicking join. A five-digit number keeps the dialog open, shows a message and calls
 * back nothing. A six-digit number closes the dialog and passes the number, as an Int, to the
 * callback given to setDialog.
 */
package com.sylanix.apps.ludoorg.online

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.sylanix.apps.ludoorg.databinding.DialogJoinRoomBinding
import com.sylanix.apps.ludoorg.dialog.JoinRoomDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The room number a guest types before ServerGameActivity is started with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JoinRoomDialogTest {

    @Test
    fun aNumberShorterThanSixDigitsIsRefusedAndSixDigitsJoin() {
        // A bare Activity is enough to supply the layout inflater and a window for the dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = DialogJoinRoomBinding.inflate(activity.layoutInflater)
        val dialog = JoinRoomDialog(activity, binding)
        val joined = mutableListOf<Int>()
        dialog.show()
        // The callback is registered after show(). It collects every number the dialog accepts.
        dialog.setDialog { joined += it }

        binding.roomNoEditText.setText("12345")
        binding.joinBtn.performClick()
        // One second of looper time lets any work the click posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(dialog.isShowing)
        assertEquals("Please enter proper room number to join the match", binding.messageTxt.text.toString())
        assertEquals(emptyList<Int>(), joined)

        // The text "100042" is expected to arrive as the Int 100042.
        binding.roomNoEditText.setText("100042")
        binding.joinBtn.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
        assertEquals(listOf(100042), joined)
    }
}
