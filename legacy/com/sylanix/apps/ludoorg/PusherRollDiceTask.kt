/*
 * Starts a new turn. It resets the turn counter, shows whose turn it is, and then chooses who
 * acts. An offline opponent plays automatically after a one-second delay, and the device player
 * waits to roll the dice. A bot owned by this device, or an Auto player while hosting, rolls after
 * a random delay. An opponent device's move is taken from inbound Pusher messages.
 */
package com.sylanix.apps.ludoorg

import kotlin.Pair

internal class PusherRollDiceTask(private val activity : PusherMatchActivity) : Runnable {

    override fun run() {

        // True only when cPlayer is on an opponent device and pPlayer is on this device.
        activity.hasMovedToNextDevice = activity.cPlayer.onlineType.isOpponentDevice && activity.pPlayer.onlineType.isSelfDevice

        if (activity.hasMovedToNextDevice) {
            // The turn has just moved from this device to an opponent device.
            // While outbound messages are still pending, the counter keeps running without updating the UI.
            if(activity.outboundQueue.isEmpty()) activity.kickCounterForOppoDeviceTurn() else {
                activity.counterNotUpdatingUI = true
                activity.resumeCounter()
            }
        } else activity.kickCounter(30)

        activity.screen?.preparePlayer(activity.cPlayer)
        activity.screen?.displayMessage(activity.cPlayer, "${if(activity.isDevicePlayerTurn) "Your" else activity.cPlayer.name} turn now..")

        if (activity.isOffline && !activity.isDevicePlayerTurn) {
            activity.handler.postDelayed({ activity.performAuto() }, 1000)
        } else if (activity.cPlayer.isOnlinePlayerSelf) {

            activity.queueChatIfDialogShowing(activity.data.get(activity.devicePlayer), true, "YOUR TURN NOW!..")
            activity.screen?.waitDiceRoll()

        } else if(activity.cPlayer.onlineType == OnlinePlayerType.BotSelf || (activity.isHosting && activity.cPlayer.onlineStatus == OnlinePlayerStatus.Auto)) {

            var range : Pair<Int, Int> = activity.getProbableDelay(activity.cPlayer)
            if(activity.cPlayer.isOnlinePlayingSelfBot) {
                // A self bot that can miss a life returns here without scheduling any roll.
                if(activity.cPlayer.canMissLife()) return
                range = activity.getBotDiceRollDelay(activity.cPlayer)
            }

            // Captured so that the delayed check reads this player even if activity.cPlayer
            // changes before it runs.
            val cPlayer = activity.cPlayer

            activity.handler.postDelayed({

                // Skipped if the player stopped playing during the delay.
                if (cPlayer.onlineStatus.isPlaying) {
                    activity.performAuto()
                }
            }, randomLong(range.first, range.second))

        } else if(activity.cPlayer.isOnlinePlayerOpponent) activity.executeInboundPusherMessage()
    }
}
