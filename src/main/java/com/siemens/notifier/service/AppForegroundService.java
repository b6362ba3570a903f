/*
 * Runs as a started, unbound service whose only job is to hold a foreground notification.
 * START_FOREGROUND_ACTION posts an ongoing notification that opens BaseActivity, and
 * STOP_FOREGROUND_ACTION removes it and stops the service. Because the service returns
 * START_STICKY, the system may restart it after killing it. Such a restart delivers a null intent,
 * which the null check turns into a no-op.
 */
package com.siemens.notifier.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.ui.activities.BaseActivity;

public class AppForegroundService extends Service {
    private String TAG = AppForegroundService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses any client that tries to bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action, and actions other than the two below, leave the service as it
        // is.
        if (intent != null && intent.getAction() != null) {
            Logger.log(TAG, "onStartCommand() ::: START FOREGROUND SERVICE");
            if (intent.getAction().equals("START_FOREGROUND_ACTION")) {
                startForegroundNotification();
            } else if (intent.getAction().equals("STOP_FOREGROUND_ACTION")) {
                Logger.log(TAG, "onStartCommand() ::: STOP FOREGROUND SERVICE");
                // Passing true also removes the ongoing notification before the service stops
                // itself.
                stopForeground(true);
                stopSelf();
            } else {
                //No need to implementation here as per current requirements
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        String CHANNEL_ID = "FOREGROUND_SERVICE_CHANNEL_ID";
        CharSequence name = getResources().getString(R.string.keep_connection_service_name);
        // The channel must exist before startForeground posts a notification that uses its id.
        createNotificationChannel(CHANNEL_ID, name.toString());
        Intent notificationIntent = new Intent(this, BaseActivity.class);
        int flags = 0;
        // Android 12 (S) and later require a mutability flag on every PendingIntent; older
        // versions get FLAG_UPDATE_CURRENT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, flags);

        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                .setSmallIcon(R.drawable.ic_notifer_black_white_path)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.background_notification_text))
                .setContentIntent(pendingIntent)
                .build();
        // The id 8 is fixed, so repeated start actions replace the same notification instead of
        // adding new ones.
        startForeground(8, notification);
    }

    private void createNotificationChannel(String channelId, String name) {
        // Notification channels exist only from Android 8 (O). Creating a channel id that already
        // exists updates its name and description rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.log(TAG, "onTaskRemoved()");
    }
}
