/*
 * Shows per-colour dice statistics: setDialog wires Close, copies four count arrays from
 * PartStatsData.diceCounts into four rows of six text views, then, for a theme with a nonzero id,
 * recolours every label and cell. The array at index 0 goes to the G views, 1 to R, 2 to B and 3
 * to Y, so the order of diceCounts and of these calls must match. Counts are read only when
 * setDialog runs, so values that change while the dialog is open appear only after setDialog is
 * called again.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.widget.TextView
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.PartStatsData
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogStatsBinding

class StatsDialog(
    private val mContext: Context,
    private val binding: DialogStatsBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme){




    fun setDialog(){


        binding.closeBtn.buttonPress(mContext){
            dismiss()
        }


        // Each list is ordered by face, so position i of the array lands in the dice(i+1) view;
        // for example [3,1,0,2,5,4] shows 3 in dice1CountG and 4 in dice6CountG.
        updateFields(PartStatsData.diceCounts[0],
        listOf(binding.dice1CountG,
        binding.dice2CountG,
        binding.dice3CountG,
        binding.dice4CountG,
        binding.dice5CountG,
        binding.dice6CountG))

        updateFields(PartStatsData.diceCounts[1],listOf(binding.dice1CountR,
            binding.dice2CountR,
            binding.dice3CountR,
            binding.dice4CountR,
            binding.dice5CountR,
            binding.dice6CountR))

        updateFields(PartStatsData.diceCounts[2],listOf(binding.dice1CountB,
            binding.dice2CountB,
            binding.dice3CountB,
            binding.dice4CountB,
            binding.dice5CountB,
            binding.dice6CountB))

        updateFields(PartStatsData.diceCounts[3],listOf(binding.dice1CountY,
            binding.dice2CountY,
            binding.dice3CountY,
            binding.dice4CountY,
            binding.dice5CountY,
            binding.dice6CountY))


        // Copied to a local val so the null check can smart-cast the theme property inherited from
        // GameDialog.
        val theme = theme
        if(theme != null && theme.id != 0){

            binding.closeBtn.applyTheme(mContext, theme,"btn_close")

            binding.txtStatsDialogTitle.setTextColor(theme.popupTextColor)

            binding.txtDiceLabel.setTextColor(theme.popupTextColor)
            binding.txtGreenLabel.setTextColor(theme.popupTextColor)
            binding.txtRedLabel.setTextColor(theme.popupTextColor)
            binding.txtBlueLabel.setTextColor(theme.popupTextColor)
            binding.txtYellowLabel.setTextColor(theme.popupTextColor)

            binding.txtGreenLabel.setTextColor(theme.popupTextColor)
            binding.txtRedLabel.setTextColor(theme.popupTextColor)
            binding.txtBlueLabel.setTextColor(theme.popupTextColor)
            binding.txtYellowLabel.setTextColor(theme.popupTextColor)


            // All 24 count cells take the popup text colour, face by face across the four colours.
            binding.dice1CountG.setTextColor(theme.popupTextColor)
            binding.dice1CountR.setTextColor(theme.popupTextColor)
            binding.dice1CountB.setTextColor(theme.popupTextColor)
            binding.dice1CountY.setTextColor(theme.popupTextColor)

            binding.dice2CountG.setTextColor(theme.popupTextColor)
            binding.dice2CountR.setTextColor(theme.popupTextColor)
            binding.dice2CountB.setTextColor(theme.popupTextColor)
            binding.dice2CountY.setTextColor(theme.popupTextColor)

            binding.dice3CountG.setTextColor(theme.popupTextColor)
            binding.dice3CountR.setTextColor(theme.popupTextColor)
            binding.dice3CountB.setTextColor(theme.popupTextColor)
            binding.dice3CountY.setTextColor(theme.popupTextColor)

            binding.dice4CountG.setTextColor(theme.popupTextColor)
            binding.dice4CountR.setTextColor(theme.popupTextColor)
            binding.dice4CountB.setTextColor(theme.popupTextColor)
            binding.dice4CountY.setTextColor(theme.popupTextColor)

            binding.dice5CountG.setTextColor(theme.popupTextColor)
            binding.dice5CountR.setTextColor(theme.popupTextColor)
            binding.dice5CountB.setTextColor(theme.popupTextColor)
            binding.dice5CountY.setTextColor(theme.popupTextColor)

            binding.dice6CountG.setTextColor(theme.popupTextColor)
            binding.dice6CountR.setTextColor(theme.popupTextColor)
            binding.dice6CountB.setTextColor(theme.popupTextColor)
            binding.dice6CountY.setTextColor(theme.popupTextColor)
        }
    }


    /**
     * Walks the array with a separate index into the view list: an array longer than the list
     * throws IndexOutOfBoundsException, and a shorter one leaves the remaining views with their
     * previous text.
     */
    private fun updateFields(integers: Array<Int>, list: List<TextView>){

        var i=0

        for (value in integers){

            list[i].text = value.toString()

            i++
        }
    }
}
