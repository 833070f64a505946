/*
 * Shows an edit-player popup prefilled from DOPlayer, where the user changes name, avatar and
 * country and the result goes to a handler the caller supplies. onCreate builds the views: it
 * loads the current avatar, opens a grid picker in a separate AlertDialog when the profile image
 * is tapped, and gives the country field a suggestion adapter. The picker and the country list
 * update avatarId and country. setDialog wires the close and register buttons and reads those
 * values once register passes validation.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.sylanix.apps.ludoorg.LudoApplication
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogEditPlayerBinding
import com.sylanix.apps.ludoorg.databinding.DialogAvatarSelectionBinding
import com.sylanix.apps.ludoorg.view.AvatarsAdapter
import com.sylanix.apps.ludoorg.view.CountryNameAdapter

class EditPlayerDialog(private val mContext: Activity, private val totalAvatars:Int, private val binding: DialogEditPlayerBinding, theme:ThemeData? = null)
    : GameDialog(mContext,binding.root,theme) {

    /**
     * These are working copies seeded from DOPlayer when the dialog is constructed. playerName is
     * overwritten on a valid register press.
     */
    private var playerName:String = DOPlayer.playerName
    private var avatarId:Int = DOPlayer.profileID
    private var country:Int = DOPlayer.countryID
    private lateinit var displayAvatarOptions:DisplayImageOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps don't close the dialog, so the close button is how the
        // user leaves without registering.
        setCancelable(false)

        // Avatars are drawn with a 32.5 dp corner radius converted to whole pixels, for example 65
        // px at density 2.0. avatar_pad is shown while an image loads.
        displayAvatarOptions = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_pad)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(RoundedBitmapDisplayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,
                        32.5f, mContext.resources.displayMetrics).toInt()))
                .build()



        imageLoader.displayImage(DOPlayer.getAvatarImageURI(true), binding.profileImg, displayAvatarOptions)

        val profileImg = binding.profileImg
        // This local binding is for the picker layout and shadows the dialog's own binding. That
        // is why the dialog's views below are reached through this.binding.
        val binding = DialogAvatarSelectionBinding.inflate(layoutInflater)

        val alertDialog =  AlertDialog.Builder(mContext)
                .setView(binding.root)
                .create()

        // Tapping the profile image opens the avatar picker
        this.binding.profileImg.setOnClickListener {
            binding.gridAvatars.adapter = AvatarsAdapter(mContext,totalAvatars)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            binding.gridAvatars.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->

                avatarId = i + 1
                // Grid positions start at 0 but avatar ids start at 1, so tapping the first cell
                // sets avatarId to 1 and loads ludo/avatars/1.png from server_url.
                imageLoader.displayImage(mContext.getString(R.string.server_url) + "ludo/avatars/${avatarId}.png", profileImg, displayAvatarOptions)
                (mContext.application as LudoApplication).setDOAvatarType(false)
                alertDialog.dismiss()
            }

            alertDialog.show()
        }

        this.binding.playerNameEditText.setText(DOPlayer.playerName)

        // The country name is read at index countryID - 1, so an id of 0 or less is clamped to 1
        // to keep that index in range.
        if(DOPlayer.countryID<=0){
            DOPlayer.countryID=1
        }
        this.binding.countryEditText.setText(context.resources.getStringArray(R.array.country_arrays)[DOPlayer.countryID-1])



        this.binding.countryEditText.run {
            setAdapter(CountryNameAdapter(mContext, context.resources.getStringArray(R.array.country_arrays).toMutableList(), R.layout.item_country_name))
            // country keeps its DOPlayer value unless the user picks an item, in which case it
            // takes that item's adapter id.
            setOnItemClickListener { _, _, _, id ->
                country = id.toInt()
            }
        }

        if(theme != null && theme.id!=0){
            this.binding.closeBtn.applyTheme(mContext,theme,"btn_close")
            this.binding.registerBtn.applyTheme(mContext,theme,"sole_btn_length_s")
            this.binding.txtGeneralDialogTitle.setTextColor(theme.popupTextColor)
            this.binding.playerNameEditText.setTextColor(theme.popupTextColor)
            this.binding.countryEditText.setTextColor(theme.popupTextColor)
        }

    }

    private fun DialogEditPlayerBinding.setValidation(message: String): TextView {

        validationTxt.visibility = View.VISIBLE
        validationTxt.text = message
        return validationTxt
    }

    /**
     * handler gets (null, 0, 0) when the user closes the dialog. It gets the adjusted name,
     * avatarId and country when register passes every check.
     */
    fun setDialog(handler:(pName:String?, avatarID:Int, country:Int) -> Unit){

        binding.closeBtn.buttonPress(mContext){
            dismiss()
            handler(null, 0, 0)
        }
        binding.registerBtn.setOnClickListener {
            binding.validationTxt.visibility = View.INVISIBLE
            val pName = binding.playerNameEditText.text.toString()
            if (pName.isBlank()) {
                binding.setValidation("Kindly provide name to create a new player.")
                return@setOnClickListener
            }

            if (pName.length < 6) {
                binding.setValidation("Kindly make sure that the given player name should have minimum 6 characters length.")
                return@setOnClickListener
            }
            // Length is checked before spaces are removed, then a random suffix from 10 to 99 is
            // appended. For example, "Ann Lee" (7 characters) passes and becomes something like
            // "AnnLee47".
            playerName = pName.replace(" ", "") + (10..99).random()
            // This only checks that the country field has text, so a name typed without picking
            // from the list keeps the previous country id.
            if (binding.countryEditText.text.toString().isNotBlank()) {
                handler(playerName,avatarId, country)
            } else {
                binding.setValidation("Choose a country to proceed registration.")
            }
        }
    }

}
