/*
 * For any broadcast it receives, it logs the action when an intent is present. It then stores true
 * under the DEVICE_REBOOTED preference key, leaving a flag for later reads.
 */
package com.siemens.notifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;

public class DeviceBootReceiver extends BroadcastReceiver {

    String TAG = "DeviceBootReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.log(TAG, " onReceive ");
        if (intent != null) {
            Logger.log(TAG, " action " + intent.getAction());
        }
        // The flag is written even when the intent is null, and nothing in this receiver clears
        // it.
        PreferenceStore prefs = new PreferenceStore(context);
        prefs.saveBoolean(true, "DEVICE_REBOOTED");

    }
}
