/*
 * Runs the host's waiting dialog for a network game. It shows the local player and the opponent
 * slots, lets the host pick a magic dice number, and lets the host toggle three board rules. It
 * also hands out coin colors as devices join. onCreate trims the visible slots to the player count
 * and wires the buttons and sliders, which write straight into the shared BoardData. setDialog
 * then loads the saved rule values, themes the views and re-highlights the saved dice number, so
 * it must run after onCreate. The caller moves the status text along through waitForConnection,
 * connected and playerJoined, in that order.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogNetworkAcceptBinding
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.view.SliderButtonListener

class NetworkAcceptDialog(
    private val mContext: Context,
    private val selfPlayerName: String,
    private val totalPlayers: Int,
    private val binding: DialogNetworkAcceptBinding,
    theme: ThemeData? = null
): GameDialog(mContext, binding.root, theme) {

    /**
     * Holds the six buttons in order, so index i stands for dice number i+1; it is filled in
     * onCreate, so reading it before then throws.
     */
    private lateinit var magicBtns: List<Button>
    /**
     * Starts at 1 because the host's own seat counts as joined; playerJoined raises it before
     * picking a color.
     */
    private var totalPlayersJoined = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches can't close the dialog; the close button handler passed
        // to setDialog is the exit wired here.
        setCancelable(false)
        binding.btSelfPlayerText.text = selfPlayerName

        // Slots fill in playerJoined's order (blue, then red, then yellow), so a 2-player game
        // keeps only blue and a 3-player game drops only yellow; other counts hide nothing.
        when (totalPlayers) {
            2 -> {
                binding.btRedCoin.visibility = View.GONE
                binding.btRedPlayerText.visibility = View.GONE
                binding.btYellowCoin.visibility = View.GONE
                binding.btYellowPlayerText.visibility = View.GONE
            }
            3 -> {
                binding.btYellowCoin.visibility = View.GONE
                binding.btYellowPlayerText.visibility = View.GONE
            }
        }

        magicBtns = listOf(binding.btnMagicOne, binding.btnMagicTwo,
        binding.btnMagicThree, binding.btnMagicFour,
        binding.btnMagicFive, binding.btnMagicSix
        )
        for(i in magicBtns.indices){
            // Each loop pass captures its own i, so the third button reports 3.
            magicBtns[i].buttonPress(mContext){ magicNoButtonPressed(i+1) }
        }

        // Each slider writes its on/off state straight into a shared BoardData rule flag, and
        // setDialog feeds the stored flag back into the slider.
        binding.sliderStarCells.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.starCellsEnabled = turnedOn
            }
        })
        binding.sliderBarriers.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.areBarriersBeingAllowed = turnedOn
            }
        })
        binding.sliderEnterHouse.setSliderEventListener(object : SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.canEnterHouseWithoutCutting = turnedOn
            }
        })
    }

    fun setDialog(handler: ()->Unit){

        // Only the handler runs on close; the dialog does not dismiss itself here.
        binding.dialogCloseBtn.buttonPress(mContext){ handler() }
        binding.sliderStarCells.setSliderEnabled(BoardData.starCellsEnabled)
        binding.sliderBarriers.setSliderEnabled(BoardData.areBarriersBeingAllowed)
        binding.sliderEnterHouse.setSliderEnabled(BoardData.canEnterHouseWithoutCutting)

        if(theme != null && theme.id != 0) {
            binding.dialogCloseBtn.applyTheme(mContext,theme, "btn_close")
            // One drawable, decoded from the theme folder, is shared by all six dice buttons;
            // decodeFile yields null if the file is missing or unreadable.
            val btnBackground = BitmapDrawable(mContext.resources, BitmapFactory.decodeFile("${mContext.filesDir.absolutePath}/${theme.folderPath}/sole_btn_small.png"))
            binding.btnMagicOne.applyTheme(btnBackground)
            binding.btnMagicTwo.applyTheme(btnBackground)
            binding.btnMagicThree.applyTheme(btnBackground)
            binding.btnMagicFour.applyTheme(btnBackground)
            binding.btnMagicFive.applyTheme(btnBackground)
            binding.btnMagicSix.applyTheme(btnBackground)
            binding.txtTitleMagicNo.setTextColor(theme.popupTextColor)
            binding.txtTitleStarCells.setTextColor(theme.popupTextColor)
            binding.txtTitlesBarriers.setTextColor(theme.popupTextColor)
            binding.txtTitleEnterHouse.setTextColor(theme.popupTextColor)
            binding.btAcceptTitle.setTextColor(theme.popupTextColor)
            binding.btAcceptMessage.setTextColor(theme.popupTextColor)
            binding.btRedPlayerText.setTextColor(theme.popupTextColor)
            binding.btBluePlayerText.setTextColor(theme.popupTextColor)
            binding.btYellowPlayerText.setTextColor(theme.popupTextColor)
            binding.btSelfPlayerText.setTextColor(theme.popupTextColor)
        }
        // Restores the highlight for the stored dice number; a value outside 1 to 6 would throw
        // when indexing magicBtns.
        magicNoButtonPressed(BoardData.magicDiceNo)
    }

    fun waitForConnection(){
        // Clears the opponent names while the session is being set up; connected and playerJoined
        // fill them in later.
        binding.btAcceptTitle.text = "Setting up..."
        binding.btRedPlayerText.text = ""
        binding.btBluePlayerText.text = ""
        binding.btYellowPlayerText.text = ""
    }

    fun connected(){
        binding.btAcceptTitle.text = "Opponent Devices"
        binding.btRedPlayerText.text = "[Waiting]"
        binding.btBluePlayerText.text = "[Waiting]"
        binding.btYellowPlayerText.text = "[Waiting]"
    }

    fun playerJoined(name: String): Pair<CoinType,Boolean>{

        // Each join takes the next seat. With the host at 1, the first joiner gets 2 and Blue, the
        // second gets 3 and Red, and the third gets 4 and Yellow; anything past 4 falls back to
        // Green.
        val type = when(++totalPlayersJoined){
            2 -> {
                binding.btBluePlayerText.text = name
                CoinType.Blue
            }
            3 -> {
                binding.btRedPlayerText.text = name
                CoinType.Red
            }
            4 -> {
                binding.btYellowPlayerText.text = name
                CoinType.Yellow
            }
            else -> CoinType.Green
        }
        // The flag turns true once the count reaches totalPlayers; in a 3-player game, that is the
        // second joiner (Red).
        return Pair(type, totalPlayersJoined == totalPlayers)
    }

    private fun magicNoButtonPressed(no: Int){
        // Resets every button to white first; with no theme, nothing is highlighted and only the
        // stored number changes.
        for (button in magicBtns){
            button.setTextColor(Color.WHITE)
        }

        theme?.let {
            for(button in magicBtns){
                button.setTextColor(it.buttonTextColor)
            }
            // no counts from 1, so no=4 highlights magicBtns[3].
            magicBtns[no-1].setTextColor(it.buttonSelectTextColor)
        }
        BoardData.magicDiceNo = no
    }



}
