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
    private static final String TAG = "a";

    @Override
    public void onReceive(Context context, Intent intent) {

        int iCurrentBatteryState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as charging, so a full battery on power reports charging; a missing status
        // (-1) does not.
        boolean isCharging = iCurrentBatteryState == BatteryManager.BATTERY_STATUS_CHARGING
                || iCurrentBatteryState == BatteryManager.BATTERY_STATUS_FULL;

        Logger.log(TAG, "isCharging ? " + isCharging);

        // Raw level, 0 when the extra is absent; it is not scaled by EXTRA_SCALE.
        int battery_Level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        Logger.log(TAG, "battery_Level ? " + battery_Level);


        /**
         * Updating the BatteryState singleton object
         */
        BatteryState state = BatteryState.getInstance();
        state.setLevel(battery_Level);
        state.setCharging(isCharging);

        // State is stored before notifying, so it stays current even without a listener.
        StatusListener callback = ComponentRegistry.getInstance().getBatteryListener();
        if (callback != null)
            callback.onStatusChanged(isCharging, battery_Level);

    }

}
