/*
 * Keeps one process-wide helper bound to the first context it receives, and reads the application
 * class name from that context's ApplicationInfo.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppInfoHelper {
    private static AppInfoHelper instance;
    private Context context;

    private AppInfoHelper(Context context) {
        this.context = context;
    }

    public static AppInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoHelper(context);
        }
        return instance;
    }

    /**
     * Returns ApplicationInfo.className, which is null when the manifest declares no custom
     * Application class; a null stored context also gives null.
     */
    public String getAppClassName() {
        if (context != null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            return applicationInfo.className;
        }
        return null;
    }
}
