/*
 * Applies an automatic sync action for the current player: a dice roll, a coin choice or a coin
 * retire. The respond lambda writes currentMessage, publishes it, and drives the screen and match
 * data. When the match is online and it is not the device player's turn, respond runs only after
 * the server acknowledges a bots event. If that fails while the device is online, a fallback event
 * is tried. If both fail, or the device is offline, self-reconnecting handling runs and respond is
 * never called. In offline play, or on the device player's own turn, respond runs at once.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.SyncMessage

internal class PusherRespondAutoEventTask(
        private val activity : PusherMatchActivity,
        private val message : SyncMessage
) : Runnable {

    override fun run() {

        val respond : (SyncMessage) -> Unit = { msg ->

            when (msg.action) {

                SyncAction.RollDice -> {
                    // While the device is paused the roll is not animated. The screen is marked
                    // for refresh, and the result goes straight to diceRollCompleted.
                    if (activity.devicePaused) {
                        activity.refreshScreen = true
                        activity.currentMessage = msg
                        activity.publishCurrentSyncMessage()

                        activity.diceRollCompleted(activity.cPlayer, msg.diceResult, activity.isDevicePlayerTurn, msg.startPointX, msg.startPointY, msg.endPointX, msg.endPointY)
                    } else {
                        // When not paused, the screen animates the roll with the message's start
                        // and end points, and then respondRandomForBot is called for the current
                        // player.
                        activity.screen?.rollDice(msg.diceResult, msg.startPointX, msg.startPointY, msg.endPointX, msg.endPointY)
                        activity.respondRandomForBot(activity.cPlayer)
                    }
                }

                SyncAction.ChooseCoin -> {
                    activity.currentMessage = msg
                    activity.publishCurrentSyncMessage()

                    activity.screen?.hideCoinIndicators()
                    // If no coin is found at the message's position, no coin is chosen.
                    val coin = activity.cPlayer.getCoin(msg.coinPosition)
                    if (coin != null)
                        // Uses the activity's stored dice result, not the one carried in the
                        // message.
                        activity.data.coinChosen(coin.index, activity.diceResult)
                }

                SyncAction.RetireCoin -> {
                    activity.currentMessage = msg
                    activity.askRetireCoinsDialog?.dismiss()
                    activity.publishCurrentSyncMessage()

                    val coins = activity.coinChoices
                    // With no pending coin choices, the whole retire step is skipped.
                    if (coins != null) {
                        activity.data.coinRetired(true, activity.diceResult, coins)
                        coins.forEach {
                            // Each coin's owning player is told about the retire decision before
                            // the current player's retiring is handled.
                            activity.handlePlayerCoinRetireDecision(activity.data.get(it.player), true)
                        }
                        activity.handlePlayerRetiringCoin(activity.cPlayer)
                    }
                }

                else -> {}
            }
        }

        if (!activity.isOffline && !activity.isDevicePlayerTurn) {

            // getBotsEvent maps the action to the event to send, and a non-null reply counts as
            // acknowledgement.
            activity.manager.sendBotsEvents(getBotsEvent(message.action)) { `object` ->

                if (`object` != null) {
                    respond(message)
                } else if (activity.app.isDeviceOnline) {
                    // Retries the same mapped event through the fallback path.
                    activity.manager.sendFallbackBotsEvent(getBotsEvent(message.action)) { `object` ->

                        if (`object` != null) {
                            // Fallback event is received successfully
                            respond(message)
                        } else {
                            // Fallback event failed as well
                            activity.handleSelfPlayerReconnecting(activity.cPlayer.color, activity.count)
                        }
                    }
                } else {
                    // Device is offline
                    activity.handleSelfPlayerReconnecting(activity.cPlayer.color, activity.count)
                }
            }

        } else {
            respond(message)
        }
    }
}
