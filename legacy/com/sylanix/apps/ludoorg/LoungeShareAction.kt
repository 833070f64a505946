/*
 * Shares the activity's room number as plain text through a system share chooser.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent

class LoungeShareAction(private val activity: PusherMatchActivity): () -> Unit {
    override fun invoke() {
        // Posting to the UI thread lets callers invoke this from any thread.
        activity.runOnUiThread {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Match Room No")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.roomNo.toString())
            activity.startActivity(Intent.createChooser(sharingIntent, "Ludo Classic"))
        }
    }
}
