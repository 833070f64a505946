/*
 * Adapts a plain lambda into a dialog dismiss listener, calling it on each dismiss and ignoring
 * the dialog.
 */
package com.sylanix.apps.ludoorg

import android.content.DialogInterface

internal class ChatDialogDismissListener(


    private val handler: () -> Unit

): DialogInterface.OnDismissListener {


    override fun onDismiss(dialog: DialogInterface?) {
        handler.invoke()
    }
}
