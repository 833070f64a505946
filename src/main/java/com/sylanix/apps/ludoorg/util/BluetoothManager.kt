/*
 * Runs the Bluetooth RFCOMM links for a multiplayer game where one device hosts and others join.
 * Every event is reported to the UI through messageHandler, using the `what` codes in the
 * companion object. On a host, accept starts an AcceptThread that listens on a server socket and
 * hands each accepted socket to a DataThread tagged with a CoinType colour. On a guest, connect
 * starts a ConnectThread that opens a socket to the host and wraps it in hostPlayerDataThread,
 * tagged Green. Each DataThread reads in a loop and forwards bytes as DataReceived, while the send
 * methods write only through DataThreads whose hasConnected is true. exit sets connectExit first,
 * so that failures caused by its own socket closing are not reported as ConnectFailed.
 */
package com.sylanix.apps.ludoorg.util

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.log
import com.sylanix.apps.ludoorg.logE
import androidx.core.app.ActivityCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BluetoothManager(
    val context: Context,
    val messageHandler: Handler,
    val btAdapter: BluetoothAdapter,
    val deviceName: String
) {
    /**
     * Host and guest must use the same service record: listenUsingRfcommWithServiceRecord and
     * createRfcommSocketToServiceRecord both take UniqueID, so a guest only reaches a host
     * listening under this UUID.
     */
    private val ServiceName = "LudoBluetoothRadioService"
    private val UniqueID = UUID.fromString("a13a13121a-13ac-1213-8ad8-090013001")

    /**
     * Each of these three holds only the thread from the latest accept or connect call, so exit
     * cancels only those; every use is guarded by isInitialized.
     */
    private lateinit var hostPlayerDataThread: DataThread
    private lateinit var acceptThread: AcceptThread
    private lateinit var connectThread: ConnectThread
    /**
     * A copy-on-write list lets the send methods iterate on caller threads while AcceptThread
     * appends to it; cancelled threads are never removed, so several entries can share one colour.
     */
    private val dataThreads: MutableList<DataThread> = CopyOnWriteArrayList()
    /**
     * Once set, blocking calls that fail because exit closed their socket log the error but send
     * no ConnectFailed.
     */
    private var connectExit = false

    @Synchronized
    fun exit() {
        connectExit = true

        if (::connectThread.isInitialized) {
            connectThread.cancel()
        }
        if (::hostPlayerDataThread.isInitialized) {
            hostPlayerDataThread.cancel()
        }
        if (::acceptThread.isInitialized) {
            acceptThread.cancel()
        }
        dataThreads.forEach { it.cancel() }
    }

    @Synchronized
    fun accept(totalPlayersToAccept: Int) {
        acceptThread = AcceptThread(totalPlayersToAccept)
        acceptThread.start()
    }

    @Synchronized
    fun connect(hostedDevice: BluetoothDevice) {
        connectThread = ConnectThread(hostedDevice)
        connectThread.start()
    }

    @Synchronized
    private fun dataConnectionLost(color: CoinType) {
        val msg = messageHandler.obtainMessage(DataFailed)
        val bundle = Bundle()
        bundle.putInt("THREAD", color.value)
        msg.data = bundle
        messageHandler.sendMessage(msg)
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun accepted(btDevice: BluetoothDevice) {
        val sendSuccessMessage = {
            val msg = messageHandler.obtainMessage(ConnectSuccess)
            val bundle = Bundle()
            bundle.putString("NAME", btDevice.name)
            msg.data = bundle
            messageHandler.sendMessage(msg)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                sendSuccessMessage.invoke()
            }
        } else {
            sendSuccessMessage.invoke()
        }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun connected(btDevice: BluetoothDevice) {
        val sendSuccessMessage = {
            val msg = messageHandler.obtainMessage(ConnectSuccess)
            val bundle = Bundle()
            bundle.putString("NAME", btDevice.name)
            msg.data = bundle
            messageHandler.sendMessage(msg)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                sendSuccessMessage.invoke()
            }
        } else {
            sendSuccessMessage.invoke()
        }
    }

    @Synchronized
    private fun allDevicesAccepted() {
        messageHandler.sendEmptyMessage(AllGuestsAccepted)
    }

    /**
     * Does nothing if no host link exists yet or its read loop has ended; toByteArray encodes as
     * UTF-8.
     */
    fun sendStringToHost(data: String) {
        log("Sending to Host: $data")
        if (::hostPlayerDataThread.isInitialized && hostPlayerDataThread.hasConnected) {
            val send = data.toByteArray()
            hostPlayerDataThread.write(send)
        }
    }

    fun sendStringToAGuest(data: String, color: CoinType) {
        log("Sending to guest $color: $data")
        // Every entry with the colour is visited, but entries whose read loop has failed have
        // hasConnected false and are skipped.
        dataThreads.filter { it.color == color }.forEach {
            if (it.hasConnected) {
                val send = data.toByteArray()
                it.write(send)
            }
        }
    }

    /**
     * Byte form of sendStringToAGuest; the array is written as given.
     */
    fun sendDataToAGuest(data: ByteArray, color: CoinType) {
        dataThreads.filter { it.color == color }.forEach {
            if (it.hasConnected) {
                it.write(data)
            }
        }
    }

    fun sendStringToAllGuests(data: String, exceptColor: CoinType) {
        log("Sending to all guests except $exceptColor: $data")
        // The guest whose colour equals exceptColor is left out, for example when relaying one
        // guest's message to the rest.
        dataThreads.forEach {
            if (it.hasConnected && it.color != exceptColor) {
                val send = data.toByteArray()
                it.write(send)
            }
        }
    }

    /**
     * Writes run one after another on the caller's thread, so a stalled stream delays the guests
     * after it.
     */
    fun sendDataToAllGuests(data: ByteArray) {
        dataThreads.forEach {
            if (it.hasConnected) {
                it.write(data)
            }
        }
    }

    /**
     * Accepts guest sockets one at a time until totalPlayersToAccept have been counted or the
     * server socket fails.
     */
    private inner class AcceptThread(private val totalPlayersToAccept: Int) : Thread() {

        private lateinit var serverSocket: BluetoothServerSocket
        private var totalPlayersAccepted: Int = 0

        /**
         * On Android 12 and later without BLUETOOTH_CONNECT, serverSocket stays uninitialised and
         * run returns at once without sending any message.
         */
        init {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        serverSocket =
                            btAdapter.listenUsingRfcommWithServiceRecord(ServiceName, UniqueID)
                    }
                } else {
                    serverSocket =
                        btAdapter.listenUsingRfcommWithServiceRecord(ServiceName, UniqueID)
                }
            } catch (e: IOException) {
                if (!connectExit) {
                    messageHandler.sendEmptyMessage(ConnectFailed)
                }
                logE(e, "AcceptThread() failed")
            }
        }

        override fun run() {
            name = "AcceptThread"
            if (!::serverSocket.isInitialized) return
            var socket: BluetoothSocket

            while (true) {
                try {
                    // Blocks until a guest connects; cancel closing serverSocket makes this throw,
                    // which ends the loop.
                    socket = serverSocket.accept()
                } catch (e: IOException) {
                    if (!connectExit) {
                        messageHandler.sendEmptyMessage(ConnectFailed)
                    }
                    logE(e, "AcceptThread.Run() failed")
                    break
                }

                // If the list already has an entry at this index, that thread's socket is closed
                // first; the new thread is appended at the end, not put in its place.
                if (dataThreads.size > totalPlayersAccepted) {
                    dataThreads[totalPlayersAccepted].cancel()
                }
                // Only indices 0 to 2 get a colour; a later socket still counts and triggers
                // ConnectSuccess, but no DataThread reads or writes it.
                getPlayerColor(totalPlayersAccepted)?.let { color ->
                    dataThreads.add(DataThread(socket, color).also { it.start() })
                }

                totalPlayersAccepted += 1
                log("Total Accepted Players: $totalPlayersAccepted")
                accepted(socket.remoteDevice)
                // With totalPlayersToAccept 3, the third socket makes the count 3, so
                // AllGuestsAccepted is sent and the loop ends while serverSocket stays open.
                if (totalPlayersAccepted == totalPlayersToAccept) {
                    allDevicesAccepted()
                    break
                }
            }
        }

        fun cancel() {
            if (!::serverSocket.isInitialized) return
            try {
                serverSocket.close()
            } catch (e: IOException) {
                logE(e, "close() of server failed")
            }
        }

        /**
         * The host's guests are Blue, Red and Yellow in accept order; Green is the colour a guest
         * gives its own link to the host.
         */
        private fun getPlayerColor(index: Int): CoinType? {
            return when (index) {
                0 -> CoinType.Blue
                1 -> CoinType.Red
                2 -> CoinType.Yellow
                else -> null
            }
        }
    } // AcceptThread

    /**
     * Opens one outgoing socket to the host; the socket is created in the constructor and
     * connected in run.
     */
    private inner class ConnectThread(private val device: BluetoothDevice) : Thread() {

        private lateinit var socket: BluetoothSocket

        /**
         * On Android 12 and later without the permission, ConnectFailed is sent here and run then
         * returns because socket stays uninitialised.
         */
        init {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        socket = device.createRfcommSocketToServiceRecord(UniqueID)
                    } else {
                        if (!connectExit) {
                            messageHandler.sendEmptyMessage(ConnectFailed)
                        }
                    }
                } else {
                    socket = device.createRfcommSocketToServiceRecord(UniqueID)
                }
            } catch (e: IOException) {
                if (!connectExit) {
                    messageHandler.sendEmptyMessage(ConnectFailed)
                }
                logE(e, "create() failed")
            }
        }

        override fun run() {
            name = "ConnectThread"
            if (!::socket.isInitialized) return

            // connect blocks until it succeeds or fails; on failure the socket is closed and no
            // DataThread is created.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        socket.connect()
                    } else {
                        if (!connectExit) {
                            messageHandler.sendEmptyMessage(ConnectFailed)
                        }
                        return
                    }
                } else {
                    socket.connect()
                }
            } catch (e: IOException) {
                if (!connectExit) {
                    messageHandler.sendEmptyMessage(ConnectFailed)
                }
                try {
                    socket.close()
                } catch (e2: IOException) {
                    logE(e2, "unable to close() socket during connection failure")
                }
                return
            }

            // A new successful connection replaces any previous host link, closing that link's
            // socket first.
            if (::hostPlayerDataThread.isInitialized) {
                hostPlayerDataThread.cancel()
            }

            log("Trying to create a data thread name[${socket.remoteDevice.name}] address[${socket.remoteDevice.address}]")
            hostPlayerDataThread = DataThread(socket, CoinType.Green).also { it.start() }

            // Reports success only after the DataThread is already reading, so replies from the
            // host are not missed.
            connected(device)
        }

        /**
         * Closing the socket makes a connect still blocked in run throw, which then takes the
         * failure path.
         */
        fun cancel() {
            if (!::socket.isInitialized) return
            try {
                socket.close()
            } catch (e: IOException) {
                logE(e, "close() of connect socket failed")
            }
        }
    } // ConnectThread

    /**
     * Owns one connected socket: run reads from it until failure, and write is called from other
     * threads.
     */
    private inner class DataThread(private val socket: BluetoothSocket, val color: CoinType) : Thread()
    {
        private lateinit var inStream: InputStream
        private lateinit var outStream: OutputStream

        /**
         * Set true once both streams are obtained and false when the read loop ends; write
         * failures leave it unchanged.
         */
        var hasConnected: Boolean = false

        init {
            try {
                inStream = socket.inputStream
                outStream = socket.outputStream
                hasConnected = true
            } catch (e: IOException) {
                logE(e, "temp sockets not created")
            }
        }

        override fun run() {
            // One 1 MiB buffer is reused for every read, and each DataReceived message carries
            // a copy of the bytes read. arg1 holds the count from read(), so only the first arg1 bytes
            // belong to this message. A stream read may split one write across several messages or
            // join two writes into one.
            val buffer = ByteArray(1024 * 1024) // buffer store for the stream
            var bytes: Int // bytes returned from read()

            while (true) {
                try {
                    // Read from the InputStream
                    bytes = inStream.read(buffer)
                    // read returns -1 at end of stream; throwing sends that case through the same
                    // disconnect path as an I/O error.
                    if (bytes < 0) throw IOException("end of stream")
                    messageHandler.obtainMessage(DataReceived, bytes, -1, buffer.copyOf(bytes)).sendToTarget()
                } catch (e: IOException) {
                    hasConnected = false
                    // Runs on this reading thread; the message carries the colour so the UI knows
                    // which link dropped.
                    dataConnectionLost(color)
                    logE(e, "disconnected")
                    break
                }
            }
        }

        /**
         * Runs on the caller's thread and may block; MessageSent and MessageSentFailed carry the
         * same array that was passed in.
         */
        fun write(buffer: ByteArray) {
            try {
                outStream.write(buffer)
                messageHandler.obtainMessage(MessageSent,-1, -1, buffer).sendToTarget()
            } catch (e: IOException) {
                messageHandler.obtainMessage(MessageSentFailed,-1, -1, buffer).sendToTarget()
                logE(e, "Exception during write")
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, which then reports DataFailed
         * for this colour.
         */
        fun cancel() {
            try {
                socket.close()
            } catch (e: IOException) {
                logE(e, "close() of connect socket failed")
            }
        }
    } // DataThread

    /**
     * These are the `what` values for messageHandler: DataFailed carries "THREAD" and
     * ConnectSuccess carries "NAME" in its bundle, and the other codes carry no bundle.
     */
    companion object {
        val DataFailed = 0
        val ConnectFailed = 1
        val ConnectSuccess = 2
        val AllGuestsAccepted = 3
        /**
         * For DataReceived, arg1 is the byte count and obj is a copy of the bytes read.
         */
        val DataReceived = 4
        /**
         * obj is the byte array that was written or failed to write; arg1 and arg2 are both -1.
         */
        val MessageSent = 5
        val MessageSentFailed = 6
    } // companion
} // BluetoothManager
