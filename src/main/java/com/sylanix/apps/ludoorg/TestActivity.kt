/*
 * Screen for trying out the WifiManager connection by hand. It creates a manager, starts it, and
 * uses three buttons to disconnect or send a fixed text message. The activity registers itself as
 * the WifiManagerListener, so each connection event arrives here and is passed to log. onDestroy
 * disconnects the manager before the activity is torn down.
 */
package com.sylanix.apps.ludoorg

import android.os.Bundle
import android.view.View.OnClickListener
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.ludoorg.databinding.LayoutTestBinding
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.util.WifiManager
import com.sylanix.apps.ludoorg.util.WifiManagerListener

class TestActivity : AppCompatActivity(), WifiManagerListener {
    /**
     * Never changed in this class, so the manager is always built in its non-host role.
     */
    private var isHost = false
    private lateinit var manager: WifiManager
    private lateinit var binding: LayoutTestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTestBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        // The activity is passed both as the context and as the listener that receives every
        // callback below.
        manager = WifiManager(this, isHost, 2, this)
        manager.start()

        // The manager is not restarted here, so after this tap the send buttons depend on how
        // WifiManager handles a disconnected state.
        binding.testBtn.setOnClickListener(OnClickListener {
            manager.disconnect()
        })

        binding.testBtnSendHost.setOnClickListener(OnClickListener {
            manager.sendMessage("Hi Host!..")
        })

        binding.testBtnSendGuest.setOnClickListener(OnClickListener {
            manager.sendMessage("Hi Guest!..")
        })
    }

    /**
     * Disconnects before super.onDestroy, while the activity is still valid as a listener.
     */
    override fun onDestroy() {
        manager.disconnect()
        super.onDestroy()
    }


    override fun deviceNotSupported() {
        log("deviceNotSupported")
    }

    override fun startedListening() {
        log("startedListening")
    }

    override fun nsdSuccess() {
        log("nsdSuccess")
    }

    override fun nsdFailed() {
        log("nsdFailed")
    }

    /**
     * The CoinType is added to the log text using its string form.
     */
    override fun clientConnected(color: CoinType) {
        log("clientConnected "+color)
    }

    override fun clientDisconnected(color: CoinType) {
        log("clientDisconnected "+color)
    }

    override fun hostConnected() {
        log("hostConnected")
    }

    override fun hostDisconnected() {
        log("hostDisconnected")
    }

    override fun connectionError() {
        log("connectionError")
    }

    /**
     * Incoming text is logged as it is, with no label.
     */
    override fun messageReceived(message: String) {
        log(message)
    }
}
