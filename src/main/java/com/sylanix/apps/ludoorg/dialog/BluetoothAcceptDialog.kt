/*
 * Shows the host side of a Bluetooth game lobby. It displays the local player's name, hides the
 * coin slots beyond the chosen player count, and lets the host pick a magic dice number and three
 * rule toggles. Each choice is written straight into the shared BoardData object. onCreate must
 * run before setDialog: setDialog calls magicNoButtonPressed, which indexes the magicBtns list
 * that onCreate fills, and then copies the current BoardData values back into the buttons and
 * sliders. Each playerJoined call fills the next name slot and returns that joiner's coin colour
 * and whether the lobby is now full.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.game.data.BoardData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.view.SliderButton
import com.sylanix.apps.ludoorg.view.SliderButtonListener

class BluetoothAcceptDialog constructor(
    private val mContext: Context,
    private val selfPlayerName: String,
    private val totalPlayers: Int,
    theme: ThemeData? = null
) : GameDialog(mContext, View.inflate(mContext, R.layout.dialog_bluetooth_accept, null), theme) {

    private lateinit var magicBtns: List<Button>
    /**
     * Starts at 1 because the host holds the first slot, and playerJoined increments before
     * choosing a colour, so the first joiner counts as 2 and gets Blue.
     */
    private var totalPlayersJoined = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        findViewById<TextView>(R.id.btSelfPlayerText).text = selfPlayerName
        // A count of 2 hides Red and Yellow, and 3 hides only Yellow; any other count, such as 4,
        // leaves every slot visible.
        when (totalPlayers) {
            2 -> {
                findViewById<ImageView>(R.id.btRedCoin).visibility = View.GONE
                findViewById<TextView>(R.id.btRedPlayerText).visibility = View.GONE
                findViewById<ImageView>(R.id.btYellowCoin).visibility = View.GONE
                findViewById<TextView>(R.id.btYellowPlayerText).visibility = View.GONE
            }
            3 -> {
                findViewById<ImageView>(R.id.btYellowCoin).visibility = View.GONE
                findViewById<TextView>(R.id.btYellowPlayerText).visibility = View.GONE
            }
        }
        magicBtns = listOf(
            findViewById(R.id.btnMagicOne),
            findViewById(R.id.btnMagicTwo),
            findViewById(R.id.btnMagicThree),
            findViewById(R.id.btnMagicFour),
            findViewById(R.id.btnMagicFive),
            findViewById(R.id.btnMagicSix)
        )
        // Index 0 maps to dice number 1, so the list order must follow the one-to-six buttons.
        magicBtns.forEachIndexed { index, btn ->
            btn.buttonPress(mContext) {
                magicNoButtonPressed(index + 1)
            }
        }
        findViewById<SliderButton>(R.id.sliderStarCells).setSliderEventListener(object :
            SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                // These handlers change BoardData at once, so there is no cancel step that
                // restores earlier rule values.
                BoardData.starCellsEnabled = turnedOn
            }
        })
        findViewById<SliderButton>(R.id.sliderBarriers).setSliderEventListener(object :
            SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.areBarriersBeingAllowed = turnedOn
            }
        })
        findViewById<SliderButton>(R.id.sliderEnterHouse).setSliderEventListener(object :
            SliderButtonListener {
            override fun buttonClicked(view: View, turnedOn: Boolean, viewIndex: Int) {
                BoardData.canEnterHouseWithoutCutting = turnedOn
            }
        })
    }

    fun setDialog(handler: () -> Unit) {
        findViewById<ImageView>(R.id.dialogCloseBtn).buttonPress(mContext) {
            handler.invoke()
        }
        // Expects BoardData.magicDiceNo to be in 1..6, because magicNoButtonPressed reads
        // magicBtns at no - 1.
        magicNoButtonPressed(BoardData.magicDiceNo)
        findViewById<SliderButton>(R.id.sliderStarCells).setSliderEnabled(BoardData.starCellsEnabled)
        findViewById<SliderButton>(R.id.sliderBarriers).setSliderEnabled(BoardData.areBarriersBeingAllowed)
        findViewById<SliderButton>(R.id.sliderEnterHouse).setSliderEnabled(BoardData.canEnterHouseWithoutCutting)
        theme?.let { themeData ->
            if (themeData.id != 0) {
                findViewById<ImageView>(R.id.dialogCloseBtn).applyTheme(mContext, themeData, "btn_close")
                // One decoded drawable is shared by all six magic buttons.
                val drawable = BitmapDrawable(
                    mContext.resources,
                    BitmapFactory.decodeFile("${mContext.filesDir.absolutePath}/${themeData.folderPath}/sole_btn_small.png")
                )
                findViewById<Button>(R.id.btnMagicOne).applyTheme(drawable)
                findViewById<Button>(R.id.btnMagicTwo).applyTheme(drawable)
                findViewById<Button>(R.id.btnMagicThree).applyTheme(drawable)
                findViewById<Button>(R.id.btnMagicFour).applyTheme(drawable)
                findViewById<Button>(R.id.btnMagicFive).applyTheme(drawable)
                findViewById<Button>(R.id.btnMagicSix).applyTheme(drawable)
                findViewById<TextView>(R.id.txtTitleMagicNo).setTextColor(themeData.popupTextColor)
                findViewById<TextView>(R.id.txtTitleStarCells).setTextColor(themeData.popupTextColor)
                findViewById<TextView>(R.id.txtTitlesBarriers).setTextColor(themeData.popupTextColor)
                findViewById<TextView>(R.id.txtTitleEnterHouse).setTextColor(themeData.popupTextColor)
            }
        }
    }

    /**
     * Example: with totalPlayers 3, the first call returns (Blue, false) and the second returns
     * (Red, true). After Yellow, later calls return Green without filling a slot. The flag checks
     * equality, so it is false again once the count passes totalPlayers.
     */
    fun playerJoined(name: String): Pair<CoinType, Boolean> {
        totalPlayersJoined++
        val coinType = when (totalPlayersJoined) {
            2 -> {
                findViewById<TextView>(R.id.btBluePlayerText).text = name
                CoinType.Blue
            }
            3 -> {
                findViewById<TextView>(R.id.btRedPlayerText).text = name
                CoinType.Red
            }
            4 -> {
                findViewById<TextView>(R.id.btYellowPlayerText).text = name
                CoinType.Yellow
            }
            else -> CoinType.Green
        }
        return Pair(coinType, totalPlayersJoined == totalPlayers)
    }

    /**
     * Sets all six buttons back to white and then colours only the chosen one, so exactly one
     * highlight remains. Storing the number lets setDialog restore it later.
     */
    private fun magicNoButtonPressed(no: Int) {
        magicBtns.forEach { btn ->
            btn.setTextColor(Color.WHITE)
        }
        magicBtns[no - 1].setTextColor(mContext.resources.getColor(R.color.colorAccent))
        BoardData.magicDiceNo = no
    }
}
