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
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogAvatarSelectionBinding
import com.sylanix.apps.ludoorg.databinding.DialogRegistrationAnonymousBinding
import com.sylanix.apps.ludoorg.databinding.DialogRegistrationHomeBinding
import com.sylanix.apps.ludoorg.view.AvatarsAdapter
import com.sylanix.apps.ludoorg.view.CountryNameAdapter

/**
 * New player: the flipper's home page offers the Facebook login button and the anonymous login,
 * which flips to the disclaimer page (accept / decline) and then to the anonymous page (name,
 * country, avatar). The Facebook login itself runs in the activity (LoginManager); it fills this
 * dialog through fbProfileIsSet and setPlayerFBDetails.
 */
class RegistrationDialog(private val mContext: Activity, private val totalAvatars: Int, private val binding: DialogRegistrationHomeBinding, theme: ThemeData? = null)
    : GameDialog(mContext, binding.root, theme) {

    private val anonymous: DialogRegistrationAnonymousBinding = binding.containerAnonymousLoginScreen
    private var avatarId = 0
    private var country = 0
    /**
     * A Facebook profile picture counts as a chosen avatar.
     */
    private var hasFBProfileSet = false
    private lateinit var displayAvatarOptions: DisplayImageOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)

        displayAvatarOptions = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_pad)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(RoundedBitmapDisplayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        32.5f, mContext.resources.displayMetrics).toInt()))
                .build()

        binding.viewFlipper.displayedChild = 0

        // Tapping the profile image opens the avatar picker; grid position i is avatar i + 1.
        val avatarSelection = DialogAvatarSelectionBinding.inflate(layoutInflater)
        val alertDialog = AlertDialog.Builder(mContext)
                .setView(avatarSelection.root)
                .create()
        anonymous.profileImg.setOnClickListener {
            avatarSelection.gridAvatars.adapter = AvatarsAdapter(mContext, (mContext.application as LudoApplication).totalAvatarsCount)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            avatarSelection.gridAvatars.setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
                avatarId = i + 1
                imageLoader.displayImage(mContext.getString(R.string.server_url) + "ludo/avatars/${avatarId}.png", anonymous.profileImg, displayAvatarOptions)
                (mContext.application as LudoApplication).setDOAvatarType(false)
                alertDialog.dismiss()
            }
            alertDialog.show()
        }

        anonymous.countryEditText.run {
            setAdapter(CountryNameAdapter(mContext, context.resources.getStringArray(R.array.country_arrays).toMutableList(), R.layout.item_country_name))
            // The adapter's item id is the 1-based country id.
            setOnItemClickListener { _, _, _, id ->
                country = id.toInt()
            }
        }

        if (theme != null && theme.id != 0) {
            binding.closeBtn.applyTheme(mContext, theme, "btn_close")
            binding.anonymousLoginBtn.applyTheme(mContext, theme, "sole_btn_length_s")
            anonymous.registerBtn.applyTheme(mContext, theme, "sole_btn_length_s")
            binding.txtGeneralDialogTitle.setTextColor(theme.popupTextColor)
            binding.txtGeneralDialogMessage.setTextColor(theme.popupTextColor)
            binding.txtGeneralDialogSub.setTextColor(theme.popupTextColor)
            anonymous.playerNameEditText.setTextColor(theme.popupTextColor)
            anonymous.countryEditText.setTextColor(theme.popupTextColor)
        }
    }

    private fun DialogRegistrationAnonymousBinding.setValidation(message: String): TextView {
        validationTxt.visibility = View.VISIBLE
        validationTxt.text = message
        return validationTxt
    }

    /**
     * The handler gets (name, avatar id, country id); closing from the home screen reports a null
     * name. A valid submission does not dismiss the dialog: the caller does once the player is
     * saved.
     */
    fun setDialog(handler: (pName: String?, avatarID: Int, country: Int) -> Unit) {
        // Close on the anonymous screen only flips back to the home screen.
        binding.closeBtn.buttonPress(mContext) {
            if (binding.viewFlipper.displayedChild == 0) {
                dismiss()
                handler(null, 0, 0)
            } else binding.viewFlipper.displayedChild = 0
        }
        binding.anonymousLoginBtn.buttonPress(mContext) { showPage(binding.anonymousContainer) }
        binding.acceptBtn.setOnClickListener { showPlayerAnonymousLogin() }
        binding.declineBtn.setOnClickListener { binding.viewFlipper.displayedChild = 0 }
        anonymous.registerBtn.setOnClickListener {
            anonymous.validationTxt.visibility = View.INVISIBLE
            val pName = anonymous.playerNameEditText.text.toString()
            if (pName.isBlank()) {
                anonymous.setValidation("Kindly provide name to create a new player.")
                return@setOnClickListener
            }
            if (pName.length < 6) {
                anonymous.setValidation("Kindly make sure that the given player name should have minimum 6 characters length.")
                return@setOnClickListener
            }
            if (avatarId <= 0 && !hasFBProfileSet) {
                anonymous.setValidation("Choose a profile image to proceed registration.")
                return@setOnClickListener
            }
            if (country <= 0 || anonymous.countryEditText.text.toString().isBlank()) {
                anonymous.setValidation("Choose a country to proceed registration.")
                return@setOnClickListener
            }
            // Spaces are stripped and a random 10..99 suffix added, e.g. "AnnLee42".
            handler(pName.replace(" ", "") + (10..99).random(), avatarId, country)
        }
    }

    fun fbProfileIsSet() {
        hasFBProfileSet = true
    }

    fun showPlayerAnonymousLogin() {
        anonymous.validationTxt.visibility = View.INVISIBLE
        showPage(anonymous.root)
    }

    private fun showPage(page: View) {
        binding.viewFlipper.displayedChild = binding.viewFlipper.indexOfChild(page)
    }

    /**
     * The Facebook picture stands for the avatar; the name can still be edited before submitting.
     */
    fun setPlayerFBDetails(profileImageURL: String, name: String) {
        hasFBProfileSet = true
        imageLoader.displayImage(profileImageURL, anonymous.profileImg, displayAvatarOptions)
        anonymous.playerNameEditText.setText(name)
    }
}
