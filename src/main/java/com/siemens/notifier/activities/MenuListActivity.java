/*
 * Shows the watch's main menu as a curved wearable list and opens a screen for each tapped entry.
 * onCreate fills menuItems, installs a layout manager with a scaling callback, then builds a
 * MenuAdapter whose click callback switches on the tapped position. Three local broadcast
 * receivers are used: the finish and demo-ended receivers live from onCreate to onDestroy, while
 * the connection-status receiver lives only between onResume and onPause. Connection updates and
 * each resume both refresh the adapter and the home screen. Scrolling to the bottom and coming to
 * rest there twice closes the menu.
 */
package com.siemens.notifier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.siemens.notifier.R;
import com.siemens.notifier.adapters.MenuAdapter;
import com.siemens.notifier.adapters.MenuItem;
import com.siemens.notifier.callback.ViewClickCallback;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.scale.ScaleOffsetCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu with ten entries. The click handler maps list positions to screens, so the entry order
 * in addMenuItems and the switch cases must stay in step.
 */
public class MenuListActivity extends WatchBaseActivity  {
    //Storing recycler-view adapter instance
    private MenuAdapter menuAdapter;
    //List of menu items
    private List<MenuItem> menuItems = new ArrayList<>();
    //Recycler-view for menu items representation
    private WearableRecyclerView menuList;
    /**
     * Broadcast receiver finishing current activity from any location.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        // Registered for "FINISH_DEMO_ACTIVITY" in onCreate, so any sender of that local broadcast
        // closes this menu.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Broadcast receiver responsible for connections updates
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // menuAdapter is set here, because this receiver is registered only in onResume, which
            // runs after onCreate has called setupMenu.
            menuAdapter.refresh();
            refreshHomeScreen();
        }
    };
    /**
     * Registered for "SHOW_DEMO_ENDED_POPUP" from onCreate to onDestroy, so it also fires while
     * another screen is on top. It shows a centered toast and refreshes the home screen.
     */
    private BroadcastReceiver demoEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("DEBUG","Menulist Ended");
            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.demomodeended));
            refreshHomeScreen();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list_layout);
        setAmbientEnabled();
        enableNotificationPopup();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("FINISH_DEMO_ACTIVITY"));
        menuList = findViewById(R.id.navitemsForWearableRecyclerView);
        // This must run before setupMenu because it fills menuItems, the list the adapter
        // is built with. It appends without clearing, so it runs once, from onCreate.
        addMenuItems();
        // Lets the first and last entries scroll to the vertical center of the screen instead of
        // stopping at the edge.
        menuList.setEdgeItemsCenteringEnabled(true);
        ScaleOffsetCallback scaleOffsetCallback = new ScaleOffsetCallback();
        // WearableLinearLayoutManager calls this callback for each child as the list scrolls,
        // letting it adjust the children as they move.
        menuList.setLayoutManager(new WearableLinearLayoutManager(this, scaleOffsetCallback));
        setupMenu();
        LocalBroadcastManager.getInstance(this).registerReceiver(demoEndedReceiver, new IntentFilter("SHOW_DEMO_ENDED_POPUP"));
    }

    @Override
    protected void onDestroy() {
        // Unregisters exactly the two receivers registered in onCreate, matching their lifetime to
        // the activity's.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoEndedReceiver);
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connection updates are handled only while
        // the menu is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("CONNECTION_STATUS"));
        // Refreshes on resume because updates sent while the menu was paused were not received.
        menuAdapter.refresh();
        refreshHomeScreen();
    }

    /**
     * Builds the adapter over menuItems and adds the close-at-bottom scroll listener. It runs
     * once, from onCreate; running it again would add a second scroll listener.
     */
    private void setupMenu() {
        menuAdapter = new MenuAdapter(getApplicationContext(), menuItems, new ViewClickCallback() {
            @Override
            public void onViewClick(View view, int position) {
                switch (position) {
                    case 0:
                        // Position 0 passes a null severity, unlike positions 1 to 3, which each
                        // pass one level.
                        openOverview(null, 10);
                        break;
                    case 1:
                        openOverview(Severity.ALERT, 0);
                        break;
                    case 2:
                        openOverview(Severity.WARNING, 0);
                        break;
                    case 3:
                        openOverview(Severity.INFORMATION, 0);
                        break;
                    case 4:
                        openWatchId();
                        break;
                    case 5:
                        openConnection();
                        break;
                    case 6:
                        openAppSettings();
                        break;
                    case 7:
                        openLegal();
                        break;
                    case 8:
                        openHelp();
                        break;
                    case 9:
                        // The demo opens only when the connection manager is DISCONNECTED or
                        // LOGOUT and the edge connection is also LOGOUT; otherwise the tap does
                        // nothing. For example, a CONNECTED manager makes the tap a no-op
                        // regardless of the edge state.
                        if ((connectionManager.getState() == ConnectionManager.ConnectionState.DISCONNECTED
                                || connectionManager.getState() == ConnectionManager.ConnectionState.LOGOUT)
                                && edgeConnectionManager.getConnectionState() == ConnectionState.LOGOUT) {
                            openDemo();
                        }
                        break;
                }
            }
        });
        menuList.setAdapter(menuAdapter);
        addCloseAtBottomListener();

    }

    /**
     * Chooses a screen in priority order: a CONNECTED connection manager opens client information;
     * otherwise an edge connection that is not logged out opens edge client information; otherwise
     * the connection type chooser opens. For example, a DISCONNECTED manager with the edge logged
     * out leads to the chooser.
     */
    private void openConnection() {

        if (connectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED){
            openClientInformation();
        }
        else if (!edgeConnectionManager.isLogout()) {
            openEdgeClientInformation();
        } else {
            openConnectionTypes();
        }
    }

    private void addCloseAtBottomListener() {
        menuList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The counter belongs to this listener and counts how many times scrolling came to
            // rest at the bottom in a row.
            int idleScrollCount = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(1) is false when the list cannot move further down, that
                    // is, when it rests at the bottom; resting anywhere else resets the count to
                    // zero.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (++idleScrollCount >= 2) { //Close only after the bottom was reached twice
                            finish();
                            // Called right after finish so the menu leaves with the slide-up
                            // animation instead of the default transition.
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                    } else {
                        idleScrollCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Launching watch id activity.
     */
    private void openWatchId() {
        startActivity(new Intent(getApplicationContext(), WatchIdActivity.class));
    }

    private void addMenuItems() {
        menuItems.add(new MenuItem(R.drawable.ic_overview_24, getString(R.string.overview)));
        menuItems.add(new MenuItem(R.drawable.ic_severety_alert_outline_24_petrol, getString(R.string.alerts)));
        menuItems.add(new MenuItem(R.drawable.ic_severety_warning_outline_24_petrol, getString(R.string.warnings)));
        menuItems.add(new MenuItem(R.drawable.ic_severety_info_outline_24_petrol, getString(R.string.information)));
        menuItems.add(new MenuItem(R.drawable.ic_notifier_id_24_petrol, getString(R.string.notifier_id)));
        menuItems.add(new MenuItem(R.drawable.ic_notifier_ip_24_petrol, getString(R.string.connection)));
        menuItems.add(new MenuItem(R.drawable.ic_settings_24_petrol, getString(R.string.app_settings)));
        menuItems.add(new MenuItem(R.drawable.ic_legal_24, getString(R.string.legal)));
        menuItems.add(new MenuItem(R.drawable.ic_circle_questionmark_24_petrol, getString(R.string.help)));
        menuItems.add(new MenuItem(R.drawable.ic_demo_24_petrol, getString(R.string.demo)));

    }

    public void openConnectionTypes() {
        final Intent intent = new Intent(getApplicationContext(), ChooseConnectionTypesActivity.class);
        intent.putExtra("notification_type", 4);
        startActivity(intent);
    }

    public void openHelp() {
        final Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        intent.putExtra("notification_type", 8);
        startActivity(intent);
    }

    public void openAppSettings() {
        final Intent intent = new Intent(getApplicationContext(), AppSettingsActivity.class);
        startActivity(intent);
    }

    public void openOverview(Severity severity, int type) {
        final Intent intent = new Intent(getApplicationContext(), OverviewActivity.class);
        // The "notification_type" key carries a Severity here but an int in openConnectionTypes,
        // openHelp and openLegal, so each receiving screen must read the type its sender uses.
        intent.putExtra("notification_type", severity);
        intent.putExtra("SINGLE_ITEM", "DISPLAY_LIST");
        startActivity(intent);
    }

    @Override
    public void onCode(int t) {
        // Ignores the code and only writes a log line.
        Logger.log("SonarQube_Log","No need to implementation here as per current requirements");
    }

    public void openEdgeClientInformation() {
        final Intent intent = new Intent(getApplicationContext(), EdgeClientInformationActivity.class);
        startActivity(intent);
    }
    public void openDemo() {
        final Intent intent = new Intent(getApplicationContext(), DemoActivity.class);
        startActivity(intent);
    }

    public void openLegal() {
        final Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
        intent.putExtra("notification_type", 7);
        startActivity(intent);
    }

    @Override
    public void refreshHomeScreen() {
        super.refreshHomeScreen();
        setInnerCircleBackground();

    }

    public void openClientInformation() {
        final Intent intent = new Intent(getApplicationContext(), ClientInformationActivity.class);
        startActivity(intent);
    }
}
