/*
 * Turns a battery broadcast into a charging flag and a level. It stores both in the shared
 * BatteryState, then passes them to the battery listener in the component registry if one is set.
 */
package com.siemens.notifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.siemens.notifier.callback.StatusListener;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.BatteryState;

public class BatteryStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "BatteryStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in full battery still reports true. A
        // missing status extra reads as -1 and gives false.
        boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

        Logger.log(TAG, "isCharging ? " + isCharging);

        // The raw level extra is passed on without scaling. A missing extra yields 0.
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        Logger.log(TAG, "battery_Level ? " + batteryLevel);


        /**
         * Updating the BatteryState singleton object
         */
        BatteryState state = BatteryState.getInstance();
        // The state is written before the listener runs, so a listener that reads BatteryState
        // sees the new values.
        state.setLevel(batteryLevel);
        state.setCharging(isCharging);

        StatusListener callback = ComponentRegistry.getInstance().getBatteryListener();
        if (callback != null)
            callback.onStatusChanged(isCharging, batteryLevel);

    }

}
