/*
 * Binds a list of ChatData to chat rows. Each row uses one of two layouts, one for the player's
 * own messages and one for opponents' messages, and shows the avatar through the shared
 * ImageLoader with rounded corners. getViewTypeCount and getItemViewType split rows into two
 * types, so ListView only hands back a recycled view built for the same kind of row. Each inflated
 * view also keeps a ViewHolder in its tag to cache its child views. The loader and its options are
 * set up in the constructor, before any getView call uses them.
 */
package com.sylanix.apps.ludoorg.view

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.data.ChatData

/**
 * The ArrayAdapter superclass gets no items, so the count and every row come from chats.
 */
class ChatListAdapter(val activity: Activity, val chats: List<ChatData>) :
    ArrayAdapter<ChatData>(activity, R.layout.item_chat_self) {

    private var imageLoader: ImageLoader
    private var imageOptions: DisplayImageOptions

    init {
        imageLoader = ImageLoader.getInstance()
        imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())

        val builder = DisplayImageOptions.Builder()
        // The same pad drawable is shown while loading, on failure and for an empty URI. The
        // corner radius is 12 dp converted to pixels, so at density 2.0 it is 24 px, truncated by
        // toInt.
        builder.showImageOnLoading(R.drawable.avatar_pad)
            .showImageOnFail(R.drawable.avatar_pad)
            .showImageForEmptyUri(R.drawable.avatar_pad)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(
                RoundedBitmapDisplayer(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        context.resources.displayMetrics
                    ).toInt()
                )
            )
        imageOptions = builder.build()
    }

    /**
     * Holds the four child views of one row, so findViewById runs only once per inflated view.
     */
    inner class ViewHolder {
        lateinit var imageView: ImageView
        lateinit var messageTextView: TextView
        lateinit var playerNameTextView: TextView
        lateinit var timeTextView: TextView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data = chats[position]
        var view = convertView
        val holder: ViewHolder

        // The layout is chosen only when inflating. A recycled convertView is reused as it is,
        // which relies on the view types from getItemViewType.
        if (view == null) {
            val inflater = activity.layoutInflater
            view = if (data.isSelfPlayer)
                inflater.inflate(R.layout.item_chat_self, parent, false)
            else
                inflater.inflate(R.layout.item_chat_opponents, parent, false)
        }

        // Only freshly inflated views lack a holder tag. The !! means both layouts must contain
        // all four ids, or this throws.
        if (view!!.tag is ViewHolder) // if ConvertView is holding a view with ViewHolder
            holder = view.tag as ViewHolder
        else { //if not we are gonna create a viewholder first
            holder = ViewHolder()
            view.tag = holder // then attach the viewholder to ConvertView after you are done
            holder.imageView = view.findViewById(R.id.img_player_avatar)!!
            holder.messageTextView = view.findViewById(R.id.txt_chat_message)!!
            holder.playerNameTextView = view.findViewById(R.id.txt_chat_player_name)!!
            holder.timeTextView = view.findViewById(R.id.txt_chat_time)!!
        }

        imageLoader.displayImage(data.profileURI, holder.imageView, imageOptions)
        holder.messageTextView.text = data.message
        holder.playerNameTextView.text = data.playerName
        holder.timeTextView.text = data.time

        return view
    }

    override fun getCount(): Int {
        return chats.size
    }

    /**
     * Returns 0 for the player's own messages and 1 for opponents'. Both values must stay below
     * the 2 returned by getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (chats[position].isSelfPlayer) 0 else 1
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

}
