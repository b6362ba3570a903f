/*
 * Checks for and requests the POST_NOTIFICATIONS runtime permission on behalf of an activity, and
 * register requests it only when the check fails. Below API 33 (TIRAMISU) the permission counts as
 * granted, so on those versions neither a check nor a request reaches the system.
 */
package com.siemens.notifier.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The phone's permission to post notifications (Android 13 and later ask for it at run time).
 */
public class LocalNotificationRegistrar {

    /**
     * Request code handed to requestPermissions; the activity's result callback gets it back to
     * match the answer to this request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 101;

    /**
     * Asks for the permission when it is not yet granted.
     */
    public void register(Activity activity) {
        if (!isNotificationAllowed(activity)) {
            requestNotificationAccess(activity);
        }
    }

    public boolean isNotificationAllowed(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestNotificationAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is asynchronous; this returns before the user answers, and the answer
            // arrives in the activity.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }
}
