/*
 * Shows the player's saved game statistics on one screen and shows a banner ad at the bottom.
 * onCreate loads the layout, picks a text colour from the app's current theme and applies it to
 * every label. It then copies per-face dice counts, match totals and wins per colour from
 * StatsData into text views, and adds a custom title bar whose left button closes the screen. The
 * banner ad is created last. Its AdView is kept in a field so that onDestroy can release it.
 */
package com.sylanix.apps.ludoorg

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.sylanix.apps.ludoorg.data.StatsData
import com.sylanix.apps.ludoorg.databinding.LayoutStatsBinding

class StatsActivity : Activity() {
    private lateinit var binding: LayoutStatsBinding
    /**
     * Stays null until loadAdmob runs, so onDestroy has to check it before calling destroy.
     */
    private var adView: AdView? = null
    /**
     * The Application object is cast to LudoApplication so the theme fields can be read. The cast
     * fails if the manifest names any other application class.
     */
    private lateinit var app: LudoApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutStatsBinding.inflate(
            layoutInflater
        )
        // Android needs window features to be requested before setContentView, so this call has to
        // stay above the next line.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(binding.getRoot())
        // setDefaultNightMode is a static, process-wide setting, so it also forces light mode for
        // AppCompat activities opened later.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app = getApplication() as LudoApplication
        val textColor: Int
        // Theme 0 uses plain white text and keeps the layout's own background. Any other value
        // takes both the text and background colours from theme_2.
        if (app.currentTheme != 0) {
            val theme = app.theme_2
            textColor = theme.activityTextColor
        } else {
            textColor = Color.parseColor("#FFFFFF")
        }

        if (app.currentTheme != 0) {
            val theme = app.theme_2
            binding.statsRootLayout.setBackgroundColor(theme.activityBgColor)
        }

        val textViews: Array<TextView?> = arrayOf<TextView?>(
            binding.txtTitle1,
            binding.txtTitle2,
            binding.txtTitle3,
            binding.txtTitle1,
            binding.txtSubTitle1,
            binding.txtSubTitle2,
            binding.txtSubTitle3,
            binding.txtSubTitle4,
            binding.txtSubTitle5,
            binding.txtSubTitle6,
            binding.txtSubTitle7,
            binding.txtSubTitle8
        )
        // Each entry is force-unwrapped, so a null binding view here would crash with a
        // NullPointerException.
        for (textView in textViews) {
            textView!!.setTextColor(textColor)
        }

        // The custom title layout is attached after setContentView. Its views are not part of the
        // binding, so they are looked up with findViewById.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_header)
        val txtHeader: Button = findViewById<Button>(R.id.header_title)
        txtHeader.setText("HISTORY")
        val btn: Button = findViewById<Button>(R.id.header_left_btn)
        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        // Each loop fills one column of six cells, one cell per die face. For example, with i = 2
        // the view dice30Count shows diceCountOfflineYou[2]. A StatsData array with fewer than six
        // entries throws IndexOutOfBoundsException.
        for (i in 0..5) {
            val textView: TextView = arrayOf<TextView?>(
                binding.dice10Count, binding.dice20Count, binding.dice30Count,
                binding.dice40Count, binding.dice50Count, binding.dice60Count
            )[i]!!
            textView.setText(StatsData.diceCountOfflineYou.get(i).toString())
            textView.setTextColor(textColor)
        }
        // Same pattern as above, for the second column, filled from diceCountOfflineAnd.
        for (i in 0..5) {
            val textView: TextView = arrayOf<TextView?>(
                binding.dice11Count, binding.dice21Count, binding.dice31Count,
                binding.dice41Count, binding.dice51Count, binding.dice61Count
            )[i]!!
            textView.setText(StatsData.diceCountOfflineAnd.get(i).toString())
            textView.setTextColor(textColor)
        }

