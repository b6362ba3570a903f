/*
 * Sets up the watch app process: on creation it records itself as the static instance, builds the
 * dependency component, registers battery, device-idle, Bluetooth and Wi-Fi broadcast receivers,
 * and installs an activity lifecycle tracker. The tracker counts started activities and tells an
 * AppLifecycleListener when the count leaves zero or returns to it; isInForeground reads the same
 * count. getAppComponent returns null until onCreate has run. The receivers are created with the
 * object, so the instances registered in onCreate are the same ones unregisterReceivers removes.
 */
package com.siemens.notifier.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.siemens.notifier.connectivity.AppLifecycleListener;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.di.AppComponent;
import com.siemens.notifier.di.AppModule;
import com.siemens.notifier.di.DaggerAppComponent;
import com.siemens.notifier.di.ServiceModule;
import com.siemens.notifier.receivers.BatteryStatusReceiver;
import com.siemens.notifier.receivers.BluetoothStateReceiver;
import com.siemens.notifier.receivers.DozeModeReceiver;
import com.siemens.notifier.receivers.WifiStateReceiver;

public class WearApplication extends NotifierApplication {
    /**
     * Static reference, assigned in onCreate through the synchronized setInstance.
     */
    private static WearApplication instance;

    private AppComponent appComponent;
    /**
     * Kept as fields because unregisterReceiver matches by object, and a new instance would not be
     * the one that was registered.
     */
    BatteryStatusReceiver batteryReceiver = new BatteryStatusReceiver();
    DozeModeReceiver idleModeReceiver = new DozeModeReceiver();
    BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver();

    WifiStateReceiver wifiReceiver =  new WifiStateReceiver();

    private AppLifecycleListener appLifecycleListener = new AppLifecycleListener();
    private final LifecycleTracker lifecycleTracker = new LifecycleTracker();

    /**
     * Counts activities that are between onStart and onStop. Each check runs before the count
     * changes: a start at 0 reports foreground and a stop at 1 reports background. Example: A
     * starts (0 to 1, foreground), B starts (1 to 2), A stops (2 to 1, nothing), B stops (1 to 0,
     * background).
     */
    class LifecycleTracker implements ActivityLifecycleCallbacks {
        private int startedActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity,
                                      Bundle savedInstanceState) {
            Logger.log("SonarQube_Log", "onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {

            if (startedActivityCount == 0) {
                appLifecycleListener.onAppForeground(getApplicationContext());

            }
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.log("SonarQube_Log", "onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.log("SonarQube_Log", "onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {

            if (startedActivityCount == 1) {
                appLifecycleListener.onAppBackground(getApplicationContext());

            }
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                                                Bundle outState) {
            Logger.log("SonarQube_Log", "onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.log("SonarQube_Log", "onActivityDestroyed");
        }
    }

    /**
     * True while at least one activity of the app is started.
     */
    public boolean isInForeground() {
        return lifecycleTracker.startedActivityCount > 0;
    }

    private synchronized void setInstance() {
        instance = this;

    }

    /**
     * Unregisters all four receivers that onCreate registered. Unregistering a receiver that is
     * not registered throws IllegalArgumentException, so this must run only once and only after
     * onCreate.
     */
    public void unregisterReceivers() {
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(idleModeReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(wifiReceiver);


    }

    /**
     * Gets the dependency component.
     *
     * @return the component
     */
    public AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setInstance();

        // AppModule receives this application, and getAppComponent returns null until this
        // assignment runs.
        appComponent = DaggerAppComponent.builder()
                .setAppModule(new AppModule(this))
                .setServiceModule(new ServiceModule())
                .build();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state right after it is registered.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(idleModeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));



        // A single receiver handles the Wi-Fi state, network state and supplicant connection
        // actions, plus the custom "connectivity" action.
        IntentFilter filter  = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("connectivity");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(wifiReceiver, filter);
        registerActivityLifecycleCallbacks(lifecycleTracker);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceivers();
    }



}
