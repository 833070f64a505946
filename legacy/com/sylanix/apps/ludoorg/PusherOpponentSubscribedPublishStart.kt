/*
 * Holds the opponent-subscribed task that created it, for use by start.
 */
package com.sylanix.apps.ludoorg

internal class PusherOpponentSubscribedPublishStart(
        private val task: PusherOpponentSubscribedTask
) {

    fun start() {

    }
}