        // Third column, filled from diceCountOnlineYou.
        for (i in 0..5) {
            val textView: TextView = arrayOf<TextView?>(
                binding.dice12Count, binding.dice22Count, binding.dice32Count,
                binding.dice42Count, binding.dice52Count, binding.dice62Count
            )[i]!!
            textView.setText(StatsData.diceCountOnlineYou.get(i).toString())
            textView.setTextColor(textColor)
        }

        // Fourth column, filled from diceCountOnlineOppo.
        for (i in 0..5) {
            val textView: TextView = arrayOf<TextView?>(
                binding.dice13Count, binding.dice23Count, binding.dice33Count,
                binding.dice43Count, binding.dice53Count, binding.dice63Count
            )[i]!!
            textView.setText(StatsData.diceCountOnlineOppo.get(i).toString())
            textView.setTextColor(textColor)
        }


        // Builds a three-line summary. For example, 5 played, 3 won and 2 lost shows as "Played -
        // 5", "Won - 3" and "Lost - 2" on separate lines.
        binding.totalOfflineMatches.setText(
            "Played - " + StatsData.totalOfflineMatchesPlayed
                    + "\nWon - " + StatsData.totalOfflineMatchesWon
                    + "\nLost - " + StatsData.totalOfflineMatchesLost
        )
        binding.totalOfflineMatches.setTextColor(textColor)

        // The online summary has four lines: matches played, then how many finished in 1st, 2nd
        // and 3rd place.
        binding.totalOnlineMatches.setText(
            "Played - " + StatsData.totalOnlineMatchesPlayed
                    + "\nWon 1st - " + StatsData.totalOnlineMatchesWon1
                    + "\nWon 2nd - " + StatsData.totalOnlineMatchesWon2
                    + "\nWon 3rd - " + StatsData.totalOnlineMatchesWon3
        )
        binding.totalOnlineMatches.setTextColor(textColor)


        // Prefixing "" turns the count into a String. setText then takes the CharSequence
        // overload, not setText(int), which would read the number as a resource id.
        binding.greenWonOffline.setText(
            "" + StatsData.totalOfflineMatchesWonGreen
        )
        binding.greenWonOffline.setTextColor(textColor)
        binding.redWonOffline.setText(
            "" + StatsData.totalOfflineMatchesWonRed
        )
        binding.redWonOffline.setTextColor(textColor)
        binding.blueWonOffline.setText(
            "" + StatsData.totalOfflineMatchesWonBlue
        )
        binding.blueWonOffline.setTextColor(textColor)
        binding.yellowWonOffline.setText(
            "" + StatsData.totalOfflineMatchesWonYellow
        )
        binding.yellowWonOffline.setTextColor(textColor)


        binding.greenWonOnline.setText(
            "" + StatsData.totalOnlineMatchesWonGreen
        )
        binding.greenWonOnline.setTextColor(textColor)
        binding.redWonOnline.setText(
            "" + StatsData.totalOnlineMatchesWonRed
        )
        binding.redWonOnline.setTextColor(textColor)
        binding.blueWonOnline.setText(
            "" + StatsData.totalOnlineMatchesWonBlue
        )
        binding.blueWonOnline.setTextColor(textColor)
        binding.yellowWonOnline.setText(
            "" + StatsData.totalOnlineMatchesWonYellow
        )
        binding.yellowWonOnline.setTextColor(textColor)

        // Runs after all statistics are filled in, so an ad failure cannot leave the labels empty.
        initializeAds()
    }

    private fun initializeAds() {
        loadAdmob()
    }

    private fun loadAdmob() {
        // The local variable shadows the field. The field is assigned only after loadAd has been
        // called.
        val adView = AdView(this)
        adView.setAdSize(AdSize.BANNER)
        adView.setAdUnitId(adIdBannerAppLayout)

        val adRequest: AdRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
        this.adView = adView
        // The banner becomes a child of the layout's ad container. The loaded ad shows there.
        binding.admobBannerStats.addView(adView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad's resources. The check skips this when loadAdmob never ran.
        if (adView != null) {
            adView!!.destroy()
        }
    }
}
