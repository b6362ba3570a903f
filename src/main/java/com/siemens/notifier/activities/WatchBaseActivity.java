/*
 * Wraps each watch screen's layout in a frame holding a pending-notification notice, which opens
 * the overview, and a wifi, battery or disconnected banner. The choice comes from the three
 * severity queues, the BatteryState flags and the reconnect state of the local and edge
 * transports; the ACTIVE_CONNECTION_TYPE preference picks which transport counts. Callbacks
 * registered with ComponentRegistry in onResume end in refreshHomeScreen, which shows the
 * disconnected banner or runs the popup choice, refreshConnectionState and the battery banner in
 * turn. onCreate must set the preferences and managers, and setContentView must bind the views,
 * before these callbacks run.
 */
package com.siemens.notifier.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.CircularProgressLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.siemens.notifier.R;
import com.siemens.notifier.callback.BooleanCallback;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.callback.IntCallback;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connection.ConnectionManager.ConnectionState;
import com.siemens.notifier.connectivity.AppForegroundChecker;
import com.siemens.notifier.connectivity.BluetoothHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.ReconnectManager;
import com.siemens.notifier.connectivity.ScreenSizeHelper;
import com.siemens.notifier.connectivity.SessionCleaner;
import com.siemens.notifier.connectivity.BatteryState;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.connectivity.VersionChecker;
import com.siemens.notifier.connectivity.VibrationHelper;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.notifications.PollingNotificationTask;
import com.siemens.notifier.notification.NotificationHelper;
import com.siemens.notifier.connection2.NotifierConnection;
import com.siemens.notifier.storage.UserSession;
import com.siemens.notifier.network.connectivity.AlertOverlay;
import com.siemens.notifier.network.connectivity.InfoOverlay;
import com.siemens.notifier.network.connectivity.NotificationOverlay;
import com.siemens.notifier.network.connectivity.PlaceholderOverlay;
import com.siemens.notifier.network.connectivity.WarningOverlay;
import com.siemens.notifier.util.NotifierPreferences;
import com.siemens.notifier.util.click.DebouncedClickListener;

import java.util.List;

/**
 * Base for the notifier screens. It wraps each subclass layout with a pending notice and a wifi or
 * battery banner, and it registers itself in ComponentRegistry on each resume.
 */
public abstract class WatchBaseActivity extends android.support.wearable.activity.WearableActivity implements com.siemens.notifier.callback.StatusListener, com.siemens.notifier.callback.EventCallback, BooleanCallback, ClientListener, IntCallback {

    // create a Instance for each notification type
    private  NotificationQueue alertHandler = AlertNotificationQueue.getInstance(this);
    /**
     * Every priority check in this class reads these queues in the same order, alerts before
     * warnings before information, and checks unresolved new items before merely unviewed ones, so
     * an unresolved warning outranks an unviewed alert.
     */
    private NotificationQueue warningHandler = WarningNotificationQueue.getInstance(this);
    private NotificationQueue informationHandler = InformationNotificationQueue.getInstance(this);


    /**
     * Both layouts are protected so subclasses can reach them, and both stay null until
     * setContentView binds the wrapper, which is why the banner methods test them before use.
     */
    protected RelativeLayout wifiOrBatteryLayout;
    protected RelativeLayout pendingNotificationLayout;
    /**
     * Holds the subclass layout inside the wrapper; setContentView inflates into it and
     * setInnerCircleBackground paints it, so both need it bound first.
     */
    private FrameLayout contentLayout;
    private ImageView wifiOrBatteryIcon;
    private TextView wifiOrBatteryText;

    protected LocalConnectionManager connectionManager;
    protected NotifierPreferences preferences;
    /**
     * Despite the similar names, this field holds the ConnectionStateHolder singleton, read for
     * isReconnectPending, while connectionManager holds the LocalConnectionManager, read for its
     * state and connected time. It stays null until onCreate, and refreshConnectionState fetches
     * it again on each call.
     */
    protected ConnectionStateHolder localConnectionManager = null;

    /**
     * This is the connection package's EdgeConnectionManager, read for its UI reconnect state,
     * connection state and session expiry; disconnectEdgeDevice uses a different class with the
     * same simple name from the networking package.
     */
    protected EdgeConnectionManager edgeConnectionManager;
    private static final String LOG_TAG = WatchBaseActivity.class.getName();

    /*-------Code to handle Notification on click -------*/
    private View.OnClickListener pendingClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The intent is built with the application context, but startActivityForResult runs on
            // this activity, so the result with code 2 comes back to it.
            Intent intent = new Intent(getApplicationContext(), OverviewActivity.class);
            Severity noticeType = null;

            // Priority order: unresolved new alerts, then unresolved new warnings, then unviewed
            // alerts, warnings and information. When nothing matches, notification_type is sent as
            // null.
            if (alertHandler.hasUnresolvedNew()) {
                noticeType = Severity.ALERT;
            } else if (warningHandler.hasUnresolvedNew()) {
                noticeType = Severity.WARNING;
            } else if (alertHandler.hasUnviewed()) {
                noticeType = Severity.ALERT;
            } else if (warningHandler.hasUnviewed()) {
                noticeType = Severity.WARNING;
            } else if (informationHandler.hasUnviewed()) {
                noticeType = Severity.INFORMATION;
            } else {
                Logger.log("SonarQube_Log","Not supported");
            }

