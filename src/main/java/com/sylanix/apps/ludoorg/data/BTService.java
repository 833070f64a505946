/*
 * Runs the Bluetooth RFCOMM links of a game between one host and up to three guests, and reports
 * every event to the Handler given at construction as a Message whose what code tells its kind. On
 * a guest, connect starts a ConnectThread that opens a socket to the host and hands it to a
 * DataThread of type 0. On the host, accept starts an AcceptThread that takes incoming sockets in
 * order and gives each to a blue, red or yellow DataThread until the requested count is reached.
 * Each DataThread posts what it reads as message 4, and the send methods write through the
 * DataThread of the chosen peer. The thread fields are shared by caller and worker threads, and
 * exit closes every socket so each blocked thread ends.
 */
package com.sylanix.apps.ludoorg.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTService {

    private static final String NAME = "LudoBluetoothRadioService";
    private static final String TAG = "WHILOGS";
    /**
     * Guest and host must use the same UUID, because connect looks up the service record that
     * accept registers under it together with NAME.
     */
    private static final UUID MY_UUID = UUID.fromString("a13a13121a-13ac-1213-8ad8-090013000");

    /**
     * Every status and data event is posted here with a what code from 0 to 6, from worker
     * threads, so the handler does its processing on its own looper thread.
     */
    private final Handler messageHandler;

    private final BluetoothAdapter btAdapter;

    /**
     * Only the latest accept and connect threads are stored, and exit cancels those.
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;

    /**
     * One DataThread per peer: connect fills hostPlayerDataThread, and accept fills the guest
     * fields in arrival order.
     */
    private DataThread hostPlayerDataThread;
    private DataThread guestPlayerBlueDataThread, guestPlayerYellowDataThread, guestPlayerRedDataThread;

    public BTService(Handler handler) {
        super();
        messageHandler = handler;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public String getSelfDeviceName() {
        return btAdapter.getName();
    }

    /**
     * Closing the sockets makes any blocked connect, accept or read throw, so the worker threads
     * end on their own. As a result, exit can be followed by message 1 from a pending accept or
     * connect and by message 0 from each open DataThread.
     */
    public synchronized void exit() {
        if(connectThread != null) connectThread.cancel();
        if(acceptThread != null) acceptThread.cancel();

        if(hostPlayerDataThread != null) {
            hostPlayerDataThread.cancel();
            hostPlayerDataThread = null;
        }

        if(guestPlayerRedDataThread != null) {
            guestPlayerRedDataThread.cancel();
            guestPlayerRedDataThread = null;
        }
        if(guestPlayerBlueDataThread != null) {
            guestPlayerBlueDataThread.cancel();
            guestPlayerBlueDataThread = null;
        }
        if(guestPlayerYellowDataThread != null) {
            guestPlayerYellowDataThread.cancel();
            guestPlayerYellowDataThread = null;
        }
    }

    /**
     * Only the first three sockets get a DataThread, and accepting stops once the accepted count
     * equals the argument, so accept(2) fills blue and red and then posts message 3.
     */
    public synchronized void accept(int totalAcceptedDevicesRequired) {
        acceptThread = new AcceptThread(totalAcceptedDevicesRequired);
        acceptThread.start();
    }

    /**
     * On success a DataThread of type 0 is started and message 2 follows, while any failure posts
     * message 1.
     */
    public synchronized void connect(BluetoothDevice device) {
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    // Message 2: a device got connected
    private synchronized void accepted(BluetoothDevice device) {
        // Posted from AcceptThread once per accepted guest, with the remote device's name under
        // the NAME key.
        Message msg = messageHandler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("NAME", device.getName());
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * Sends the same message 2 as accepted, so the handler tells host from guest only by whether
     * it called accept or connect.
     */
    private synchronized void connected(BluetoothDevice device) {
        Message msg = messageHandler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("NAME", device.getName());
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    // Message 3: all expected guests are accepted
    private synchronized void allDevicesAccepted() {
        messageHandler.sendEmptyMessage(3);
    }

    // Message 1: connecting or accepting failed
    private void connectionFailed() {
        messageHandler.sendEmptyMessage(1);
    }

    private void acceptFailed() {
        messageHandler.sendEmptyMessage(1);
    }

    // Message 0: the data connection of the given player was lost
    private synchronized void dataConnectionLost(int fromPlayerType) {
        // THREAD carries the DataThread's type (0 host, 1 red, 2 blue or 3 yellow), so the handler
        // knows which seat dropped.
        Message msg = messageHandler.obtainMessage(0);
        Bundle bundle = new Bundle();
        bundle.putInt("THREAD", fromPlayerType);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    /**
     * The string is encoded with the platform default charset. Each send runs write on the
     * caller's thread and needs the matching DataThread to exist, so connect or accept must have
     * linked that seat first.
     */
    public void sendDataToHost(String data) {
        if(data != null)
            hostPlayerDataThread.write(data.getBytes());
    }

    public void sendStringToBlueGuest(String data) {
        if(data != null) {
            guestPlayerBlueDataThread.write(data.getBytes());
        }
    }

    public void sendStringToYellowGuest(String data) {
        if(data != null) {
            guestPlayerYellowDataThread.write(data.getBytes());
        }
    }

    public void sendStringToRedGuest(String data) {
        if(data != null) {
            guestPlayerRedDataThread.write(data.getBytes());
        }
    }

    /**
     * The array itself is also posted as obj of message 5 or 6, so the caller should not change it
     * after sending.
     */
    public void sendDataToBlueGuest(byte[] data) {
        if(data != null)
            guestPlayerBlueDataThread.write(data);
    }

    public void sendDataToYellowGuest(byte[] data) {
        if(data != null)
            guestPlayerYellowDataThread.write(data);
    }

    public void sendDataToRedGuest(byte[] data) {
        if(data != null)
            guestPlayerRedDataThread.write(data);
    }

    /**
     * Guest side: opens one outgoing socket to the host and, on success, turns it over to
     * hostPlayerDataThread.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        private ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            mmDevice = device;
            try {
                // On failure, message 1 is posted here and mmSocket stays null, so run returns at
                // once without a second report.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException ignored) {
                connectionFailed();
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");
            if(mmSocket == null) return;
            try {
                // Blocks until the host accepts or the attempt fails, and a failed socket is
                // closed before returning.
                mmSocket.connect();
            } catch (IOException ignored) {
                connectionFailed();
                try {
                    mmSocket.close();
                } catch (IOException ignored2) {
                }
                return;
            }

            // Closing an earlier host link makes its read throw, so that thread posts message 0
            // for type 0 before the new one takes over.
            if(hostPlayerDataThread != null) {
                hostPlayerDataThread.cancel();
            }

            // Thread type 0: host player
            hostPlayerDataThread = new DataThread(mmSocket, 0);
            hostPlayerDataThread.start();

            connected(mmDevice);
        }

        /**
         * After a successful connect, this socket is the one hostPlayerDataThread reads, so
         * closing it also ends that thread. Before then, closing it makes connect throw and post
         * message 1.
         */
        private void cancel() {
            try {
                if(mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Host side: accepts guests on one listening socket until the requested number has joined.
     */
    private class AcceptThread extends Thread {

        private final BluetoothServerSocket mmServerSocket;
        private final int totalPlayersToAccept;
        /**
         * Read and changed only by run, on this thread.
         */
        private int totalPlayersAccepted;

        private AcceptThread(int total) {
            BluetoothServerSocket tmp = null;
            totalPlayersToAccept = total;
            totalPlayersAccepted = 0;
            // Create a new listening server socket
            try {
                // On failure, message 1 is posted and mmServerSocket stays null, so run returns at
                // once.
                tmp = btAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
            } catch (IOException e) {
                acceptFailed();
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;
            setName("AcceptThread");
            if(mmServerSocket == null) return;

            // Listen to the server socket until all players are accepted
            while(true) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    // This includes cancel closing the server socket, so exit also ends in message
                    // 1 here.
                    acceptFailed();
                    Log.e(TAG, "accept() failed", e);
                    break;
                }

                if (socket != null) {
                    // Holds the BTService lock so that placing a guest does not interleave with
                    // exit or another synchronized method. accepted and allDevicesAccepted take
                    // the same lock again, which Java allows.
                    synchronized (BTService.this) {
                        // Thread types: 2 blue, 1 red, 3 yellow guest
                        switch (totalPlayersAccepted) {
                            case 0: {

                                if(guestPlayerBlueDataThread != null) {
                                    guestPlayerBlueDataThread.cancel();
                                }

                                guestPlayerBlueDataThread = new DataThread(socket, 2);
                                guestPlayerBlueDataThread.start();

                                break;
                            }

                            case 1: {

                                if(guestPlayerRedDataThread != null) {
                                    guestPlayerRedDataThread.cancel();
                                }

                                guestPlayerRedDataThread = new DataThread(socket, 1);
                                guestPlayerRedDataThread.start();

                                break;
                            }

                            case 2: {
                                if(guestPlayerYellowDataThread != null) {
                                    guestPlayerYellowDataThread.cancel();
                                }

                                guestPlayerYellowDataThread = new DataThread(socket, 3);
                                guestPlayerYellowDataThread.start();

                                break;
                            }
                        }

                        totalPlayersAccepted++;
                        accepted(socket.getRemoteDevice());

                        // Example: with accept(3), the third socket makes the count 3, so message
                        // 3 is posted and the loop ends.
                        if(totalPlayersAccepted == totalPlayersToAccept) {
                            allDevicesAccepted();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept throw, so run posts message 1 and ends.
         */
        private void cancel() {
            try {
                if(mmServerSocket != null)
                    mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Owns one connected socket, and threadType is passed to message 0 so the handler knows which
     * peer it served.
     */
    private class DataThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final int threadType;

        private DataThread(BluetoothSocket socket, int playerType) {

            threadType = playerType;

            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // A read returns at most 1024 bytes, so one long write may arrive as several message
            // 4s, and two short writes may arrive as one.
            byte[] buffer = new byte[1024];
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Blocks until data arrives. arg1 of message 4 is the count read (-1 at end of
                    // stream), and obj is a copy of this buffer, so the next read leaves it as it
                    // is. Read only the first arg1 bytes.
                    int bytes = mmInStream.read(buffer);

                    // Send the obtained bytes to the handler (message 4)
                    messageHandler.obtainMessage(4, bytes, -1, buffer.clone())
                            .sendToTarget();
                    // At end of stream, message 4 with arg1 of -1 is posted first and then message
                    // 0, while an IOException posts only message 0.
                    if(bytes < 0) {
                        dataConnectionLost(threadType);
                        break;
                    }
                } catch (IOException e) {
                    // Also reached when cancel closes the socket under a blocked read.
                    Log.e(TAG, "disconnected", e);
                    dataConnectionLost(threadType);
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread, not this one, and blocks until the stream takes the bytes.
         * Message 5 or 6 holds the same array, uncopied.
         */
        private void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                // Report the sent message back to the handler (message 5)
                messageHandler.obtainMessage(5, -1, -1, buffer)
                        .sendToTarget();
            } catch (IOException e) {
                // Message 6: sending failed
                messageHandler.obtainMessage(6, -1, -1, buffer)
                        .sendToTarget();
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, so the loop ends and posts
         * message 0.
         */
        private void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }




}
