/*
 * Decides, when its broadcast fires, whether to post a promotional local notification and which
 * one, then builds it off the main thread. onReceive reads the days since the app was last opened:
 * one or two days lead to pushLocalNotification, zero does nothing, and any other count stops the
 * wake-lock service. pushLocalNotification draws a random slot and, depending on whether a self
 * player exists, fills in a type, text, object id, avatar URL and country id. ImageDownloaderTask
 * then fetches or builds a large icon and posts a notification whose tap opens LaunchActivity with
 * those values as extras.
 */
package com.sylanix.apps.ludoorg.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.sylanix.apps.ludoorg.AppConstants
import com.sylanix.apps.ludoorg.LaunchActivity
import com.sylanix.apps.ludoorg.LudoApplication
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.pop_countries
import com.sylanix.apps.ludoorg.log

import java.io.IOException
import java.net.URL
import java.util.Date

class NotificationService : BroadcastReceiver() {

    /**
     * Both fields are set on each onReceive and read later by pushLocalNotification and
     * pushImageNotification, so those must run after onReceive on the same instance.
     */
    private var context: Context? = null
    private var app: LudoApplication? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        app = context?.applicationContext as? LudoApplication
        // When the context is not a LudoApplication, MAX_VALUE sends control to the else branch,
        // where app is null and nothing is stopped.
        val noOfDaysSinceLastOpened = app?.noOfDaysSinceLastOpened ?: Integer.MAX_VALUE
        log("RECEIVER RUNNING with $noOfDaysSinceLastOpened")
        // Example: 2 days posts a notification, 0 does nothing, and 3 or more stops the wake-lock
        // service.
        when (noOfDaysSinceLastOpened) {
            1, 2 -> pushLocalNotification()
            0 -> { //dont do anything
            }
            else -> {
                app?.stopWakeLockService()
            }
        }
    }

    private fun pushLocalNotification() {
        app?.run {
            // All content is skipped when the notification preference is off.
            if (this.notificationPreference) {

                // For an existing player only draws 1, 3, 5, 7 and 9 out of 16 can post anything,
                // so most triggers stay silent; a draw of 4, for example, matches no branch.
                val notifNo = (0..15).random()
                // type travels as the NOTIFICATION_TYPE extra; -1 is never sent because every push
                // sets it first.
                var type = -1
                val title = "Ludo Classic Online Matches"
                var description = ""
                // With the defaults (countryId -1, avatarURL null), the downloader falls back to
                // the rounded player image as the large icon.
                var avatarURL: String? = null
                // objectId and countryId also travel as extras; a countryId above -1 also makes
                // the task download that country's flag as the large icon.
                var objectId = ""
                var countryId = -1
                if (isSelfDOPlayerExisting) {
                    when (notifNo) {
                        1 -> {
                            // Skipped once hasPublic4PlayersPlayedOnce reports true.
                            if (!this.hasPublic4PlayersPlayedOnce()) {
                                type = 4
                                description =
                                    "Have you played 4 players online matches using ludo classic? Play now!.."
                                pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                            }
                        }
                        3 -> {
                            type = 5
                            description = "Top 1% scorers are online now, do you want to play with them online?"
                            pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                        }
                        5 -> {
                            type = 6
                            description =
                                "Newly joined players are online now, do you want to play with them now?"
                            pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                        }
                        7 -> {
                            // Needs more than four stored players. One is picked at random, and
                            // its id and avatar URL go into the notification; with countryId still
                            // -1, the avatar becomes the large icon.
                            if (notifPlayers.size > 4) {
                                val notifPlayer = notifPlayers.random()
                                type = 2
                                description =
                                    "Your opponent ${notifPlayer.name} is live now, do you wanna play with him / her now?"
                                objectId = notifPlayer.id
                                avatarURL = notifPlayer.avatarURL
                                pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                            }
                        }
                        9 -> {
                            var mPlayerFromCountry = false
                            var mPlayerSameCountry = false
                            var mCountry = ""
                            // For the three handled countries, 0 targets the player's own country
                            // and 1 or 2 targets one of the other two ids among 19, 104 and 169;
                            // for example, a player with country 169 who draws 1 gets countryId 19
                            // and the named-country text.
                            val mRandomPickCountry = (0..2).random()
                            when (DOPlayer.countryID) {

                                19 -> {
                                    when (mRandomPickCountry) {
                                        0 -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = true
                                            countryId = 19

                                        }
                                        1 -> {
                                            mCountry = "India"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 104
                                        }
                                        2 -> {
                                            mCountry = "Pakistan"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 169
                                        }
                                        else -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = false
                                            countryId = 104
                                        }
                                    }
                                }
                                169 -> {
                                    when (mRandomPickCountry) {
                                        0 -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = true
                                            countryId = 169
                                        }
                                        1 -> {
                                            mCountry = "Bangladesh"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 19
                                        }
                                        2 -> {
                                            mCountry = "India"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 104
                                        }
                                        else -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = false
                                            countryId = 104
                                        }
                                    }
                                }
                                104 -> {
                                    when (mRandomPickCountry) {
                                        0 -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = true
                                            countryId = 104
                                        }
                                        1 -> {
                                            mCountry = "Bangladesh"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 19
                                        }
                                        2 -> {
                                            mCountry = "Pakistan"
                                            mPlayerFromCountry = true
                                            mPlayerSameCountry = false
                                            countryId = 169
                                        }
                                        else -> {
                                            mPlayerFromCountry = false
                                            mPlayerSameCountry = false
                                            countryId = 104
                                        }
                                    }
                                }
                                else -> {
                                    // Any other country always gets countryId 104 for the icon,
                                    // and it gets the same-country text only if its id appears in
                                    // pop_countries; otherwise nothing is posted.
                                    mPlayerFromCountry = false
                                    mPlayerSameCountry = false
                                    countryId = 104
                                    for (mPopCountry in pop_countries) {
                                        if (DOPlayer.countryID == mPopCountry) {
                                            mPlayerSameCountry = true
                                        }
                                    }

                                }
                            }
                            // When neither flag is set, description stays empty and no
                            // notification is pushed.
                            type = 3
                            // The named-country text wins when it is set; mPlayerSameCountry on
                            // its own gives the generic your-country text.
                            if (mPlayerFromCountry) {
                                description =
                                    "There are many players from $mCountry are live now, do you wanna play with them?"
                            } else {
                                if (mPlayerSameCountry)
                                    description =
                                        "There are many players from your country are live now, do you wanna play with them?"
                            }
                            if (mPlayerFromCountry || mPlayerSameCountry)
                                pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                        }
                    }
                } else {
                    // setSubscribeNotifShown is called right after the task is queued, before the
                    // task has posted anything.
                    if ( !this.hasSubscribeNotifShownOnce()) {
                        type = 1
                        description =
                            "Have you played online matches using ludo classic? Play now!.."
                        pushImageNotification(type, title, description, objectId, avatarURL, countryId)
                        this.setSubscribeNotifShown()
                    }
                }
            }
        }
    }

    private fun pushImageNotification(
        type: Int,
        title: String,
        description: String,
        objectId: String,
        avatarURL: String? = null,
        countryId: Int = -1
    ) {
        // The icon download uses blocking network streams, so fetching and posting run on an
        // AsyncTask worker.
        ImageDownloaderTask(context, type, title, description, objectId, avatarURL, countryId).execute()
    }

    /**
     * Carries one notification's content into a background task that builds and posts the
     * notification entirely inside doInBackground, with no post-execute step.
     */
    class ImageDownloaderTask(
        val context: Context?,
        val type: Int,
        val title: String,
        private val description: String,
        private val objectId: String,
        private val avatarURL: String? = null,
        private val countryId: Int = -1
    ) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg p0: Void?): Void? {
            pushNotificationWithImage(context)
            return null
        }

        private fun pushNotificationWithImage(context: Context?) {

            val appPendingIntent: PendingIntent
            var mLargeImage: Bitmap?

            //Create Intent
            val bootStrapIntent = Intent(context, LaunchActivity::class.java)
            // These extras reach LaunchActivity through the pending intent when the notification
            // is tapped.
            bootStrapIntent.putExtra("NOTIFICATION_TYPE", type)
            bootStrapIntent.putExtra("TRIGGERED_TIME", System.currentTimeMillis())
            bootStrapIntent.putExtra("NOTIFICATION_OBJECT_ID", objectId)
            bootStrapIntent.putExtra("NOTIFICATION_COUNTRY_ID", countryId)
            bootStrapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // The current time truncated to Int is the request code, so pending intents built at
            // different moments stay distinct instead of one replacing another under
            // FLAG_UPDATE_CURRENT. The time truncated the same way later serves as the
            // notification id, so each post adds a new notification.
            appPendingIntent =
                PendingIntent.getActivity(context, Date().time.toInt(), bootStrapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            try {
                val url: URL?
                if (countryId > -1) {
                    url = URL(AppConstants.GameAssetsURL + "countries/$countryId.png")
                    // use closes the stream after decoding. decodeStream returns null for data it
                    // cannot decode, and a null image leads to the layout without a large icon
                    // below.
                    mLargeImage = url.openStream().use { BitmapFactory.decodeStream(it) }
                } else if (avatarURL != null) {
                    url = URL(avatarURL)
                    mLargeImage = url.openStream().use { BitmapFactory.decodeStream(it) }
                } else if(context?.resources != null) {
                    val player = BitmapFactory.decodeResource(context.resources, R.drawable.player)
                    mLargeImage = getRoundedImage(player)
                } else mLargeImage = null
            } catch (e: IOException) {
                e.printStackTrace()
                mLargeImage = null
            }
            val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            //Create notification
            val builder: NotificationCompat.Builder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a channel is required; creating a channel with an
                // existing id does not duplicate it, so this can run on every post.
                val notificationChannel = NotificationChannel("ID_LUDO_2", "LUDO_NOTIF_2", NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(notificationChannel)
                builder = NotificationCompat.Builder(context, notificationChannel.id)
            } else {
                builder = NotificationCompat.Builder(context)
            }

            val mBuilder: NotificationCompat.Builder
            // Both builders set the same fields except that only this one adds the large icon and
            // the plain content text; without an image, the description appears only through
            // BigTextStyle.
            if (mLargeImage != null) {
                mBuilder = builder.setContentIntent(appPendingIntent)
                    .setSmallIcon(R.drawable.trey_notifier_icon)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent) )
                    .setLargeIcon(mLargeImage)
                    .setTicker("Ludo Game")
                    .setContentTitle(title)
                    .setSubText("Play with your friends")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(description))
                    .setContentText(description)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
            } else {
                mBuilder = builder.setContentIntent(appPendingIntent)
                    .setSmallIcon(R.drawable.trey_notifier_icon)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setTicker("Ludo Game")
                    .setContentTitle(title)
                    .setSubText("Play with your friends")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(description))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
            }

            //build it & notify
            notificationManager.notify(Date().time.toInt(), mBuilder.build())

        }

        /**
         * Returns a same-size ARGB_8888 copy in which everything outside a centred circle stays
         * transparent. The radius is half the shorter side, so a 100 by 80 image keeps a circle of
         * radius 40 centred at (49.5, 39.5).
         */
        private fun getRoundedImage(scaleBitmapImage: Bitmap): Bitmap {
            val targetWidth = scaleBitmapImage.width
            val targetHeight = scaleBitmapImage.height
            val targetBitmap = Bitmap.createBitmap(
                targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(targetBitmap)
            val path = Path()
            path.addCircle(
                (scaleBitmapImage.width.toFloat() - 1) / 2,
                (scaleBitmapImage.height.toFloat() - 1) / 2,
                Math.min(scaleBitmapImage.width.toFloat(), (scaleBitmapImage.height.toFloat())) / 2,
                Path.Direction.CCW
            )
            // Source and target rects match, so the full-size draw below lands unscaled and the
            // clip cuts it down to the circle.
            canvas.clipPath(path)
            val sourceRect = Rect(0, 0, scaleBitmapImage.width, scaleBitmapImage.height)
            val targetRect = Rect(0, 0, scaleBitmapImage.width, scaleBitmapImage.height)
            canvas.drawBitmap(scaleBitmapImage, sourceRect, targetRect, null)
            return targetBitmap
        }
    }

}
