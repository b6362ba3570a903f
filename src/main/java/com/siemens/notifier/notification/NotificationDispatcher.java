/*
 * Posts notifications to the Android tray through NotificationCompat. Each show method fills an
 * Intent for SplashActivity with its extras and hands it to notify. notify makes sure the channel
 * exists, wraps the intent in a PendingIntent and posts under the tray id. Because the tray id is
 * both the notification id and the PendingIntent request code, posting again with the same id
 * replaces the entry and its extras. Cancelling goes through NotificationHelper.
 */
package com.siemens.notifier.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.ui.activities.SplashActivity;

/**
 * Phone tray notifications. A tap opens the phone app through its splash (and app lock), which
 * hands the extras on to the main screen.
 */
public class NotificationDispatcher {

    private final Context context;
    /**
     * Provides the channel id before each post and performs cancellation; it is built once with
     * the same context.
     */
    private final NotificationHelper notificationHelper;

    public NotificationDispatcher(Context context) {
        this.context = context;
        this.notificationHelper = new NotificationHelper(context);
    }

    /**
     * One tray entry per notification, under trayId; whois is its text when given.
     */
    public void showNotification(String notificationId, Severity notificationType, int trayId, String whois) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("NOTIFICATION_ID_FROM_SYSTEM_TRAY", notificationId);
        intent.putExtra("NOTIFICATION_TYPE_FROM_SYSTEM_TRAY", notificationType);
        // A null or empty whois falls back to the generic new-notification text.
        String text = (whois == null || whois.isEmpty())
                ? context.getResources().getString(R.string.new_notification_tray) : whois;
        // Passing 0 means no count is set, so a single notification shows no number.
        notify(trayId, text, intent, 0);
    }

    /**
     * A summary entry telling how many notifications have arrived.
     */
    public void showSummaryNotification(int count, int trayId) {
        Intent intent = new Intent(context, SplashActivity.class);
        // The intent carries no extras, so tapping the summary simply opens the app; a positive
        // count is shown as the notification's number.
        notify(trayId, context.getResources().getString(R.string.new_notification_tray), intent, count);
    }

    public void showConnectionLostNotification() {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("OPEN_CONNECTION_LOST_FROM_SYSTEM_TRAY", true);
        // Uses the fixed tray id 2, so a repeated connection loss replaces the existing entry, and
        // a per-notification trayId of 2 would share the same slot.
        notify(2, context.getResources().getString(R.string.notification_when_connection_lost), intent, 0);
    }

    /**
     * -1 cancels every notification of the app.
     */
    public void cancelNotification(int trayId) {
        notificationHelper.cancelNotification(trayId);
    }

    public boolean isPushNotificationEnabled() {
        // Reflects the app-level notification switch; on Android 13 and later it is also false
        // while POST_NOTIFICATIONS is not granted.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void notify(int trayId, String text, Intent intent, int number) {
        // Called before every post, so the channel exists before the builder uses its id.
        String channelId = notificationHelper.createChannel();
        // NEW_TASK lets a non-activity context start the splash, and CLEAR_TOP removes activities
        // above an existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tray id as request code keeps one PendingIntent, with its own extras, per entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, trayId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the entry from the tray once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.notifier_app_icon)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The number is set only for positive counts, so a single notification, posted with 0,
        // shows no count.
        if (number > 0) {
            builder.setNumber(number);
        }
        NotificationManagerCompat.from(context).notify(trayId, builder.build());
    }
}
