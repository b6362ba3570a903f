package com.siemens.notifier.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.siemens.notifier.util.AppLifecycleManager;
import com.siemens.notifier.util.AppLifecycleManager.AppStateListener;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Counts started activities to tell when the app as a whole enters the foreground or background.
 * It is the base of WearApplication, the one Application of the app, which registers the network
 * and device-idle receivers and resumes or pauses the Edge polling on these transitions.
 */
public class NotifierApplication extends Application implements Application.ActivityLifecycleCallbacks, AppStateListener {

    public static boolean appInBackground;
    private static Context appContext;
    private static Activity currentActivity;
    private int startedActivityCount = 0;
    private boolean changingConfigurations = false;

    /**
     * Records the activity. It is called from onActivityResumed, so getCurrentActivity returns the
     * most recently resumed activity.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        // The count is incremented on every start. Foreground work runs only on the 0 to 1
        // transition. It is skipped when the previous stop was a configuration change such as
        // rotation, or when BACK_FROM_BROWSER is set.
        if (++startedActivityCount == 1 && !changingConfigurations && !preferences.getBoolean("BACK_FROM_BROWSER")) {
            // do something on app foreground
            AppStateListener listener = AppLifecycleManager.getInstance().getListener();
            if (listener != null) {
                listener.onAppForeground();
            }
        }
        // The flag is cleared on every start, so it suppresses at most one foreground transition.
        preferences.setBoolean("BACK_FROM_BROWSER", false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onAppForeground() {
        //App is in foreground
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Recorded here so the next onActivityStarted can tell a configuration change apart from
        // the app really leaving.
        changingConfigurations = activity.isChangingConfigurations();
        if (--startedActivityCount == 0 && !changingConfigurations) {
            // do something on app in background
            AppStateListener listener = AppLifecycleManager.getInstance().getListener();
            if (listener != null) {
                // This is set only when a listener exists, and this class never sets it back to
                // false.
                appInBackground = true;
                listener.onAppBackground();
            }
        }
    }

    @Override
    public void onAppBackground() {
        //App is in background
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the callbacks are registered, so getAppContext is already available to
        // them. The network and device-idle changes reach the app through the WifiStateReceiver
        // and DozeModeReceiver that WearApplication registers.
        appContext = getApplicationContext();
        //register the activity lifecycle
        try {
            registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
