package com.siemens.notifier.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.siemens.notifier.api.ForwardNotificationParser;
import com.siemens.notifier.api.NotificationParser;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.dialog.DialogFactory;
import com.siemens.notifier.util.AppLifecycleManager;
import com.siemens.notifier.util.AppStateHandler;

/**
 * Counts started activities to tell when the app as a whole enters the foreground or background,
 * and registers the network and device-idle receivers for the life of the process.
 */
public class NotifierApplication extends Application implements Application.ActivityLifecycleCallbacks, DialogFactory {

    public static boolean appInBackground;
    private static Context appContext;
    private static Activity currentActivity;
    private int startedActivityCount = 0;
    private boolean changingConfigurations = false;
    ForwardNotificationParser networkReceiver = new ForwardNotificationParser();
    NotificationParser deviceIdleReceiver = new NotificationParser();

    /**
     * Despite its name, this only records the activity. It is called from onActivityResumed, so
     * getCurrentActivity returns the most recently resumed activity.
     */
    public static void createDialog(Activity activity) {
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
        MindSphereConnectionManager mindSphereConnectionManager = new MindSphereConnectionManager(getApplicationContext());
        // The count is incremented on every start. Foreground work runs only on the 0 to 1
        // transition. It is skipped when the previous stop was a configuration change such as
        // rotation, or when BACK_FROM_BROWSER is set.
        if (++startedActivityCount == 1 && !changingConfigurations && !mindSphereConnectionManager.readFlag("BACK_FROM_BROWSER")) {
            // do something on app foreground
            DialogFactory listener = AppLifecycleManager.getInstance().getListener();
            if (listener != null) {
                listener.onAppForeground();
            }
            AppStateHandler handler = new AppStateHandler(getApplicationContext());
            handler.resume();
        }
        // The flag is cleared on every start, so it suppresses at most one foreground transition.
        mindSphereConnectionManager.putFlag("BACK_FROM_BROWSER", false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        createDialog(activity);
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
            DialogFactory listener = AppLifecycleManager.getInstance().getListener();
            if (listener != null) {
                // This is set only when a listener exists, and this class never sets it back to
                // false.
                appInBackground = true;
                listener.onAppBackground();
            }
            AppStateHandler handler = new AppStateHandler(getApplicationContext());
            handler.pause();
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
        // Stored before the callbacks and receivers are registered, so getAppContext is already
        // available to them.
        appContext = getApplicationContext();
        AppLifecycleManager.getInstance().init(this);
        //register the activity lifecycle
        try {
            registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //network and idle changes callbacks
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("connectivity");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        // onTerminate runs only in emulated process environments. On devices these registrations
        // therefore last until the process dies.
        registerReceiver(networkReceiver, filter);
        registerReceiver(deviceIdleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (null != networkReceiver.connectivityManager) {
            networkReceiver.connectivityManager.unregisterNetworkCallback(new ConnectivityManager.NetworkCallback());
        }
        unregisterReceiver(networkReceiver);
        unregisterReceiver(deviceIdleReceiver);
    }
}
