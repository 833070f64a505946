/*
 * Posts a system notification for each intent delivered to this IntentService, which runs
 * onHandleIntent on its own worker thread so the image download can block. The NOTIFICATION_TYPE
 * extra picks the path: types 1, 4, 5 and 6 use a bundled image, while types 2 and 3 download a
 * numbered avatar or flag image and fall back to a bundled picture. Every path builds a
 * PendingIntent that opens LaunchActivity and ends in the overload that posts the notification.
 */
package com.sylanix.apps.ludoorg;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NotificationService extends IntentService
{

    public NotificationService()
    {
        // The name given to the superclass names the worker thread.
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // A missing type extra reads as 0, which matches no case, so nothing is posted; the
            // same holds for any type above 6.
            int type = intent.getIntExtra("NOTIFICATION_TYPE", 0);
            String title = intent.getStringExtra("NOTIFICATION_TITLE");
            String message = intent.getStringExtra("NOTIFICATION_DESC");
            // Absent id extras read as 0, and that 0 is still used as the image number.
            int avatarId = intent.getIntExtra("NOTIFICATION_AVATAR_ID", 0);
            int countryId = intent.getIntExtra("NOTIFICATION_FLAG_ID", 0);
            String userId = intent.getStringExtra("NOTIFICATION_OBJECT_ID");
            switch (type)
            {
                case 1:
                case 4:
                case 5:
                case 6:
                    sendNotification(type, title, message);
                    break;
                case 2:
                    // avatar image of the user
                    sendNotification(type, title, message, avatarId, userId);
                    break;
                case 3:
                    // country flag image
                    sendNotification(type, title, message, countryId, userId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the image numbered naviId from the flag folder for type 3 or the avatar folder
     * otherwise, and hands it on with a PendingIntent carrying the extras LaunchActivity needs for
     * that type.
     */
    private void sendNotification(int type, String title, String message, int naviId, String userId)
    {
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TRIGGERED_TIME", System.currentTimeMillis());
        intent.putExtra("NOTIFICATION_TYPE", type);
        String imgServerPath;
        // Decoded before the download so a failed request or an undecodable response still leaves
        // an image to show.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_pad);
        if (type == 3)
        {
            imgServerPath = "http://images.example/ludo/countries/";
            intent.putExtra("NOTIFICATION_FLAG_ID", naviId);
        }
        else
            imgServerPath = "http://images.example/ludo/avatars/";
        try
        {
            // For example naviId 12 gives the folder path followed by "12.png".
            URL imageURL = new URL(imgServerPath + String.valueOf(naviId) + ".png");
            InputStream imageStream = imageURL.openConnection().getInputStream();
            try
            {
                Bitmap downloaded = BitmapFactory.decodeStream(imageStream);
                // decodeStream yields null when the data is not a bitmap, so the fallback stays in
                // that case.
                if (downloaded != null)
                    imageBitmap = downloaded;
            }
            finally
            {
                // Closing in finally releases the stream even when decoding throws.
                imageStream.close();
            }
        }
        catch (IOException e)
        {
            // Network and URL failures are only logged; the notification is still posted with the
            // fallback image.
            e.printStackTrace();
        }
        // Only avatars are cropped to a circle; flags keep their shape.
        if (type == 2)
        {
            imageBitmap = getRoundedImage(imageBitmap);
            intent.putExtra("NOTIFICATION_OBJECT_ID", userId);
        }
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not
        // replace the extras of an earlier pending intent with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(pendingIntent, imageBitmap, title, message);
    }

    /**
     * Types 1, 4, 5 and 6 need no network: the bundled image is used and only the type and trigger
     * time go to LaunchActivity.
     */
    private void sendNotification(int type, String title, String message)
    {
        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.fonline);
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TRIGGERED_TIME", System.currentTimeMillis());
        intent.putExtra("NOTIFICATION_TYPE", type);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(pendingIntent, defaultImage, title, message);
    }

    private void sendNotification(PendingIntent pendingIntent, Bitmap largeImage, String title, String message)
    {
        try
        {
            // Fixed channel id and name shared by every notification this service posts.
            String ID_NOTIF = "ID_L_NOTIF";
            String NAME_NOTIF = "L_NOTIF";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            // Channels exist from Android O onward; creating one again with the same id does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(ID_NOTIF, NAME_NOTIF, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
            }
            else
                builder = new NotificationCompat.Builder(getApplicationContext());
            builder =
                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.trey_notifier_icon)
                            .setColor(ContextCompat.getColor(this, android.R.color.transparent))
                            .setLargeIcon(largeImage)
                            .setTicker(title)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setDefaults(NotificationCompat.FLAG_SHOW_LIGHTS | NotificationCompat.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setWhen(System.currentTimeMillis());
            // The id comes from the truncated clock, so a later notification normally gets a new
            // id and does not replace an earlier one.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
        catch (Exception e)
        {
            // Any failure while building or posting is logged and no notification appears.
            e.printStackTrace();
        }
    }

    /**
     * Returns a new ARGB_8888 copy of the same size with everything outside a centred circle left
     * transparent.
     */
    private Bitmap getRoundedImage(Bitmap image)
    {
        int width = image.getWidth();
        int height = image.getHeight();

        Bitmap roundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundImage);
        Path path = new Path();

        // For a 100x80 image the centre is (49.5, 39.5) and the radius 40, so a wide image loses
        // its left and right edges.
        path.addCircle(((float) width - 1) / 2,
                ((float) height - 1) / 2,
                (Math.min(width, height)) / 2f,
                Path.Direction.CCW);

        canvas.clipPath(path);

        // Source and destination both span the full bounds, so the image is drawn unscaled.
        Rect sourceRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect destinationRect = new Rect(0, 0, width, height);

        canvas.drawBitmap(image, sourceRect, destinationRect, null);
        return roundImage;
    }
}
