/*
 * Base dialog that shows a given root view centered at 90% of the screen width over a transparent
 * window, with a rounded-corner background image. The image loader singleton loads either bg.png
 * from the theme's folder under the app's files or a built-in drawable into dialog_bg_img, which
 * every root view passed in must contain. Subclasses read theme to style their own buttons.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.data.ThemeData

open class GameDialog(
    context: Context, private val rootView: View,
    protected val theme: ThemeData? = null
) : Dialog(context) {

    private val displayRoundCornerImageOptions: DisplayImageOptions
    var imageLoader: ImageLoader

    init {
        imageLoader = ImageLoader.getInstance()
        // ImageLoader is a process-wide singleton, so only the first dialog created configures it.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
        }

        // Corner radius of 17dp in pixels; at density 2.0 this gives 34px.
        val px =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, this.context.resources.displayMetrics).toInt()

        displayRoundCornerImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(RoundedBitmapDisplayer(px))
            .build()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val window = window
            if (window != null) {
                val params = WindowManager.LayoutParams()
                params.copyFrom(window.attributes)
                // Reapplied whenever the dialog gains focus; on a 1080px-wide screen the dialog
                // becomes 972px wide.
                params.width = (context.resources.displayMetrics.widthPixels * 0.90).toInt()
                window.attributes = params
                window.setGravity(Gravity.CENTER)
            }
        }
    }

    /**
     * Views of the dialog's own layout are looked up as the (older) SDK this code was written for
     * returned them: not null.
     */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun show() {
        // A failure while showing is caught and printed, so callers of show() keep running.
        try {
            super.show()
        } catch (e: Exception) {
            System.gc()
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before content is set, which is why this precedes
        // setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(rootView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val img = findViewById<ImageView>(R.id.dialog_bg_img)

        // A theme id of 0 counts as the default look, the same test the subclasses use for button
        // styling.
        if (theme != null && theme.id != 0) {
            imageLoader.displayImage(
                "file://" + context.filesDir.absolutePath + "/" + theme.folderPath + "/bg.png",
                img, displayRoundCornerImageOptions
            )
        } else {
            imageLoader.displayImage("drawable://${R.drawable.dialog_bg}", img, displayRoundCornerImageOptions)
        }
    }
}
