/*
 * Adapts a plain lambda into a dialog cancel listener, calling it on each cancel and ignoring the
 * dialog.
 */
package com.sylanix.apps.ludoorg

import android.content.DialogInterface

internal class ChatDialogCancelListener(

    private val handler: () -> Unit

): DialogInterface.OnCancelListener {


    override fun onCancel(dialog: DialogInterface?) {
        handler.invoke()
    }

}
