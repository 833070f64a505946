/*
 * Closes the lounge dialog, then hands the exit to the activity's user-exit handler.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.LoungeDialog

class LoungeExitAction(private val dialog: LoungeDialog, private val activity: PusherMatchActivity): () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.handleUserExit()
    }
}
