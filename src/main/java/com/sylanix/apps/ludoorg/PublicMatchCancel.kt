package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.dialog.CustomDialog

/**
 * Callback that dismisses the public match dialog
 */
internal class PublicMatchCancel(private val dialog: CustomDialog) : () -> Unit {
    override fun invoke() {
        // Only dismisses; nothing else happens in this callback.
        dialog.dismiss()
    }
}
