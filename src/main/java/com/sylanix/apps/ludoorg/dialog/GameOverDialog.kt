/*
 * Shows a cancellable game-over dialog that promotes up to four apps and reports only promo taps,
 * passing the tapped app's id to a callback. Construction gets the image loader and shared display
 * options ready, and setDialog then connects the close button and fills each slot through
 * prepareApp. A theme only changes the close button.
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
import com.sylanix.apps.ludoorg.databinding.DialogGameOverBinding

class GameOverDialog(
    private val mContext: Context, private val binding: DialogGameOverBinding, theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    /**
     * Shared by every slot: the launcher icon shows while loading, on failure and for an empty
     * URI, with memory and disk caching.
     */
    private lateinit var imageOptions: DisplayImageOptions

    init {
        // The image loader is initialised only once, before any display call.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
        }
        imageOptions = DisplayImageOptions.Builder().showImageOnFail(R.mipmap.ic_launcher)
            .showImageForEmptyUri(R.mipmap.ic_launcher).showImageOnLoading(R.mipmap.ic_launcher)
            .cacheInMemory(true).cacheOnDisk(true).build()
    }

    fun setDialog(adsData: AdsData, handler: (String?) -> Unit) {
        // Back and outside taps can cancel this dialog, and no handler call is made when they do.
        setCancelable(true)

        binding.closeBtn.buttonPress(mContext) {
            // Close dismisses without notifying the handler.
            dismiss()
        }

        // Each call fills one slot by index; slots past the end of the list are skipped.
        prepareApp(adsData, 0, handler, binding.promoApp1Layout, binding.promoApp1Img, binding.game1TitleTxt, binding.game1AuthorTxt, binding.game1DetailTxt)
        prepareApp(adsData, 1, handler, binding.promoApp2Layout, binding.promoApp2Img, binding.game2TitleTxt, binding.game2AuthorTxt, binding.game2DetailTxt)
        prepareApp(adsData, 2, handler, binding.promoApp3Layout, binding.promoApp3Img, binding.game3TitleTxt, binding.game3AuthorTxt, binding.game3DetailTxt)
        prepareApp(adsData, 3, handler, binding.promoApp4Layout, binding.promoApp4Img, binding.game4TitleTxt, binding.game4AuthorTxt, binding.game4DetailTxt)

        // Only the close button is themed; text colours stay as the layout sets them.
        if (theme != null && theme!!.id != 0) {
            binding.closeBtn.applyTheme(mContext, theme!!, "btn_close")
        }
    }

    // Fills one promo slot from the ad list, when the list has an entry for it
    private fun prepareApp(
        adsData: AdsData,
        index: Int,
        handler: (String?) -> Unit,
        layout: View,
        icon: ImageView,
        title: TextView,
        author: TextView,
        desc: TextView
    ) {
        // An index past the end of the list returns before any content or listener is set.
        if (index >= adsData.apps.size) return
        val data = adsData.apps[index]
        // When hasUpdated is false, the slot keeps its layout content and still becomes clickable.
        if (adsData.hasUpdated) {
            imageLoader.displayImage(
                context.getString(R.string.server_url) + "ludo/" + "ads" + "/" + data.icon,
                icon,
                imageOptions
            )
            title.text = data.title
            author.text = data.desc
            // Example: rating 4.5, size 12 and 1000 downloads give "4.5 ★    12 MB     1000
            // Downloads".
            desc.text = ("${data.rating} ★    ${data.size} MB     ${data.downloads} Downloads")
        }

        layout.setOnClickListener {
            // A tap does not dismiss the dialog; the handler gets the app id each time the slot is
            // tapped.
            handler(data.appId)
        }
    }
}
