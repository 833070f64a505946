/*
 * Shows a titled progress dialog: setDialog fills the title and message and applies theme colours,
 * setMessage replaces both texts later, and setProgress pushes one value to the bar and to both
 * numeric labels.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogProgressBarBinding

class ProgressBarDialog(
    mContext: Context,
    private val binding: DialogProgressBarBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme){

    fun setDialog(title: String?=null, message:String?=null){
        with(binding){
            titleTxt.text = title
            messageTxt.text = message

            val theme = theme
            if(theme != null && theme.id != 0){

                titleTxt.setTextColor(theme.popupTextColor)
                messageTxt.setTextColor(theme.popupTextColor)

                // SRC_IN keeps the drawable's shape but fills it with the fixed white colour, not
                // a colour taken from the theme.
                progressBarDialog.progressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_IN)
            }
        }

    }

    fun setMessage(title: String, message: String){
        binding.titleTxt.text = title
        binding.messageTxt.text = message
    }

    /**
     * Both labels assume a 0 to 100 scale; for example, 45 shows "45%" and "45/100".
     */
    fun setProgress(progress:Int){
        binding.progressBarDialog.progress = progress
        binding.percTextView.text = "$progress%"
        binding.countTextView.text = "$progress/100"
    }
}
