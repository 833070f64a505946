/*
 * Fills a themed popup built from DialogCustomBinding. setDialog sets the title, message, close
 * and play buttons and up to four option buttons, and setButtons fills only the four option slots.
 * A null argument leaves its view untouched, so unused buttons keep the visibility the layout
 * gives them. Every button it shows, when pressed through buttonPress, dismisses the dialog first
 * and then runs its callback, so the callback runs after the dialog has closed.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding

class CustomDialog(private val mContext: Context, private val binding: DialogCustomBinding, theme:ThemeData? = null): GameDialog(mContext,binding.root,theme) {

    /**
     * Any mix of arguments may be passed. For example, setDialog(title = "Quit?", btnLeft = "Yes"
     * to ::quit) shows only the title and the first option button. btnLeft, btnMiddle, btnRight
     * and btn4 fill option slots one to four in that order.
     */
    fun setDialog(title:String? = null, msg:String? = null,
                  onCancel:(() -> Unit)? = null,
                  playHandler:(() -> Unit)? = null, btnLeft:Pair<String,()->Unit>? = null, btnMiddle:Pair<String,()->Unit>? = null,
                  btnRight:Pair<String,()->Unit>? = null, btn4:Pair<String,()->Unit>? = null){

        if(title != null){
            binding.dialogTitle.setText(title)
        }

        if(msg != null){
            binding.dialogMessage.setText(msg)
        }

        if(onCancel != null){
            binding.dialogCloseBtn.visibility = View.VISIBLE
            binding.dialogCloseBtn.buttonPress(mContext){
                dismiss()
                onCancel()
            }
        }


        if(playHandler != null){
            binding.dialogPlayBtn.visibility = View.VISIBLE
            binding.dialogPlayBtn.buttonPress(mContext){
                dismiss()
                playHandler()
            }
        }



        if(btnLeft != null){
            binding.dialogOptionOneBtn.prepareButton(btnLeft.first, btnLeft.second)
        }

        if(btnMiddle != null){
            binding.dialogOptionTwoBtn.prepareButton(btnMiddle.first, btnMiddle.second)
        }

        if(btnRight != null){
            binding.dialogOptionThreeBtn.prepareButton(btnRight.first, btnRight.second)
        }

        if(btn4 != null){
            binding.dialogOptionFourBtn.prepareButton(btn4.first, btn4.second)
        }


        // Theme styling runs only when the dialog's theme is present and has a non-zero id;
        // otherwise the layout's own colours and backgrounds stay. All four option slots are
        // styled, including ones left hidden.
        if(theme != null && theme.id!=0){
            binding.dialogCloseBtn.applyTheme(mContext,theme,"btn_close")

            binding.dialogTitle.setTextColor(theme.popupTextColor)

            binding.dialogPlayBtn.applyTheme(mContext,theme,"btn_play")

            binding.dialogMessage.setTextColor(theme.popupTextColor)

            binding.dialogOptionOneBtn.applyTheme(mContext,theme,"sole_btn_length_s")
            binding.dialogOptionTwoBtn.applyTheme(mContext,theme,"sole_btn_length_s")
            binding.dialogOptionThreeBtn.applyTheme(mContext,theme,"sole_btn_length_s")
            binding.dialogOptionFourBtn.applyTheme(mContext,theme,"sole_btn_length_s")
        }
    }

    fun setButtons(btn1:Pair<String,()->Unit>? = null, btn2:Pair<String,()->Unit>? = null,
                  btn3:Pair<String,()->Unit>? = null, btn4:Pair<String,()->Unit>? = null){

        if(btn1 != null){
            binding.dialogOptionOneBtn.prepareButton(btn1.first, btn1.second)
        }

        if(btn2 != null){
            binding.dialogOptionTwoBtn.prepareButton(btn2.first, btn2.second)
        }

        if(btn3 != null){
            binding.dialogOptionThreeBtn.prepareButton(btn3.first, btn3.second)
        }

        if(btn4 != null){
            binding.dialogOptionFourBtn.prepareButton(btn4.first, btn4.second)
        }
    }



    /**
     * Shared by both setters: it shows the button, sets its label, and wires the press to dismiss
     * the dialog and then call the handler.
     */
    private fun Button.prepareButton(buttonText:String, handler:() -> Unit){
        this.visibility = View.VISIBLE
        this.text = buttonText

        this.buttonPress(mContext) {
            dismiss()
            handler()
        }
    }
}
