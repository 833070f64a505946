/*
 * Lets the user pick one of four coin colors in a radio group, preselected from the given color
 * name, and reports the choice through a callback. The set button dismisses the dialog first and
 * then calls the handler with a capitalized name such as "Green"; close and cancel only dismiss.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogFavoriteColorBinding

class FavoriteColorDialog(
    private val mContext: Context,
    private val color: String = "green",
    private val binding: DialogFavoriteColorBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    //region Set Dialog
    fun setDialog(handler: (String) -> Unit) {
        // Matching is case-insensitive, so "Blue" or "BLUE" checks the blue button; any other name
        // checks nothing here.
        when (color.lowercase()) {
            "yellow" -> binding.colorRadioGroup.check(binding.yellowRadioBtn.id)
            "red" -> binding.colorRadioGroup.check(binding.redRadioBtn.id)
            "blue" -> binding.colorRadioGroup.check(binding.blueRadioBtn.id)
            "green" -> binding.colorRadioGroup.check(binding.greenRadioBtn.id)
        }

        with(binding) {
            closeBtn.buttonPress(mContext) { dismiss() }
            cancelBtn.buttonPress(mContext) { dismiss() }
            setBtn.buttonPress(mContext) {
                dismiss()

                // With no button checked, no branch matches and the handler is not called at all.
                when (colorRadioGroup.checkedRadioButtonId) {
                    greenRadioBtn.id -> handler("Green")
                    redRadioBtn.id -> handler("Red")
                    blueRadioBtn.id -> handler("Blue")
                    yellowRadioBtn.id -> handler("Yellow")
                }
            }

            if (theme != null && theme.id != 0) {
                closeBtn.applyTheme(mContext, theme, "btn_close")
                cancelBtn.applyTheme(mContext, theme, "sole_btn_length_s")
                setBtn.applyTheme(mContext, theme, "sole_btn_length_s")
            }
        }
    }
    //endregion
}
