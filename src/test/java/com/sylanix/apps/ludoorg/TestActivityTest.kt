package com.sylanix.apps.ludoorg

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/**
 * TestActivity, the manual Wi-Fi check: it finds the host through NSD (Robolectric's shadow) and
 * its button sends a line to the host, which is the test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class TestActivityTest {

    @Test
    fun joinsTheHostAndSendsToIt() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { host ->
            val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply {
                serviceName = "ludoClassic"; serviceType = "_ludoClassic._tcp"
                this.host = InetAddress.getLoopbackAddress(); port = host.localPort
            }
            nsd.getDiscoveryListeners("_ludoClassic._tcp")!!.single().onServiceFound(found)
            nsd.getResolveListeners(found)!!.single().onServiceResolved(found)
            val guest = host.accept().apply { soTimeout = 10_000 }
            // the activity's side of the link is set up on the manager's connecting thread
            val manager = ReflectionHelpers.getField<Any>(activity, "manager")
            repeat(200) {
                if (ReflectionHelpers.getField<Any?>(manager, "hostDevice") == null) Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

            activity.findViewById<View>(R.id.test_btn_send_host)!!.performClick()
            assertEquals("Hi Host!..", BufferedReader(InputStreamReader(guest.getInputStream())).readLine())
            guest.close()
        }
    }
}
