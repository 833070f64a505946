package com.sylanix.apps.ludoorg

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.gms.games.Player
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogMessageBinding
import com.sylanix.apps.ludoorg.databinding.DialogThemeStoreBinding
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.dialog.ThemeStoreDialog
import com.sylanix.apps.ludoorg.dialog.ThemeStoreDialogListener
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.HTTPManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder

/*************************************************************************
    Texts
 ************************************************************************/

/**
 * A chat text over 256 characters is cut to its first 255 and "..." is added, so a 300-character
 * text becomes 258. A text of exactly 256 is kept.
 */
fun chatShorten(text: String): String =
    if (text.length > 256) text.substring(0, 255) + "..." else text

/**
 * A name is cut to 14 characters, so a two-digit suffix keeps it within the 16 a name may have.
 */
fun String.shorten(): String = if (length > 14) substring(0, 14) else this

/**
 * A name or URL as one field of a '~'-separated message: a '~' in it is %-escaped, so it cannot
 * split the field. unescapeField gives the text back.
 */
fun String.escapeField(): String = URLEncoder.encode(this, "UTF-8")

fun String.unescapeField(): String = URLDecoder.decode(this, "UTF-8")

/**
 * The same form as the launch header's rank: 0 or less is "100K+", from 10000 on whole
 * thousands with "K+" (12345 gives "12K+"), below that the number itself.
 */
fun Long.rankText(): String = when {
    this <= 0 -> "100K+"
    this >= 10000 -> (this / 1000).toString() + "K+"
    else -> this.toString()
}

/**
 * From 10000 on whole thousands with "K+" (12345 gives "12K+"), below that the number itself.
 */
fun Long.winsText(): String = if (this >= 10000) (this / 1000).toString() + "K+" else this.toString()

/*************************************************************************
    Players, URLs and board snapshots
 ************************************************************************/

/** Popular countries (ids as in country_arrays): Bangladesh, India, Pakistan. */
val pop_countries: List<Int> = listOf(19, 104, 169)

val adIdBannerAppLayout: String = "ca-app-pub-0000000000000000/0000000000"

/**
 * A non-empty profileURI is the player's Facebook id; otherwise profileId numbers one of the
 * served avatars (1.png, 2.png ...), as for lounge players.
 */
fun getAvatarURL(player: PlayerData): String =
    if (player.profileURI.isNotEmpty()) DOPlayer.prepareFBProfileURL(player.profileURI)
    else AppConstants.GameAssetsURL + "avatars/${player.profileId}.png"

fun getAvatarURL(player: Player): String = player.iconImageUrl ?: ""

/** Flag images are named after the country id. */
fun getFlagURL(player: PlayerData): String = AppConstants.GameAssetsURL + "countries/${player.countryId}.png"

/**
 * The opponent as app.notifPlayers keeps it: id, name, avatar and flag URL, wins.
 */
fun getNotificationPlayer(player: PlayerData): LoungePlayer = LoungePlayer(false).also {
    it.id = player.id
    it.name = player.name
    it.avatarURL = getAvatarURL(player)
    it.flagURL = getFlagURL(player)
    it.totalWins = player.totalWins
}

/**
 * The coin positions of the four players in CoinType order (Green, Red, Blue, Yellow), as
 * Message.positions carries them.
 */
fun getPositions(data: GameData): Array<Array<Int>> =
    CoinType.values().map { type -> data.get(type).coins.map { it.position }.toTypedArray() }.toTypedArray()

fun Array<Array<Int>>.toPrint(): String = joinToString(",", "[", "]") { it.joinToString(",", "[", "]") }

/** True when every player's coins stand at the same positions, in the same order. */
fun Array<Array<Int>>.matching(other: Array<Array<Int>>): Boolean = contentDeepEquals(other)

/*************************************************************************
    JSON and network
 ************************************************************************/

/** Puts every entry of the map into the object and returns it. */
fun arguments(json: JSONObject, map: Map<String, Any?>): JSONObject {
    map.forEach { (key, value) -> json.put(key, value) }
    return json
}

fun JSONObject.intArray(key: String): List<Int> {
    val array = getJSONArray(key)
    return (0 until array.length()).map { array.getInt(it) }
}

fun JSONArray.objectList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * The response object of a GET answered with 200, else null.
 */
fun httpGet(context: Context, url: String, lambda: (JSONObject?) -> Unit) {
    HTTPManager.getJSON(context, url) { success, code, json, _ ->
        lambda(if (success && code == 200) json else null)
    }
}

fun Pusher.isConnected(): Boolean = connection.state == ConnectionState.CONNECTED

/*************************************************************************
    Views
 ************************************************************************/

/**
 * The themed image <filesDir>/<theme folder>/<name>.png: the image of an ImageView, otherwise
 * the background; a button also takes the theme's button text colour.
 */
fun View.applyTheme(context: Context, theme: ThemeData, name: String) {
    val bitmap = BitmapFactory.decodeFile("${context.filesDir.absolutePath}/${theme.folderPath}/$name.png")
    if (this is ImageView) {
        setImageBitmap(bitmap)
    } else {
        background = BitmapDrawable(context.resources, bitmap)
        if (this is Button) setTextColor(theme.buttonTextColor)
    }
}

fun Button.applyTheme(drawable: Drawable, textColor: Int? = null) {
    background = drawable
    textColor?.let { setTextColor(it) }
}

/** The colour as "#AARRGGBB". */
fun Button.applyTheme(drawable: Drawable, textColor: String) = applyTheme(drawable, Color.parseColor(textColor))

