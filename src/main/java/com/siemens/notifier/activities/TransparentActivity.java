/*
 * Overlay screen with a bell coloured by the most severe unviewed notification and an icon telling
 * lost Wi-Fi from a lost connection. It stays open while the active connection reports a reconnect
 * in progress and closes itself when that ends, when the matching manager reports onConnected,
 * when an edge session is logged out, or on a FINISH_TRANSPARENT_ACTIVITY broadcast. On each
 * resume it attaches a listener to the manager for the active connection type, registers for
 * CONNECTION_STATUS broadcasts, rechecks the state and redraws the bell; pause undoes the
 * broadcast and Wi-Fi registrations. A downward fling opens the menu.
 */
package com.siemens.notifier.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;

public class TransparentActivity extends WatchBaseActivity implements IntCallback {
    /**
     * Queried in priority order by getHighestUnviewedSeverity: alerts, then warnings, then
     * information.
     */
    private NotificationQueue alertChecker = AlertNotificationQueue.getInstance(this);
    private NotificationQueue warningChecker = WarningNotificationQueue.getInstance(this);
    private NotificationQueue infoChecker = InformationNotificationQueue.getInstance(this);
    /**
     * Last severity drawn on the bell; null when no queue has anything unviewed.
     */
    Severity notificationType;

