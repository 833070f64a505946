/*
 * Shows a spinner of strings with an OK button and an optional close button, and reports the
 * chosen position back to the caller.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogPickerBinding

class PickerDialog(
    private val mContext: Context,
    private val binding: DialogPickerBinding,
    theme: ThemeData? = null
): GameDialog(mContext, binding.root, theme) {

    fun setDialog(
        title: String? = null,
        adapter: ArrayAdapter<String>,
        closeHandler: (()->Unit)? = null,
        okHandler: (Int)->Unit,
    ){
        // A null title leaves the layout's own title text.
        title?.let { binding.pickerDialogTitle.text = it }

        // The close button is made visible and wired only when a closeHandler is given.
        closeHandler?.let {
            binding.dialogCloseBtn.visibility = View.VISIBLE
            binding.dialogCloseBtn.buttonPress(mContext){
                dismiss()
                it.invoke()
            }
        }

        binding.pickerDialogSpinner.adapter = adapter
        binding.pickerDialogOkBtn.buttonPress(mContext){
            dismiss()
            // The position is read after dismiss; with an empty adapter, the spinner reports
            // INVALID_POSITION (-1).
            okHandler(binding.pickerDialogSpinner.selectedItemPosition)
        }

        if(theme != null && theme.id != 0) {
            binding.pickerDialogOkBtn.applyTheme(context, theme, "sole_btn_length_s")
        }
    }
}
