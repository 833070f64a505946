/*
 * Shows a list of suggested matches and actions in a RecyclerView, where each tap either finishes
 * with a result Intent for the caller or starts player registration. onCreate builds the fixed
 * entries from application state, attaches an adapter that reads the shared notifications list,
 * then appends live players fetched through DOManager and refreshes the adapter. Registration
 * pairs RegistrationDialog with Facebook login: a CallbackManager fed from onActivityResult, a
 * ProfileTracker, and facebookResulted, which looks up an existing player by Facebook id before
 * filling in the dialog. registrationDialog is assigned only in createPlayer, so the Facebook and
 * creation handlers depend on that call having run first.
 */
package com.sylanix.apps.ludoorg

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.ludoorg.NotificationActivity.NotificationLayout.*
import com.sylanix.apps.ludoorg.NotificationActivity.NotificationType.*
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.GPGSPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding
import com.sylanix.apps.ludoorg.databinding.DialogRegistrationHomeBinding
import com.sylanix.apps.ludoorg.databinding.ItemNotification1Binding
import com.sylanix.apps.ludoorg.databinding.ItemNotification2Binding
import com.sylanix.apps.ludoorg.databinding.ItemNotification3Binding
import com.sylanix.apps.ludoorg.databinding.ItemNotification4Binding
import com.sylanix.apps.ludoorg.databinding.LayoutNotificationBinding
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.RegistrationDialog
import com.sylanix.apps.ludoorg.util.DOManager
import kotlin.random.Random
import kotlin.ranges.random
import org.json.JSONObject

class NotificationActivity : Activity()
{
    private lateinit var binding: LayoutNotificationBinding

    private lateinit var app : LudoApplication

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Nullable so onDestroy can skip destroy when loadAdmob has not created a view.
     */
    private var adView: AdView? = null

    /**
     * Backing list for the adapter, in display order: the fixed entries from addNotifications
     * first, then live players appended by addLivePlayers. Each later change is followed by
     * notifyDataSetChanged so the RecyclerView stays in step with it.
     */
    val notifications = mutableListOf<Notification>()

    /**
     * Non-cancelable, so the user cannot leave it while findFBPlayer runs; it is dismissed in that
     * call's callback or in the creation handlers.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Created anew on each createPlayer call; while it is null, onActivityResult forwards nothing
     * to the Facebook SDK.
     */
    private var fbCallbackManager: CallbackManager? = null

