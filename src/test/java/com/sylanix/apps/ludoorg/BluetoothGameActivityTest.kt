/*
 * Plays Bluetooth matches end to end against BluetoothGameActivity. The test reads the bytes the
 * activity wrote to the socket and feeds replies into the socket's input. setUp grants the
 * Bluetooth permissions and enables a named adapter before each test. The activity's threads and
 * the game thread run outside the main looper, so idleUntil mixes real sleeps with looper time.
 * Two tests play a host and a guest through dice and coin moves, and two check what happens with
 * and without a paired device.
 */
package com.sylanix.apps.ludoorg

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.badlogic.gdx.Gdx
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.data.BluetoothMatchData
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.PickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Bluetooth matches on Robolectric's Bluetooth shadows; the other device is the test, speaking the
 * match's `~` messages over the socket's streams.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothGameActivityTest {

    private lateinit var adapter: BluetoothAdapter

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
        adapter.name = "Host phone"
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Runs at most 400 rounds of a 5 ms sleep plus 50 ms of looper time, which is 20 s of looper
     * time. The final assertTrue reports the "what" text if the condition never held.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(400) {
            if (condition()) return
            Thread.sleep(5)
            looper.idleFor(Duration.ofMillis(50))
        }
        assertTrue(what, condition())
    }

    private fun start(mode: Int): BluetoothGameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BluetoothGameActivity::class.java).putExtra("BT_MODE", mode)
        return Robolectric.buildActivity(BluetoothGameActivity::class.java, intent).setup().get()
    }

    /** What the device sent to the peer so far. */
    private val sent = StringBuilder()

    /**
     * Each call drains the sink into sent and returns everything written so far. Because of this,
     * contains() and startsWith() checks still match messages that earlier calls already read.
     */
    private fun received(socket: BluetoothSocket): String {
        val sink = shadowOf(socket).outputStreamSink
        while (sink.available() > 0) {
            val bytes = ByteArray(sink.available())
            sink.read(bytes)
            sent.append(String(bytes))
        }
        return sent.toString()
    }

    /**
     * Bytes written to the feeder are what the activity reads from the socket's input stream, as
     * if the peer had sent them.
     */
    private fun send(socket: BluetoothSocket, message: String) {
        shadowOf(socket).inputStreamFeeder.apply { write(message.toByteArray()); flush() }
    }

    /** The match's start: GameSettings in Bluetooth mode opens the match only when a device is paired. */
    @Test
    fun gameSettingsOpensTheBluetoothMatchOnlyWithAPairedDevice() {
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(GameSettingsActivity::class.java, Intent(app, GameSettingsActivity::class.java)
            .putExtra("SCREEN_TYPE", GameSettingsActivity.Types.Bluetooth.type)).setup().get()
        // With no bonded devices, this click starts no activity and shows a MessageDialog instead.
        settings.findViewById<View>(R.id.btn_players_join).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(settings).nextStartedActivity)
        assertEquals("No Paired Devices Found", (ShadowDialog.getLatestDialog() as MessageDialog)
            .findViewById<TextView>(R.id.title_txt).text.toString())

        // Once one device is bonded, the 3-player host button starts the match with BT_MODE 1.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        settings.findViewById<View>(R.id.btn_3_players_host).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(BluetoothGameActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("BT_MODE", -1))
    }

    @Test
    fun hostWithOneGuest_guestGetsBlue_diceAndCoinReachTheGuest() {
        val activity = start(0)
        idleUntil("board prepared") { activity.screen != null }

        // the guest device connects to the host's RFCOMM service
        val acceptThread = ReflectionHelpers.getField<Any>(activity.manager, "acceptThread")
        val server = ReflectionHelpers.getField<BluetoothServerSocket>(acceptThread, "serverSocket")
        val guestDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(guestDevice).setName("Guest phone")
        val socket = shadowOf(server).deviceConnected(guestDevice)

        // The host sends this message as soon as the guest connects, and it names the guest after
        // the remote device.
        idleUntil("colour sent to the guest") { received(socket).contains("-1~2") }
        assertEquals("Guest phone", activity.data[CoinType.Blue].name)

        // the guest sends its profile; the host is asked to start
        send(socket, "-3~2~Guest~")
        // The guest's profile message makes the host show a dialog whose OK button reads "Start".
        // Clicking it sends the match data, which contains the guest's name.
        idleUntil("start dialog") { messages().lastOrNull()?.findViewById<TextView>(R.id.ok_btn)?.text == "Start" }
        messages().last().findViewById<TextView>(R.id.ok_btn).performClick()
        idleUntil("match data sent") { received(socket).contains("Guest~") }

        // the host (Green) rolls a six: its only choice, a coin out of home, moves by itself
        idleUntil("host's turn") { activity.isDevicePlayerTurn }
        roll(activity, 6)
        // The third field of the dice message is 0 here and 1 on the second roll. The guest test
        // sends the same pair of messages.
        idleUntil("dice sent") { received(socket).contains("0~0~0~6~") }
        // A coin launched out of home stands on position 1.
        idleUntil("coin launched") { activity.data[CoinType.Green].coins[0].position == 1 }

        // a six again: now it chooses between that coin and the others at home
        roll(activity, 6)
        idleUntil("second dice sent") { received(socket).contains("0~0~1~6~") }
        idleUntil("coin choice") { activity.coinChoices != null }
        // Calls the choice directly, as the screen would after a tap, picking the coin already on
        // the board.
        activity.coinsChosen(activity.cPlayer, listOf(activity.cPlayer.coins[0]))
        idleUntil("coin sent") { received(socket).contains("1~0~2~0") }
        // That coin moves 6 steps, from 1 to 7.
        idleUntil("coin moved") { activity.data[CoinType.Green].coins[0].position == 7 }
    }

    /** The device player rolls, as the screen does on a throw of the dice. */
    private fun roll(activity: BluetoothGameActivity, result: Int) {
        // Waits 1000 ms of looper time before rolling.
        idleFor(1000)
        // rollDice is posted to the libGDX thread rather than called from the test thread; the
        // other arguments are fixed values.
        Gdx.app.postRunnable { activity.screen!!.rollDice(result, 10f, 10f, 100f, 100f) }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun messages() = ShadowDialog.getShownDialogs().filterIsInstance<MessageDialog>()

    @Test
    fun guestJoinsAHost_getsItsColour_andPlaysTheHostsMoves() {
        val hostDevice = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(hostDevice).setName("Host phone")
        shadowOf(adapter).setBondedDevices(setOf(hostDevice))
        // the shadow hands every connect the same socket; a real one knows its remote device
        val socket = hostDevice.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())
        ReflectionHelpers.setField(socket, "mDevice", hostDevice)

        // Mode 3 opens the picker of bonded devices once the board is ready.
        val activity = start(3)
        idleUntil("board prepared") { activity.screen != null }
        idleFor(500)
        // Exactly one PickerDialog is expected, and it preselects the only bonded device by name.
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<PickerDialog>().single()
        assertEquals("Host phone", picker.findViewById<Spinner>(R.id.picker_dialog_spinner).selectedItem)
        picker.findViewById<View>(R.id.picker_dialog_ok_btn).performClick()
        // The activity counts as connected once the manager's hostPlayerDataThread field is set.
        idleUntil("connected") { ReflectionHelpers.getField<Any?>(activity.manager, "hostPlayerDataThread") != null }
        send(socket, "-1~2")
        // The guest answers the host's message with its profile, which starts with "-3~2~".
        idleUntil("profile sent") { received(socket).startsWith("-3~2~") }
        assertEquals(CoinType.Blue, activity.devicePlayer)
        // serialize() is used so the guest receives exactly what a host would send. The name
        // "Ho~st" checks how the field separator is handled.
        send(socket, BluetoothMatchData(
            greenPlayerName = "Ho~st", greenPlayerType = PlayerType.Player, greenPlayerStatus = PlayerStatus.Self,
            bluePlayerName = "Guest", bluePlayerType = PlayerType.Player, bluePlayerStatus = PlayerStatus.Opponent).serialize())
        // a '~' in a name does not shift the fields after it
        idleUntil("match started") { activity.data[CoinType.Green].name == "Ho~st" }
        idleFor(1000)
        // These are the host's two dice messages and its coin message, the same ones the host test
        // checks. The guest's copy of Green's coin moves from 1 to 7.
        send(socket, "0~0~0~6~10~10~50~50")
        idleUntil("host's coin launched") { activity.data[CoinType.Green].coins[0].position == 1 }
        idleFor(1000)
        send(socket, "0~0~1~6~10~10~50~50")
        idleUntil("choice") { activity.coinChoices != null }
        send(socket, "1~0~2~0")
        idleUntil("host's coin moved") { activity.data[CoinType.Green].coins[0].position == 7 }
    }

    @Test
    fun joinWithoutPairedDevice_asksToPair() {
        // Mode 3 with no bonded device shows a single MessageDialog that asks for pairing.
        start(3)
        idleFor(500)
        assertEquals("Bluetooth Pairing", messages().single().findViewById<TextView>(R.id.title_txt).text.toString())
    }
}
