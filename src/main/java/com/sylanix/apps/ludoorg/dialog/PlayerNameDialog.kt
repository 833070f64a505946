/*
 * Asks for a player's name: setDialog titles the dialog with the default name, shows the current
 * name as a hint, wires Close to dismiss and OK to dismiss and then pass the typed text to the
 * caller's handler, and applies theme colours. The buttons do nothing until setDialog has run.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogPlayerNameBinding

class PlayerNameDialog(
    private val mContext: Context,
    private val binding: DialogPlayerNameBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme){

    fun setDialog(defaultName: String, actualName: String, handler:(newName: String)->Unit){

        with(binding){

            titleTxt.text = "Enter the '$defaultName' name"

            playerNameEditText.hint = actualName

            closeBtn.buttonPress(mContext){
                dismiss()
            }

            // A hint is not text, so if nothing is typed the handler gets an empty string, not
            // actualName.
            okBtn.buttonPress(mContext){
                dismiss()
                handler(playerNameEditText.text.toString())
            }

            val theme = theme
            if(theme != null && theme.id!=0){

                titleTxt.setTextColor(theme.popupTextColor)

                closeBtn.applyTheme(mContext, theme,"btn_close")

                okBtn.applyTheme(mContext, theme,"sole_btn_length_s")

                playerNameEditText.setTextColor(theme.popupTextColor)
            }
        }


    }
}
