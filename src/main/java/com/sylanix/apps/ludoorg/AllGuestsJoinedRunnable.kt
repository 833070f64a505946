/*
 * Once all guests have joined, shows the host a prompt that cannot be cancelled, whose Start
 * button calls startMatch on the activity; if the activity is finishing, nothing is shown.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding
import com.sylanix.apps.ludoorg.dialog.MessageDialog

/**
 * Display a confirmation dialog (with a "Start" button)
 * for the host to start the match
 */
internal class AllGuestsJoinedRunnable(
    private val activity: BluetoothGameActivity
) : Runnable {
    override fun run() {
        // Skipped while finishing so that no dialog is opened over an activity that is closing.
        if (!activity.isFinishing) {
            val startDialog = MessageDialog(activity, DialogMessageBinding.inflate(activity.layoutInflater), activity.app.theme_2)
            // The back key and outside taps cannot dismiss it.
            startDialog.setCancelable(false)
            startDialog.show()
            startDialog.setDialog(
                "Start A Match?",
                "All players have joined, ready to start the match?",
                btn1 = Pair("Start", {
                    activity.startMatch()
                })
            )
        }
    }
}
