/*
 * Links the players of one game over the local network. The host registers a DNS-SD service on a
 * free TCP port and accepts guest sockets. A guest discovers that service, resolves it and opens
 * one socket to the host. Each connection is wrapped in a Device, which reads newline-terminated
 * lines on its own thread and writes through a PrintWriter, while broadcasts are queued on a
 * single-thread executor. Guest colours follow accept order, the host is Green, and events go to
 * the app through WifiManagerListener; start begins either role and disconnect tears it down.
 */
package com.sylanix.apps.ludoorg.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.DiscoveryListener
import android.net.nsd.NsdManager.RegistrationListener
import android.net.nsd.NsdManager.ResolveListener
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.log
import com.sylanix.apps.ludoorg.logE
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * isHost picks the role; totalPlayers counts the host, so a host accepts at most totalPlayers - 1
 * guests.
 */
class WifiManager(
    private val context: Context,
    private val isHost: Boolean,
    private val totalPlayers: Int,
    private val listener: WifiManagerListener
) {

    /**
     * Incremented on every start call so callers can count attempts.
     */
    var totalNSDAttempts = 0

    /**
     * Fetched on first use, so constructing the manager does not touch the system service.
     */
    private val nsdManager by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }

    /* Host Stuff */
    private var registrationListener: RegistrationListener? = null
    /**
     * Copy-on-write because the accept thread adds while the executor and callers iterate; list
     * index decides colour (see getGuestDevice).
     */
    private val guestDevices = CopyOnWriteArrayList<Device>()

    /* Guest Stuff */
    private var discoveryListener: DiscoveryListener? = null
    private var hostDevice: Device? = null
    /**
     * Set by the first socket that reaches serverSocketConnected; sockets from later resolve or
     * retry attempts are closed, so a guest keeps one host connection.
     */
    private val hostClaimed = AtomicBoolean(false)

    /**
     * One thread keeps queued broadcasts in call order and stops their writes from interleaving on
     * a socket.
     */
    private val sendExecutor = Executors.newSingleThreadExecutor()

    /**
     * Device.run splits input with readLine, so a message must not itself contain a line break.
     */
    private val MESSAGE_TERMINATOR = "\r\n"

    fun start() {
        totalNSDAttempts++
        if (isHost) startRegistry() else startDiscovery()
    }

    private fun startRegistry() {
        // Port 0 lets the system pick a free port, which is then advertised; the variable is
        // nullable so callbacks can clear it.
        var serverSocket: ServerSocket? = ServerSocket(0)

        val serviceInfo = NsdServiceInfo()
        serviceInfo.serviceName = "ludoClassic"
        // Must match the type passed to discoverServices in startDiscovery.
        serviceInfo.serviceType = "_ludoClassic._tcp"
        serviceInfo.port = serverSocket!!.localPort

        fun unregister() {
            log("Server: unregistering service..")
            nsdManager.unregisterService(registrationListener)
            registrationListener = null
            // The accept loop runs only while serverSocket is non-null, so clearing it stops
            // accepting, and closing it releases the port.
            serverSocket?.close()
            serverSocket = null
        }

        registrationListener = object : RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // Closing the socket releases the port before nsdFailed is reported, so start can
                // be called again.
                registrationListener = null
                serverSocket?.close()
                serverSocket = null
                listener.nsdFailed()
                log("Server: Registration failed")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                log("Server: Un-registration failed")
            }

            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                listener.nsdSuccess()
                log("Server: Service $serviceInfo registered successfully")

                // Accept blocks, so it runs on its own thread rather than the callback thread.
                Thread {
                    while (serverSocket != null) {
                        try {
                            log("Server: Started listening for client connections in the given port")

                            // With totalPlayers 4 and three guests, 3 + 1 == 4, so the service is
                            // unregistered and the loop exits because serverSocket is now null.
                            val totalPlaying = guestDevices.size + 1
                            if (totalPlaying == totalPlayers) {
                                unregister()
                                continue
                            }

                            // The safe calls cover serverSocket being cleared by another thread;
                            // closing it there makes a blocked accept throw SocketException.
                            serverSocket?.accept()?.let {
                                log("Server: incoming connection..")
                                if (guestDevices.size < totalPlayers - 1) {
                                    log("A client is accepted")
                                    // The colour is chosen before adding, so the first guest (size
                                    // 0) becomes Blue.
                                    val device = Device(getNextGuestColor(), it)
                                    guestDevices.add(device)
                                    Thread(device).start()
                                    listener.clientConnected(device.color)
                                } else {
                                    unregister()
                                }
                            }


                        } catch (ex: SocketException) {
                            // A SocketException while the socket is still set is reported as
                            // unsupported; after unregister cleared it, the exception comes from
                            // the close and is only logged.
                            if (serverSocket != null) listener.deviceNotSupported()
                            logE(ex, "Exception while listening for client socket connections")
                        }
                    }
                }.start()

                listener.startedListening()
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                log("Server: Service un-registered successfully")
                val socket = serverSocket
                // Clears the field before closing so the accept loop sees null once accept throws.
                serverSocket = null
                socket?.close()
            }

        }

        nsdManager.registerService(
            serviceInfo,
            NsdManager.PROTOCOL_DNS_SD,
            registrationListener
        )
    }

    private fun startDiscovery() {
        discoveryListener = object : DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                log("Client: Start Discovery failed with $type and $errorCode")
                // NsdManager has already dropped this listener, so it is only cleared here.
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
                log("Client: Stop Discovery failed with $type and $errorCode")
                nsdManager.stopServiceDiscovery(this)
            }

            override fun onDiscoveryStarted(serviceType: String) {
                log("Client: Discovery started")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                log("Client: Discovery stopped")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                log("Client: Service found with $serviceInfo")

                // Every found service is resolved; a failed resolve is reported as nsdFailed, a
                // successful one leads to a connection attempt.
                nsdManager.resolveService(serviceInfo, object : ResolveListener {

                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        listener.nsdFailed()
                        log("Client: Resolve failed Code: $errorCode with $serviceInfo")
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                        if (serviceInfo != null) {
                            listener.nsdSuccess()
                            log("Client: Service is resolved: $serviceInfo")
                            connectServerSocket(serviceInfo)
                        }
                    }

                })
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                log("Client: Service lost with $serviceInfo")
            }

        }

        nsdManager.discoverServices("_ludoClassic._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)

    }

    /**
     * Attempts run from 0; failures 0 to 10 schedule a retry one second later on the main looper,
     * and failure at attempt 11 reports connectionError, so there are at most 12 tries.
     */
    private fun connectServerSocket(serviceInfo: NsdServiceInfo, attempt: Int = 0) {
        if (hostDevice != null) {
            return
        }

        log("$attempt - attempting to connect to server socket")

        Thread {
            try {
                // Socket connect blocks, so it runs on a fresh thread.
                serverSocketConnected(Socket(serviceInfo.host, serviceInfo.port))
            } catch (ex: Exception) {
                logE(ex, "Connecting Server Socket failed..")
                log("Client: connecting to server socket")
                if (attempt > 10) {
                    listener.connectionError()
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        connectServerSocket(serviceInfo, attempt + 1)
                    }, 1000L)
                }
            }
        }.start()
    }

    private fun serverSocketConnected(socket: Socket) {
        // Only the first connected socket wins; any racing second socket is closed here.
        if (!hostClaimed.compareAndSet(false, true)) {
            socket.close()
            return
        }
        // Discovery is stopped once a host is held, so no further services are resolved.
        nsdManager.stopServiceDiscovery(discoveryListener)
        discoveryListener = null

        // Green marks the host connection, which deviceDisconnected uses to report
        // hostDisconnected.
        hostDevice = Device(CoinType.Green, socket)

        Thread(hostDevice!!).start()
        listener.hostConnected()
    }


    /**
     * The same call fits both roles: a host has no hostDevice, and a guest has no guestDevices.
     */
    fun sendMessage(message: String) {
        sendExecutor.execute {
            hostDevice?.sendMessage(message)
            guestDevices.forEach { it.sendMessage(message) }
        }
    }

    fun sendMessageExcept(message: String, color: CoinType) {
        sendExecutor.execute {
            // Only guest colours are listed; for color Blue the message goes to Red and Yellow,
            // and empty slots are skipped by the null result.
            val allColors = arrayOf(
                CoinType.Red,
                CoinType.Blue,
                CoinType.Yellow
            ).filterNot { it == color }

            allColors.forEach {
                getGuestDevice(it)?.sendMessage(message)
            }
        }
    }

    /**
     * Writes directly on the calling thread instead of through sendExecutor.
     */
    fun sendMessage(message: String, color: CoinType) = getGuestDevice(color)?.sendMessage(message)

    // Guests are stored in join order: Blue, Red, Yellow; Green is the host
    private fun getGuestDevice(color: CoinType): Device? {
        return when (color) {
            CoinType.Blue -> guestDevices.getOrNull(0)
            CoinType.Red -> guestDevices.getOrNull(1)
            CoinType.Yellow -> guestDevices.getOrNull(2)
            CoinType.Green -> null
        }
    }

    private fun getNextGuestColor(): CoinType {
        // The current size is the index the new guest will take, matching getGuestDevice; sizes of
        // 3 or more fall back to Green.
        return when (guestDevices.size) {
            0 -> CoinType.Blue
            1 -> CoinType.Red
            2 -> CoinType.Yellow
            else -> CoinType.Green
        }
    }

    /**
     * Any Device whose output stream cannot be opened is reported as a general connection error.
     */
    private fun deviceConnectionError(device: Device) {
        listener.connectionError()
    }

    private fun messageReceived(device: Device, message: String) {
        listener.messageReceived(message)
    }

    private fun deviceDisconnected(device: Device) {
        if (device.color == CoinType.Green)
            listener.hostDisconnected()
        else
            listener.clientDisconnected(device.color)
    }

    /**
     * Closing the sockets makes each Device read loop throw and report its own disconnection.
     * Clearing both listeners afterwards keeps a second call from unregistering or stopping
     * discovery again.
     */
    fun disconnect() {
        hostDevice?.disconnect()
        guestDevices.forEach { it.disconnect() }

        if (isHost)
            registrationListener?.let {
                nsdManager.unregisterService(it)
            }
        else
            discoveryListener?.let {
                nsdManager.stopServiceDiscovery(it)
            }
        registrationListener = null
        discoveryListener = null
    }

    /**
     * Each instance owns one socket: run reads on its own thread, sendMessage writes from
     * whichever thread calls it.
     */
    inner class Device(val color: CoinType, private val socket: Socket) : Runnable {

        /**
         * Null if the output stream could not be opened or after disconnect, which makes
         * sendMessage do nothing.
         */
        private var writer: PrintWriter?

        init {
            writer = try {
                PrintWriter(socket.getOutputStream())
            } catch (e: IOException) {
                logE(e, "Exception while creating print writer to socket")
                // Runs during construction, before the Device is added anywhere.
                deviceConnectionError(this)
                null
            }
        }

        fun sendMessage(message: String) {
            writer?.print(message + MESSAGE_TERMINATOR)
            // Flushed per message so each line leaves immediately instead of waiting in the
            // buffer.
            writer?.flush()
        }

        override fun run() {
            val reader = try {
                BufferedReader(InputStreamReader(socket.getInputStream()))
            } catch (e: IOException) {
                logE(e, "Exception while creating input stream reader from socket")
                deviceDisconnected(this)
                return
            }

            // Ends on end of stream (null line) or an IOException; either way deviceDisconnected
            // is reported once and the thread exits.
            while (true) {
                try {
                    reader.readLine()?.let {
                        messageReceived(this, it)
                    } ?: run {
                        log("Device Disconnection caused by line = null")
                        deviceDisconnected(this)
                        break
                    }
                } catch (e: IOException) {
                    logE(e, "Exception while reading lines from socket")
                    deviceDisconnected(this)
                    break
                }
            }
        }

        fun disconnect() {
            // Closing the writer also closes the socket's output stream; the following
            // socket.close ends the reader too.
            writer?.close()
            writer = null
            socket.close()
        }
    }
}