            // For example, with no unresolved items, no unviewed alerts and two unviewed warnings,
            // WARNING is sent; a single unresolved new alert would have won even with those
            // warnings pending.
            intent.putExtra("notification_type", noticeType);
            intent.putExtra("SINGLE_ITEM", "DISPLAY_SINGLE");
            // The request code 2 matches the result code set by finishWithResult.
            startActivityForResult(intent, 2);
        }
    };
   /*
   Id of the notification last reported through onConnectRequest
    */
    String notificationId;
    /*-------Refreshes the home screen on broadcast -------*/
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action and extras are ignored; every broadcast this receiver gets leads
            // to the same full refresh of the notice or banner.
            refreshHomeScreen();
        }
    };

    /**
     * Uses the same priority order as the pending click listener. The chosen overlay gets
     * notificationId, the last id stored by onConnectRequest, which is null until one arrives.
     * With SHOW_NOTIFICATION_POPUP_KEY off, nothing is shown and the method goes straight to
     * refreshConnectionState.
     */
    private void showNotificationPopup() {

        if (preferences.getBoolean("SHOW_NOTIFICATION_POPUP_KEY")) {
            NotificationOverlay overlay = null;
            // a shown popup skips the connection state refresh
            if (alertHandler.hasUnresolvedNew()) {
                overlay = createAlertPopup();
                overlay.onNotificationTapped(this,notificationId);
                return;
            } else if (warningHandler.hasUnresolvedNew()) {
                overlay = createWarningPopup();
                overlay.onNotificationTapped(this,notificationId);
                return;
            } else if (alertHandler.hasUnviewed()) {
                overlay = createAlertPopup();
                overlay.onNotificationTapped(this,notificationId);
                return;
            } else if (warningHandler.hasUnviewed()) {
                overlay = createWarningPopup();
                overlay.onNotificationTapped(this,notificationId);
                return;
            } else if (informationHandler.hasUnviewed()) {
                overlay = createInformationPopup();
                overlay.onNotificationTapped(this,notificationId);
                return;
            } else {
                // With nothing left to show, the popup flag is cleared. Later calls go straight to
                // the connection state refresh until something re-enables it.
                disableNotificationPopup();
            }
        }
        // Reached only when the popup flag is off or no queue has anything pending, so the
        // connection and battery refresh never runs right after a popup was shown.
        refreshConnectionState();
    }

    /**
     * Each popup factory builds a new overlay on every call with the application context; no
     * overlay is kept between calls.
     */
    private InfoOverlay createInformationPopup() {
        return new InfoOverlay(getApplicationContext());
    }

    private WarningOverlay createWarningPopup() {
        return new WarningOverlay(getApplicationContext());
    }

    private AlertOverlay createAlertPopup() {
        return new AlertOverlay(getApplicationContext());
    }

    private PlaceholderOverlay createDefaultPopup() {
        return new PlaceholderOverlay(getApplicationContext());
    }

    /**
     * Unlike showNotificationPopup, this ignores SHOW_NOTIFICATION_POPUP_KEY and never returns
     * early: it styles and sets icons on the top-priority overlay, falls back to the placeholder
     * overlay when all queues are empty, and always finishes with refreshConnectionState.
     */
    private void showPopupStack() {

        NotificationOverlay overlay = null;
        if (alertHandler.hasUnresolvedNew()) {
            overlay = createAlertPopup();
            // Style 1 marks unresolved new notifications. Style 0 marks ones that are only
            // unviewed.
            overlay.setupStyle(this, 1);
            overlay.setupIcons(this);
        } else if (warningHandler.hasUnresolvedNew()) {
            overlay = createWarningPopup();
            overlay.setupStyle(this, 1);
            overlay.setupIcons(this);
        } else if (alertHandler.hasUnviewed()) {
            overlay = createAlertPopup();
            overlay.setupStyle(this, 0);
            overlay.setupIcons(this);
        } else if (warningHandler.hasUnviewed()) {
            overlay = createWarningPopup();
            overlay.setupStyle(this, 0);
            overlay.setupIcons(this);
        } else if (informationHandler.hasUnviewed()) {
            overlay = createInformationPopup();
            overlay.setupStyle(this, 0);
            overlay.setupIcons(this);
        } else {
            showDefaultPopup();
        }
        refreshConnectionState();
    }

    /**
     * Called from handleHomeScreenPopup while a transport is reconnecting; while the app is in the
     * background it does nothing, so no screen is started then.
     */
    private void launchTransparentActivity() {
        AppForegroundChecker appForegroundChecker = new AppForegroundChecker();

        // The transparent activity is started only while the app is in the foreground. NO_HISTORY
        // keeps it out of the back stack once it is left.
        if (appForegroundChecker.isAppInForeground(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), TransparentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Hides both the banner and the pending notice, leaving their shared space empty;
     * updateBatteryIcon calls this for the full and the no-flag battery states.
     */
    private void hideWifiOrBatteryNotification() {
         if (wifiOrBatteryLayout != null) {
            wifiOrBatteryLayout.setVisibility(View.GONE);
        }
        hidePendingNotification();

    }

    private void hidePendingNotification() {
        if (pendingNotificationLayout != null) {
            pendingNotificationLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Used only for the disconnected banner in refreshHomeScreen; the wifi check is made at call
     * time, so the icon follows the current wifi state.
     */
    private Drawable getDisconnectedIcon() {
        // The wifi-unavailable icon takes precedence over the generic disconnected icon.
        if (!WifiHelper.getInstance(getApplicationContext()).isWifiAvailable()) {
            return ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_wifi_notavailable_24px);
        } else {
            return ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_disconnected_16_white);
        }

    }

    /**
     * Reached from refreshConnectionState only when the active transport is not reconnecting. For
     * example, one unviewed information item keeps the pending notice and skips the battery
     * banner; with all three queues empty, updateBatteryIcon draws or hides it.
     */
    private void updateBatteryStatusIfDisconnected() {

        // Pending notifications take precedence, so the battery banner is updated only when no
        // queue has unviewed items.
        if (!alertHandler.hasUnviewed() && !warningHandler.hasUnviewed() && !informationHandler.hasUnviewed()) {
            updateBatteryIcon();
        }

    }

    /**
     * The button is looked up in the current content view on each call, so layouts without it are
     * skipped; INVISIBLE keeps its space in the layout.
     */
    private void hideBatteryLowButton() {
        final ImageButton imageView = findViewById(R.id.batterylowImageButton);
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Feeds bindNotificationView, which dims and disables the action buttons and progress ring
     * while this returns true.
     */
    private boolean isConnectionDown() {

        boolean displayMessage = false;
        String connectionType = getActiveConnectionType();

       // A running demo never counts as disconnected, whatever the transports report.
       DemoController demoController=DemoController.getInstance(null);
        // getInstance is called here with a null context, and a null result counts as no demo.
        if(demoController!=null && demoController.isActive()){
            return false;
        }
        // The result is true when either transport is reconnecting, or when the stored active type
        // is disconnected. valueOf throws if a non-empty stored value is not a ConnectionType
        // name.
        if (localConnectionManager.isReconnectPending() || (connectionType != null && !connectionType.isEmpty() && ConnectionType.valueOf(connectionType) == ConnectionType.LOCAL && connectionManager.getState() == ConnectionState.DISCONNECTED)) {
            // The local check comes first and its reconnect flag counts whatever the stored type
            // is: with type EDGE and a pending local reconnect, this returns true without looking
            // at the edge manager. With an empty or null type only the two reconnect flags can
            // make it true.
            displayMessage = true;
        } else if (edgeConnectionManager.isUiReconnectState() || (connectionType != null && !connectionType.isEmpty() && ConnectionType.valueOf(connectionType) == ConnectionType.EDGE && edgeConnectionManager.getConnectionStateValue() == com.siemens.notifier.model.notification.type.ConnectionState.DISCONNECTED)) {

            displayMessage = true;
        } else {
            Logger.log("SonarQube_Log","Not supported");
        }
        return displayMessage;
    }


    /**
     * On the local manager only errors have an effect, a centered toast. On the edge manager
     * errors also toast, onConnected cancels notification 2 and onLogout clears the session and
     * opens the login screen. All other callbacks only log.
     */
    private void registerConnectionListeners() {
        connectionManager.setListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                Logger.log("Connectivity_Log","Triggered on Disconnection in BaseActivity");
            }

            @Override
            public void onError(String errorMessage) {
                Logger.log("Connectivity_Log","Triggered on Connection Error in BaseActivity");
                // A null message is only logged; no toast is shown.
                if (errorMessage != null) {
                    ToastUtils.showCenteredToast(getApplicationContext(), errorMessage);
                }
            }

            @Override
            public void onConnected() {
                Logger.log("Connectivity_Log","Triggered on Successful Connection in BaseActivity");
            }

            @Override
            public void onReconnecting() {
                Logger.log("Connectivity_Log","Triggered on cancelling  Connection in BaseActivity");
            }

            @Override
            public void onLogout() {
                Logger.log("SonarQube_Log","No need to implementation here as per current requirementsonSessionExpired");
            }
        });

        edgeConnectionManager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                Logger.log("Connectivity_Log","Triggered on Disconnection in BaseActivity");
            }

            @Override
            public void onError(String errorMessage) {

                Logger.log("Connectivity_Log","Triggered on Connection Error in BaseActivity: " + errorMessage);
                if (errorMessage != null) {
                    ToastUtils.showCenteredToast(getApplicationContext(), errorMessage);
                }
            }

            @Override
            public void onConnected() {
                // When the edge connection is up, notification 2 (connection lost) is cancelled.
                new NotificationHelper(getApplicationContext()).cancelNotification(2);
                Logger.log("Connectivity_Log","Triggered on Successful Connection in BaseActivity");

            }

            @Override
            public void onReconnecting() {
                Logger.log("Connectivity_Log","Triggered on cancelling  Connection in BaseActivity");
            }

            @Override
            public void onLogout() {
                Logger.log("SessionExpired","No need to implementation here as per current requirementsonSessionExpired in BaseActivity");
                // An expired edge session clears the session and opens the login screen.
                launchEdgeLogin();
            }
        });

    }

    /**
     * Only the notification with id -1 is cancelled through NotificationHelper; nothing else is
     * stopped here.
     */
    private void stopConnectionService() {
        new NotificationHelper(getApplicationContext()).cancelNotification(-1);
    }

    private void broadcastListUpdate(Context context, String notificationId, String takenOverBy, Severity notificationType, String removedBy,NotificationStatus state) {
        // The action string and extra keys must match whatever receives the list update;
        // LocalBroadcastManager keeps the broadcast inside this app's process. takenOverBy and
        // removedBy may be null and are still put as extras.
        Intent intent = new Intent("UPDATE_LIST_INTENT");

        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("notification_type", notificationType);
        intent.putExtra("TAKEN_OVER_BY", takenOverBy);
        intent.putExtra("REMOVED_BY", removedBy);

        // The state is sent as its name string, while the type is sent as a Serializable enum.
        intent.putExtra("NOTIFICATION_STATE", state.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void showWifiOrBatteryNotification(Drawable icon, String notice) {

        // The banner is drawn only once setContentView has bound the views. Calls made earlier,
        // such as the one from onCreate, are silently ignored. The pending notice and this banner
        // share the same place, so the pending notice is hidden first.
        if (pendingNotificationLayout != null) {
            pendingNotificationLayout.setVisibility(View.GONE);
            wifiOrBatteryLayout.setVisibility(View.VISIBLE);

            // The background, icon, icon background and text are all set again on every call, so a
            // battery banner can replace a disconnected one in place.
            wifiOrBatteryLayout.setBackground(getResources().getDrawable(R.drawable.semicircle_wifistatus, null));

            wifiOrBatteryIcon.setImageDrawable(icon);
            wifiOrBatteryIcon.setBackground(getResources().getDrawable(R.color.noticol_background_grey, null));
            wifiOrBatteryText.setText(notice);
        }
    }

    /**
     * Must receive the wrapper before the subclass layout is inflated. The view lookups come
     * before adjustLayoutHeights and setupStatusClickListener because both read the banner views;
     * a wrapper without these ids would make those calls throw.
     */
    private void bindNotificationViews(View inflatedView) {
        pendingNotificationLayout = inflatedView.findViewById(R.id.pendingNotificationRelativeLayout);
        contentLayout = inflatedView.findViewById(R.id.activity_content);

        // Tapping the pending notice runs the debounced listener above, which opens
        // OverviewActivity for the top-priority severity.
        pendingNotificationLayout.setOnClickListener(pendingClickListener);

        wifiOrBatteryLayout = inflatedView.findViewById(R.id.wifiorBatteryNotificationRelativeLayout);
        wifiOrBatteryIcon = inflatedView.findViewById(R.id.wifiorBatteryNotificationImageViewLayout);
        wifiOrBatteryText = inflatedView.findViewById(R.id.wifiorBatteryNotificationTextView);

        adjustLayoutHeights();

        setupStatusClickListener();
    }

    private void updateActionButton(FloatingActionButton action) {
        VersionChecker versionChecker = VersionChecker.getInstance();
        String serverVersion = versionChecker.getServerVersion();
        String connectionName = getActiveConnectionType();
        if (!connectionName.isEmpty() && ConnectionType.valueOf(connectionName) == ConnectionType.EDGE) {
            action.setAlpha(0.25f);
            action.setEnabled(false);
        } else if ("1.0.3.0".equals(serverVersion) || !versionChecker.isVersionOlder("1.0.3.0", serverVersion)) {

            action.setAlpha(1.0f);
            action.setEnabled(true);
        } else {

            action.setAlpha(0.25f);
            action.setEnabled(false);
        }
    }

    /**
     * Used for deleted edge notifications: the card, red and green buttons and the progress ring
     * all go away and the deleted icon is shown in their place; the label is not changed here.
     */
    private void showDeletedState(FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {
        card.hide();
        green.hide();
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notification_deleted_24_petrol, null));
        icon.setVisibility(View.VISIBLE);
        red.hide();
        progressLayout.setVisibility(View.GONE);
    }

    private void applyBatteryChargeFlags(BatteryState batteryState, int batteryLevel) {
        // With the charger on, the level falls into three bands. At 20 or below chargingCritical is
        // set, for example 15. From 21 to 99 chargingBelowFull is set, for example 50. Above 99
        // full is set, for example 100. Exactly one of the three ends up true.
        if (batteryLevel <= 20) {
            batteryState.setChargingCritical(true);
            batteryState.setChargingBelowFull(false);
            batteryState.setFull(false);
        } else {
            batteryState.setChargingCritical(false);
            if (batteryLevel > 99) {
                batteryState.setChargingBelowFull(false);
                batteryState.setFull(true);
            } else {
                batteryState.setChargingBelowFull(true);
                batteryState.setFull(false);
            }
        }
        // Only the charging flags are set here; low and critical keep earlier values, but
        // updateBatteryIcon and updateBatteryIndicator test the charging and full flags first, and
        // exactly one of them is now true, so the old values are never shown.
        refreshConnectionState();
    }

    /**
     * A plain pass-through; like showWifiOrBatteryNotification it draws nothing until
     * setContentView has bound the banner.
     */
    private void showBatteryStatus(Drawable disconnectedIcon, String noticeBatteryLevel) {
        showWifiOrBatteryNotification(disconnectedIcon, noticeBatteryLevel);
    }

    private void applyLowBatteryFlags(BatteryState batteryState, int batteryLevel) {
        // With the charger off, a level of 20 or below sets critical, for example 10. A level from
        // 21 to 29 sets low, for example 25. A level of 30 or above leaves both false, for
        // example 45.
        if (batteryLevel <= 20) {
            batteryState.setLow(false);
            batteryState.setCritical(true);

        } else {
            if (batteryLevel >= 30) {
                batteryState.setLow(false);
            } else {
                batteryState.setLow(true);
            }
            batteryState.setCritical(false);
        }
        // The charge flags are cleared before the refresh, so the banner shows the unplugged state.
        batteryState.setCharging(false);
        batteryState.setChargingCritical(false);
        batteryState.setChargingBelowFull(false);
        batteryState.setFull(false);
        // Both battery paths end with this refresh, so once the views are bound the banner follows
        // every onStatusChanged call.
        refreshConnectionState();
    }

    /**
     * Unlike the banner icons, this drawable is loaded with the activity as context. A layout
     * without batterylowImageButton is left as it is.
     */
    private void setBatteryIcon(int id) {

        final ImageButton imageButton = findViewById(R.id.batterylowImageButton);
        if (imageButton != null) {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageDrawable(ContextCompat.getDrawable(this, id));
        }

    }

    /**
     * Called for resolved notifications and, as the fallback, for ones that nobody has taken,
     * which show the green check card with the progress ring.
     */
    private void updateResolvedView(Notification currentNotification, FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {

        // Resolved notifications show the resolved icon with the "AUTO" label. Any other status
        // shows a green check button with the progress ring.
        if (NotificationStatus.RESOLVED.equals(currentNotification.getStatus())) {
            card.hide();
            green.hide();
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolved_24_green, null));
            icon.setVisibility(View.VISIBLE);
            text.setText("AUTO");
            text.setVisibility(View.VISIBLE);
            red.hide();
            progressLayout.setVisibility(View.GONE);
        } else {

            card.show();
            green.hide();

            card.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.noticol_green, null)));
            card.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_24px, null));
            icon.setVisibility(View.GONE);
            // The label is cleared as well as hidden, so no earlier taker text is left when it is
            // shown again.
            text.setText(null);
            text.setVisibility(View.GONE);
            red.hide();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached only with a non-null taker, which the last branch needs because it reads the taker's
     * length.
     */
    private void updateAcceptedByOthersView(final Notification currentNotification, FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {
        card.hide();
        green.hide();
        DemoController demoController = DemoController.getInstance(this);
        // During a running or paused demo, the accepted-by-me icon is used even for notifications
        // taken by others.
        if (demoController.isRunning() || demoController.isPaused()) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_accepted_by_me_36px_green, null));
        } else if (NotificationStatus.RESOLVED.equals(currentNotification.getStatus())) {

            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolved_24_green, null));
        } else {

            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_accepted_by_someone_else_24px_green, null));
            // Only the first three characters of the taker are shown, for example "ABCDE" becomes
            // "ABC" and "AB" stays "AB". Tapping the label shows the full value in a toast.
            int charLength = currentNotification.getTakenOverBy().length();
            int endIndex = charLength <= 3 ? charLength : 3;
            final String takenBy = currentNotification.getTakenOverBy();
            text.setText(currentNotification.getTakenOverBy().substring(0, endIndex));
            // The label's click listener is set only in this branch; in the demo and resolved
            // branches any listener set earlier on the label stays attached.
            text.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    ToastUtils.showCenteredToast(getApplicationContext(), takenBy);
                }
            });
        }

        icon.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);

        red.hide();
        progressLayout.setVisibility(View.GONE);
    }

    private void adjustLayoutHeights() {
        ScreenSizeHelper helper = new ScreenSizeHelper(this);
        // On screens 195dp wide or narrower, both banners get a height of 75. LayoutParams heights
        // are in pixels.
        if (helper.getScreenWidthDp() <= 195) {
            pendingNotificationLayout.getLayoutParams().height = 75;
            wifiOrBatteryLayout.getLayoutParams().height = 75;
        }
    }

    /**
     * Used for notifications this user holds. The label is hidden and cleared, so no taker name is
     * shown; a resolved one gets the resolved icon and no green button.
     */
    private void updateAcceptedByMeView(Notification currentNotification, FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {
        card.hide();
        if (NotificationStatus.RESOLVED.equals(currentNotification.getStatus())) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolved_24_green, null));
            green.hide();
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_accepted_by_me_36px_green, null));
            // The green button is shown only outside a demo.
            if (!DemoController.getInstance(this).isActive()) {
                green.show();
            }
        }
        icon.setVisibility(View.VISIBLE);
        red.hide();
        text.setVisibility(View.GONE);
        text.setText(null);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * A tap opens a screen only while a transport is reconnecting: EDGE goes to the edge client
     * information screen when the edge manager is in its UI reconnect state, any other type goes
     * to settings when a local reconnect is pending. With a null or empty type the tap does
     * nothing.
     */
    private void setupStatusClickListener() {

        final String connectionName = getActiveConnectionType();
        wifiOrBatteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionName != null && !connectionName.isEmpty()) {
                    if (ConnectionType.valueOf(connectionName) == ConnectionType.EDGE) {
                        openEdgeClientInformation();
                    } else {

                        openSettings();
                    }
                }
            }
        });
    }

    /**
     * Called from onClientEventAdded after the popup flag is turned back on. isSilentNotification
     * below is called for the vibration it triggers; for example, an ALERT during a running demo
     * updates the alert count but does not vibrate.
     */
    private void showNewNotificationPopup(Notification notification) {

        Logger.log("Notifier","New notification received :");
        NotificationOverlay popup = createNotificationPopup(notification.severity, getApplicationContext());
        if (popup != null) {
            // A severity with no matching popup skips the count update, the vibration and the NFR
            // logging.
            popup.updateCount(WatchBaseActivity.this);
            // no vibration while a demo is running
            DemoController demoController = DemoController.getInstance(getApplicationContext());
            // When DemoController returns null, neither the vibration nor the silent check
            // happens.
            if (demoController != null && !demoController.isRunning()) {
                isSilentNotification(notification);
            }

            // ONLY for Nfr testing
            if (getResources().getBoolean(R.bool.nfr_testing)) {
                NotificationLogger.logNotification(this, notification);
            }

        }
    }

    private boolean isSilentNotification(Notification currentNotification) {
        String connectionName = getActiveConnectionType();
        boolean isVibrated = false;
        // The result is true only when silent mode is on, the connection is LOCAL, and
        // vibrateIfInTimeRange reports a vibration. Every other path vibrates unconditionally and
        // returns false.
        if (preferences.getBoolean("SILENT_MODE_FLAG")) {
            if ((connectionName != null) && !connectionName.isEmpty() &&
                    (ConnectionType.valueOf(connectionName) == ConnectionType.LOCAL)) {

                // This is the only path without an unconditional vibrate call: the notification
                // timestamp, the local manager's connected time and 1000 go to
                // vibrateIfInTimeRange, and whether the device vibrates rests on that helper.
                isVibrated = VibrationHelper.getInstance(getApplicationContext()).vibrateIfInTimeRange(currentNotification.timestamp, connectionManager.getConnectedTime(), 1000);
            } else {
                VibrationHelper.getInstance(getApplicationContext()).vibrate(1000);
            }
        } else {
            VibrationHelper.getInstance(getApplicationContext()).vibrate(1000);
        }
        return isVibrated;
    }



    /**
     * Reached only from the banner tap; while no local reconnect is pending the tap opens nothing.
     */
    private void openSettings() {
        if (localConnectionManager.isReconnectPending()) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }
    }

    /**
     * Same rule for EDGE: the client information screen opens only while the edge manager is in
     * its UI reconnect state.
     */
    private void openEdgeClientInformation() {
        if (edgeConnectionManager.isUiReconnectState()) {
            startActivity(new Intent(getApplicationContext(), EdgeClientInformationActivity.class));
        }

    }

    /**
     * Create Popup.
     */
    public NotificationOverlay createNotificationPopup(Severity severity, Context context) {
        // A null severity makes the switch throw. Any value other than the three listed yields
        // null, and the callers that call updateCount on the result need one of the three.
        switch (severity) {
            case ALERT:
                return new AlertOverlay(context);
            case WARNING:
                return new WarningOverlay(context);
            case INFORMATION:
                return new InfoOverlay(context);
            default:
                return null;
        }
    }

    @Override
    public void onWifiStateChanged(int index) {
        // Only index 3 cancels the reconnect timer.
        if (index == 3) {
            ReconnectManager.getInstance(getApplicationContext()).cancelTimer();
        }
    }

    /**
     * Display the Bluetooth status
     *
     * @param bluetoothInfoView
     */
    public void setBluetoothInfoText(TextView bluetoothInfoView) {
        // Both info setters read their helpers at call time; the views are not updated later when
        // bluetooth or wifi changes.
        BluetoothHelper helper = BluetoothHelper.getInstance(getApplicationContext());

        bluetoothInfoView.setText(helper.getBluetoothStatus());
    }

    /**
     * Display Wifi Details
     *
     * @param wifiInfoView
     */

    public void setWifiInfoText(TextView wifiInfoView, TextView signalStrengthView) {
        // The SSID view and the signal-strength view are both filled from the same WifiHelper
        // singleton, so both views must be non-null.
        WifiHelper wifiHelper = WifiHelper.getInstance(getApplicationContext());

        wifiInfoView.setText(wifiHelper.getSsid());
        signalStrengthView.setText(wifiHelper.getSignalStrengthText());
    }

    /**
     * Re-enables the notification popup
     */
    protected void onNotificationTypeChanged(Severity type) {
        // The type argument is not read here; any call turns SHOW_NOTIFICATION_POPUP_KEY back on,
        // so the next refreshHomeScreen can show a popup again after showNotificationPopup cleared
        // the flag.
        enableNotificationPopup();
    }

    //----------------Common Notification handling------------------//

    /**
     * Defer the Notification
     *
     * @param currentNotification
     */
    protected void deferNotification(Notification currentNotification) {

        if (currentNotification != null) {
            currentNotification.setStatus(NotificationStatus.DEFERED);
            // A null notification is ignored. Otherwise the unviewed count of the queue matching
            // its severity is decremented once.
            NotificationQueue handler = NotificationRouter.handlerFor(currentNotification.severity, this);
            // handlerFor must return a queue for the notification's severity, since its result is
            // used without a null check.
            handler.decrementUnviewedCount();

        }

    }

    /**
     * Publishes the take-over of the notification over the active connection
     *
     * @param currentNotification
     * @param takeOverTimeInMills
     */
    protected void publishTakeOver(Notification currentNotification, long takeOverTimeInMills) {

        // resolve is 1 for warnings and 0 for every other severity.
        int resolve = (Severity.WARNING == (currentNotification.severity)) ? 1 : 0;
        // Example: a WARNING taken over on LOCAL is published with resolve 1, an ALERT with 0. On
        // EDGE the factory builds a service for this notification id and connect() sends the
        // request.
        String connectionName = getActiveConnectionType();
        if (connectionName != null && !connectionName.isEmpty() && ConnectionType.valueOf(connectionName) == ConnectionType.EDGE) {
            EdgeServiceBase service = EdgeFactory.createConnection(8, currentNotification.notificationId, null, getApplicationContext());
            // If no service or connection instance is available, the take-over is not published.
            if (service != null) {

                service.connect();
            }


        } else {
            NotifierConnection c = NotifierConnection.getInstance();
            if (c != null) {
                c.publishTakenOver(currentNotification.notificationId, resolve, takeOverTimeInMills, currentNotification.sortIndex);
            }
        }

    }

    /**
     * Subclasses call this for a notification detail view; the steps run in a fixed order: pending
     * id, detail binding, the red button rule, then dimming by connection state.
     */
    public void bindNotificationView(Notification currentNotification, final FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {

        // Information notifications start with both action buttons hidden, and the red rule below
        // excludes them, so red is never shown for them.
        if (Severity.INFORMATION == (currentNotification.severity)) {

            red.hide();
            green.hide();

        }
        // The notification must carry at least one event. The first event's id becomes the pending
        // id.
        NotificationRouter.setPendingId(currentNotification.events.get(0).getTitle());
        // Details are bound first so that the red button rules below take precedence over what the
        // view updates set.
        bindNotificationDetails(currentNotification, card, red, icon, text, progressLayout, green);

        if (NotificationStatus.DEFERED == (currentNotification.getStatus())) {
            red.hide();
        } else if (Severity.INFORMATION != (currentNotification.severity)
                && currentNotification.getTakenOverBy() == null && !NotificationStatus.RESOLVED.equals(currentNotification.getStatus()) && !NotificationStatus.DELETED.equals(currentNotification.getStatus())) {
            // Example: an ALERT with no taker and status VIEWED shows the red button; the same
            // alert once RESOLVED, DELETED or taken over keeps red hidden as the detail binding
            // left it.
            red.show();
        }

        // While the active connection is down or reconnecting, red, progress and green are dimmed
        // to 0.25 and disabled. Otherwise green's state is decided by updateActionButton.
        if (isConnectionDown()) {
            red.setAlpha(0.25f);
            red.setEnabled(false);

            progressLayout.setAlpha(0.25f);
            progressLayout.setEnabled(false);

            green.setAlpha(0.25f);
            green.setEnabled(false);

        } else {

            red.setAlpha(1.0f);
            red.setEnabled(true);

            progressLayout.setAlpha(1.0f);
            progressLayout.setEnabled(true);
            // Alpha and enabled state are applied even when the detail binding has hidden green,
            // so a later show uses them.
            updateActionButton(green);
        }
    }

    /**
     * Decrements the pending and unviewed counts of the queue.
     *
     * @param handler
     */
    protected void releaseNotificationData(InformationNotificationQueue handler) {
        // Both counts are decremented on every call, so each notification must be released once
        // only.
        handler.decrementPendingCount();
        handler.decrementUnviewedCount();
    }

    /**
     * Update Notice counter when a new notice is received and update the connection status after the action
     *
     * @param popup NotificationOverlay
     */
    public void onPopupAction(NotificationOverlay popup) {
        // The popup must be non-null. Its count is updated first, then the home screen is rebuilt
        // from the queues and the reconnect state.
        popup.updateCount(this);
        refreshHomeScreen();
    }


    /**
     * Broadcasts the list update for the notification and refreshes the popup and home screen
     */
    @Override
    public void onConnectRequest(String notificationId, String takenOverBy, Severity noticeType, NotificationStatus state, String removedBy) {
        // Order: the popup is re-enabled, the id used by onNotificationTapped is stored, the list
        // update is broadcast, then counts and the home screen are refreshed. state must be
        // non-null because broadcastListUpdate calls name() on it.
        onNotificationTypeChanged(noticeType);
        this.notificationId=notificationId;
        broadcastListUpdate(getApplicationContext(), notificationId, takenOverBy, noticeType,removedBy, state);
        // The overlay is built here only to be passed to onPopupAction.
        NotificationOverlay overlay = createNotificationPopup(noticeType, getApplicationContext());
        onPopupAction(overlay);
        // The home-screen broadcast goes out last, after the list update and the local refresh.
        sendHomeScreenUpdateIntent();
    }

    /**
     * Not handled
     *
     * @param topic
     * @param qos
     * @param message
     */
    @Override
    public void onMessage(String whois, int notificationTypeId, String notificationId) {
    }


    @Override
    public void onDozeModeChanged(boolean enabled) {
        Logger.log(LOG_TAG,"isDozeModeEnabled ?  " + enabled);
        // This local variable is the LocalConnectionManager singleton, not the
        // ConnectionStateHolder field of the same name; the null check guards it.
        LocalConnectionManager localConnectionManager = LocalConnectionManager.getInstance(getApplicationContext());
        // The enabled value is only logged. Reconnect handling is always invoked with false.
        if(localConnectionManager!=null){
            localConnectionManager.handleReconnectBehaviour(false);
        }

    }

    /**
     * Updates the battery flags for the charger state and level
     */
    @Override
    public void onStatusChanged(boolean charger, int level) {
        // Called from onCreate with the stored values and, once onResume registers the activity as
        // battery listener, on each change. For example, charger on at 50 sets charging and
        // chargingBelowFull; charger off at 25 sets low and clears every charging flag.
        BatteryState batteryState = BatteryState.getInstance();

        if (charger) {
            // Charging is set before the band flags and the refresh that reads them.
            batteryState.setCharging(true);
            applyBatteryChargeFlags(batteryState, level);
        } else {
            applyLowBatteryFlags(batteryState, level);
        }
    }

    /**
     * Create a forwardUserList
     *
     * @param currentNotification
     */
    protected void launchForwardUsersList(Notification currentNotification) {
        Intent intent = new Intent(WatchBaseActivity.this, ForwardUsersListActivity.class);
        intent.putExtra("ForwardedNotification", currentNotification);
        // A null notification still starts the activity; only the log records it.
        Logger.log("ForwardNotification_Log" ,"launchForwardListActivity is currentNotification != null? : " + (currentNotification != null));
        startActivity(intent);
    }

    /**
     * Updates the notification buttons and icons according to the notification state
     */
    public void bindNotificationDetails(final Notification notification, final FloatingActionButton card, FloatingActionButton red, ImageView icon, TextView text, CircularProgressLayout progressLayout, FloatingActionButton green) {
        // The taker is compared with the current user on the local path but with the
        // "ACCEPTED_BY_ME" marker on the edge path. For example, on LOCAL a taker equal to the
        // session user gets the accepted-by-me view, while on EDGE the same value falls to the
        // accepted-by-others view.
        UserSession userSession = UserSession.getInstance();
        String connectionName = getActiveConnectionType();
        DemoController demoController = DemoController.getInstance(WatchBaseActivity.this);

        // With no demo active, only a stored LOCAL type takes the local branch. An unset type (a
        // watch that has only run the demo, when its end rebinds an open detail) takes the other.
        if (demoController.isActive() || ConnectionType.LOCAL.name().equals(connectionName)) {
            // these views keep the green button as set by the view update
            if (Severity.INFORMATION == (notification.severity) && NotificationStatus.VIEWED == notification.getStatus()) {
                // Unlike the three branches below, this one falls through to green.hide at the
                // end, and its card button is left as it was.
                progressLayout.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.INVISIBLE);
                text.setVisibility(View.INVISIBLE);
                red.hide();
            } else if (notification.getTakenOverBy() != null && notification.getTakenOverBy().equals(userSession.getCurrentUser())) {
                updateAcceptedByMeView(notification, card, red, icon, text, progressLayout, green);
                return;
            } else if (notification.getTakenOverBy() != null) {
                updateAcceptedByOthersView(notification, card, red, icon, text, progressLayout, green);
                return;
            } else {
                updateResolvedView(notification, card, red, icon, text, progressLayout, green);
                return;
            }

        } else {


            // The edge path always ends with green.hide() below. This overrides any green.show()
            // from updateAcceptedByMeView. An edge notification counts as accepted by this user
            // only when it carries the "ACCEPTED_BY_ME" marker and the ACCEPTED status.
            if (notification.getStatus().equals(NotificationStatus.DELETED)) {
                showDeletedState(card, red, icon, text, progressLayout, green);
            } else if (notification.getStatus().equals(NotificationStatus.RESOLVED)) {
                updateResolvedView(notification, card, red, icon, text, progressLayout, green);
            } else if (notification.getTakenOverBy() != null && notification.getTakenOverBy().equals("ACCEPTED_BY_ME") && notification.getStatus() == NotificationStatus.ACCEPTED) {
                updateAcceptedByMeView(notification, card, red, icon, text, progressLayout, green);
            } else if (notification.getTakenOverBy() != null) {
                updateAcceptedByOthersView(notification, card, red, icon, text, progressLayout, green);
            } else {
                updateResolvedView(notification, card, red, icon, text, progressLayout, green);
            }
        }
        green.hide();
    }

    /**
     * Disconnects the edge device, and with logout also logs out of it
     *
     * @param logout
     */
    protected void disconnectEdgeDevice(boolean logout) {
        // This is the networking package's EdgeConnectionManager, a different class from the
        // edgeConnectionManager field; a null instance means nothing is disconnected.
        com.siemens.notifier.networking.edge.connection.EdgeConnectionManager networkController =
                com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(getApplicationContext());
        if(networkController!=null) {
            // With true the device is unregistered, then logged out, and only when that has ended
            // is the stored session cleaned up, since both requests read the stored address and
            // token.
            final Context context = getApplicationContext();
            EdgeCallback logoutCleanup = new EdgeCallback() {
                @Override
                public void onSuccess(String token, int code) {
                    // Success reuses the failure path, so the stored session is cleaned up
                    // whatever the logout outcome.
                    onFailure(code);
                }

                @Override
                public void onFailure(int code) {
                    new SessionCleaner().startLogout(context);
                }
            };
            // With logout false the callback is null, so no session cleanup runs after the
            // disconnect.
            networkController.onDisconnected(logout ? logoutCleanup : null,logout);
        }

    }


    /**
     * Displays a Popup on receiving the client event and refreshes the home screen.
     *
     * @param notification
     */
    @Override
    public void onClientEventAdded(Notification notification) {

        // The popup flag is turned on first so that refreshHomeScreen, run last, can show a popup
        // for the new event; the overlay count and vibration are handled in between.
        onNotificationTypeChanged(notification.severity);
        showNewNotificationPopup(notification);
        refreshHomeScreen();
    }

    // Take over clicked on notification
    public void takeOverNotification(Notification currentNotification) {
        NotificationQueue handler = NotificationRouter.handlerFor(currentNotification.severity, getApplicationContext());
        // The sorted queue is read before the counts change. Example: a notification deferred
        // earlier loses one pending count here and keeps its unviewed count; a VIEWED one loses
        // one of each.
        List<Notification> noticeList = handler.getSortedQueue();
        handler.decrementPendingCount();
        // deferNotification already decremented the unviewed count. A deferred notification must
        // not be decremented twice, but its pending count is always decremented.
        if(currentNotification.getStatus()!= NotificationStatus.DEFERED) {
            handler.decrementUnviewedCount();
        }
        for (Notification noticeItem : noticeList) {
            // Only the first queued item whose notificationId equals the current one is marked as
            // accepted. Every queued item must have a non-null notificationId, or equals throws.
            if (noticeItem.notificationId.equals(currentNotification.notificationId)) {
                // The queued item, not the passed notification, gets the literal taker "TakeOver"
                // and the ACCEPTED status, and the popup flag is written through a separate
                // NotifierPreferences object.
                noticeItem.setTakenOverBy("TakeOver");
                noticeItem.setStatus(NotificationStatus.ACCEPTED);
                NotifierPreferences notifierPreferences=new NotifierPreferences(getApplicationContext());
                notifierPreferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY",true);
                ToastUtils.showCenteredToast(getApplicationContext(),getResources().getString(R.string.accepted_toast));
                break;
            }
        }

        // The home broadcast goes out before the count update and the local refresh. The severity
        // must be ALERT, WARNING or INFORMATION, since the overlay is used without a null check.
        sendHomeScreenUpdateIntent();
        NotificationOverlay overlay = createNotificationPopup(currentNotification.severity, getApplicationContext());
        overlay.updateCount(WatchBaseActivity.this);
        refreshHomeScreen();
    }


    /**
     * Notification Removed from the server
     *
     * @param notification
     */
    @Override
    public void onClientEventRemoved(Notification notification) {

        // The silent check also triggers the vibration, and its result decides how the
        // notification is shown.
        new NotificationHelper(getApplicationContext()).showNotification(isSilentNotification(notification));

    }


    /**
     * Shows the disconnected notice or the notification popup.
     */
    public void refreshHomeScreen() {

        // A reconnecting transport shows the disconnected banner instead of any notification
        // popup.
        if (localConnectionManager.isReconnectPending() || edgeConnectionManager.isUiReconnectState()) {
            showWifiOrBatteryNotification(getDisconnectedIcon(), getResources().getString(R.string.disconnected));
        } else {
            // Otherwise showNotificationPopup runs; when it shows nothing it goes on to
            // refreshConnectionState and the battery banner. For example, with LOCAL active and
            // only the edge in its UI reconnect state, the disconnected banner is still shown.
            showNotificationPopup();
        }
    }

    /**
     * Gets current active connection Name
     *
     * @return current active connection Name
     */
    protected String getActiveConnectionType() {
        // A new preferences object is read on each call, so the latest stored connection type is
        // returned.
        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        // Callers treat the value as a ConnectionType name and pass it to valueOf; most of them
        // test for null and empty first.
        return preferences.getString("ACTIVE_CONNECTION_TYPE");
    }

    /**
     * Both toggles write through the preferences field set in onCreate, so they cannot run before
     * it.
     */
    protected void enableNotificationPopup() {
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", true);
    }

    protected void disableNotificationPopup() {
        preferences.setBoolean("SHOW_NOTIFICATION_POPUP_KEY", false);
    }

    protected void handleHomeScreenPopup( ) {

        Logger.log("SessionExpired", "showPopupStackInHomeScreen");
        // The popup stack is drawn before any connection check, so the notice or banner is updated
        // even when a login or transparent screen opens next.
        showPopupStack();
        String connectionName = getActiveConnectionType();
        Logger.log("SessionExpired", "connectionName "+connectionName);
        if (connectionName != null) {
            if (!connectionName.isEmpty() && ConnectionType.valueOf(connectionName) == ConnectionType.EDGE) {
                Logger.log("past", "connection edge name "+edgeConnectionManager.getConnectionState().name());
                // On edge, an expired session goes to the login screen. A UI reconnect state opens
                // the transparent activity. A null connection type skips both branches.
                if(edgeConnectionManager!=null && edgeConnectionManager.getConnectionState()== com.siemens.notifier.model.notification.type.ConnectionState.SESSION_EXPIRED){
                    launchEdgeLogin();
                } else {
                    if (!edgeConnectionManager.isUiReconnectState()) {
                        Logger.log("SonarQube_Log","No need to implementation here as per current requirementsshowPopupStackInHomeScreen in BaseActivity");
                    } else {
                        launchTransparentActivity();
                    }
                }

            } else {
                // For any type other than EDGE, including an empty one, only a pending local
                // reconnect opens the transparent activity.
                if (localConnectionManager.isReconnectPending()) {
                    launchTransparentActivity();
                }
            }
        }

    }

    /**
     * On click on settings ImageButton,switch to Setting screen
     *
     * @param view ImageButton
     */
    public void launchSettingsScreen(View view) {
        // The View parameter fits the signature used by android:onClick in layouts; the view
        // itself is not read.
        startActivity(new Intent(this, SettingsActivity.class));
    }


    /**
     * Shown by showPopupStack when every queue is empty; the placeholder gets style 0, like an
     * overlay that is only unviewed.
     */
    public void showDefaultPopup() {
        NotificationOverlay popup = createDefaultPopup();
        popup.setupStyle(this, 0);
        popup.setupIcons(this);
    }

    protected void setInnerCircleBackground() {
        // contentLayout is bound in setContentView, so this must be called after it.
        contentLayout.setBackground(getResources().getDrawable(R.drawable.inner_circle_light_blue, null));
    }

    public void finishWithResult() {
        // The result code 2 matches the request code used when OverviewActivity is opened.
        setResult(2);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences field and all three managers are assigned before anything else here,
        // since the refresh paths and toggles read them directly.
        preferences = new NotifierPreferences(getApplicationContext());
        localConnectionManager = ConnectionStateHolder.getInstance();
        connectionManager = LocalConnectionManager.getInstance(getApplicationContext());
        edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
        BatteryState batteryState = BatteryState.getInstance();
        int batteryLevel = batteryState.getLevel();
        // The battery flags are rebuilt on every creation from the stored charger flag and level.
        // This must follow the manager assignments above, because refreshConnectionState
        // dereferences edgeConnectionManager. The layouts are still null at this point, so no
        // banner is drawn yet.
        onStatusChanged(batteryState.isCharging(), batteryLevel);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Register this activity as listener
        ComponentRegistry.getInstance().setBatteryListener(this);
        ComponentRegistry.getInstance().setClientListener(this);
        ComponentRegistry.getInstance().setDozeModeListener(this);
        ComponentRegistry.getInstance().setEventCallback(this);
        // The click listener captures the connection type at the time it is set, so it is rebuilt
        // on every resume. wifiOrBatteryText must already be bound, which means the subclass must
        // call setContentView before onResume.
        setupStatusClickListener();
        // Both listeners are replaced on every resume, so the resumed activity is the one that
        // reacts.
        registerConnectionListeners();
    }


    /**
     * Show Battery Status
     */
    protected final void updateBatteryIndicator() {
        // Drives only the small battery button, not the banner. For example, charging at 15 sets
        // chargingCritical and shows the red charging icon; unplugged at 25 sets low and shows the
        // white low icon; the full and no-flag states hide the button.
        int batteryImageId = 0;
        BatteryState batteryState = BatteryState.getInstance();

        // The checks run in a fixed order: charging critical, charging, full, critical, low. The
        // first flag set wins, and with none set the button is hidden.
        if (batteryState.isChargingCritical()) {
            batteryImageId = R.drawable.ic_battery_critical_loading_16px_red;
            setBatteryIcon(batteryImageId);
        } else if (batteryState.isChargingBelowFull()) {
            batteryImageId = R.drawable.ic_battery_loading_16px_white;
            setBatteryIcon(batteryImageId);
        } else if (batteryState.isFull()) {
            hideBatteryLowButton();
        } else if (batteryState.isCritical()) {
            batteryImageId = R.drawable.ic_battery_critical_16px_red;
            setBatteryIcon(batteryImageId);
        } else if (batteryState.isLow()) {
            batteryImageId = R.drawable.ic_battery_low_16px_white;
            setBatteryIcon(batteryImageId);
        } else {
            hideBatteryLowButton();
        }

    }

    public void refreshConnectionState() {
        // The ternary's condition is the whole && chain. Example: with type EDGE, the battery
        // update runs when the edge manager is not in its UI reconnect state; with LOCAL, empty or
        // null, it runs when no local reconnect is pending.
        localConnectionManager = ConnectionStateHolder.getInstance();
        String connectionName = getActiveConnectionType();
        // on an edge connection its reconnect state counts, otherwise the local one
        if (connectionName != null && !connectionName.isEmpty() && connectionName.equals(ConnectionType.EDGE.name())
                ? !edgeConnectionManager.isUiReconnectState() : !localConnectionManager.isReconnectPending()) {
            updateBatteryStatusIfDisconnected();
        }
    }

    protected void updateBatteryIcon() {

        Drawable icon;
        String batteryText;
        BatteryState batteryState = BatteryState.getInstance();
        // The checks follow the same order as updateBatteryIndicator. The full state and the
        // no-flag state both hide the banner and the pending notice.
        if (batteryState.isChargingCritical()) {
            icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_critical_loading_16px_red);
            // Both charging states share the battery_charging text; only the icon tells critical
            // charging from charging below full.
            batteryText = getString(R.string.battery_charging);
        } else if (batteryState.isChargingBelowFull()) {
            icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_loading_16px_white);
            batteryText = getString(R.string.battery_charging);
        } else if (batteryState.isFull()) {

            hideWifiOrBatteryNotification();
            return;
        } else if (batteryState.isCritical()) {
            icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_critical_16px_red);
            batteryText = getString(R.string.critical_battery);
        } else if (batteryState.isLow()) {
            icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_battery_low_16px_white);
            batteryText = getString(R.string.low_battery);
        } else {
            hideWifiOrBatteryNotification();
            return;
        }
        showBatteryStatus(icon, batteryText);
    }

    /**
     * Intent to any notification to update list and deviceType icon according to the status
     */
    public void sendHomeScreenUpdateIntent() {
        // The action string must match the filter the receiving screens register; the intent
        // carries no extras.
        Intent updateHomeIntent = new Intent("UPDATE_HOME_SCREEN_INTENT");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(updateHomeIntent);

    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout passed in by a subclass is wrapped in popup_notification. The banner views
        // and contentLayout must be bound before the subclass layout is inflated into
        // contentLayout, because that inflate needs contentLayout to be set. Only then is the
        // wrapper handed to the base class as the real content view.
        FrameLayout wrapperLayout = (FrameLayout) this.getLayoutInflater().inflate(R.layout.popup_notification, null);
        bindNotificationViews(wrapperLayout);
        getLayoutInflater().inflate(layoutResID, contentLayout, true);
        super.setContentView(wrapperLayout);
    }

    protected void launchEdgeLogin(){

        // Session data is cleaned up before the login screen starts.
        new SessionCleaner().startCleanup(getApplicationContext());
        Logger.log("SessionExpired", "handleEdgeSessionExpiry launch EdgeConnectionLoginActivity ");
        // As ChooseConnectionTypesActivity does: each later call brings the one login screen to
        // the front instead of stacking another.
        Intent intent = new Intent(this.getBaseContext(), EdgeConnectionLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }



    @Override
    public void onClosed() {
        // Only the connection-lost notification is posted here; the home screen is not refreshed.
        new NotificationHelper(getApplicationContext()).showConnectionLostNotification();
    }




    /**
     * Sends the home screen update intent
     */
    @Override
    public void onEvent() {
        // onEvent carries no data; it only asks the home screen to update through the local
        // broadcast.
        sendHomeScreenUpdateIntent();
    }

    /* ShowPermission() for Runtime permission handling related Changes*/

    public void requestLocationPermission() {
        // Example: with the rationale due, the flag is cleared and the dialog shows with null
        // preferences; with no rationale and the flag set, the dialog shows and agreeing clears
        // the flag; with no rationale and the flag cleared, nothing is shown.
        NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());

        // When the rationale applies, the flag is cleared here. Null preferences are passed so the
        // dialog's agree button does not write it again. Otherwise the dialog appears only while
        // the location flag is set.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            prefs.setLocationFlag(false);
            Logger.log(LOG_TAG, "shouldShowRequestPermissionRationale");
            prefs = null;

        } else if (!prefs.isLocationFlag()) {
            return;
        }

        showLocationPermissionDialog(prefs);
    }


    /* ShowLocationPermissionDialog() for Runtime permission handling related Changes*/
    protected void showLocationPermissionDialog(final NotifierPreferences notifierPrefs) {
        // The dialog is shown before its views are looked up. The disagree button and the back key
        // only close it, so the location flag stays as it was and the dialog can appear again on
        // the next request.
        final Dialog infoDialog = new Dialog(this);
        infoDialog.setContentView(R.layout.custom_layout);
        infoDialog.setCancelable(true);
        infoDialog.show();

        FloatingActionButton no_button = infoDialog.findViewById(R.id.popup_disagree);
        FloatingActionButton yes_button = infoDialog.findViewById(R.id.popup_agree);
        TextView titleText = infoDialog.findViewById(R.id.popup_title);
        titleText.setText(getResources().getString(R.string.permission_info));
        titleText.setVisibility(View.VISIBLE);

        final TextView infoText = infoDialog.findViewById(R.id.demo_popup_text);
        infoText.setText(getResources().getString(R.string.location_permission_info_msg));
        yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
                if (notifierPrefs != null) {
                    notifierPrefs.setLocationFlag(false);
                }
                // Request code 1 identifies this request in the permission result.
                ActivityCompat.requestPermissions(WatchBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            }
        });
        no_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                infoDialog.dismiss();
            }
        });

    }

    protected void logoutAndFinish() {
        // The connection notification is cancelled before the activity finishes. The logout's
        // cleanup follows the device's logout (disconnectEdgeDevice).
        stopConnectionService();
        finish();
    }


    /**
     * Resumes the edge polling task
     */
    protected void initEdgeConnection() {

        // Both callback outcomes only log; the callback is registered as the edge client before
        // the polling task is created and resumed.
        EdgeCallback callback = new EdgeCallback() {
            @Override
            public void onSuccess(String message, int id) {
                Logger.log("SonarQube_Log","No need to implementation here as per current requirements");

            }

            @Override
            public void onFailure(int id) {
                Logger.log("SonarQube_Log","No need to implementation here as per current requirements");

            }
        };
        ComponentRegistry.getInstance().setEdgeClient(callback);
        // The factory result is cast to PollingNotificationTask, which throws if another type is
        // returned. A null result means nothing is resumed.
        PollingNotificationTask task = (PollingNotificationTask) EdgeFactory.createConnection(4, null, null, getApplicationContext());
        if(task !=null) {
            task.resume();
        }
    }

}
