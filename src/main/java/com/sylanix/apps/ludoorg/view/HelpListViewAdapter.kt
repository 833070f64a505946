/*
 * Supplies the rows of a help list with twelve fixed topics. getView inflates an item_help row or
 * reuses a recycled one and caches its child views in a ViewHolder kept as the row's tag. It then
 * sets the title from helpItemsTitles and calls setHelpItem, which fills the step texts and loads
 * step images from BASE_IMAGES_URL through the shared Universal Image Loader. Only the row at
 * selectedHelpIndex expands its detail container. The loader and the display options are set up in
 * init, which runs after BASE_IMAGES_URL is assigned because Kotlin initializes properties and
 * init blocks in textual order.
 */
package com.sylanix.apps.ludoorg.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.sylanix.apps.ludoorg.R

/**
 * selectedHelpIndex is compared with list positions 0..11, so a value outside that range, such as
 * -1, leaves every row collapsed.
 */
class HelpListViewAdapter(val activity: Activity, val selectedHelpIndex: Int) :
    ArrayAdapter<String>(activity, R.layout.item_help) {
    /**
     * Position n here pairs with branch n of setHelpItem's when, and the size of this array (12)
     * is the row count.
     */
    private val helpItemsTitles = arrayOf(
        "Android Strategy",
        "Android Barriers",
        "Board type",
        "Coin Cut Ask",
        "Dice Roll Effect",
        "Enter house without cutting opponent’s coin",
        "Magic Number 3 times",
        "Multi-color Dices",
        "Real Dice",
        "Throw again even if you cannot move your coin",
        "Auto Coin Selection",
        "Star Cells"
    )
    /**
     * Declared without an initializer, so init must assign it exactly once before any row is
     * bound.
     */
    private val imageLoader: ImageLoader
    /**
     * Assigned in init; every displayImage call in setHelpItem passes these options.
     */
    private val displayImageOptions: DisplayImageOptions
    /**
     * The count comes from this array, not from the ArrayAdapter's own item list, which stays
     * empty because the super constructor gets no list.
     */
    override fun getCount(): Int {
        return helpItemsTitles.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Shadows the parameter so a freshly inflated row can be assigned when the list has no
        // recycled view.
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            val layoutInflater = activity.layoutInflater
            // Passing parent with attachToRoot false applies the layout's root params while
            // leaving it to the ListView to add the row.
            convertView = layoutInflater.inflate(R.layout.item_help, parent, false)!!
        }
        // Tests the tag rather than reusing the null check, so a recycled row that somehow lacks a
        // holder still gets one built instead of failing on the cast.
        if (convertView.tag is ViewHolder) {
            holder = convertView.tag as ViewHolder
        } else {
            holder = ViewHolder()
            // Each cast fails at runtime if the layout lacks the id or the view has a different
            // type; this lookup runs once per inflated row, and later binds reuse the tag.
            holder.itemTitle = convertView.findViewById<View>(R.id.txt_help_title) as TextView
            holder.step1 = convertView.findViewById<View>(R.id.txt_step_1) as TextView
            holder.step2 = convertView.findViewById<View>(R.id.txt_step_2) as TextView
            holder.step3 = convertView.findViewById<View>(R.id.txt_step_3) as TextView
            holder.image1 = convertView.findViewById<View>(R.id.img_step_1) as ImageView
            holder.image2 = convertView.findViewById<View>(R.id.img_step_2) as ImageView
            holder.image3 = convertView.findViewById<View>(R.id.img_step_3) as ImageView
            convertView.tag = holder
        }
        // Set on every call because a recycled holder still shows the text of whatever position it
        // last displayed.
        holder.itemTitle.text = helpItemsTitles[position]
        // Must follow the holder setup, since setHelpItem writes into every lateinit field.
        setHelpItem(position, holder)
        // Only the row at selectedHelpIndex shows its container; every other row hides it.
        if (position == selectedHelpIndex) {
            // This lookup is not cached in the holder, so it runs on every bind.
            convertView.findViewById<View>(R.id.container_help_item)!!.visibility = View.VISIBLE
        } else {
            convertView.findViewById<View>(R.id.container_help_item)!!.visibility = View.GONE
        }
        return convertView
    }

    /**
     * Indexes 0..2 fill three steps and three images; 3..11 fill two steps and hide step3, image2
     * and image3, and 6, 8 and 10 also hide image1. An index outside 0..11 matches no branch and
     * leaves the holder's views shown with their old content.
     */
    private fun setHelpItem(index: Int, holder: ViewHolder) {
        // Resets visibility first because a recycled row may come from an index that hid these
        // views. Without it, reusing index 6's row for index 0 would keep all three images hidden.
        holder.step3.visibility = View.VISIBLE
        holder.image1.visibility = View.VISIBLE
        holder.image2.visibility = View.VISIBLE
        holder.image3.visibility = View.VISIBLE
        when (index) {
            0 -> {
                holder.step1.text = "1. Android intelligence comes only on picking the right coin to move. It will not have any influence on dice outcomes."
                holder.step2.text = "2. The strategy varies from Trained to Expert to Strategic. It can decide on picking the coin to cut opponent’s coin as shown above."
                holder.step3.text = "3. Or, decides to pick the coin that has potential threat from opponent. Or, make barrier for opponents."
                // displayImage loads asynchronously into the ImageView and shows the launcher icon
                // while loading or on failure. The file number runs one above the index here, so
                // index 0 uses help_1.
                imageLoader.displayImage(BASE_IMAGES_URL + "help_1_img_step_1.jpg", holder.image1, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_1_img_step_2.jpg", holder.image2, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_1_img_step_3.jpg", holder.image3, displayImageOptions)
            }

            1 -> {
                holder.step1.text = "1. When you place 2 or more coins in a same place, you are eventually putting a barrier to your opponents."
                holder.step2.text = "2. Your opponents cannot cross the barrier."
                holder.step3.text = "3. However, they can come to the barrier and stand there until you move your coin out of the barrier."
                imageLoader.displayImage(BASE_IMAGES_URL + "help_2_img_step_1.jpg", holder.image1, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_2_img_step_2.jpg", holder.image2, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_2_img_step_3.jpg", holder.image3, displayImageOptions)
            }

            2 -> {
                holder.step1.text = "There are three types of board you can choose from, 1. Classic Wood"
                holder.step2.text = "2. Modern White"
                holder.step3.text = "3. Paper Board"
                imageLoader.displayImage(BASE_IMAGES_URL + "help_3_img_step_1.jpg", holder.image1, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_3_img_step_2.jpg", holder.image2, displayImageOptions)
                imageLoader.displayImage(BASE_IMAGES_URL + "help_3_img_step_3.jpg", holder.image3, displayImageOptions)
            }

            3 -> {
                holder.step1.text = "1. You will be asked to whether to remove your opponent coin or not."
                holder.step2.text = "2. In case you decide not to remove, you have option to still keep your coin, without removing your opponent’s coin."
                holder.step3.visibility = View.GONE
                // Only image1 gets a URL for the two-step topics; image2 and image3 are hidden
                // instead of loaded.
                imageLoader.displayImage(BASE_IMAGES_URL + "help_1_img_step_1.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }

            4 -> {
                holder.step1.text = "1. You have option to either throw / fling your dice or just have the touch effect."
                holder.step2.text = "2. In case of touch effect, the dice will not roll by moving across the board."
                holder.step3.visibility = View.GONE
                imageLoader.displayImage(BASE_IMAGES_URL + "help_5_img_step_1.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }

            5 -> {
                holder.step1.text = "1. You will not be able to enter into house with out cutting / removing / retiring your opponent’s coin at least once."
                holder.step2.text = "2. You will be directed again to rotate the board, if you have not removed / retired your opponent’s coin at least once."
                holder.step3.visibility = View.GONE
                imageLoader.displayImage(BASE_IMAGES_URL + "help_6_img_step_1.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            6 -> {
                holder.step1.text = "1. If you get the magic number for consecutive 3 times of throwing your dice, you will not be allowed to throw the dice fourth time."
                holder.step2.text = "2. Your next opponent will get his / her turn of dice rolling."
                holder.step3.visibility = View.GONE
                // No image is requested for this topic, so image1 keeps any bitmap from a previous
                // bind, but it stays out of sight while GONE.
                holder.image1.visibility = View.GONE
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            7 -> {
                holder.step1.text = "1. You can decide if you want all the players to have a same color dice or different color dices to each of them."
                holder.step2.text = "2. Each player will have their dices on the same color as their coin color."
                holder.step3.visibility = View.GONE
                imageLoader.displayImage(BASE_IMAGES_URL + "help_8_img_step_1.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            8 -> {
                holder.step1.text = "1. You can have physical real dices at your hand and roll them on the floor. You can choose the real dice outcome on the game."
                holder.step2.text = "2. The virtual dice is android simulated dice. It’s outcome is completely random. You have a standard woody dice or a faster platy (plasticity) dice."
                holder.step3.visibility = View.GONE
                holder.image1.visibility = View.GONE
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            9 -> {
                holder.step1.text = "1. If you roll a magic no, and if you cannot move any of your coin, will you be given another chance to throw dice again?"
                holder.step2.text = "2. Or you want your opponent to get turn. You can decide with this particular setting."
                holder.step3.visibility = View.GONE
                imageLoader.displayImage(BASE_IMAGES_URL + "help_10_img_step_1.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            10 -> {
                holder.step1.text = "1. When there is only one coin that can be moved based on the dice outcome, then the system will auto select the coin and move it for you."
                holder.step2.text = "2. Disabling this will ask you to choose the coin every time you throw the dice, whether there are only one coin or multiple coins can be considered for moving."
                holder.step3.visibility = View.GONE
                holder.image1.visibility = View.GONE
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
            11 -> {
                holder.step1.text = "1. There will be four star cells on the board as marked in the below image."
                holder.step2.text = "2. One cannot cut / retire opponent’s coin which is placed on these star cells."
                holder.step3.visibility = View.GONE
                // The file name breaks the help_N_img_step_1 pattern that indexes 4, 5, 7 and 9
                // follow.
                imageLoader.displayImage(BASE_IMAGES_URL + "help_11.jpg", holder.image1, displayImageOptions)
                holder.image2.visibility = View.GONE
                holder.image3.visibility = View.GONE
            }
        }
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter. Its fields are lateinit,
     * and reading one before getView's else branch assigns it throws
     * UninitializedPropertyAccessException.
     */
    inner class ViewHolder {
        lateinit var itemTitle: TextView
        lateinit var step1: TextView
        lateinit var step2: TextView
        lateinit var step3: TextView
        lateinit var image1: ImageView
        lateinit var image2: ImageView
        lateinit var image3: ImageView

    }

    /**
     * The server_url string resource with "ludo/help/" appended; each image URL is this prefix
     * plus a file name.
     */
    private val BASE_IMAGES_URL = activity.getString(R.string.server_url) + "ludo/help/"

    init {
        // getInstance returns one process-wide loader, so constructing a second adapter calls init
        // again on that same shared instance.
        imageLoader = ImageLoader.getInstance()
        // Thread priority works out to NORM_PRIORITY (5) minus 2, which is 3. The LRU memory cache
        // holds 20 * 1024 * 1024 bytes, 20,971,520 or 20 MiB. LIFO order loads the most recently
        // requested images first, which here are the rows that just came into view.
        imageLoader.init(
            ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(20 * 1024 * 1024)
                .memoryCache(LruMemoryCache(20 * 1024 * 1024))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build()
        )
        // The launcher icon stands in while loading, for an empty URI and on failure. Memory and
        // disk caching let a row that scrolls back into view reuse its image instead of
        // downloading it again.
        displayImageOptions = DisplayImageOptions.Builder()
            .showImageOnFail(R.mipmap.ic_launcher)
            .showImageForEmptyUri(R.mipmap.ic_launcher)
            .showImageOnLoading(R.mipmap.ic_launcher).cacheInMemory(true)
            .cacheOnDisk(true).build()
    }
}
