/*
 * Forfeit action: marks the match over, drops the device player, then calls gameOver(false) on the
 * screen and the host.
 */
package com.sylanix.apps.ludoorg

internal class OfflineMatchForfeit(
    private val host: ServerGameActivity
) : () -> Unit {

    override fun invoke() {
        host.data.matchOver()
        host.data.playerDropped(host.devicePlayer)
        host.screen?.gameOver(false)
        host.gameOver(false)
    }
}