    private GestureDetectorCompat gestureDetector;
    /**
     * Registered in onCreate and removed in onDestroy, so a FINISH_TRANSPARENT_ACTIVITY broadcast
     * closes the overlay even while it is paused.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Registered only between onResume and onPause; on each CONNECTION_STATUS broadcast it checks
     * whether the active connection still has a reconnect going.
     */
    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("Connectivity_Log", "Broadcast Receiver Get UI State "+ edgeConnectionManager.isUiReconnectState());
                String connectionType =  getActiveConnectionType();
                boolean isReconnectOff  = false;
                // Only an EDGE type reads the edge manager; any other value, null included, falls
                // back to the local manager.
                if(connectionType != null && connectionType.equals(ConnectionType.EDGE.name())){
                    isReconnectOff = !edgeConnectionManager.isUiReconnectState();
                } else {
                    isReconnectOff = !localConnectionManager.isReconnectPending();
                }
                // handleDisconnectOverlay reads the state again and finishes only if it is still
                // off.
                if(isReconnectOff)
                  handleDisconnectOverlay();
        }
    };
    /**
     * Wi-Fi being unavailable gets its own icon; with Wi-Fi present the generic disconnected icon
     * is shown.
     */
    private void showDisconnectIcon(){
        ImageView disconnectIcon = findViewById(R.id.disconnect_transparentlayout);
        boolean isWifiAvailable = WifiHelper.getInstance(getApplicationContext()).isWifiAvailable();
        Drawable disConnectDrawable = null;
        if(!isWifiAvailable){
            disConnectDrawable = this.getDrawable(R.drawable.ic_wifi_notavailable_24px);
        } else {
            disConnectDrawable = this.getDrawable(R.drawable.ic_disconnected_16);
        }
        disconnectIcon.setImageDrawable(disConnectDrawable);
    }
    private void updateBell() {
        LinearLayout bellLayout = findViewById(R.id.gradient_layout_transparentlayout);
        bellLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_light_blue, null));
        notificationType = getHighestUnviewedSeverity();
        Logger.log("mNotificationType ", "mNotificationType " + notificationType);
        // Light blue means nothing is unviewed; e.g. one unviewed alert and two unviewed warnings
        // give ALERT and so a red circle.
        if (notificationType == null) {
            bellLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_light_blue, null));
        } else {
            switch (notificationType) {
                case ALERT:
                    bellLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_red, null));
                    break;
                case WARNING:
                    bellLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_yellow, null));
                    break;
                case INFORMATION:
                    bellLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_blue, null));
                    break;
            }
        }
        // The Wi-Fi icon is redrawn with every bell update.
        showDisconnectIcon();
    }

    /**
     * Only the direction counts: any fling whose end lies below its start opens MenuListActivity,
     * whatever its speed or length.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both events there is no direction to compare, so nothing opens.
            if(e2 != null && e1 != null) {
                if (e2.getY() > e1.getY()) {// scrolling upto down
                    Intent menuIntent = new Intent(TransparentActivity.this, MenuListActivity.class);
                    startActivity(menuIntent);
                }
            }
            // Reports the fling as consumed in every case, even when nothing opened.
            return true;
        }
    }

    /**
     * Needs a ConnectionType constant name: null or empty does nothing, and any other non-constant
     * string makes ConnectionType.valueOf throw IllegalArgumentException.
     */
    private void setConnectionListener() {
        String connectionValue = getActiveConnectionType();
        if(connectionValue != null && !connectionValue.isEmpty()) {
            if (ConnectionType.valueOf(connectionValue) == ConnectionType.LOCAL) {
                Logger.log("Connectivity_Log", "TransparentActivity: setCallBackForChangingUi Registering Callback  to LocalConnectionManager");
                // Replaces whatever listener the manager held before; only onConnected and onError
                // act, the latter showing the error text as a toast when it is not null.
                connectionManager.setListener(new ConnectionListener() {
                    @Override
                    public void onDisconnected() {
                        Logger.log("Connectivity_Log", "TransparentActivity onDisconnected ");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.log("Connectivity_Log", "TransparentActivity onError" + errorMessage);
                        if (null != errorMessage) {
                            ToastUtils.showCenteredToast(getApplicationContext(), errorMessage);
                        }
                    }

                    @Override
                    public void onConnected() {
                        // A connect on the local connection closes the overlay.
                        finish();
                    }

                    @Override
                    public void onReconnecting() {
                    }

                    @Override
                    public void onLogout() {
                        // No need to implementation here as per current requirements
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired");
                    }
                });
            } else if (ConnectionType.valueOf(connectionValue) == ConnectionType.EDGE) {
                Logger.log("Connectivity_Log", "TransparentActivity: setCallBackForChangingUi Registering Callback  to EdgeConnectionManager "+ edgeConnectionManager.getConnectionStateValue());
                // Same handling for the edge manager: connect closes the overlay, a non-null error
                // shows as a toast.
                edgeConnectionManager.setConnectionListener(new ConnectionListener() {
                    @Override
                    public void onDisconnected() {
                        Logger.log("Connectivity_Log", "TransparentActivity Edge onDisconnected ");
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.log("Connectivity_Log", "TransparentActivity Edge onError "+ errorMessage);
                        if(null !=errorMessage){
                            ToastUtils.showCenteredToast(getApplicationContext(),errorMessage);
                        }
                    }

                    @Override
                    public void onConnected() {
                        // A connect on the edge connection closes the overlay.
                        finish();
                    }

                    @Override
                    public void onReconnecting() {
                    }

                    @Override
                    public void onLogout() {
                        // No need to implementation here as per current requirements
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+"onSessionExpired");
                    }
                });
            }else {
                // No need to implementation here as per current requirements
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
            // Checked after the listener is set: an edge session already logged out closes the
            // overlay at once.
            if (ConnectionType.valueOf(connectionValue) == ConnectionType.EDGE) {
                boolean isLogout = edgeConnectionManager.isLogout();
                if(isLogout) {
                    finish();
                }
            }
        }
    }
    /**
     * Returns the first level with unviewed items, so a lower level only counts once all higher
     * ones are viewed; null when none are.
     */
    private Severity getHighestUnviewedSeverity() {
        Severity severity;
        if (alertChecker.hasUnviewed()) {
            severity = Severity.ALERT;
        } else if (warningChecker.hasUnviewed()) {
            severity = Severity.WARNING;
        } else if (infoChecker.hasUnviewed()) {
            severity = Severity.INFORMATION;
        } else {
            Logger.log("SonarQube_Log", "Not supported");
            severity = null;
        }
        return severity;
    }
    /**
     * Closes the overlay once no reconnect is in progress for the active type. Unlike the
     * receiver, a null or empty type does nothing here, so the overlay stays.
     */
    private void handleDisconnectOverlay(){
        // Refetches the edge singleton, so the field refers to the current instance before it is
        // read.
        edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
        Logger.log("Connectivity_Log", "handleDisconnectOverlay Get UI State "+ edgeConnectionManager.isUiReconnectState() + "  " + localConnectionManager.isReconnectPending());
        String connectionType =  getActiveConnectionType();
        if(connectionType != null && !connectionType.isEmpty()) {
            boolean isReconnectOff  = false;
            // Any non-EDGE constant is treated as local.
            if (ConnectionType.valueOf(connectionType) == ConnectionType.EDGE) {
                isReconnectOff = !edgeConnectionManager.isUiReconnectState();
            } else {
                isReconnectOff = !localConnectionManager.isReconnectPending();
            }
            if (isReconnectOff) {
                finish();
            }
        }
    }

    /**
     * Called through ComponentRegistry, which holds this activity as its Wi-Fi listener only while
     * resumed.
     */
    @Override
    public void onWifiStateChanged(int index) {
        super.onWifiStateChanged(index);
        Logger.log("Wifi", "isWiFiChanged transparent activity");
        showDisconnectIcon();
    }

    @Override
    public void onCode(int size) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
    }
    /**
     * Only forwards to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_layout);
        setAmbientEnabled();
        updateBell();
        // Built on the application context; every touch reaches it through onTouchEvent.
        gestureDetector = new GestureDetectorCompat(getApplicationContext(), new SwipeGestureListener());
        // Registered once here, unlike the status receiver, which follows the resume cycle.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("FINISH_TRANSPARENT_ACTIVITY"));

    }


    @Override
    protected void onDestroy() {
        Logger.log("Connectivity_Log", "TransparentActivity: onDestroy ");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusReceiver);
        // Sets the slide-down animation for the transition that follows the pause.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        // Clears the registry's Wi-Fi listener so a paused overlay receives no Wi-Fi callbacks.
        ComponentRegistry.getInstance().setWifiListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
      Logger.log("Connectivity_Log","Transparent activity onresume");
        // Order matters: the listener is attached and logout checked first, then
        // refreshConnectionState may finish the overlay at once if no reconnect is pending.
        setConnectionListener();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusReceiver,new IntentFilter("CONNECTION_STATUS"));
        refreshConnectionState();
        ComponentRegistry.getInstance().setWifiListener(this);
        // Redrawn on every resume, since the queues' unviewed state may have changed while paused.
        updateBell();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only observes; the event still goes to the default handling and its result
        // is returned.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
    @Override
    public void refreshConnectionState() {
        handleDisconnectOverlay();
        updateBatteryIndicator();
    }
    /**
     * Opens SettingsActivity for a LOCAL connection and EdgeClientInformationActivity for EDGE; a
     * null or empty type opens nothing, and the view argument is not read.
     */
    public void launchConnectionScreen(View view) {
        String connectionValue = getActiveConnectionType();
        if(connectionValue != null && !connectionValue.isEmpty()) {
            if (ConnectionType.valueOf(connectionValue) == ConnectionType.LOCAL){
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            } else if (ConnectionType.valueOf(connectionValue) == ConnectionType.EDGE) {
                Intent intent = new Intent(this, EdgeClientInformationActivity.class);
                startActivity(intent);
            }
        }
    }

}
