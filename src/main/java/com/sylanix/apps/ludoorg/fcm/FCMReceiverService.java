/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived keeps only
 * messages whose data has both a title and a summary, and passes their fields to sendNotification.
 * That method fetches an optional picture, builds a tap intent for FCMLocalMessageHandlerActivity
 * carrying the link and the message id, and posts the notification. Every notification uses
 * notification id 0 and request code 0, so each new one replaces the one before it, together with
 * its tap extras.
 */
package com.sylanix.apps.ludoorg.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylanix.apps.ludoorg.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FCMReceiverService extends FirebaseMessagingService {

    public FCMReceiverService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> messageData = remoteMessage.getData();

        // Messages missing either key are dropped silently. The image URL, link and id may be
        // absent and then arrive as null.
        if (messageData.containsKey("messageTitle") && messageData.containsKey("messageSummary")) {
            String messageTitle = messageData.get("messageTitle");
            String messageSummary = messageData.get("messageSummary");
            String messageImageUrl = messageData.get("messageImageUrl");
            String googlePlayLink = messageData.get("messageGooglePlayLink");

            String messageId = messageData.get("messageId");

            sendNotification(messageTitle, messageSummary, messageImageUrl, googlePlayLink, messageId);
        }

    }

    private void sendNotification(String messageTitle, String messageSummary, String messageImageUrl, String googlePlayLink, String messageId) {

        Bitmap bLargeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap bLargeImage = null;

        // The picture is downloaded synchronously on the service's worker thread. A null or
        // malformed URL throws MalformedURLException, which is an IOException, so the notification
        // simply has no picture.
        try (InputStream imageStream = new URL(messageImageUrl).openConnection().getInputStream()) {
            bLargeImage = BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, FCMLocalMessageHandlerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("googlePlayLink", googlePlayLink);
        intent.putExtra("messageId", messageId);

        // FLAG_UPDATE_CURRENT swaps in the newest extras on the shared request code 0.
        // FLAG_IMMUTABLE, required from API 31, stops holders of the PendingIntent from filling in
        // its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification shows only on a channel; the local notifications use the same one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("ID_LUDO_2", "LUDO_NOTIF_2", NotificationManager.IMPORTANCE_HIGH));
        }

        // The big-picture layout is used only when an image was decoded. decodeStream returns null
        // for unreadable data, and that case also falls to the compact branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bLargeImage != null) {

            // On API 26 and up the builder must name the channel created above; older versions use
            // the constructor without a channel.
            mNotificationManager.notify(
                    0,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(getBaseContext(), "ID_LUDO_2") : new Notification.Builder(getBaseContext()))
                            .setContentTitle(messageTitle)
                            .setSubText(messageSummary)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.ic_input_add)
                            .setLargeIcon(bLargeIcon)
                            .setStyle(
                                    new Notification.BigPictureStyle()
                                            .bigPicture(bLargeImage)
                            )
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .build()

            );
        } else {

            // NotificationCompat accepts the channel id on every version and ignores it below API
            // 26.
            mNotificationManager.notify(
                    0,
                    new NotificationCompat.Builder(getBaseContext(), "ID_LUDO_2")
                            .setContentTitle(messageTitle)
                            .setSubText(messageSummary)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.ic_input_add)
                            .setLargeIcon(bLargeIcon)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .build()
            );
        }
    }

}
