/*
 * Listens for Bluetooth adapter state changes. Only when the adapter has fully turned on or off
 * does it call the Bluetooth listener in the component registry. The listener takes no arguments,
 * so this call tells it only that a change happened, not which state the adapter is in.
 */
package com.siemens.notifier.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.siemens.notifier.callback.ActionCallback;
import com.siemens.notifier.connectivity.BluetoothHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothStateReceiver";

    BluetoothHelper bluetoothHelper;

    /**
     * Quietly returns if the registry or its Bluetooth listener is missing.
     */
    private void notifyBluetoothState() {
        ComponentRegistry registry = ComponentRegistry.getInstance();
        if (registry == null) {
            return;
        }

        ActionCallback callback = registry.getBluetoothListener();
        if (callback == null) {
            return;
        }

        callback.onBluetoothStateChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        bluetoothHelper = BluetoothHelper.getInstance(context);

        String action = intent.getAction();

        // Any other action is ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            // A missing state extra defaults to ERROR, which matches neither check below. The
            // transitional turning-on and turning-off states are skipped too, so the listener
            // fires once per completed switch.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            if ((state == BluetoothAdapter.STATE_OFF) || (state == BluetoothAdapter.STATE_ON)) {
                notifyBluetoothState();
            }
        }
    }
}
