/*
 * Shows the game's settings screen as a list of rows and acts on each row the user taps. onCreate
 * fills the settings list and hands it to an anonymous RecyclerView adapter, whose ViewHolder.set
 * binds each row and sends row taps to itemSelected by Type. The sound and notification choices
 * live both in activity fields and on LudoApplication, and every toggle writes both. Slider rows
 * can change in two ways: a row tap flips the slider and then calls itemSelected, while the
 * slider's own listener flips the values directly by row index. A banner ad is created in onCreate
 * and destroyed in onDestroy, and removing an account ends the activity with a result.
 */
package com.sylanix.apps.ludoorg

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogCustomBinding
import com.sylanix.apps.ludoorg.databinding.DialogFavoriteColorBinding
import com.sylanix.apps.ludoorg.databinding.ItemSettingsBinding
import com.sylanix.apps.ludoorg.databinding.LayoutSettingsBinding
import com.sylanix.apps.ludoorg.dialog.CustomDialog
import com.sylanix.apps.ludoorg.dialog.FavoriteColorDialog
import com.sylanix.apps.ludoorg.view.SliderButtonListener

/**
 * The application object must be a LudoApplication, because onCreate casts it and all preferences
 * and player state are read and written through it.
 */
class SettingsActivity: Activity() {
    /**
     * Stays null until loadAdmob runs, so the safe call in onDestroy also covers an activity that
     * ended before the ad was built.
     */
    private var adView: AdView? = null

    lateinit var app: LudoApplication
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Copied from the app preferences in onCreate, then flipped together with them on each toggle,
     * so the field and the app value stay in step.
     */
    var soundPreference = false
    var notificationPreference = false

    /**
     * The order rows are added in is the display order, and other code depends on it: index 0 must
     * be GameSound, 1 FavoriteColor and 2 GameNotification. The optional RemoveAccount row comes
     * after these, so those three indices never shift.
     */
    private val settings: MutableList<Setting> = ArrayList()
    /**
     * Stays null for theme 0, and every themed colour change is skipped through a safe call.
     */
    private var theme: ThemeData? = null

    /**
     * The list order comes from the order of the add calls in onCreate, not from this enum's
     * order; for example YourOpinion is shown before PrivacyPolicy.
     */
    private enum class Type {
        GameSound,
        FavoriteColor,
        GameNotification,
        RemoveAccount,
        GameRules,
        HelpCenter,

        PrivacyPolicy,
        AdsPolicy,
        YourOpinion,
        Share,
    }

    /**
     * title is mutable so that the favourite colour row can be renamed after the user picks a
     * colour. hasSlider decides whether the row shows a slider, and sliderValue holds that
     * slider's current state.
     */
    private class Setting(
        val type: Type,
        var title: String = "",
        var desc: String = "",
        var hasSlider: Boolean = false,
        var sliderValue: Boolean = false
    )

    private lateinit var binding: LayoutSettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LayoutSettingsBinding.inflate(layoutInflater)

        // Window features must be requested before setContentView. The custom title layout is then
        // installed by setFeatureInt after the content is set, and only after that can the header
        // views be found.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(binding.root)

