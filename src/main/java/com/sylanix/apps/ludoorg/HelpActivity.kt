/*
 * Shows a help screen that lists game rules and settings as collapsible items, each with up to
 * three numbered text steps and up to three images fetched by URL. onCreate installs a custom
 * title bar, applies the theme background and warns when the device is offline. It then attaches a
 * RecyclerView adapter whose view holders fill themselves from the titles array and from a
 * per-index when block. An int extra in the launching intent picks which item starts expanded and
 * where the list is scrolled. The titles array and the when branches in setHelpItem share one
 * index order, so adding or reordering an item means changing both together.
 */
package com.sylanix.apps.ludoorg

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.ludoorg.databinding.ItemHelpBinding
import com.sylanix.apps.ludoorg.databinding.LayoutHelpBinding

class HelpActivity : Activity() {
    private lateinit var binding: LayoutHelpBinding

    /**
     * Base address for help images; each branch in setHelpItem appends its own file name to it.
     */
    private val helpImageURL = AppConstants.GameAssetsURL + "help/"

    /**
     * Position in this array is the item's index: getItemCount returns its size, and setHelpItem
     * uses the same index to pick the title and the when branch that sets the step text and
     * images. Every entry therefore needs a matching branch, 0 through 11 here.
     */
    private val helpItemsTitles = arrayOf(
        "Android Strategy", "Android Barriers", "Board type", "Coin Cut Ask",
        "Dice Roll Effect", "Enter house without cutting opponent’s coin", "Magic Number 3 times",
        "Multi-color Dices", "Real Dice", "Throw again even if you cannot move your coin",
        "Auto Coin Selection", "Star Cells"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LayoutHelpBinding.inflate(layoutInflater)

        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the next one.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)

        setContentView(binding.root)
        // Forces AppCompat's default night mode to light for the app, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val application = application as LudoApplication

        // A currentTheme of 0 keeps the background from the layout; any other value paints the
        // root view with theme_2's activity color.
        if (application.currentTheme != 0) {
            binding.helpLayoutRootView.setBackgroundColor(application.theme_2.activityBgColor)
        }

