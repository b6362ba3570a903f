/*
 * Answers foreground checks by asking the application object. Any other application class means
 * background.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;

import com.siemens.notifier.application.WearApplication;

/**
 * Tells whether the app has a started activity. It asks the running application, which counts
 * started and stopped activities; without it the app counts as in the background.
 */
public class AppForegroundChecker {

    public boolean isAppInForeground(Context context) {
        Context appContext = context.getApplicationContext();
        // The instanceof test short-circuits, so a different application type gives false without
        // a failed cast.
        return appContext instanceof WearApplication && ((WearApplication) appContext).isInForeground();
    }
}
