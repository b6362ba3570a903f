/*
 * Reports whether Bluetooth is on as one of two localized strings. A single shared instance caches
 * an enabled flag. getBluetoothStatus refreshes that flag from the default adapter and then maps
 * it to the yes or no resource string, so isBluetoothEnabled shows the adapter's current state
 * only after a status call.
 */
package com.siemens.notifier.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.siemens.notifier.R;

public class BluetoothHelper {
    private static BluetoothHelper instance;
    private final Context context;
    private String status;
    private boolean enabled;

    private BluetoothHelper(Context context) {
        this.context = context;
    }

    public static BluetoothHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothHelper(context);
        }
        return instance;
    }

    public void setBluetoothEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isBluetoothEnabled() {
        return enabled;
    }

    public String getBluetoothStatus() {
        Logger.log("Connectivity_Log", "getBluetoothStatus ");
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothHelper mBluetoothHelper = getInstance(context);
        // When the device has no adapter, the flag is left as it was, keeping the last value set
        // here or by setBluetoothEnabled; it starts at false.
        if (mBluetoothAdapter != null && mBluetoothHelper != null) {
            Logger.log("Connectivity_Log", "mBluetoothAdapter.isEnabled() " + mBluetoothAdapter.isEnabled());
            mBluetoothHelper.setBluetoothEnabled(mBluetoothAdapter.isEnabled());
        } else {
            Logger.log("Connectivity_Log", "Bluetooth is not supported in this device");
        }
        status = mBluetoothHelper != null && mBluetoothHelper.isBluetoothEnabled() ? context.getResources().getString(R.string.bluetooth_server_yes)
                : context.getResources().getString(R.string.bluetooth_server_no);
        return status;
    }
}
