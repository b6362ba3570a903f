/*
 * Asks PowerManager whether the device is idle, then uses that flag in two ways. It sets the local
 * connection manager's reconnect mode from it, and it passes it to the doze mode listener. Each of
 * the two steps is skipped only when its own dependency is missing.
 */
package com.siemens.notifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.siemens.notifier.callback.BooleanCallback;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.KeepConnectionManager;
import com.siemens.notifier.util.ConnectionState;

public class DozeModeReceiver extends BroadcastReceiver {
    private static String TAG = "DozeModeReceiver";

    /**
     * Fetched again on each onReceive, so the field holds only the instance from the last
     * broadcast.
     */
    LocalConnectionManager connectionManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "  ---Enters in to  DozeModeReceiver --- ");

        // If the power service is unavailable, nothing happens at all, not even the listener call.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Idle mode is queried from PowerManager when the broadcast arrives rather than read
            // from the intent, so the value reflects the current state.
            boolean isIdle = powerManager.isDeviceIdleMode();
            Logger.log(TAG, "  --- DozeModeReceiver isIdle--- " + isIdle);

            connectionManager = LocalConnectionManager.getInstance(context);
            // Reconnect mode is set only once KeepConnectionManager exists; idle maps to active-to-doze,
            // otherwise doze-to-active.
            if (KeepConnectionManager.getInstance() != null && connectionManager != null) {
                connectionManager.setReconnectMode(isIdle ? ConnectionState.ACTIVE_TO_DOZE : ConnectionState.DOZE_TO_ACTIVE);
            }

            ComponentRegistry componentRegistry = ComponentRegistry.getInstance();
            if (componentRegistry != null) {
                // The doze mode listener gets the idle flag even when the reconnect mode was skipped.
                BooleanCallback dozeNotifier = componentRegistry.getDozeModeListener();
                if (dozeNotifier != null) {
                    dozeNotifier.onDozeModeChanged(isIdle);
                }
            }

        }
    }
}
