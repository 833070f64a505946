/*
 * Configures a message dialog with a title, a message, a close button and up to three optional
 * action buttons. Each button that is supplied becomes visible, gets its label and, when pressed,
 * dismisses the dialog and then runs its handler. After setup, the title and message can be
 * replaced through setTitle and setMessage, and hideCloseButton removes the close button from the
 * layout.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding

class MessageDialog(
    private val mContext: Context,
    private val binding: DialogMessageBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    fun setDialog(
        title: String? = null,
        message: String? = null,
        closeHandler: (() -> Unit)? = null,
        btn1: Pair<String, () -> Unit>? = null,
        btn2: Pair<String, () -> Unit>? = null,
        btn3: Pair<String, () -> Unit>? = null
    ) {
        // Unlike the buttons' labels, a null title or message leaves the current text in place
        // rather than clearing it.
        if (title != null)
            binding.titleTxt.text = title
        if (message != null)
            binding.messageTxt.text = message
        binding.closeBtn.buttonPress(mContext) {
            dismiss()
            // The optional close handler runs only after the dialog has been dismissed.
            closeHandler?.invoke()
        }
        // A button whose pair is null is not touched here, so its visibility and label stay as the
        // layout or an earlier call left them.
        btn1?.let {
            binding.okBtn.prepareButton(it.first, it.second)
        }
        btn2?.let {
            binding.cancelBtn.prepareButton(it.first, it.second)
        }
        btn3?.let {
            binding.maybeBtn.prepareButton(it.first, it.second)
        }
        // The theme styles all three action buttons, including ones that were not supplied in this
        // call.
        theme?.also {
            if (it.id != 0) {
                binding.titleTxt.setTextColor(it.popupTextColor)
                binding.messageTxt.setTextColor(it.popupTextColor)
                binding.closeBtn.applyTheme(mContext, it, "btn_close")
                binding.okBtn.applyTheme(mContext, it, "sole_btn_length_s")
                binding.cancelBtn.applyTheme(mContext, it, "sole_btn_length_s")
                binding.maybeBtn.applyTheme(mContext, it, "sole_btn_length_s")
            }
        }
    }

    /**
     * Each press dismisses the dialog first and then runs the handler, the same order the close
     * button uses.
     */
    private fun Button.prepareButton(title: String, handler: () -> Unit) {
        visibility = View.VISIBLE
        text = title
        buttonPress(mContext) {
            dismiss()
            handler()
        }
    }

    fun hideCloseButton() {
        binding.closeBtn.visibility = View.GONE
    }

    fun setTitle(title: String) {
        binding.titleTxt.text = title
    }

    fun setMessage(message: String) {
        binding.messageTxt.text = message
    }
}
