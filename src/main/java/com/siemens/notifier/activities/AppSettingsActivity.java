/*
 * Shows a scrollable list of five settings rows on the watch and sends each tap, by its position,
 * to a system screen (Wi-Fi, Bluetooth) or to one of the app's own activities. onCreate works in a
 * fixed order: it registers this activity as Bluetooth and Wi-Fi listener with ComponentRegistry,
 * asks for fine location permission when it is missing, fills the items and only then creates the
 * adapter. Wi-Fi and Bluetooth changes, a granted permission and every onResume call
 * adapter.refresh so the rows reflect the current state. onDestroy clears both listeners again.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.ReconnectionItem;
import com.siemens.notifier.adapters.SettingsListAdapter;
import com.siemens.notifier.callback.ActionCallback;
import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.util.scale.ScaleOffsetCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * @category UI
 * Class to control the View of settings activity
 */
public class AppSettingsActivity extends WatchBaseActivity implements ActionCallback, IntCallback {

    private WearableRecyclerView settingsList;
    private List<ReconnectionItem> items = new ArrayList<>();
    protected SettingsListAdapter adapter;


    private void openWifiSettings() {
        // The Wi-Fi and Bluetooth rows open the system settings screens through the standard
        // Settings actions, not app activities.
        Intent intent = new Intent((Settings.ACTION_WIFI_SETTINGS));

        startActivity(intent);
    }

    private void openBluetoothSettings() {
        Intent intent = new Intent((Settings.ACTION_BLUETOOTH_SETTINGS));

        startActivity(intent);
    }

    private void openReconnectionSettings() {
        Intent intent = new Intent(getApplicationContext(), ReconnectionSettingsActivity.class);

        startActivity(intent);
    }

    private void openSilentMode() {
        Intent intent = new Intent(getApplicationContext(), SilentModeActivity.class);

        startActivity(intent);
    }

    /**
     * The order of these five adds fixes the positions 0 to 4 that the click switch in
     * setupAdapter maps to screens, so adding or moving a row means changing both places. Only the
     * keep connection and silent mode rows pass R.id.doze_mode_switch as first argument; the other
     * three pass 0.
     */
    private void addSettingsItems() {
        items.add(new ReconnectionItem(0, getString(R.string.reconnection_settings)));
        items.add(new ReconnectionItem(R.id.doze_mode_switch, getString(R.string.keep_connection_text)));
        items.add(new ReconnectionItem(0, getString(R.string.bluetooth)));
        items.add(new ReconnectionItem(0, getString(R.string.wi_fi)));
        items.add(new ReconnectionItem(R.id.doze_mode_switch, getString(R.string.silent_mode)));
    }

    /**
     * @param code
     * refreshes the settings list after the base handling
     */
    @Override
    public void onWifiStateChanged(int code) {

        super.onWifiStateChanged(code);
        adapter.refresh();
    }

    @Override
    public void onCode(int code) {
        // No need to implementation here as per current requirements
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }

    /**
     * Sets the adapter of the settings list
     */
    protected void setupAdapter() {

        // The adapter takes the items list filled by addSettingsItems, so that method
        // must run first.
        adapter = new SettingsListAdapter(getApplicationContext(), items, new ViewClickCallback() {

            @Override
            public void onViewClick(View view, int position) {
                // Position 1 opens the keep connection screen through the public
                // openKeepConnection; any position outside 0 to 4 falls to default and does
                // nothing.
                switch (position){
                    case 0:
                        openReconnectionSettings();
                        break;
                    case 1:
                        openKeepConnection();
                        break;
                    case 2:
                        openBluetoothSettings();
                        break;
                    case 3:
                        openWifiSettings();
                        break;
                    case 4:
                        openSilentMode();
                        break;
                    default:
                        break;
                }
            }
        });
        settingsList.setAdapter(adapter);
    }

    /**
     * Opens the keep connection settings when its item is clicked in the recycler view
     */
    public void openKeepConnection() {
        Intent intent = new Intent(getApplicationContext(), KeepConnectionActivity.class);
        startActivity(intent);
    }
    /**
     * Refreshes the home screen state and the inner circle background
     */
    @Override
    public void refreshHomeScreen() {

        super.refreshHomeScreen();
        setInnerCircleBackground();
    }
    @Override
    public void onBluetoothStateChanged() {
        // Unlike onWifiStateChanged, no base handling runs here; a Bluetooth change only redraws
        // the rows.
        adapter.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watch_settings);
        setAmbientEnabled();
        enableNotificationPopup();

        // onDestroy sets both listeners back to null, so ComponentRegistry stops calling this
        // activity once it is gone.
        ComponentRegistry.getInstance().setBluetoothListener(this);
        ComponentRegistry.getInstance().setWifiListener(this);
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

        settingsList = findViewById(R.id.navItemsForAppSettings);

        addSettingsItems();

        // Edge centering lets the first and last rows scroll to the middle of a round screen.
        // setupAdapter runs last because it uses settingsList and the filled items.
        settingsList.setEdgeItemsCenteringEnabled(true);
        final ScaleOffsetCallback scaleOffsetCallback = new ScaleOffsetCallback();

        settingsList.setLayoutManager(new WearableLinearLayoutManager(this, scaleOffsetCallback));
        setupAdapter();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ComponentRegistry.getInstance().setBluetoothListener(null);
        ComponentRegistry.getInstance().setWifiListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // refreshReceiver is registered in onResume and unregistered here, so it only receives
        // CONNECTION_STATUS broadcasts while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Only request code 1 is handled. The list refreshes and a toast appears only when the
            // first result is granted; an empty result array, which Android delivers when the
            // request is interrupted, changes nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapter.refresh();
                    ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.permission_granted));
                }
            }
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        // Each return to this screen redraws the rows and the home screen state, so changes made
        // in the opened settings screens show up without recreating the activity.
        adapter.refresh();
        refreshHomeScreen();
    }
}
