/*
 * Builds and posts the app's tray notifications and cancels them by id. Both show methods first
 * call createChannel, which on API 26 and later registers one fixed channel and returns its id.
 * They then build a notification that opens HomeScreenActivity on tap and removes itself once
 * tapped. The new-notification message is posted with id 1 and the connection-lost message with id
 * 2, so each one replaces its own earlier copy. cancelNotification takes one of these ids, or -1
 * for all of them.
 */
package com.siemens.notifier.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.activities.HomeScreenActivity;
import com.siemens.notifier.connectivity.AppForegroundChecker;

public class NotificationHelper {

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Called before every post, and registering the same channel id again keeps the existing
     * channel. Below API 26 it returns null, and the builder is given a null channel id, which
     * those versions do not use.
     */
    public String createChannel() {

        String channelId = null;

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "new_notification_channel_01";

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "new notification channel 01", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("new notification channel");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }

    /**
     * -1 means clear every notification this app has posted. Any other value cancels only that id,
     * such as 1 or 2 from the show methods.
     */
    public void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationId == -1) {
            notificationManager.cancelAll();
        } else {
            notificationManager.cancel(notificationId);
        }
    }

    public void showNotification(boolean isVibrationRequired) {

        String channelId = createChannel();

        Intent intent = new Intent(context, HomeScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.notifier_app_icon)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.new_notification_tray))
                .setContentIntent(pendingIntent) // what happens on click of this notification
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        boolean isAppInForeground = new AppForegroundChecker().isAppInForeground(context);

        // Vibrates only when the caller asks for it and the checker reports the app as not in the
        // foreground. For example, true with the app in the background vibrates for 1000 ms, while
        // true with the app in the foreground does not vibrate.
        if (isVibrationRequired && !isAppInForeground) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000L);
        }

        // The fixed id 1 means a new post replaces the previous new-notification entry instead of
        // stacking beside it.
        notificationManager.notify(1, builder.build());
    }

    public void showConnectionLostNotification() {

        String channelId = createChannel();

        Intent intent = new Intent(context, HomeScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.notifier_app_icon)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.notification_when_connection_lost))
                .setContentIntent(pendingIntent) // what happens on click of this notification
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Unlike showNotification, this vibrates whether or not the app is in the foreground.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000L);
        // Id 2 keeps this entry apart from the id 1 message, so both can be in the tray at once.
        notificationManager.notify(2, builder.build());
    }
}
