/*
 * Callbacks through which WifiManager reports service registration or discovery results,
 * connections, disconnections, received lines and errors.
 */
package com.sylanix.apps.ludoorg.util

import com.sylanix.apps.ludoorg.game.data.CoinType

interface WifiManagerListener {

    fun nsdSuccess()

    fun nsdFailed()

    fun startedListening()

    fun clientConnected(color: CoinType)

    fun clientDisconnected(color: CoinType)

    fun hostConnected()

    fun hostDisconnected()

    fun messageReceived(message: String)

    fun connectionError()

    fun deviceNotSupported()

}