/**
 * A tap plays the press animation and runs the handler when it ends.
 */
fun View.buttonPress(context: Context, handler: () -> Unit) {
    setOnClickListener { view ->
        val animation = AnimationUtils.loadAnimation(context, R.anim.on_click)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                handler()
            }
        })
        view.startAnimation(animation)
    }
}

/**
 * A tap plays the press animation and runs the handler at once, without waiting for its end.
 */
fun View.buttonLitePress(context: Context, handler: () -> Unit) {
    setOnClickListener { view ->
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.on_click))
        handler()
    }
}

/** The view fades to a fifth and back, every half second, until stopped. */
fun View.startBlinkAnimation() {
    startAnimation(AlphaAnimation(1f, 0.2f).apply {
        duration = 500
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    })
}

fun View.stopBlinkAnimation() {
    clearAnimation()
}

private fun imageLoader(context: Context): ImageLoader {
    // ImageLoader is a process-wide singleton, configured by its first user.
    val imageLoader = ImageLoader.getInstance()
    if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
    return imageLoader
}

fun showImage(activity: Activity, url: String, imageView: ImageView) {
    imageLoader(activity).displayImage(url, imageView,
        DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
}

/**
 * An avatar drawn with corners of 32.5dp (a 65dp image becomes a circle); the default player
 * image shows while loading and on failure.
 */
fun Activity.showRoundedImage(url: String, imageView: ImageView) {
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0f / 2, resources.displayMetrics).toInt()
    imageLoader(this).displayImage(url, imageView, DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.player).showImageOnFail(R.drawable.player)
        .cacheInMemory(true).cacheOnDisk(true)
        .displayer(RoundedBitmapDisplayer(px)).build())
}

/*************************************************************************
    Intents and permissions
 ************************************************************************/

/** The store app's page of the package, or its web page when no store app is there. */
fun openPlayStore(activity: Activity, packageId: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId")))
    } catch (e: ActivityNotFoundException) {
        openHttpPage(activity, "https://play.google.com/store/apps/details?id=$packageId")
    }
}

fun openHttpPage(activity: Activity, url: String) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** A new mail, its subject the app's name, through the mail app the user picks. */
fun mailNow(activity: Activity) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.applicationInfo.loadLabel(activity.packageManager).toString())
    activity.startActivity(Intent.createChooser(intent, "Mail us"))
}

/** True when every one of the permissions is granted. */
fun gotPermission(context: Context, vararg permissions: String): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/*************************************************************************
    Message dialogs
 ************************************************************************/

/**
 * OK and the close button both dismiss the dialog and run yesListener; a back press (when
 * cancelable) only dismisses it.
 */
fun Activity.showMessageDialog(
    title: String,
    msg: String,
    theme: ThemeData? = null,
    cancelable: Boolean = true,
    yesListener: (() -> Unit)? = null
) {
    val dialog = MessageDialog(this, DialogMessageBinding.inflate(layoutInflater), theme)
    dialog.setCancelable(cancelable)
    dialog.show()
    dialog.setDialog(title, msg, yesListener, Pair("OK") { yesListener?.invoke() })
}

/** With a handler the dialog cannot be cancelled, so the handler runs. */
fun Activity.showNetworkError(theme: ThemeData?, handler: (() -> Unit)? = null) {
    showMessageDialog("No Network",
        "Not able to reach the server, please ensure proper network before you try again.",
        theme, handler == null, handler)
}

fun Activity.showServerError(theme: ThemeData?, handler: () -> Unit) {
    showMessageDialog("Server Error",
        "Sorry, the server could not complete the request, please try again after some time.",
        theme, false, handler)
}

/**
 * Two choices; the close button counts as the negative one, and a back press is refused.
 */
fun askDialog(
    activity: Activity,
    title: String,
    message: String,
    theme: ThemeData?,
    positiveButtonTitle: String,
    negativeButtonTitle: String,
    positiveOperator: () -> Unit,
    negativeOperator: () -> Unit
) {
    val dialog = MessageDialog(activity, DialogMessageBinding.inflate(activity.layoutInflater), theme)
    dialog.setCancelable(false)
    dialog.show()
    dialog.setDialog(title, message, negativeOperator,
        Pair(positiveButtonTitle, positiveOperator), Pair(negativeButtonTitle, negativeOperator))
}

/*************************************************************************
    Theme store
 ************************************************************************/

/**
 * Opens the theme store. Applying a theme makes it the current one (theme_2) before handler gets
 * its id; removing the applied theme goes back to the built-in one (id 0). With reset the
 * built-in theme is applied before the store opens.
 */
fun prepareThemeDialog(activity: Activity, reset: Boolean, theme: ThemeData?, handler: (Int) -> Unit) {
    val app = activity.application as LudoApplication
    fun apply(id: Int) {
        app.currentTheme = id
        app.loadCurrentTheme()
        app.themeUpdated = true
        handler(id)
    }
    if (reset && app.currentTheme != 0) apply(0)
    val dialog = ThemeStoreDialog(activity, DialogThemeStoreBinding.inflate(activity.layoutInflater), theme)
    dialog.show()
    dialog.setDialog(object : ThemeStoreDialogListener {
        override fun storeCantBeLoaded() = activity.showNetworkError(theme)
        override fun downloadTheme(id: Int) {}
        override fun downloadThemeFailed() = activity.showNetworkError(theme)
        override fun applyTheme(id: Int) = apply(id)
        override fun removeTheme(id: Int) {
            if (id == app.currentTheme) apply(0)
            app.themeDeleted(id)
        }
    })
}