        // The custom title layout is installed only after setContentView, and the header buttons
        // looked up below exist only once this call has run.
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_header)

        val headerTitleBtn = findViewById<Button>(R.id.header_title)
        headerTitleBtn.text = "HELP"

        val headerLeftBtn = findViewById<Button>(R.id.header_left_btn)
        headerLeftBtn.setOnClickListener {
            finish()
        }

        // Only a warning: the list below is built whether or not the device is online.
        if (!(application as LudoApplication).isDeviceOnline) {
            showMessageDialog(
                "Connectivity Problem",
                "Please ensure proper internet connection to access complete help page.",
                application.theme_2
            )
        }

        // When the extra is absent, the default of 0 expands and scrolls to the first item,
        // Android Strategy.
        val selectedIndex = intent.getIntExtra("SELECTED_HELP_INDEX", 0)

        // The adapter is anonymous and captures selectedIndex from onCreate. Because every bind
        // re-applies that index, an item the user expanded collapses again once its holder is
        // recycled and rebound. The item at selectedIndex, in turn, reopens whenever it is
        // rebound.
        binding.helpRv.adapter = object : RecyclerView.Adapter<ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                // attachToRoot is false because the RecyclerView attaches item views itself.
                val binding = ItemHelpBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }

            override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
                viewHolder
                    .setHelpItem(position, selectedIndex)
            }

            override fun getItemCount(): Int {
                return helpItemsTitles.size
            }

        }

        // The safe call skips the scroll when no layout manager is set on the RecyclerView.
        binding.helpRv.layoutManager?.scrollToPosition(selectedIndex)
    }

    /**
     * An inner class, so it can read helpItemsTitles and helpImageURL and pass this@HelpActivity
     * to showImage.
     */
    private inner class ViewHolder(val binding: ItemHelpBinding) :
        RecyclerView.ViewHolder(binding.root) {

        val itemTitle: TextView = binding.txtHelpTitle
        val step1: TextView = binding.txtStep1
        val step2: TextView = binding.txtStep2
        val step3: TextView = binding.txtStep3

        val image1: ImageView = binding.imgStep1
        val image2: ImageView = binding.imgStep2
        val image3: ImageView = binding.imgStep3

        val helpItem: View = binding.containerHelpItem

        /**
         * The listener is set once, when the holder is created, so it survives rebinding. It keeps
         * no flag of its own and reads the container's current visibility on each tap.
         */
        init {
            // tapping the header expands or collapses the item's content
            binding.headerFragmentHelp.setOnClickListener {

                // For example, tapping an open item sets the container to GONE and shows
                // drop_down. Tapping a closed one sets it to VISIBLE and shows drop_up.
                val isHelpItemVisible = helpItem.visibility == View.VISIBLE
                helpItem.visibility = if (isHelpItemVisible) View.GONE else View.VISIBLE

                binding.imgDropDownIcon.setImageResource(
                    if (isHelpItemVisible) R.drawable.drop_down
                    else R.drawable.drop_up
                )
            }
        }

        /**
         * Binds one position. It sets the title, sets the expanded state from selectedIndex, and
         * resets step3 and all three images to visible. It then lets the when branch fill the text
         * and hide whatever that item does not use.
         */
        fun setHelpItem(index: Int, selectedIndex: Int) {
            itemTitle.text = helpItemsTitles[index]

            // Only the position equal to the intent's index starts expanded; every other position
            // is collapsed on each bind.
            if (index == selectedIndex) {
                helpItem.visibility = View.VISIBLE
            } else {
                helpItem.visibility = View.GONE
            }

            // Holders are recycled, and the two-step branches hide step3 and some images. Without
            // this reset, a three-step item bound into such a holder would keep those views
            // hidden.
            step3.visibility = View.VISIBLE
            image1.visibility = View.VISIBLE
            image2.visibility = View.VISIBLE
            image3.visibility = View.VISIBLE

            when (index) {

                // Three-step items fill all three texts and load three images. Their file names
                // follow help_N_img_step_K, where N is the index plus one and K is the step.
                0 -> {
                    step1.text = "1. Android intelligence comes only on picking the right coin to move. It will not have any influence on dice outcomes."
                    step2.text = "2. The strategy varies from Trained to Expert to Strategic. It can decide on picking the coin to cut opponent’s coin as shown above."
                    step3.text = "3. Or, decides to pick the coin that has potential threat from opponent. Or, make barrier for opponents."

                    showImage(this@HelpActivity, helpImageURL + "help_1_img_step_1.jpg", image1)
                    showImage(this@HelpActivity, helpImageURL + "help_1_img_step_2.jpg", image2)
                    showImage(this@HelpActivity, helpImageURL + "help_1_img_step_3.jpg", image3)
                }

                // Same pattern as index 0, using the help_2 images.
                1 -> {
                    step1.text = "1. When you place 2 or more coins in a same place, you are eventually putting a barrier to your opponents."
                    step2.text = "2. Your opponents cannot cross the barrier."
                    step3.text = "3. However, they can come to the barrier and stand there until you move your coin out of the barrier."

                    showImage(this@HelpActivity, helpImageURL + "help_2_img_step_1.jpg", image1)
                    showImage(this@HelpActivity, helpImageURL + "help_2_img_step_2.jpg", image2)
                    showImage(this@HelpActivity, helpImageURL + "help_2_img_step_3.jpg", image3)
                }

                // Step text is split so the intro and the first board name share step1, and the
                // other two boards take step2 and step3.
                2 -> {
                    step1.text = "There are three types of board you can choose from, 1. Classic Wood"
                    step2.text = "2. Modern White"
                    step3.text = "3. Paper Board"

                    showImage(this@HelpActivity, helpImageURL + "help_3_img_step_1.jpg", image1)
                    showImage(this@HelpActivity, helpImageURL + "help_3_img_step_2.jpg", image2)
                    showImage(this@HelpActivity, helpImageURL + "help_3_img_step_3.jpg", image3)
                }

                // Two-step items hide step3 and both unused image views after the reset above.
                // This branch loads the first image of the index 0 item.
                3 -> {
                    step1.text = "1. You will be asked to whether to remove your opponent coin or not."
                    step2.text = "2. In case you decide not to remove, you have option to still keep your coin, without removing your opponent’s coin."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_1_img_step_1.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Two steps with one image, help_5, in the first image view.
                4 -> {
                    step1.text = "1. You have option to either throw / fling your dice or just have the touch effect."
                    step2.text = "2. In case of touch effect, the dice will not roll by moving across the board."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_5_img_step_1.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Two steps with one image, help_6; the other two image views are hidden.
                5 -> {
                    step1.text =
                        "1. You will not be able to enter into house with out cutting / removing / retiring your opponent’s coin at least once."
                    step2.text =
                        "2. You will be directed again to rotate the board, if you have not removed / retired your opponent’s coin at least once."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_6_img_step_1.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Text only: all three image views are hidden, so showImage is not called for this
                // item.
                6 -> {
                    step1.text =
                        "1. If you get the magic number for consecutive 3 times of throwing your dice, you will not be allowed to throw the dice fourth time."
                    step2.text = "2. Your next opponent will get his / her turn of dice rolling."
                    step3.visibility = View.GONE

                    image1.visibility = View.GONE
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Two steps with one image, help_8.
                7 -> {
                    step1.text =
                        "1. You can decide if you want all the players to have a same color dice or different color dices to each of them."
                    step2.text =
                        "2. Each player will have their dices on the same color as their coin color."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_8_img_step_1.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Text only, like index 6; no images are loaded.
                8 -> {
                    step1.text =
                        "1. You can have physical real dices at your hand and roll them on the floor. You can choose the real dice outcome on the game."
                    step2.text =
                        "2. The virtual dice is android simulated dice. It’s outcome is completely random. You have a standard woody dice or a faster platy (plasticity) dice."
                    step3.visibility = View.GONE

                    image1.visibility = View.GONE
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Two steps with one image, help_10.
                9 -> {
                    step1.text =
                        "1. If you roll a magic no, and if you cannot move any of your coin, will you be given another chance to throw dice again?"
                    step2.text = "2. Or you want your opponent to get turn. You can decide with this particular setting."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_10_img_step_1.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Text only; all three image views are hidden.
                10 -> {
                    step1.text =
                        "1. When there is only one coin that can be moved based on the dice outcome, then the system will auto select the coin and move it for you."
                    step2.text =
                        "2. Disabling this will ask you to choose the coin every time you throw the dice, whether there are only one coin or multiple coins can be considered for moving."
                    step3.visibility = View.GONE

                    image1.visibility = View.GONE
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

                // Two steps with one image, whose file name help_11.jpg has no step suffix, unlike
                // the other branches.
                11 -> {
                    step1.text = "1. There will be four star cells on the board as marked in the below image."
                    step2.text = "2. One cannot cut / retire opponent’s coin which is placed on these star cells."
                    step3.visibility = View.GONE

                    showImage(this@HelpActivity, helpImageURL + "help_11.jpg", image1)
                    image2.visibility = View.GONE
                    image3.visibility = View.GONE
                }

            }

        }
    }
}