    private var fbProfile: Profile? = null
    private var profileTracker: ProfileTracker? = null
    /**
     * Set by facebookResulted to the Facebook profile id itself, not a picture URL; stays empty
     * until a profile arrives and is sent as profile_uri when a player is saved or edited.
     */
    var fbProfileURI = ""
    private lateinit var registrationDialog: RegistrationDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutNotificationBinding.inflate(layoutInflater)
        // Window features must be requested before setContentView; Android rejects the request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(binding.root)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The custom title layout is supplied after the content is set; header_title and
        // header_left_btn live in that layout, so the two lookups below depend on this call.
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_header)

        findViewById<Button>(R.id.header_title).text = "NOTIFICATIONS"
        findViewById<Button>(R.id.header_left_btn).setOnClickListener { finish() }

        app = application as LudoApplication
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)

        // Filled before the adapter is attached so the first layout pass already sees these
        // entries without a notify call.
        addNotifications()

        binding.notificationRv.adapter = object: RecyclerView.Adapter<ViewHolder>(){
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                // viewType is the value returned by getItemViewType, mapped back to its enum;
                // because L4 carries 4, the view type values in use are 0, 1, 2 and 4.
                val layout = NotificationLayout.of(viewType)
                return when(layout){
                    NotificationLayout.L1 -> ViewHolder(ItemNotification1Binding.inflate(layoutInflater, parent, false), layout)
                    NotificationLayout.L2 -> ViewHolder(ItemNotification2Binding.inflate(layoutInflater, parent, false), layout)
                    NotificationLayout.L3 -> ViewHolder(ItemNotification3Binding.inflate(layoutInflater, parent, false), layout)
                    NotificationLayout.L4 -> ViewHolder(ItemNotification4Binding.inflate(layoutInflater, parent, false), layout)
                }
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                // The listener is replaced on every bind of a recycled view; a tap plays a 600 ms
                // fade from 0.3 to full alpha, then dispatches by the bound position.
                holder.itemView.setOnClickListener{
                    AlphaAnimation(0.3F, 1.0F).apply { duration = 600; holder.itemView.animation = this }
                    notificationSelected(position)
                }
                holder.set(position)
            }
            override fun getItemCount(): Int = notifications.size
            override fun getItemViewType(position: Int): Int = notifications[position].layout.layout
        }

        initializeAds()

        // A theme id of 0 keeps the background defined in the layout.
        if(app.theme_2.id != 0)
            binding.notifcationRootLayout.setBackgroundColor(app.theme_2.activityBgColor)

        // Runs after the adapter is attached, so the players it appends later need the
        // notifyDataSetChanged call inside it.
        addLivePlayers()
    }

    private fun initializeAds() {
        loadAdmob()
    }

    /**
     * Each finishing branch returns RESULT_OK with one extra the caller reads: bluetooth, public4,
     * a country id, rank 1, wins 0, or, from checkForPlayerLiveStatus, a player id. The login
     * types finish only if registration later succeeds.
     */
    private fun notificationSelected(position: Int){
        when(notifications[position].type){
            N1, N2 -> { sendFirebaseEvent("notif_login"); createPlayer() }
            N3 -> { sendFirebaseEvent("notif_bluetooth"); setResult(RESULT_OK, Intent().putExtra("bluetooth", true)); finish() }
            N4, N5 -> checkForPlayerLiveStatus(position)
            N6 -> { sendFirebaseEvent("notif_public_4_players"); setResult(RESULT_OK, Intent().putExtra("public4", true)); finish() }
            N7 -> { sendFirebaseEvent("notif_self_country_match"); setResult(RESULT_OK, Intent().putExtra("country", notifications[position].oppoCountryId)); finish() }
            N8 -> { sendFirebaseEvent("notif_oppo_country_match"); setResult(RESULT_OK, Intent().putExtra("country", notifications[position].oppoCountryId)); finish() }
            N9 -> { sendFirebaseEvent("notif_top_players_match"); setResult(RESULT_OK, Intent().putExtra("rank", 1)); finish() }
            N10 -> { sendFirebaseEvent("notif_new_players_match"); setResult(RESULT_OK, Intent().putExtra("wins", 0)); finish() }
        }
    }

    /**
     * Shows a non-cancelable wait dialog, then after a delay from randomLong(2000, 5000) either
     * finishes with the entry's oppoPlayerId under "player" or shows an apology and drops the
     * entry from the list.
     */
    private fun checkForPlayerLiveStatus(position: Int) {
        if(!isFinishing){
            val messageDialog = MessageDialog(this, DialogMessageBinding.inflate(layoutInflater), app.theme_2)
            messageDialog.setCancelable(false)
            messageDialog.show()
            messageDialog.setDialog("Please wait!..", "Checking if the player is still online and waiting for an opponent..")
            Handler(Looper.getMainLooper()).postDelayed(fun(){
                runOnUiThread {
                    // The activity may have finished during the delay, so the dialog is cancelled
                    // only while it is still showing on a live activity.
                    if(!isFinishing && messageDialog.isShowing)
                        messageDialog.cancel()
                    // the live status is not queried, the outcome is picked at random
                    val isLive = Random.nextBoolean()
                    if(isLive){
                        sendFirebaseEvent("notif_opponent_match")
                        setResult(RESULT_OK, Intent().putExtra("player", notifications[position].oppoPlayerId))
                        finish()
                    }else{
                        showMessageDialog("Sorry",
                            "The player is not live or have joined another match. Please check with other online players.", app.theme_2){
                            // Runs from the lambda given to showMessageDialog; the whole list is
                            // refreshed because every later position shifts down by one.
                            notifications.removeAt(position)
                            binding.notificationRv.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }, randomLong(2000, 5000))
        }
    }

    private fun addLivePlayers() {
        // A null result adds nothing; otherwise the first entries of the returned array become
        // notifications.
        DOManager(this).getLivePlayers {
            if(it != null){
                // Caps how many players are shown, e.g. a maxCount of 12 with 8 returned players
                // gives 8 entries, and with 30 returned gives 12.
                val maxCount: Int = random(5, 20)
                val count = Math.min(maxCount, it.length())
                (0 until count).forEach { i ->
                    val player = LoungePlayer(false)
                    player.setObject(it.getJSONObject(i))
                    // Type N4 with layout L1 shows the avatar as the title image and the flag as
                    // the description image; the id is kept for the "player" result extra.
                    notifications.add(Notification(N4, L1,
                        "${player.name} is live for last ${random(1, 15)} secs!..",
                        "The player is waiting in the public room for opponents to join.",
                        player.avatarURL, player.flagURL, player.id
                    ))
                    log(player.avatarURL)
                }
                binding.notificationRv.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Without a saved self player only the login entry and possibly the bluetooth entry appear;
     * with one, the match suggestions are added instead.
     */
    private fun addNotifications(){
        if(!app.isSelfDOPlayerExisting)
            notifications.add(Notification(N1, L4, "Online Matches",
                "Login with your facebook account, or create an anonymous account to play with millions of player on live matches.", "drawable://2131230912"))
        else{
            if(!app.hasPublic4PlayersPlayedOnce())
                notifications.add(Notification(N6, L4, "4 Players Online Match",
                    "Have you played a grand 4 players online match? It is one hell of interesting, play now.", "drawable://2131230912"))

            val playersCount = app.notifPlayers.size

            // Branches are checked in order, so shared edges go to the earlier branch. For example
            // 20 players always pick, 10 gives a 1 in 2 chance, 7 gives 1 in 3, 3 gives 1 in 5,
            // and 0 or more than 50 never pick.
            val playerPick = when {
                20 <= playersCount && playersCount < 51 -> true
                10 <= playersCount && playersCount < 21 -> (0..1).random() == 0
                5 <= playersCount && playersCount < 11 -> (0..2).random() == 0
                1 <= playersCount && playersCount < 6 -> (0..4).random() == 0
                else -> false
            }
            if(playerPick){
                // Only reached with at least one player, since playerPick is false for an empty
                // list, so random() has an element to return.
                val someRandomPlayer = app.notifPlayers.random()
                notifications.add(Notification(N4, L1,
                    "${someRandomPlayer.name} is live!..",
                    "One of your previous match opponent is live now, do you wanna play again with him / her?",
                    someRandomPlayer.avatarURL, someRandomPlayer.flagURL, someRandomPlayer.id))
            }
            // The player's own country gets an N7 entry whose oppoCountryId is that same country,
            // later returned as the "country" extra.
            if(pop_countries.contains(DOPlayer.countryID))
                notifications.add(Notification(N7, L2,
                    "Your country players are live",
                    "There are many players from your favorite country are waiting to join online matches. Do you want to play with them?",
                    "", app.getFlagImageURI(DOPlayer.countryID), oppoCountryId = DOPlayer.countryID))

            // For each of the three country ids handled here, N8 entries are added for the other
            // two.
            when(DOPlayer.countryID){
                19 -> {
                    addOpponentCountryNotification("India", 104)
                    addOpponentCountryNotification("Pakistan", 169)
                }
                104 -> {
                    addOpponentCountryNotification("Bangladesh", 19)
                    addOpponentCountryNotification("Pakistan", 169)
                }
                169 -> {
                    addOpponentCountryNotification("India", 104)
                    addOpponentCountryNotification("Bangladesh", 19)
                }
            }
            // The top and new player entries are added for every existing player, with no
            // condition.
            notifications.add(Notification(N9, L4, "Top Players are live",
                "There are few of the top 1% players are live, do you wanna play with them?", "drawable://2131230912"))
            notifications.add(Notification(N10, L4, "New Players are live",
                "There are plenty of newly joined players are live, do you wanna play with them?", "drawable://2131230912"))
        }

        // Checked in both branches, so the bluetooth entry can sit below either set of entries.
        if(!app.hasBluetoothPlayedOnce())
            notifications.add(Notification(N3, L4, "Bluetooth",
                "Have you played multi player matches using bluetooth? Try it now, it is more fun.", "drawable://2131230815"))
    }

    /**
     * Shared builder for N8 entries; only the flag image is shown, and countryId becomes the
     * "country" result extra on tap.
     */
    private fun addOpponentCountryNotification(countryName: String, countryId: Int) =
        notifications.add(Notification(N8, L2,
            "Players from $countryName",
            "There are many players from $countryName are waiting to join online matches. Do you want to play with them?",
            "", app.getFlagImageURI(countryId), oppoCountryId = countryId))

    /**
     * Every tap action is logged as a SELECT_CONTENT event, with the action name as its content
     * type.
     */
    private fun sendFirebaseEvent(value: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Shows a network error when the device is offline; otherwise it opens the registration dialog
     * and wires Facebook login so a profile can fill in the dialog while it is open.
     */
    private fun createPlayer() {
        if(!isFinishing){
            if(!app.isDeviceOnline)
                showNetworkError(theme = app.theme_2)
            else{
                val totalAvatars = app.totalAvatarsCount
                registrationDialog = RegistrationDialog(
                    this@NotificationActivity,
                    totalAvatars,
                    DialogRegistrationHomeBinding.inflate(layoutInflater),
                    app.theme_2
                )
                registrationDialog.show()
                // A null name is handled as a local failure with no server call; otherwise the
                // entered values plus wins, the GPGS id and the Facebook id form the request body.
                registrationDialog.setDialog { playerName: String?, playerProfileId: Int, selectedCountryId: Int ->
                    if(playerName == null)
                        handlePlayerCreationFailEvent(false)
                    else{
                        val params = JSONObject().apply {
                            put("name", playerName)
                            put("country", selectedCountryId)
                            put("profile", playerProfileId)
                            put("wins", app.playerWins)
                            put("gpgs_id", GPGSPlayer.id)
                            put("type", 1)
                            put("profile_uri", fbProfileURI)

                            put("is_ios", false)
                        }

                        val doManager = DOManager(this@NotificationActivity)
                        // An existing player is edited in place using its mdb_id, and the DOPlayer
                        // fields are copied only after the server reports success, so a failed
                        // edit leaves them unchanged.
                        if(app.isSelfDOPlayerExisting){
                            params.put("mdb_id", DOPlayer.mdbId)
                            doManager.editPlayer(params){ if(it){
                                DOPlayer.playerName = playerName
                                DOPlayer.countryID = selectedCountryId
                                DOPlayer.profileID = playerProfileId
                                DOPlayer.profileURI = fbProfileURI

                                handlePlayerCreationSuccessEvent()
                            }else handlePlayerCreationFailEvent(true)}
                        }else{
                            doManager.saveNewPlayer(params){ if(it) handlePlayerCreationSuccessEvent() else handlePlayerCreationFailEvent(true) }
                        }
                    }
                }
                // A new manager and callback are registered each time registration opens;
                // onActivityResult feeds the manager so the login result reaches this callback.
                fbCallbackManager = CallbackManager.Factory.create()
                LoginManager.getInstance().registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
                    override fun onCancel() {
                        this@NotificationActivity.showMessageDialog(
                            "Facebook Login",
                            "Please register with your facebook account, so that you can play in multiple devices and maintain your score with the same account.",
                            app.theme_2
                        )
                    }

                    override fun onError(error: FacebookException) {
                        log("Facebook Login Exception: ${error.message}")
                        this@NotificationActivity.showMessageDialog(
                            "Error",
                            "Sorry, there was a problem connecting to facebook, please ensure proper internet connection and try again.",
                            app.theme_2
                        )
                    }

                    // A successful login is only logged here; the profile itself arrives through
                    // the ProfileTracker below.
                    override fun onSuccess(result: LoginResult) {
                        log("Facebook Success Login: ${result.accessToken}")
                    }
                })

                // Any earlier tracker is stopped before it is replaced, so repeated registration
                // attempts do not leave extra trackers delivering profiles.
                profileTracker?.stopTracking()
                profileTracker = object : ProfileTracker() {
                    override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                        log("onCurrentProfileChanged: ${currentProfile?.id} | ${currentProfile?.name} | ${currentProfile?.getProfilePictureUri(200, 200)} | ${currentProfile?.id?.let { DOPlayer.prepareFBProfileURL(it) }}")
                        fbProfile = currentProfile
                        facebookResulted()
                    }
                }
                profileTracker?.startTracking()

                // An existing Facebook session triggers facebookResulted at once, without waiting
                // for a profile change.
                if(AccessToken.getCurrentAccessToken() != null){
                    fbProfile = Profile.getCurrentProfile()
                    log("getCurrentAccessToken: ${fbProfile?.id} | ${fbProfile?.name} | ${fbProfile?.getProfilePictureUri(200, 200)} | ${fbProfile?.id?.let { DOPlayer.prepareFBProfileURL(it) }}")
                    facebookResulted()
                }
            }
        }
    }

    /**
     * Precondition: registrationDialog must already be assigned by createPlayer, since it is read
     * here without an initialization check.
     */
    private fun facebookResulted() {
        if(!isFinishing){
            fbProfile?.id?.let {
                fbProfileURI = it
                log("facebookResulted: $it | ${fbProfile?.getProfilePictureUri(200, 200)}")
                // Tells the open dialog a Facebook profile is present before the lookup finishes.
                if(registrationDialog.isShowing)
                    registrationDialog.fbProfileIsSet()
                // The server lookup is skipped only when the saved player already carries this
                // same Facebook id.
                if(!app.isSelfDOPlayerExisting || DOPlayer.profileURI != fbProfileURI){
                    progressDialog.show()
                    DOManager(this@NotificationActivity).findFBPlayer(arguments(
                        JSONObject(),
                        mapOf("profile_uri" to fbProfileURI))
                    ){
                        if(!isFinishing)
                            progressDialog.dismiss()
                        // A found player's win count replaces the app's count and is saved; the
                        // dialog is filled from the Facebook profile whether or not a match was
                        // found.
                        if(it){
                            app.playerWins = DOPlayer.totalWins
                            app.saveDOPlayer()
                        }
                        setFacebookProfileDetails()
                    }
                }else setFacebookProfileDetails()
            }

            // A profile that exists but has a null id shows neither the details nor this message.
            if(fbProfile == null)
                showMessageDialog("Facebook Login",
                    "Please register with your facebook account, so that you can play in multiple devices and maintain your score with the same account.", app.theme_2)
        }
    }

    private fun setFacebookProfileDetails() {
        // Spaces are removed, the result goes through shorten, then a number from 10 to 99 is
        // appended; for example "Ludo Fan" becomes "LudoFan", is shortened, then gains a suffix
        // such as 57.
        val name = fbProfile?.name?.replace(Regex(" "), "")
            ?.shorten()?.plus((10..99).random())
        if(name != null){
            // Applied only when a Facebook name exists, so a missing profile leaves the dialog as
            // it was.
            registrationDialog.showPlayerAnonymousLogin()
            fbProfile?.id?.let { registrationDialog.setPlayerFBDetails(DOPlayer.prepareFBProfileURL(it), name) }
            app.setDOAvatarType(true)
        }
    }

    /**
     * Saves the player, closes any open dialogs, then finishes with "online" set so the caller
     * knows registration completed.
     */
    fun handlePlayerCreationSuccessEvent() {
        app.saveDOPlayer()
        if(registrationDialog.isShowing) registrationDialog.dismiss()
        if(progressDialog.isShowing) progressDialog.dismiss()
        setResult(RESULT_OK, Intent().putExtra("online", true))
        finish()
    }

    /**
     * isServerProblem selects the network error for a failed server call; false means the dialog
     * returned no name.
     */
    fun handlePlayerCreationFailEvent(isServerProblem: Boolean) {
        if(registrationDialog.isShowing) registrationDialog.dismiss()
        if(progressDialog.isShowing) progressDialog.dismiss()
        if(isServerProblem) showNetworkError(theme = app.theme_2)
        else showMessageDialog("Registration Failed", "Please try again with proper network.", app.theme_2)
    }

    /**
     * Needed so the Facebook SDK receives the login activity result; without it the LoginManager
     * callbacks would not run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fbCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each layout binds its own subset of views and leaves the rest null; set skips the null ones,
     * so L3 shows only text and L2 only the description image.
     */
    private inner class ViewHolder(binding: ViewBinding, layout: NotificationLayout) : RecyclerView.ViewHolder(binding.root){
        var titleImg : ImageView? = null
        var descImg : ImageView? = null
        var notifTitle : TextView? = null
        var notifDesc : TextView? = null

        /**
         * The casts hold because onCreateViewHolder always pairs each binding class with its
         * matching layout.
         */
        init {
            when(layout){
                L1 -> {
                    (binding as ItemNotification1Binding).let {
                        titleImg = it.imgViewNotificationTitle
                        descImg = it.imgViewNotificationDesc
                        notifTitle = it.textViewNotifTitle
                        notifDesc = it.textViewNotifDesc
                    }
                }
                L2 -> {
                    (binding as ItemNotification2Binding).let {
                        descImg = it.imgViewNotificationDesc
                        notifTitle = it.textViewNotifTitle
                        notifDesc = it.textViewNotifDesc
                    }
                }
                L3 -> { (binding as ItemNotification3Binding).let {
                    notifTitle = it.textViewNotifTitle
                    notifDesc = it.textViewNotifDesc
                } }
                L4 -> {
                    (binding as ItemNotification4Binding).let {
                        titleImg = it.imgViewNotificationTitle
                        notifTitle = it.textViewNotifTitle
                        notifDesc = it.textViewNotifDesc
                    }
                }
            }
        }

        /**
         * Reads the entry at the bound position from the shared list and applies the theme text
         * color to both text views.
         */
        fun set(position: Int){
            val notification = notifications[position]
            titleImg?.let { this@NotificationActivity.showRoundedImage(notification.titleImg, it) }
            descImg?.let { showImage(this@NotificationActivity, notification.descImg, it) }
            notifTitle?.let { it.text = notification.titleText; it.setTextColor(app.theme_2.activityTextColor) }
            notifDesc?.let { it.text = notification.descText; it.setTextColor(app.theme_2.activityTextColor) }
        }
    }

    private fun loadAdmob() {
        // A standard banner is loaded as soon as it is created, then added to the container in the
        // layout.
        adView = AdView(this).also { it.setAdSize(AdSize.BANNER); it.adUnitId = adIdBannerAppLayout; it.loadAd(AdRequest.Builder().build()) }
        binding.admobBannerNotification.addView(adView)
    }

    /**
     * Releases the ad view and stops the profile tracker so it does not deliver profiles to a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
        profileTracker?.stopTracking()
    }

    enum class NotificationType { N1, N2, N3, N4, N5, N6, N7, N8, N9, N10 }

    enum class NotificationLayout(val layout: Int){ L1(0), L2(1), L3(2), L4(4);
        /**
         * first throws NoSuchElementException when no value matches; only values produced by
         * getItemViewType are passed here.
         */
        companion object{ fun of(layout: Int) = values().first { it.layout == layout } }
    }

    /**
     * An inner class, so each instance holds a reference to the activity. Image fields hold URIs
     * or drawable strings; oppoPlayerId and oppoCountryId matter only for N4, N7 and N8 taps.
     */
    inner class Notification(var type: NotificationType = N1, var layout: NotificationLayout = L1,
                             var titleText: String = "", var descText: String = "",
                             var titleImg: String = "", var descImg: String = "",
                             var oppoPlayerId: String = "", var oppoCountryId: Int = -1)
}
