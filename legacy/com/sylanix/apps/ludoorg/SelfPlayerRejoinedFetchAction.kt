/*
 * Starts a rejoin sync by undoing pending sync actions and hiding coin indicators, then fetching
 * cached room messages into SelfPlayerRejoinedFetchCallback.
 */
package com.sylanix.apps.ludoorg

class SelfPlayerRejoinedFetchAction(
    private val outer: PusherMatchActivity,
    private val updatePlayers: SelfPlayerRejoinedUpdatePlayers
) : () -> Unit {

    override fun invoke() {
        outer.revertPendingSyncActions()
        outer.screen?.hideCoinIndicators()

        // SelfPlayerRejoinedFetchCallback clears this again as soon as the fetch answers.
        outer.matchSyncingInProgress = true
        outer.manager.fetchCacheMessages(
            outer.roomNo,
            outer.syncMessageId - 1,
            SelfPlayerRejoinedFetchCallback(outer, updatePlayers)
        )
    }
}
