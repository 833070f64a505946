/*
 * Handles the cached-message fetch for a rejoining device player. It ends the syncing state,
 * reports the reconnect, and then either replays the fetched messages or drops the player if none
 * came back. Parsed messages go into the inbound queue by id, the kicker time is preset from the
 * time spent offline, and the newest message drives the player update.
 */
package com.sylanix.apps.ludoorg

import android.util.Log
import com.sylanix.apps.ludoorg.data.SyncMessage
import org.json.JSONArray
import kotlin.math.roundToInt

class SelfPlayerRejoinedFetchCallback(
    private val outer: PusherMatchActivity,
    private val updatePlayers: SelfPlayerRejoinedUpdatePlayers
) : (JSONArray?, Int) -> Unit {

    override fun invoke(jsonArray: JSONArray?, responseCode: Int) {
        outer.matchSyncingInProgress = false
        Log.d("WHILOGS", "Rejoining match syncing off..")

        outer.screen?.playerReconnected(outer.cPlayer, outer.cPlayer.totalLivesLeft)
        outer.dismissDialogs()

        if (jsonArray != null && jsonArray.length() > 0) {
            // Starts at 1 and adds each parsed message's count, and the total is subtracted from
            // the elapsed seconds below.
            var inboundSkips = 1
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val msg = SyncMessage.parseJSON(j)
                if (msg != null) {
                    outer.inboundQueue[msg.id] = msg
                    Log.d("WHILOGS", "Syncing message id [${msg.id}] for ${msg.action}..")
                    inboundSkips += msg.count
                }
            }

            val elapsedTime = Math.floor((System.currentTimeMillis() - outer.networkFailureTime).toDouble() / 1000.0).roundToInt()

            // Example: a failure 12.4 s ago with countAtNetworkFailure 5 and inboundSkips 3 gives
            // 12 elapsed seconds and a preset of 5 + 12 - 3 = 14.
            outer.presetKickerTime = outer.countAtNetworkFailure + elapsedTime - inboundSkips

            // Picks the highest id in the whole queue, and its host and lives are applied after
            // the silent run.
            val latestMsg = outer.inboundQueue.keys.max()?.let { outer.inboundQueue[it] }
            outer.runSilentExecution()
            updatePlayers.invoke(latestMsg)

            outer.screen?.refresh(outer.diceResult)
            outer.counterNotUpdatingUI = false
        } else {
            // A null or empty reply is treated as the device player having dropped.
            outer.selfPlayerDropped()
        }
    }
}