        // Sets the AppCompat night mode default for the whole process, not just this screen, and
        // forces it to light.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        app = (application as LudoApplication)

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_header)

        (findViewById<View>(R.id.header_title) as Button).setText("Settings")
        // The header's left button just closes the screen without setting a result.
        findViewById<Button>(R.id.header_left_btn).setOnClickListener { finish() }

        soundPreference = app.soundPreference
        settings.add(Setting(Type.GameSound, "Set game sound on / off", "You can also set this in the game board while playing matches.", true, soundPreference))

        settings.add(Setting(Type.FavoriteColor, "Your favorite game color: " + app.colorPreference, "I will try my best to get you assigned your favorite color every time.", false, false))

        notificationPreference = app.notificationPreference
        settings.add(Setting(Type.GameNotification, "Game Notifications", "Turn off to not notified about your country people / match opponents / top scorers waiting to join an online match.", true, notificationPreference))

        // Called before the account checks below read the player state.
        app.loadDOPlayer()

        // A Facebook player gets the logout row. Otherwise a profileID above 0 gets the
        // anonymous-removal row, and otherwise no account row is added at all, giving 8 rows in
        // total instead of 9.
        if(app.isSelfFBPlayerExisting())
            settings.add(Setting(Type.RemoveAccount, "Logout facebook account", "You can always login back again and have your leaderboard score back.", false, false))
        else if(DOPlayer.profileID > 0)
            settings.add(Setting(Type.RemoveAccount, "Remove anonymous account", "This will remove the anonymous account you created with this device, your game scores will permanently lost.", false, false))
        settings.add(Setting(Type.GameRules, "Game Rules", "Learn and understand the game better here.", false, false))
        settings.add(Setting(Type.HelpCenter, "Help Center", "Find out what each game settings can do and cannot. Read here.", false, false))

        settings.add(Setting(Type.YourOpinion, "Your opinion matters", "Write to me here. Always remember, I'm just a mail away.", false, false))
        settings.add(Setting(Type.Share, "Share the game", "Share this game with your friends and family, so they can start playing matches with you.", false, false))
        settings.add(Setting(Type.PrivacyPolicy, "Privacy Policy", "My game does not ask any of your private information. Read more here.", false, false))
        settings.add(Setting(Type.AdsPolicy, "Ads Policy", "I kept my ads the best to give you a great gaming experience. Read more here.", false, false))

        // The adapter reads the live settings list for both its count and its binding, so later
        // changes to that list appear after a notify call.
        binding.settingRv.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val binding = ItemSettingsBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(binding)
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.set(position)
            }

            override fun getItemCount(): Int {
                return settings.size
            }
        }

        initializeAds()

        // Any theme number other than 0 uses theme_2; 0 leaves the theme null and the layout keeps
        // its default colours.
        if (app.currentTheme != 0) {
            theme = app.theme_2
        }


        theme?.run {
            val colorBg = activityBgColor
            binding.settingsRootLayout.setBackgroundColor(colorBg)
        }
    }

    private fun initializeAds() {
        loadAdmob()
    }


    private fun itemSelected(type: Type) {
        when(type) {
            Type.GameSound -> {
                // On a row tap, the click handler has already flipped the row's sliderValue and
                // the slider itself, so this step only flips the preference.
                soundPreference = !soundPreference
                app.soundPreference = soundPreference
            }

            Type.FavoriteColor -> {
                FavoriteColorDialog(
                    this@SettingsActivity,
                    app.colorPreference,
                    DialogFavoriteColorBinding.inflate(layoutInflater),
                    theme
                ).apply {
                    show()
                    // The colour callback is registered after show(), and it runs only when the
                    // dialog reports a choice.
                    setDialog { favoriteColor: String ->
                        app.colorPreference = favoriteColor
                        // Index 1 is the FavoriteColor row because of the order in onCreate. A
                        // full refresh rebinds every row so the new title shows.
                        settings[1].title = "Your favorite game color: $favoriteColor"
                        this@SettingsActivity.binding.settingRv.adapter?.notifyDataSetChanged()
                    }
                }


            }

            Type.GameNotification -> {
                notificationPreference = !notificationPreference
                app.notificationPreference = notificationPreference

                // The wake lock service follows the new value: it runs when notifications are on
                // and stops when they are off.
                if(notificationPreference)
                    app.runWakeLockService()
                else
                    app.stopWakeLockService()

            }

            Type.RemoveAccount -> {
                // With no player of either kind, only an information dialog is shown and nothing
                // is removed.
                if(app.isSelfDOPlayerExisting) {
                    CustomDialog(
                        this@SettingsActivity,
                        DialogCustomBinding.inflate(layoutInflater),
                        theme
                    ).apply {
                        show()

                        // A positive profileID gets the permanent-loss warning, and any other
                        // player gets the Facebook wording. In both cases YES calls
                        // removePlayerAccount and NO does nothing.
                        if(DOPlayer.profileID > 0) {
                            setDialog(
                                "Are you sure want to remove?",
                                "If you remove the anonymous account, you will not be able to login again and your game score will permanently be lost.",
                                {},
                                null,
                                Pair("YES", { removePlayerAccount() }),
                                Pair("NO", {})
                            )
                        }else{
                            setDialog(
                                "Are you sure?",
                                "You can anytime login back with your facebook account and access your game score.",
                                {},
                                null,
                                Pair("YES", { removePlayerAccount() }),
                                Pair("NO", {})
                            )
                        }
                    }
                }else
                    showMessageDialog("You have not logged-in", "You don't have facebook or anonymous account to bail out.", theme)
            }

            Type.GameRules -> {
                sendFirebaseEvent("settings_rule")
                // Each policy or rules page is opened at a path added to
                // AppConstants.GameAssetsURL.
                openHttpPage(this@SettingsActivity, AppConstants.GameAssetsURL + "html/ludo-rules.html")
            }

            Type.HelpCenter -> {
                sendFirebaseEvent("settings_help_center")
                val i = Intent(this, HelpActivity::class.java)
                // Index 0 tells HelpActivity which help entry to show first.
                i.putExtra("SELECTED_HELP_INDEX", 0)
                startActivity(i)
            }

            Type.PrivacyPolicy -> {
                sendFirebaseEvent("settings_privacy_policy")
                openHttpPage(this@SettingsActivity, AppConstants.GameAssetsURL + "html/privacy-policy.html")
            }

            Type.AdsPolicy -> {
                sendFirebaseEvent("settings_ads_policy")
                openHttpPage(this@SettingsActivity, AppConstants.GameAssetsURL + "html/ad-policy.html")
            }

            Type.YourOpinion -> {
                sendFirebaseEvent("game_settings_mailus")
                mailNow(this@SettingsActivity)
            }

            Type.Share -> {
                shareText("Ludo Parchis Classic Game", "Hi, I love this 'Ludo Classic' game and often play it. Why don't you also try this free game? You can download it from Google Play Store link here. https://play.google.com/store/apps/details?id=com.sylanix.apps.ludoorg")
            }
        }
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the app that receives the
     * subject and body.
     */
    private fun shareText(subject: String, body: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(sharingIntent, "Share"))
    }

    /**
     * The player is removed first. The screen then finishes with RESULT_OK and "removed" set to
     * true, so the activity that started this one for a result can react.
     */
    private fun removePlayerAccount() {
        app.removeDOPlayer()
        val intent = Intent()
        intent.putExtra("removed", true)
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * Every settings event is logged as SELECT_CONTENT, and only the CONTENT_TYPE string tells
     * them apart.
     */
    private fun sendFirebaseEvent(value: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * The banner starts loading before it is added to the admob_banner_settings container, and it
     * is kept in adView so it can be destroyed later.
     */
    private fun loadAdmob() {
        adView = AdView(this).apply {
            setAdSize(AdSize.BANNER)
            adUnitId = adIdBannerAppLayout
            // Start loading the ad in the background.
            loadAd(AdRequest.Builder().build())
        }
        binding.admobBannerSettings.addView(adView)
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }


    /**
     * An inner class, so it can reach the activity's settings, app, preference fields and
     * itemSelected.
     */
    inner class ViewHolder(val binding: ItemSettingsBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        val titleTextView = binding.settingsTitle
        val descTextView = binding.settingsDesc
        val sliderView = binding.layoutSlider
        val sliderButton = binding.settingsSlider

        /**
         * Binds one row from settings[position], showing the slider only for rows whose hasSlider
         * is true. It also attaches a slider listener tied to that row's Setting object.
         */
        fun set(position: Int) {
            val setting = settings[position]
            titleTextView.text = setting.title
            descTextView.text = setting.desc
            if (setting.hasSlider) {
                sliderView.visibility = View.VISIBLE
                sliderButton.viewIndex = position
                sliderButton.setSliderEnabled(setting.sliderValue)

                sliderButton.setSliderEventListener(object : SliderButtonListener {
                    // Index 0 is the GameSound row and index 2 is the GameNotification row. Only
                    // the activity field, the app preference and setting.sliderValue are toggled
                    // here.
                    override fun buttonClicked(button: View, swipeEnabled: Boolean, index: Int) {
                        // Keeps the captured row's stored state equal to the slider, so a later
                        // rebind shows the same position.
                        setting.sliderValue = !setting.sliderValue
                        when(index) {
                            0 -> {
                                soundPreference = !soundPreference
                                app.soundPreference = soundPreference
                            }

                            2-> {
                                notificationPreference = !notificationPreference
                                app.notificationPreference = notificationPreference

                                if(notificationPreference)
                                    app.runWakeLockService()
                                else
                                    app.stopWakeLockService()
                            }
                        }
                    }


                })
            } else {
                sliderView.visibility = View.GONE
            }

            // Text colours change only when a theme is set and its id is not 0; otherwise the
            // layout's own colours stay.
            theme?.run {
                if (id != 0) {
                    titleTextView.setTextColor(activityTextColor)
                    descTextView.setTextColor(activitySubTextColor)
                }
            }
            binding.root.setOnClickListener {
                // Fades the row from 30% to full opacity over 600 ms as tap feedback.
                val animation1 = AlphaAnimation(0.3f, 1.0f)
                animation1.duration = 600
                binding.root.animation = animation1

                val setting = settings[position]
                // A row tap moves the slider to match before itemSelected flips the preference, so
                // the slider and the preference change together.
                if (setting.hasSlider) {
                    setting.sliderValue = !setting.sliderValue
                    sliderButton.setSliderEnabled(setting.sliderValue)
                }
                itemSelected(settings[position].type)
            }
        }

    }
}
