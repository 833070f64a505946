package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.PusherMatchActivity.PusherStatus.Buffer
import com.sylanix.apps.ludoorg.PusherMatchActivity.Status.Started

internal class PusherClientReconnectingTask(private val activity: PusherMatchActivity) : Runnable {

    override fun run() {
        // This only acts during a started match that is not already reconnecting.
        if(activity.status == Started && !activity.pusherStatus.isReconnecting()) activity.runOnUiThread {
            /* show that the device player is connecting */
            activity.screen?.run { playerConnecting(activity.data[activity.devicePlayer]!!) }

            activity.pusherStatus = Buffer

            // remember whose turn it was when the network failed
            activity.networkFailurePlayerTurn = activity.cPlayer.color

            // start reconnection handler wi/ delay
            val timerCount = activity.count // grab the count before delayed action
            activity.handler.postDelayed({
                // if still in the reconnection mode then
                if(activity.pusherStatus.isReconnecting())
                    activity.networkFailurePlayerTurn?.let {
                        activity.handleSelfPlayerReconnecting(it, timerCount + 6)
                    }
            }, 6000)
        }
    }
}
