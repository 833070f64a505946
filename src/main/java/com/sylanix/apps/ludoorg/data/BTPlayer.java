/*
 * Holds one Bluetooth player's socket, name and status; a new player starts both playing and
 * connected.
 */
package com.sylanix.apps.ludoorg.data;

import android.bluetooth.BluetoothSocket;

public class BTPlayer {

    public BluetoothSocket btSocket;
    public String playerName;
    public boolean isPlaying;
    public boolean isConnected;

    public BTPlayer(BluetoothSocket socket){
        btSocket = socket;
        isPlaying = true;
        isConnected = true;
    }

}
