package com.sylanix.apps.ludoorg.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.ludoorg.R

class AvatarsAdapter(val mContext: Activity, private val avatarsCount: Int) : ArrayAdapter<String>(mContext, R.layout.item_avatar) {

    private val imageLoader: ImageLoader
    private val displayImageOptions: DisplayImageOptions

    private val inflater: LayoutInflater
    init {
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.Builder(mContext).build())

        val builder = DisplayImageOptions.Builder()
        // Only a loading placeholder is set; caching in memory and on disk avoids refetching each
        // avatar as rows scroll back into view.
        builder.showImageOnLoading(R.drawable.avatar_pad)
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        displayImageOptions = builder.build()
        inflater = mContext.layoutInflater

    }


    /**
     * Avatar files are numbered from 1, so position 0 loads 1.png and the last position loads
     * avatarsCount.png.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Assign the view we are converting to a local variable
        var view = convertView

        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            view = inflater.inflate(R.layout.item_avatar, parent, false)
        }

        // Build the avatar URL for this position
        val avatarUrl = mContext.getString(R.string.server_url) + "ludo/avatars/" + (position + 1) + ".png"

        // Lookup view for data population
        val imageView = view!!.findViewById<ImageView>(R.id.player_avatar_img)

        // Populate the data into the template view using the data object
        imageLoader.displayImage(avatarUrl, imageView, displayImageOptions)

        // Return the completed view to render on screen
        return view
    }

    /**
     * Nothing is ever added to this ArrayAdapter, so the row count must come from avatarsCount
     * rather than the superclass.
     */
    override fun getCount(): Int {
        return avatarsCount
    }
}
