/*
 * Plays the other side of a Wi-Fi match against WifiGameActivity. BT_MODE 0 makes the activity
 * host and 3 makes it join. In host mode the test connects a socket to the port the activity
 * registered with NSD. A background thread queues every line it receives, and the test writes
 * `~`-separated lines ending in \r\n. In join mode the test fires the shadow NSD discovery and
 * resolve listeners by hand, with a loopback service, a closed port or a resolve failure.
 * Main-looper time and the libGDX thread are advanced through idleFor, idleUntil and
 * Gdx.app.postRunnable.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.widget.TextView
import com.badlogic.gdx.Gdx
import com.sylanix.apps.ludoorg.data.NetworkMatchData
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.NetworkConnectDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Wi-Fi matches: NSD is Robolectric's shadow, the other device is the test on 127.0.0.1 speaking
 * the match's `~` lines.
 */
@RunWith(RobolectricTestRunner::class)
class WifiGameActivityTest {

    /**
     * A getter, so each use reads the shadow of the current application's NsdManager.
     */
    private val nsd get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * At most 400 rounds, each 5 ms of real sleep and 50 ms of looper time. The final assertTrue
     * reports what only if the condition still fails.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(5)
            idleFor(50)
        }
        assertTrue(what, condition())
    }

    private fun start(mode: Int): WifiGameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WifiGameActivity::class.java).putExtra("BT_MODE", mode)
        return Robolectric.buildActivity(WifiGameActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the MessageDialogs shown so far; the tests treat the last one as the newest.
     */
    private fun messages() = ShadowDialog.getShownDialogs().filterIsInstance<MessageDialog>()

    private fun service() = NsdServiceInfo().apply { serviceName = "ludoClassic"; serviceType = "_ludoClassic._tcp" }

    @Test
    fun hostWithOneGuest_guestGetsBlue_diceAndCoinReachTheGuest() {
        val activity = start(0)
        idleUntil("board prepared") { activity.screen != null }

        // the guest finds the advertised service and connects on 127.0.0.1
        val port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service()))!!.port
        // Connects to the port the host registered, as a guest that found the service would.
        val socket = Socket(InetAddress.getLoopbackAddress(), port)
        val writer = PrintWriter(socket.getOutputStream(), true)
        val lines = LinkedBlockingQueue<String>()
        // runCatching ends the reader quietly when the socket is closed at the end of the test.
        Thread { runCatching { BufferedReader(InputStreamReader(socket.getInputStream())).lineSequence().forEach { lines.add(it) } } }.start()
        // Each of up to 100 tries gives the host 50 ms of looper time, then waits 20 ms for a
        // line. Lines with another prefix are dropped and can no longer be read.
        fun next(prefix: String): String {
            repeat(100) {
                idleFor(50)
                val line = lines.poll(20, TimeUnit.MILLISECONDS)
                if (line != null && line.startsWith(prefix)) return line
            }
            throw AssertionError("no line $prefix")
        }

        assertEquals("-1~2", next("-1~"))
        // a '~' in the guest's name stays in its field, in its profile and in the match data
        writer.print("-3~2~${"Gu~est".escapeField()}~\r\n"); writer.flush()
        idleUntil("start dialog") { messages().lastOrNull()?.findViewById<TextView>(R.id.ok_btn)?.text == "Start" }
        messages().last().findViewById<TextView>(R.id.ok_btn).performClick()
        // The "0~" line carries the serialized match data, which must yield the unescaped name.
        assertEquals("Gu~est", NetworkMatchData.deserialize(next("0~"))!!.bluePlayerName)
        assertEquals("Gu~est", activity.data[CoinType.Blue].name)

        // Green rolls a six (the coin out of home moves by itself), then a six again and chooses
        roll(activity, 6)
        // Between the two Green rolls, the third field of the roll line goes from 0 to 1.
        assertTrue(next("0~0~0~6~").isNotEmpty())
        idleUntil("coin launched") { activity.data[CoinType.Green].coins[0].position == 1 }
        roll(activity, 6)
        assertTrue(next("0~0~1~6~").isNotEmpty())
        idleUntil("coin choice") { activity.coinChoices != null }
        // Chooses Green's first coin as a player would. It then travels from 1 to 7, six cells for
        // the six.
        activity.coinsChosen(activity.cPlayer, listOf(activity.cPlayer.coins[0]))
        assertEquals("1~0~2~0", next("1~"))
        idleUntil("coin moved") { activity.data[CoinType.Green].coins[0].position == 7 }

        // Green rolls a two, then the guest rolls a three on Blue's turn
        roll(activity, 2)
        idleUntil("Blue's turn") { activity.cPlayer.color == CoinType.Blue }
        // The guest's roll line must carry the host's current syncMessageId, read here by
        // reflection from the private field. The result 3 and the four coordinates match what roll
        // passes to rollDice.
        val syncId = WifiGameActivity::class.java.getDeclaredField("syncMessageId").apply { isAccessible = true }.getInt(activity)
        writer.print("0~2~$syncId~3~10.0~10.0~100.0~100.0\r\n"); writer.flush()
        idleUntil("Blue's roll") { activity.diceResult == 3 }
        // the host passes a guest's turn on to the other guests only, never back to its sender
        idleFor(1000)
        // One second of looper time gives any echo time to arrive; none of the received lines may
        // start with Blue's roll prefix.
        assertTrue(lines.none { it.startsWith("0~2~") })
        socket.close()
    }

    /**
     * The second of idling lets the previous step finish. rollDice must run on the libGDX thread,
     * so it is posted there with fixed coordinates.
     */
    private fun roll(activity: WifiGameActivity, result: Int) {
        idleFor(1000)
        Gdx.app.postRunnable { activity.screen!!.rollDice(result, 10f, 10f, 100f, 100f) }
    }

    /** Join: the guest finds the host's service, connects, and its connect dialog names the host. */
    @Test
    fun joinFindsTheHost_connectDialogNamesIt() {
        // Join mode. Everything the host would advertise comes from the listeners fired below.
        start(3)
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { host ->
            val found = service().apply { this.host = InetAddress.getLoopbackAddress(); port = host.localPort }
            nsd.getDiscoveryListeners("_ludoClassic._tcp")!!.single().onServiceFound(found)
            nsd.getResolveListeners(found)!!.single().onServiceResolved(found)
            // Accepting completes the guest's connection; the dialog then names the host
            // "Opponent".
            host.accept().use {
                val dialog = ShadowDialog.getShownDialogs().filterIsInstance<NetworkConnectDialog>().single()
                idleUntil("host named") { dialog.findViewById<TextView>(R.id.bt_host_player_text).text == "Opponent" }
            }
        }
    }

    /** NSD cannot resolve the host: "Network Issue", and YES searches again. */
    @Test
    fun joinWhenResolvingFails_tryAgainSearchesAgain() {
        start(3)
        val found = service()
        val first = nsd.getDiscoveryListeners("_ludoClassic._tcp")!!.single()
        first.onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR)
        idleUntil("try again") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_title)?.text == "Network Issue" }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_option_one_btn).performClick()
        idleFor(1000)
        // !== compares identity, so this passes only if a new discovery listener was registered
        // after YES.
        assertTrue(nsd.getDiscoveryListeners("_ludoClassic._tcp")!!.any { it !== first })
    }

    @Test
    fun joinWhenTheHostCannotBeReached_saysConnectionFailed() {
        start(3)
        // The port is bound and at once closed, so nothing listens on it and the guest's
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val found = service().apply { host = InetAddress.getLoopbackAddress(); port = closedPort }
        nsd.getDiscoveryListeners("_ludoClassic._tcp")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(found)

        idleUntil("message") { messages().isNotEmpty() }
        assertEquals("Connection Failed", messages().single().findViewById<TextView>(R.id.title_txt).text.toString())
    }
}
