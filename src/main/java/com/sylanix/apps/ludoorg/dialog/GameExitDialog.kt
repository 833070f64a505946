/*
 * Shows an exit confirmation that also promotes up to four apps, and reports the user's choice
 * through one callback. The constructor only gets image loading ready: it initialises the image
 * loader if needed and builds the shared display options. setDialog then connects the close, OK
 * and cancel buttons, fills each promo slot through prepareApp, and recolours the texts and
 * buttons when a non-default theme is given. The callback carries (false, null) for close or
 * cancel, (true, null) for OK, and (null, appId) for a promo tap.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.AdsData
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogExitBinding

class GameExitDialog(
    private val mContext: Context, private val binding: DialogExitBinding, theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {
    /**
     * Built once in init and shared by all four slots: the launcher icon shows while loading, on
     * failure and for an empty URI, and images are cached in memory and on disk.
     */
    private lateinit var imageOptions: DisplayImageOptions

    init {
        // The loader must be initialised before displayImage is called, so init runs only when
        // that has not happened yet.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
        }
        imageOptions = DisplayImageOptions.Builder().showImageOnFail(R.mipmap.ic_launcher)
            .showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnLoading(R.mipmap.ic_launcher)
            .cacheInMemory(true).cacheOnDisk(true).build()
    }

    fun setDialog(adsData: AdsData, handler: (Boolean?, String?) -> Unit) {
        // The dialog cannot be cancelled, so the back key does not dismiss it without a handler
        // call.
        setCancelable(false)

        binding.closeBtn.buttonPress(mContext) {
            handler(false, null)
            dismiss()
        }

        binding.okBtn.buttonPress(mContext) {
            // OK dismisses before calling the handler, the reverse of the order used by close and
            // cancel.
            dismiss()
            handler(true, null)
        }

        binding.cancelBtn.buttonPress(mContext) {
            handler(false, null)
            dismiss()
        }

        // Slots 0 to 3 map to the four promo layouts; with only two apps, slots 2 and 3 return
        // early and keep their layout defaults with no click listener.
        prepareApp(adsData, 0, handler, binding.promoApp1Layout, binding.promoApp1Img, binding.game1TitleTxt, binding.game1AuthorTxt, binding.game1DetailTxt)
        prepareApp(adsData, 1, handler, binding.promoApp2Layout, binding.promoApp2Img, binding.game2TitleTxt, binding.game2AuthorTxt, binding.game2DetailTxt)
        prepareApp(adsData, 2, handler, binding.promoApp3Layout, binding.promoApp3Img, binding.game3TitleTxt, binding.game3AuthorTxt, binding.game3DetailTxt)
        prepareApp(adsData, 3, handler, binding.promoApp4Layout, binding.promoApp4Img, binding.game4TitleTxt, binding.game4AuthorTxt, binding.game4DetailTxt)

        // Theme id 0 keeps the layout's own colours; any other theme recolours every text and
        // re-skins the three buttons.
        if (theme != null && theme!!.id != 0) {
            binding.titleTxt.setTextColor(theme!!.popupTextColor)
            binding.messageTxt.setTextColor(theme!!.popupTextColor)
            binding.txtPromoTitle.setTextColor(theme!!.popupTextColor)
            binding.game1TitleTxt.setTextColor(theme!!.popupTextColor)
            binding.game1AuthorTxt.setTextColor(theme!!.popupTextColor)
            binding.game1DetailTxt.setTextColor(theme!!.popupTextColor)
            binding.game2TitleTxt.setTextColor(theme!!.popupTextColor)
            binding.game2AuthorTxt.setTextColor(theme!!.popupTextColor)
            binding.game2DetailTxt.setTextColor(theme!!.popupTextColor)
            binding.game3TitleTxt.setTextColor(theme!!.popupTextColor)
            binding.game3AuthorTxt.setTextColor(theme!!.popupTextColor)
            binding.game3DetailTxt.setTextColor(theme!!.popupTextColor)
            binding.game4TitleTxt.setTextColor(theme!!.popupTextColor)
            binding.game4AuthorTxt.setTextColor(theme!!.popupTextColor)
            binding.game4DetailTxt.setTextColor(theme!!.popupTextColor)
            binding.closeBtn.applyTheme(mContext, theme!!, "btn_close")
            binding.okBtn.applyTheme(context, theme!!, "sole_btn_length_s")
            binding.cancelBtn.applyTheme(context, theme!!, "sole_btn_length_s")
        }
    }

    // Fills one promo slot from the ad list, when the list has an entry for it
    private fun prepareApp(adsData: AdsData, index: Int, handler: (Boolean?, String?) -> Unit, layout: View, icon: ImageView, title: TextView, author: TextView, desc: TextView) {
        // An index past the end of the list leaves the slot untouched and without a listener.
        if (index >= adsData.apps.size) return
        val data = adsData.apps[index]
        // When hasUpdated is false, the slot keeps its layout content but still gets the click
        // listener below.
        if (adsData.hasUpdated) {
            // Example: the icon "a.png" loads from the server_url string followed by
            // "ludo/ads/a.png".
            imageLoader.displayImage(context.getString(R.string.server_url) + "ludo/" + "ads" + "/" + data.icon, icon, imageOptions)
            title.text = data.title
            author.text = data.desc
            // Example: rating 4.5, size 12 and 1000 downloads give "4.5 ★    12 MB     1000
            // Downloads".
            desc.text = ("${data.rating} ★    ${data.size} MB     ${data.downloads} Downloads")
        }

        layout.setOnClickListener {
            // The null flag tells the caller this was a promo tap; the dialog stays open.
            handler(null, data.appId)
        }
    }
}
