/*
 * Puts RegistrationDialog through its anonymous path, then checks each refusal and the accepted
 * case. The @Before method opens the dialog, installs a callback that records into registered,
 * chooses anonymous login and accepts. Each test then calls submit, which types a name, presses
 * register and reads back the validation text. An empty registered list is how the tests see that
 * the dialog refused and never handed anything on.
 */
package com.sylanix.apps.ludoorg

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.sylanix.apps.ludoorg.databinding.DialogRegistrationHomeBinding
import com.sylanix.apps.ludoorg.dialog.RegistrationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The anonymous registration checks name, avatar and country before it hands them on. */
@RunWith(RobolectricTestRunner::class)
class RegistrationDialogTest {

    private lateinit var dialog: RegistrationDialog
    /**
     * One entry per call of the setDialog callback, as (name, avatar, country). It stays empty as
     * long as validation refuses every submit.
     */
    private val registered = ArrayList<Triple<String?, Int, Int>>()

    /** The Facebook login button needs the SDK, which starts from its init provider. */
    @Before
    fun openAnonymousRegistration() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.sylanix.apps.ludoorg.FacebookInitProvider")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        dialog = RegistrationDialog(activity, 12, DialogRegistrationHomeBinding.inflate(activity.layoutInflater))
        dialog.show()
        // The callback is installed after show() and before any register click, so every accepted
        // submit lands in registered.
        dialog.setDialog { name, avatar, country -> registered.add(Triple(name, avatar, country)) }
        dialog.findViewById<Button>(R.id.anonymous_login_btn).performClick()
        // Runs whatever the anonymous button posted to the main looper, so the accept button
        // looked up next is in its current state.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<TextView>(R.id.accept_btn).performClick()
    }

    /**
     * Returns the validation message only while it is visible, and "" otherwise.
     * validPlayerIsHandedOn relies on this: "" means the name passed every check.
     */
    private fun submit(name: String): String {
        dialog.findViewById<EditText>(R.id.player_name_edit_text).setText(name)
        dialog.findViewById<Button>(R.id.register_btn).performClick()
        val validation = dialog.findViewById<TextView>(R.id.validation_txt)
        return if (validation.visibility == View.VISIBLE) validation.text.toString() else ""
    }

    @Test
    fun emptyNameIsRefused() {
        assertEquals("Kindly provide name to create a new player.", submit(""))
        assertTrue(registered.isEmpty())
    }

    @Test
    fun shortNameAndMissingAvatarOrCountryAreRefused() {
        assertEquals("Kindly make sure that the given player name should have minimum 6 characters length.", submit("Ann"))
        // "Ann" has 3 characters, below the minimum of 6. "Ann Lee" has 7, counting the space, so
        // it passes the length check and the next missing item, the avatar, is reported. The
        // checks thus run name, length, avatar, country.
        assertEquals("Choose a profile image to proceed registration.", submit("Ann Lee"))
        // A Facebook picture URL now supplies the avatar, so the same name moves on to the country
        // check.
        dialog.setPlayerFBDetails("http://127.0.0.1:8765/none.png", "Ann Lee")
        assertEquals("Choose a country to proceed registration.", submit("Ann Lee"))
        assertTrue(registered.isEmpty())
    }

    /** A Facebook picture stands for the avatar; the name loses its spaces and gains a two-digit number. */
    @Test
    fun validPlayerIsHandedOn() {
        dialog.setPlayerFBDetails("http://127.0.0.1:8765/none.png", "Ann Lee")
        val country = dialog.findViewById<AutoCompleteTextView>(R.id.country_edit_text)
        // The country list is filtered on another thread; the first match is then picked.
        country.setText("Ind")
        // Polls at most 100 times with 20 ms sleeps, about two seconds, until the filter thread
        // has filled the adapter and its result has reached the main looper.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (country.adapter.count > 0) break
            Thread.sleep(20)
        }
        // Calls the listener directly with position 0, as a tap on the first suggestion would,
        // using the adapter's id for that row.
        country.onItemClickListener.onItemClick(null, null, 0, country.adapter.getItemId(0))
        assertEquals("", submit("Ann Lee"))
        val (name, avatar, countryId) = registered.single()
        // The regex allows only 10 to 99 after the name with its spaces removed, for example
        // "AnnLee42".
        assertTrue(name!!, Regex("AnnLee[1-9][0-9]").matches(name))
        assertEquals(0, avatar)
        assertTrue(countryId > 0)
    }
}
