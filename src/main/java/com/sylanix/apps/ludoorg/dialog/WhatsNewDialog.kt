/*
 * Pages through four fixed messages. setDialog keeps the current page in a local pageIndex that
 * both the Prev and Next click lambdas capture and change, so each click updates that shared
 * index, the button visibility and labels, and the "n of 4" text, then calls pageChanged to swap
 * the title and message. Stepping Next past the last page dismisses the dialog instead.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogWhatsNewBinding

class WhatsNewDialog(
    private val mContext: Context,
    internal val binding: DialogWhatsNewBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme){

    fun setDialog(){

        binding.dialogCloseBtn.buttonPress(mContext){
            dismiss()
        }

        // setDialog changes no page text by itself; the title and message change only when a click
        // calls pageChanged.
        var pageIndex = 0

        binding.dialogOptionPrevBtn.buttonPress(mContext){

            pageIndex--

            if(pageIndex<0){
                // Clamping keeps a click on page 0 from going negative, so it just redraws page 0.
                pageIndex = 0
            }

            if(pageIndex==0){
                binding.dialogOptionPrevBtn.visibility = View.INVISIBLE
            }

            // going back always leaves at least one page ahead
            binding.dialogOptionNextBtn.text = "NEXT"

            binding.dialogPositionTxt.text = "${pageIndex + 1} of 4"

            pageChanged(pageIndex)

        }


        binding.dialogOptionNextBtn.buttonPress(mContext){

            // Only pages 0 to 3 exist; on page 3 the Next label reads CLOSE, and clicking it makes
            // pageIndex 4 and dismisses without touching the text.
            pageIndex++

            if(pageIndex>3){
                dismiss()
            }else {

                // Any page reached by Next is at least 1, so Prev is made visible again.
                if (pageIndex > 0) {
                    binding.dialogOptionPrevBtn.visibility = View.VISIBLE
                }

                binding.dialogOptionNextBtn.text = if (pageIndex == 3) "CLOSE" else "NEXT"

                binding.dialogPositionTxt.text = "${pageIndex + 1} of 4"

                pageChanged(pageIndex)

            }
        }


        theme?.let {

            if(it.id != 0) {

                binding.dialogCloseBtn.applyTheme(context, it,"btn_close")
                binding.dialogOptionPrevBtn.applyTheme(context, it,"sole_btn_length_s")
                binding.dialogOptionNextBtn.applyTheme(context, it,"sole_btn_length_s")

                binding.dialogTitle.setTextColor(it.popupTextColor)
                binding.dialogMessage.setTextColor(it.popupTextColor)
                binding.dialogPositionTxt.setTextColor(it.popupTextColor)
            }
        }
    }


    /**
     * Index 0 to 3 picks one fixed title and message; any other index leaves the current text as
     * it is.
     */
    internal fun pageChanged(index: Int) {

        when(index){
            0->{
                binding.dialogTitle.text = "Whats New!.."
                binding.dialogMessage.text = "Dear friends, Google has decided to shut down the Google Play Game Services (GPGS) from Mar 31st, 2020. Hence, GPGS has been removed in the current version."
            }
            1->{
                binding.dialogTitle.text = "Private Matches!.."
                binding.dialogMessage.text = "But no worries, you can still play with your friends and family using our private matches. Create a private room, share the room no with your opponents and continue your awesome matches."
            }
            2->{
                binding.dialogTitle.text = "Public Matches!.."
                binding.dialogMessage.text = "You can also play with anonymous players in public matches. Just go to public room and play with numerous players from all over the world. Who knows, you can make awesome friends there too."
            }
            3->{
                binding.dialogTitle.text = "Thank You!.."
                binding.dialogMessage.text = "As always, please continue to support me. See you very soon with more awesome features."
            }
        }

    }


}
