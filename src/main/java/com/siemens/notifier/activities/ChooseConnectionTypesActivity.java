/*
 * Lets the user pick between two connection types, local and edge, from a two-row watch list. A
 * tap on row 0 opens SettingsActivity and a tap on row 1 opens EdgeConnectionLoginActivity, each
 * started for a result with its own request code and a CONNECTION_TYPE extra. When either returns
 * RESULT_OK this chooser closes itself, so finishing a connection setup does not land the user
 * back on it. The CONNECTION_STATUS refresh receiver is active only between onResume and onPause.
 */
package com.siemens.notifier.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.ConnectionTypeItem;
import com.siemens.notifier.adapters.ConnectionTypeListAdapter;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.scale.ScaleOffsetCallback;

import java.util.ArrayList;
import java.util.List;

public class ChooseConnectionTypesActivity extends WatchBaseActivity implements ViewClickCallback {

    private WearableRecyclerView recyclerView;
    private List<ConnectionTypeItem> items = new ArrayList<>();
    /**
     * Request codes for the two child screens; they differ so a result can be traced to its
     * screen, though onActivityResult treats both alike.
     */
    private int localRequestCode = 0;
    private int edgeRequestCode = 1;
    protected ConnectionTypeListAdapter adapter;

    private void addConnectionTypes() {

        items.add(new ConnectionTypeItem(
                R.drawable.ic_local_connection_24px,
                getString(R.string.windows_pc),
                getString(R.string.local_connection_description)
        ));
        items.add(new ConnectionTypeItem(
                R.drawable.ic_edge_connection_type_24_petrol,
                getString(R.string.edge),
                getString(R.string.edge_connection_description)
        ));
    }

    private void setupAdapter() {
        // The activity itself is the click callback, so row taps arrive in onViewClick below.
        adapter = new ConnectionTypeListAdapter(getApplicationContext(), items, this);
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onViewClick(View view, int position){
        // The positions follow the order of rows added in addConnectionTypes. Any other position
        // is ignored.
        switch (position){
            case 0:
                openLocalConnection();
                break;
            case 1:
                openEdgeLogin();
                break;
            default:
                break;
        }
    }

    private void openLocalConnection() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        // REORDER_TO_FRONT moves an existing instance of the target activity to the top of the
        // task instead of creating another one; openEdgeLogin uses the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("CONNECTION_TYPE", 0);
        startActivityForResult(intent, localRequestCode);
    }

    private void openEdgeLogin() {
        Intent intent = new Intent(getApplicationContext(), EdgeConnectionLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("CONNECTION_TYPE", 1);
        startActivityForResult(intent, edgeRequestCode);
    }
    @Override
    public void onCode(int code) {
        // No need to implementation here as per current requirements
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as RESULT_CANCELED when the user backs out of the child screen,
        // leaves this chooser open to pick again. Example: edge login ends with RESULT_OK and
        // request code 1, so this activity finishes and finishActivity(1) also closes any activity
        // still running for that code.
        if ((requestCode == edgeRequestCode || requestCode == localRequestCode) && resultCode == Activity.RESULT_OK) {
            this.finish();
            this.finishActivity(requestCode);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_connection_type);
        setAmbientEnabled();
        enableNotificationPopup();

        // Items are added before setupAdapter builds the adapter from this list.
        addConnectionTypes();

        recyclerView = findViewById(R.id.choose_activity_layout);
        recyclerView.setEdgeItemsCenteringEnabled(true);
        final ScaleOffsetCallback scaleOffsetCallback = new ScaleOffsetCallback();

        recyclerView.setLayoutManager(new WearableLinearLayoutManager(this, scaleOffsetCallback));
        setupAdapter();

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        // adapter is created in onCreate, which runs before onResume in the lifecycle, so the
        // refresh here has an adapter to work on.
        adapter.refresh();
        refreshHomeScreen();
    }
}
