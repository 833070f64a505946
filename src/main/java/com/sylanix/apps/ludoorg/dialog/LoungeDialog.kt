/*
 * Shows a lobby dialog with up to four player slots while a match fills. Each slot has a name, a
 * status text, an avatar, a flag and a blinking status icon. onCreate collects each slot's views
 * into parallel lists indexed 0 to 3 and builds the image-loading options. The playerJoined
 * overloads and playerDropped index into those lists, so they must run after onCreate. setDialog
 * and the smaller button helpers wire the close, share and two action buttons, while display,
 * starting and setCounter only change text. Slot 0 is the local player and is labelled "You" by
 * both playerJoined and playerDropped.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogLoungeBinding
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.getAvatarURL
import com.sylanix.apps.ludoorg.getFlagURL
import com.sylanix.apps.ludoorg.startBlinkAnimation
import com.sylanix.apps.ludoorg.stopBlinkAnimation

class LoungeDialog(private val context: Activity,
                    private val isFourPlayersMatch: Boolean,
                    private val binding: DialogLoungeBinding,
                    theme: ThemeData? = null)
    : GameDialog(context, binding.root, theme){

    /**
     * These five lists are parallel: position i in each holds the view for player slot i. They
     * stay empty until onCreate fills them in slot order 1 to 4, so indexing them earlier throws.
     */
    private val nameTextViews: MutableList<TextView> = mutableListOf()
    private val statusTextViews: MutableList<TextView> = mutableListOf()
    private val avatarImages: MutableList<ImageView> = mutableListOf()
    private val flagImages: MutableList<ImageView> = mutableListOf()
    private val statusImages: MutableList<ImageView> = mutableListOf()
    /**
     * Both options are assigned in onCreate; touching them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var circleImageOption: DisplayImageOptions
    private lateinit var regularImageOption: DisplayImageOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot dismiss the dialog, so closing goes through the
        // close button's handler.
        setCancelable(false)

        nameTextViews.add(binding.player1NameTxt)
        nameTextViews.add(binding.player2NameTxt)
        nameTextViews.add(binding.player3NameTxt)
        nameTextViews.add(binding.player4NameTxt)

        statusTextViews.add(binding.player1StatusTxt)
        statusTextViews.add(binding.player2StatusTxt)
        statusTextViews.add(binding.player3StatusTxt)
        statusTextViews.add(binding.player4StatusTxt)

        avatarImages.add(binding.player1ProfileImg)
        avatarImages.add(binding.player2ProfileImg)
        avatarImages.add(binding.player3ProfileImg)
        avatarImages.add(binding.player4ProfileImg)

        flagImages.add(binding.player1FlagImg)
        flagImages.add(binding.player2FlagImg)
        flagImages.add(binding.player3FlagImg)
        flagImages.add(binding.player4FlagImg)

        statusImages.add(binding.player1StatusImg)
        statusImages.add(binding.player2StatusImg)
        statusImages.add(binding.player3StatusImg)
        statusImages.add(binding.player4StatusImg)

        /// Images
        val bigAsBuilder = DisplayImageOptions.Builder()
        bigAsBuilder.showImageOnFail(R.drawable.player)
        bigAsBuilder.showImageOnLoading(R.drawable.player)
        bigAsBuilder.cacheInMemory(true)
        bigAsBuilder.cacheOnDisk(true)
        // The corner radius is half of 65dp, converted to pixels and truncated; at density 3.0,
        // 32.5dp becomes 97.5, which truncates to 97 px.
        val halfPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0f / 2, context.resources.displayMetrics).toInt()
        bigAsBuilder.displayer(RoundedBitmapDisplayer(halfPixels))
        circleImageOption = bigAsBuilder.build()

        // The flag options use the flag drawable both while loading and on failure, and they are
        // cached but not rounded.
        val largeAsBuilder = DisplayImageOptions.Builder()
        largeAsBuilder.showImageOnFail(R.drawable.flag)
        largeAsBuilder.showImageOnLoading(R.drawable.flag)
        largeAsBuilder.cacheInMemory(true)
        largeAsBuilder.cacheOnDisk(true)
        regularImageOption = largeAsBuilder.build()

        // INVISIBLE keeps the layout space of slots 3 and 4. Their views are still in the lists,
        // so dropAllOpponents keeps updating them.
        if (!isFourPlayersMatch){
            binding.loungePlayer3.visibility = View.INVISIBLE
            binding.loungePlayer4.visibility = View.INVISIBLE
        }

        // A blinking icon marks a slot as still waiting; slots 3 and 4 blink only in a four-player
        // match.
        binding.player1StatusImg.startBlinkAnimation()
        binding.player2StatusImg.startBlinkAnimation()
        if (isFourPlayersMatch){
            binding.player3StatusImg.startBlinkAnimation()
            binding.player4StatusImg.startBlinkAnimation()
        }

    }

    /**
     * The close handler is always wired. The share button and the two action buttons are made
     * visible and wired only when their argument is non-null, and each action button's label comes
     * from the pair's first value.
     */
    fun setDialog(closeHandler: () -> Unit,
                  shareHandler: (() -> Unit)? = null,
                  btn1: Pair<String, () -> Unit>? = null,
                  btn2: Pair<String, () -> Unit>? = null){
        binding.closeBtn.buttonPress(context){
            closeHandler()
        }
        shareHandler?.let {
            binding.btnShare.visibility = View.VISIBLE
            binding.btnShare.buttonPress(context){
                shareHandler()
            }
        }
        btn1?.let {
            binding.loungeBtnOne.visibility = View.VISIBLE
            binding.loungeBtnOne.text = it.first
            binding.loungeBtnOne.buttonPress(context){
                it.second()
            }
        }
        btn2?.let {
            binding.loungeBtnTwo.visibility = View.VISIBLE
            binding.loungeBtnTwo.text = it.first
            binding.loungeBtnTwo.buttonPress(context){
                it.second()
            }
        }
        // A theme with id 0 skips all recoloring and keeps the layout's own colors. Otherwise,
        // names and status texts in all four slots are recolored whatever the match size.
        theme?.run {
            if (this.id == 0)
                return@run
            binding.closeBtn.applyTheme(context, this, "btn_close")
            binding.btnShare.applyTheme(context, this, "btn_share")
            binding.loungeBtnOne.applyTheme(context, this, "sole_btn_length_s")
            binding.loungeBtnTwo.applyTheme(context, this, "sole_btn_length_s")
            binding.loungeMessageTxt.setTextColor(theme.popupTextColor)
            binding.loungeTitleTxt.setTextColor(theme.popupTextColor)
            binding.player1NameTxt.setTextColor(theme.popupTextColor)
            binding.player2NameTxt.setTextColor(theme.popupTextColor)
            binding.player3NameTxt.setTextColor(theme.popupTextColor)
            binding.player4NameTxt.setTextColor(theme.popupTextColor)
            binding.player1StatusTxt.setTextColor(theme.activitySubTextColor)
            binding.player2StatusTxt.setTextColor(theme.activitySubTextColor)
            binding.player3StatusTxt.setTextColor(theme.activitySubTextColor)
            binding.player4StatusTxt.setTextColor(theme.activitySubTextColor)
        }
    }

    fun setShareButton(handler: () -> Unit){
        binding.btnShare.visibility = View.VISIBLE
        binding.btnShare.buttonPress(context){
            handler()
        }
    }

    /**
     * Index 0 selects the first button, and any other value selects the second; hideButton and
     * disableButton use the same choice.
     */
    fun setButton(index: Int, btn: Pair<String, () -> Unit>){
        val button = if (index == 0) binding.loungeBtnOne else binding.loungeBtnTwo
        button.visibility = View.VISIBLE
        button.text = btn.first
        button.buttonPress(context){
            btn.second()
        }
    }

    /**
     * This only disables and relabels the button. Nothing in this class sets isEnabled back to
     * true, so a later setButton call shows the new text on a still-disabled button.
     */
    fun disableButton(index: Int, text: String){
        val button = if (index == 0) binding.loungeBtnOne else binding.loungeBtnTwo
        button.isEnabled = false
        button.text = text
    }

    fun hideButton(index: Int){
        val button = if (index == 0) binding.loungeBtnOne else binding.loungeBtnTwo
        button.visibility = View.GONE
    }

    fun display(title: String, message: String){
        setTitle(title)
        setMessage(message)
    }

    fun starting(){
        setTitle("Starting!..")
        setMessage("Please wait as we start the match.")
    }

    fun setMessage(message: String){
        binding.loungeMessageTxt.text = message
    }

    fun setTitle(title: String){
        binding.loungeTitleTxt.text = title
    }

    /**
     * The integer is shown as plain text; for example, 5 becomes "5".
     */
    fun setCounter(count: Int){
        binding.loungeCounterText.text = count.toString()
    }
    
    /**
     * This overload builds the URLs from PlayerData through getAvatarURL and getFlagURL, and it
     * formats the status as, for example, "wins: 12".
     */
    fun playerJoined(playerIndex: Int, player: PlayerData){
        player.run {
            playerJoined(playerIndex, name, getAvatarURL(this),
                getFlagURL(this), "wins: $totalWins")
        }
    }

    /**
     * This overload takes the URLs straight from the LoungePlayer.
     */
    fun playerJoined(playerIndex: Int, player: LoungePlayer){
        playerJoined(playerIndex, player.name, player.avatarURL,
            player.flagURL, "wins: ${player.totalWins}")
    }

    fun playerJoined(playerIndex: Int, playerName: String, profileURL: String,
                     flagImageURL: String, totalWins: String){
        // Indices of 4 or more are ignored, so extra joins beyond four slots change nothing.
        if (playerIndex >= 4)
            return

        // The passed name is ignored for slot 0, which always reads "You".
        nameTextViews[playerIndex].text = if (playerIndex == 0) "You" else playerName
        statusTextViews[playerIndex].text = totalWins
        // Stopping the blink and swapping in the online icon marks the slot as filled;
        // playerDropped reverses both steps.
        statusImages[playerIndex].stopBlinkAnimation()
        statusImages[playerIndex].setImageResource(R.drawable.online)

        // The avatar is made visible because playerDropped hides it.
        avatarImages[playerIndex].visibility = View.VISIBLE
        imageLoader.displayImage(profileURL, avatarImages[playerIndex], circleImageOption)
        imageLoader.displayImage(flagImageURL, flagImages[playerIndex], regularImageOption)
    }

    /**
     * Slot 0 is reset only when includingSelf is true. Slots 2 and 3 are reset even in a
     * two-player match, where their views are invisible.
     */
    fun dropAllOpponents(includingSelf: Boolean = false){
        if (includingSelf)
            playerDropped(0)
        playerDropped(1)
        playerDropped(2)
        playerDropped(3)
    }

    /**
     * Unlike playerJoined, there is no index check here, so an index outside 0 to 3 throws
     * IndexOutOfBoundsException from the lists.
     */
    fun playerDropped(playerIndex: Int){
        nameTextViews[playerIndex].text = if (playerIndex == 0) "You" else "Opponent"
        // Slot 0 reads "Joining" and the other slots read "[Waiting]", matching the blinking
        // waiting icon set next.
        statusTextViews[playerIndex].text = if (playerIndex == 0) "Joining" else "[Waiting]"
        statusImages[playerIndex].setImageResource(R.drawable.icon_online_blink)
        statusImages[playerIndex].startBlinkAnimation()

        avatarImages[playerIndex].visibility = View.INVISIBLE
        imageLoader.displayImage("", avatarImages[playerIndex], circleImageOption)
        imageLoader.displayImage("", flagImages[playerIndex], regularImageOption)
    }
}
