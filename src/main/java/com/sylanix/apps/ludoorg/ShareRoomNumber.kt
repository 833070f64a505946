/*
 * Opens the system share chooser to send the current room number as plain text, launched from the
 * lounge dialog's context.
 */
package com.sylanix.apps.ludoorg

import android.content.Intent
import com.sylanix.apps.ludoorg.dialog.LoungeDialog

internal class ShareRoomNumber(
    private val host: ServerGameActivity,
    private val dialog: LoungeDialog
) : () -> Unit {

    override fun invoke() {
        // Runs on the UI thread, so callers off the main thread can still launch the chooser.
        host.runOnUiThread {
            dialog.context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Match Room No")
                        // roomNo is read when sharing happens, so the text carries the room number
                        // held at that moment.
                        putExtra(Intent.EXTRA_TEXT, host.roomNo.toString())
                    },
                    "Ludo Classic"
                )
            )
        }
    }
}
