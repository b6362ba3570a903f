/*
 * Shows a two-entry settings list on the watch and opens a follow-up screen for whichever entry is
 * tapped. onCreate builds the item list, sets up the WearableRecyclerView with edge centering and
 * a scaling layout manager, and then attaches the adapter. The adapter's click callback routes
 * taps by list position. While the screen is resumed, it listens for local "CONNECTION_STATUS"
 * broadcasts through the inherited refreshReceiver and redraws the inner circle background on each
 * home-screen refresh.
 */
package com.siemens.notifier.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.ReconnectionItem;
import com.siemens.notifier.adapters.WifiSettingsAdapter;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.scale.ScaleOffsetCallback;

import java.util.ArrayList;
import java.util.List;

public class ReconnectionSettingsActivity extends WatchBaseActivity {

    private WearableRecyclerView recyclerView;
    private List<ReconnectionItem> items;
    private WifiSettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reconnection_settings);
        setAmbientEnabled();
        enableNotificationPopup();
        recyclerView = findViewById(R.id.reconnection_settings_layout);
        // Must run before setupAdapter, which hands the items list to the adapter; in the other
        // order the adapter would receive null.
        populateItems();
        recyclerView.setEdgeItemsCenteringEnabled(true);
        ScaleOffsetCallback mOffsetCallback = new ScaleOffsetCallback();
        recyclerView.setLayoutManager(new WearableLinearLayoutManager(this, mOffsetCallback));
        setupAdapter();
    }

    private void populateItems() {
        // The order of these entries is significant, because the click callback in setupAdapter
        // dispatches on position. Entry 0 opens the reconnect-time screen and entry 1 opens the
        // vibrate-on-loss screen, so reordering them would misroute taps.
        items = new ArrayList<>();
        items.add(new ReconnectionItem(0, getString(R.string.reconnection)));
        items.add(new ReconnectionItem(R.id.doze_mode_switch, getString(R.string.notify_wifi_loss_title)));
    }

    private void setupAdapter() {
        adapter = new WifiSettingsAdapter(getApplicationContext(), items, new ViewClickCallback() {
            @Override
            public void onViewClick(View view, int position) {
                // Only positions 0 and 1 are handled; any other position is ignored silently.
                switch (position) {
                    case 0:
                        openReconnectTime();
                        break;
                    case 1:
                        openVibrateSettings();
                        break;
                }

            }
        });
        recyclerView.setAdapter(adapter);
    }


    private void openVibrateSettings() {
        startActivity(new Intent(getApplicationContext(), VibrateOnWiFiLostActivity.class));
    }


    private void openReconnectTime() {
        startActivity(new Intent(getApplicationContext(), ReconnectTimeActivity.class));
    }

    @Override
    public void refreshHomeScreen() {
        super.refreshHomeScreen();
        // Extends the inherited refresh so that the inner circle background is also set whenever
        // the home screen is refreshed, including on every resume.
        setInnerCircleBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with the unregister in onPause, so the receiver is only
        // active while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        // Rebinds every row on each resume, including when returning from either of the screens
        // opened above.
        adapter.notifyDataSetChanged();
        refreshHomeScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onCode(int code) {
        // Required by the base class; this screen reacts to no codes and only logs.
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }
}
