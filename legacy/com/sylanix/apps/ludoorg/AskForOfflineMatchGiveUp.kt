/*
 * Ends the match as a loss: marks it over, drops the device player, then reports game over.
 */
package com.sylanix.apps.ludoorg

internal class AskForOfflineMatchGiveUp(
    private val activity: SocketGameActivity) : () -> Unit {

    override fun invoke() {
        activity.data.matchOver()

        activity.data.playerDropped(activity.devicePlayer)
        activity.screen?.gameOver(false)
        activity.gameOver(false)
    }
}
