/*
 * Fills a loading dialog's title and message and, for a theme with a non-zero id, sets both texts
 * to the theme's popup text colour.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogLoadingBinding

class LoadingDialog(
    mContext: Context,
    private val binding: DialogLoadingBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    fun setDialog(title: String? = null, message: String? = null) {
        // Both texts are assigned even when null, so leaving out an argument clears that text.
        binding.titleTxt.text = title
        binding.messageTxt.text = message
        theme?.also {
            if (it.id != 0) {
                binding.titleTxt.setTextColor(it.popupTextColor)
                binding.messageTxt.setTextColor(it.popupTextColor)
            }
        }
    }
}
