/*
 * Shows a dialog where the player types a room number to join. The join button checks the typed
 * text and, if it passes, closes the dialog and hands the number to the caller's handler;
 * otherwise it shows an error message. Close and cancel only dismiss. Theme colours and button
 * styles are applied only when a theme with a non-zero id was given.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogJoinRoomBinding

class JoinRoomDialog(
    private val mContext: Context,
    private val binding: DialogJoinRoomBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    fun setDialog(handler: (masterId: Int) -> Unit) {
        binding.closeBtn.buttonPress(mContext) {
            dismiss()
        }

        binding.cancelBtn.buttonPress(mContext) {
            dismiss()
        }

        binding.joinBtn.buttonPress(mContext) {
            val txt = binding.roomNoEditText.text.toString()

            // The text must be non-blank, at least six characters long and parse as an Int:
            // "12345" fails on length, "12a456" fails to parse, and "123456" passes and is passed
            // on as 123456.
            if (txt.isNotBlank() && txt.length >= 6 && txt.toIntOrNull() != null) {
                // The dialog is dismissed before the handler runs, so the handler starts with the
                // dialog already closed.
                dismiss()
                handler(txt.toInt())
            } else {
                // On failed input the dialog stays open and only the message text changes, so the
                // player can correct the number and press join again.
                binding.messageTxt.text =
                    "Please enter proper room number to join the match"
            }
        }

        // A null theme, or one whose id is 0, leaves the layout's own colours and button
        // backgrounds as they are.
        theme?.also {
            if (it.id != 0) {
                binding.closeBtn.applyTheme(mContext, it, "btn_close")
                binding.txtPopupJoinroomTitle.setTextColor(it.popupTextColor)
                binding.messageTxt.setTextColor(it.popupTextColor)
                binding.roomNoEditText.setTextColor(it.popupTextColor)
                binding.cancelBtn.applyTheme(mContext, it, "sole_btn_length_s")
                binding.joinBtn.applyTheme(mContext, it, "sole_btn_length_s")
            }
        }
    }
}
