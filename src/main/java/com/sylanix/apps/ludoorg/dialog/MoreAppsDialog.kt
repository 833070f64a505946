/*
 * Shows up to four promoted apps in fixed slots, each with an icon, a title, a second text line
 * and a stats line. Before use, the init block makes sure the shared image loader is initialised.
 * setDialog then fills slots 0 to 3 from the app list in order, and every filled slot passes its
 * app's id to the caller's handler when tapped. The close button only dismisses the dialog. It
 * takes the theme's close-button style when the theme's id is non-zero.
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
import com.sylanix.apps.ludoorg.databinding.DialogMoreAppsBinding

class MoreAppsDialog(
    private val mContext: Context,
    private val binding: DialogMoreAppsBinding,
    theme: ThemeData? = null
) : GameDialog(mContext, binding.root, theme) {

    init {
        // The loader is initialised only if it has not been already, so opening this dialog again
        // does not repeat its setup.
        if (imageLoader.isInited.not()) {
            imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
        }
    }

    /**
     * The launcher icon is shown while an image loads, when its address is empty and when loading
     * fails. Loaded images are cached in memory and on disk.
     */
    private var imageOptions: DisplayImageOptions = DisplayImageOptions.Builder()
        .showImageOnFail(R.mipmap.ic_launcher)
        .showImageForEmptyUri(R.mipmap.ic_launcher)
        .showImageOnLoading(R.mipmap.ic_launcher)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()

    fun setDialog(adsData: AdsData, handler: (url: String) -> Unit) {

        binding.closeBtn.buttonPress(mContext) {
            dismiss()
        }
        prepareApp(
            adsData,
            0,
            handler,
            binding.promoApp1Layout,
            binding.promoApp1Img,
            binding.game1TitleTxt,
            binding.game1AuthorTxt,
            binding.game1DetailTxt,
        )
        prepareApp(
            adsData,
            1,
            handler,
            binding.promoApp2Layout,
            binding.promoApp2Img,
            binding.game2TitleTxt,
            binding.game2AuthorTxt,
            binding.game2DetailTxt,
        )
        prepareApp(
            adsData,
            2,
            handler,
            binding.promoApp3Layout,
            binding.promoApp3Img,
            binding.game3TitleTxt,
            binding.game3AuthorTxt,
            binding.game3DetailTxt,
        )
        prepareApp(
            adsData,
            3,
            handler,
            binding.promoApp4Layout,
            binding.promoApp4Img,
            binding.game4TitleTxt,
            binding.game4AuthorTxt,
            binding.game4DetailTxt,
        )

        theme?.also {
            if (it.id != 0) {
                binding.closeBtn.applyTheme(context, it, "btn_close")
            }
        }
    }

    private fun prepareApp(
        adsData: AdsData,
        index: Int,
        handler: (url: String) -> Unit,
        layout: View,
        icon: ImageView,
        title: TextView,
        author: TextView,
        desc: TextView,
    ) {
        // Slots with no matching app are left as laid out. For example, with two apps, slots 2 and
        // 3 get no data and no click listener.
        if (index < adsData.apps.size) {
            val data = adsData.apps[index]
            // When hasUpdated is false, the image and texts are not set, but the click listener
            // below is still attached.
            if (adsData.hasUpdated) {
                // The image address is the server_url string resource followed by "ludo/ads/" and
                // the app's icon name.
                imageLoader.displayImage(
                    context.getString(R.string.server_url) + "ludo/ads/${data.icon}",
                    icon,
                    imageOptions
                )
                title.text = data.title
                author.text = data.desc
                // A rating of 4.5, a size of 20 and 1000 downloads give "4.5 ★    20 MB     1000
                // Downloads".
                desc.text =
                    "${data.rating} ★    ${data.size} MB     ${data.downloads} Downloads"
            }
            // The whole slot layout is clickable, and a tap passes the app's appId to the handler.
            layout.setOnClickListener {
                handler(data.appId)
            }
        }
    }
}
