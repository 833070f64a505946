/*
 * Handles a match-sync reply on the UI thread: it closes the sync dialog, then either reports a
 * server problem or applies the synced message.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.Message
import org.json.JSONObject

internal class SyncMatchCallback(private val activity: ServerGameActivity):
    (JSONObject?, Int) -> Unit {

    override fun invoke(jsonObject: JSONObject?, cPlayer: Int) {
        activity.runOnUiThread {
            activity.matchSyncDialog.dismiss()

            // A null object and one lacking message_id both count as failure.
            if (jsonObject?.has("message_id") != true)
                activity.gameServerProblem()

            else {
                activity.changeState(
                    activity.getToActionState(activity.cPlayer)
                )
                // The state has already changed by this point, so if parsing yields null no screen
                // sync follows.
                Message.parseJSON(jsonObject)?.let {
                    activity.syncScreen(it, cPlayer)
                }
            }
        }
    }
}
