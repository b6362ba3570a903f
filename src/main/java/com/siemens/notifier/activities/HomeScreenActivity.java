/*
 * Runs the watch home screen: it shows alert, warning and information counts, turns taps, flings,
 * swipes and long presses into overview screens or popups, and restarts the local or edge server
 * connection when needed. onCreate fetches the three severity queues, wires the gesture detectors
 * and registers the broadcast receivers that live until onDestroy. A background StartupTask then
 * initializes the key store and watch id and calls restartConnection once both are done. onResume
 * re-registers the receivers that only run while visible and sets the toast connection listener.
 * It restarts the connection again only when a stored flag reports a failed background retry or a
 * reboot. onActivityResult, onResume and the update broadcast all end in refreshHomeScreen, which
 * keeps any open popup in line with the connection.
 */
package com.siemens.notifier.activities;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.R;
import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connection.ConnectionListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.LocalConnectionManager;
import com.siemens.notifier.connectivity.DemoController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationDialog;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.connectivity.ScreenSizeHelper;
import com.siemens.notifier.connectivity.ToastUtils;
import com.siemens.notifier.devicewakeup.WakeUpScheduler;
import com.siemens.notifier.indicator.SwipeUpGestureListener;
import com.siemens.notifier.indicator.SwippeableRelativeLayout;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.network.connectivity.AlertOverlay;
import com.siemens.notifier.network.connectivity.InfoOverlay;
import com.siemens.notifier.network.connectivity.WarningOverlay;
import com.siemens.notifier.storage.KeyStoreManager;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.NotifierPreferences;

import java.io.Serializable;

/**
 * Home screen activity showing the alert, warning and information overview.
 */
public class HomeScreenActivity extends WatchBaseActivity implements RetryIntervals {



    /**
     * Alert queue, set in onCreate. openMostRelevantNotification reads it with the other two queues to choose
     * which severity to open.
     */
    private NotificationQueue alertsManager= null;


    /**
     * Warning queue, set in onCreate; openMostRelevantNotification checks it right after the alert
     * queue, once for unresolved new items and again for unviewed ones.
     */
    private NotificationQueue warningsManager = null;


    /**
     * Information queue, set in onCreate; openMostRelevantNotification checks it only for unviewed
     * items, as the last choice.
     */
    private NotificationQueue informationManager = null;

    /**
     * Shared detector for the three severity layouts. initGestureDetector replaces it on each
     * call, so once setupSeverityGestures has run it holds the detector built last, for the info
     * layout.
     */
    private GestureDetector layoutGestureDetector;

    /**
     * Drives gestureListener for the last-received layout and for the activity's own touches. It
     * is built in onCreate after initViews, before any touch can arrive.
     */
    private GestureDetector lastReceivedGestureDetector;

    /**
     * Hint arrow. onCreate hides it when the stored show-down-arrow flag is false, and the first
     * downward fling hides it and clears that flag.
     */
    ImageView downArrow;

    /**
     * Visible unless R.bool.nfr_testing is true; onCreate then shows nfrLayout in its place.
     */
    LinearLayout simaticNotifierLayout;

    LinearLayout nfrLayout;

    /**
     * Severity of the popup last opened by a long press. refreshHomeScreen passes it to
     * updateDialog while a dialog is showing; it stays null until the first long press.
     */
    Severity notificationType;

    /**
     * Looked up on every onResume and set to the demo title while a demo is paused or running,
     * otherwise to the normal title; demoEndedReceiver also resets it.
     */
    TextView simaticTitle;

    /**
     * Set INVISIBLE during a demo, so it keeps its space in the layout, and VISIBLE otherwise.
     */
    TextView notifierTitle;

    /**
     * hold the instance of the popup handler
     */
  NotificationDialog popupHandler;


    /**
     * Gestures on the last-received area and on the bare screen: a downward fling opens the menu,
     * a single tap opens the most relevant notification.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Screen y grows downward, so an end point below the start means a downward swipe,
            // e.g. start y 40, end y 120. Null events are ignored, and every fling reports true.
            if ((e2 != null) && (e1 != null) && (e2.getY() > e1.getY())) {
                //direction of swipe is down
                hideDownArrow();
                // Runs before the menu starts, so the location flag is written before
                // MenuListActivity reads preferences.
                refreshLocationFlag();
                Intent menuIntent = new Intent(HomeScreenActivity.this, MenuListActivity.class);
                startActivity(menuIntent);
                // Replaces the default activity transition with the slide-down pair for the menu.
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // A single tap opens one notification of the most relevant severity; see
            // openMostRelevantNotification for the order.
            openNotificationOnTap();
            return super.onSingleTapUp(motionEvent);
        }
    };

    /**
     * Feeds each touch on the last-received layout to lastReceivedGestureDetector. Returning false
     * leaves the event unconsumed, so the view's own handling and its parent still get it.
     */
    private void setupLastReceivedTouch() {
        RelativeLayout notificationPopupLayout = findViewById(R.id.last_received_relativelayout);
        notificationPopupLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastReceivedGestureDetector.onTouchEvent(event);

                return false;
            }

        });
    }

    /**
     * Sets up gesture handling on the alert, warning and information layouts
     */
    private void setupSeverityGestures() {
        SwippeableRelativeLayout alertRelativeLayout = findViewById(R.id.alerts_relativelayout);
        SwippeableRelativeLayout warningRelativeLayout = findViewById(R.id.warning_relativelayout);
        SwippeableRelativeLayout infoRelativeLayout = findViewById(R.id.info_relativelayout);
        initGestureDetector(alertRelativeLayout);
        initGestureDetector(warningRelativeLayout);
        initGestureDetector(infoRelativeLayout);
        // Runs only after all three detectors are built, so all three layouts get the same final
        // detector. Taps still tell the layouts apart through the view id written into the event
        // source.
        attachSwipeListener(alertRelativeLayout);
        attachSwipeListener(warningRelativeLayout);
        attachSwipeListener(infoRelativeLayout);

    }
    /**
     * Refreshes the alert, warning and information counts
     */
    private void refreshCounts() {

        // Each overlay is built fresh and updates its count in this activity. Called from
        // initViews, onResume and the finish-popup broadcast.
        new AlertOverlay(getApplicationContext()).updateCount(this);
        new WarningOverlay(getApplicationContext()).updateCount(this);
        new InfoOverlay(getApplicationContext()).updateCount(this);

    }

    /**
     * Opens the overview of a single notification of the most relevant severity
     */
    private void openMostRelevantNotification() {

        // Priority order: unresolved new alerts, then unresolved new warnings, then unviewed
        // alerts, warnings and information. For example, no new alerts, one new warning and five
        // unviewed alerts open WARNING.
        Severity type;
        if (alertsManager.hasUnresolvedNew()) {
            type = Severity.ALERT;
        } else if (warningsManager.hasUnresolvedNew()) {
            type = Severity.WARNING;
        } else if (alertsManager.hasUnviewed()) {
            type = Severity.ALERT;
        } else if (warningsManager.hasUnviewed()) {
            type = Severity.WARNING;
        } else if (informationManager.hasUnviewed()) {
            type = Severity.INFORMATION;
        } else {
            // Reached when no queue reports anything new or unviewed; the tap then only logs and
            // opens nothing.
            Logger.log("SonarQube_Log","This will never happen");
            return;
        }
        // DISPLAY_SINGLE asks the overview for one item. It starts for a result, so
        // onActivityResult can advance the accepted index afterwards.
        openOverview(type, "DISPLAY_SINGLE");

    }

    /**
     * Acts only while the stored flag is set. It clears the flag, so onCreate keeps the arrow
     * hidden on later launches too.
     */
    private void hideDownArrow() {
        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());

        /*Hides the pop view down arrow on Deep swipe down */

        if (preferences.isShowDownArrow()) {
            downArrow.setVisibility(View.GONE);
            preferences.setShowDownArrow(false);
        }

    }

    private void refreshLocationFlag() {

        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());

        if (preferences.isLocationFlag()) {
            preferences.setLocationFlag(Boolean.valueOf(true));
        }

    }


    /**
     * Reconnects the local server only when the local manager is in connect or reconnect status
     * and the connection manager is not connected; otherwise it only logs. The toast listener is
     * set first, so the outcome shows as a toast.
     */
    private void connectToLocalServer() {
        Logger.log("Connectivity_Log", "connectToLocalServer on reboot ");

        if (localConnectionManager != null
                && (localConnectionManager.isReconnect() || localConnectionManager.isConnect())
                && connectionManager != null && !connectionManager.isConnected()) {
            setToastConnectionListener();

            ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.connecting_to_server));
            Logger.log("Connectivity_Log", "mConnectionState " + connectionManager.getState());
            // The reconnect timer starts only in the DISCONNECTED and LOGOUT states.
            if (connectionManager.getState() == ConnectionManager.ConnectionState.DISCONNECTED || connectionManager.getState() == ConnectionManager.ConnectionState.LOGOUT) {
                connectionManager.executeReconnectTimerTask(false);
            }
            boolean isReconnectionTimerRunning = !connectionManager.isTimerRunning();
            Logger.log("Connectivity_Log", " isReconnectionTimerRunning " + isReconnectionTimerRunning);

            // Fully qualified because the imported ConnectionState is the model type used for the
            // edge session state, not this reconnect-mode type.
            connectionManager.setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
        }
    }

    private void setToastConnectionListener() {

        // Routes connection errors and connects to toasts. Called before each reconnect attempt
        // and on every resume.
        connectionManager.setListener(new ConnectionListener() {
            public void onDisconnected() {
                Logger.log("Connectivity_Log", "onDisconnected");
            }

            public void onError(String error) {
                // Empty error strings are dropped, so no blank toast appears; onConnected always
                // toasts the connected text.
                if (!error.isEmpty()) {
                    ToastUtils.showCenteredToast(getApplicationContext(), error);
                }
            }

            public void onConnected() {

                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.connected));
            }

            public void onReconnecting() {
                // Nothing to do here
            }

            public void onLogout() {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements"+ "onSessionExpired");
            }
        });
    }

    /**
     * Registered only when R.bool.nfr_testing is true, from onCreate until onDestroy; each
     * broadcast it receives schedules the device wake-up.
     */
    private BroadcastReceiver wakeupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeUpScheduler.schedule(context);
        }
    };

    /**
     * Registered from onCreate until onDestroy, so it also refreshes the screen while the activity
     * is paused.
     */
    private BroadcastReceiver updateHomeScreenReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Logger.log("Connectivity_Log", "broadcast mUpdateHomeScreen");
            refreshHomeScreen();

        }
    };

    /**
     * Does nothing while a demo is active or when no connection type is stored. Otherwise it
     * restarts only the stored type: for LOCAL it closes the local singleton, marks it
     * DISCONNECTED and reconnects; for EDGE it does the same unless the session has expired. A
     * non-empty string that is not a ConnectionType name makes valueOf throw
     * IllegalArgumentException.
     */
    private void restartConnection() {
        Logger.log("Connectivity_Log", "Extracted ");
        DemoController demoController =  DemoController.getInstance(getApplicationContext());
        Logger.log("td", "demoHelper.isDemoModeEnabled() " + demoController.isActive());
        if (demoController != null && (!demoController.isActive())) {
            String connectionType = getActiveConnectionType();
            Logger.log("Connectivity_Log", "connectToServer:onPostExecute " + connectionType);
            if (connectionType != null && !connectionType.isEmpty()) {
                if (ConnectionType.valueOf(connectionType) == ConnectionType.LOCAL) {
                    // This local shadows the connectionManager field; connectToLocalServer
                    // below works on the field.
                    LocalConnectionManager connectionManager = LocalConnectionManager.getInstance(getApplicationContext());
                    connectionManager.closeConnection();
                    connectionManager.setState(ConnectionManager.ConnectionState.DISCONNECTED);

                    connectToLocalServer();
                }

                // An edge session in SESSION_EXPIRED is left as it is and not reopened here.
                if (ConnectionType.valueOf(connectionType) == ConnectionType.EDGE && edgeConnectionManager != null
                        && edgeConnectionManager.getConnectionState() != ConnectionState.SESSION_EXPIRED) {
                    Logger.log("SessionExpired", "!mEdgeConnectionManager.isSessionExpired() " + edgeConnectionManager.getConnectionState().name());
                    edgeConnectionManager.setConnectionState(ConnectionState.DISCONNECTED);
                    edgeConnectionManager.closeConnection();
                    connectToEdgeServer();
                }
            }

        }
    }

    /**
     * Uses the same local-manager status gate as connectToLocalServer, and acts only while the
     * edge manager is not connected. It marks the UI state RECONNECTING and starts a reconnection
     * timer only when none is running, so a second call during a running timer does not start
     * another.
     */
    private void connectToEdgeServer() {

        Logger.log("Connectivity_Log", "connectToEdgeServer");
        boolean isStatusReconnecting = localConnectionManager.isReconnect();
        Logger.log("Connectivity_Log", "isStatusReconnecting " + isStatusReconnecting);
        boolean isStatusConnecting = localConnectionManager.isConnect();
        Logger.log("Connectivity_Log", "isStatusConnecting " + isStatusConnecting);
        if (localConnectionManager != null
                && (localConnectionManager.isReconnect() || localConnectionManager.isConnect())) {
            preferences = new NotifierPreferences(getApplicationContext());

            if (edgeConnectionManager != null && !edgeConnectionManager.isConnected()) {
                setToastConnectionListener();
                Logger.log("Connectivity_Log", "Connecting to Edge Server... ");
                ToastUtils.showCenteredToast(getApplicationContext(), getResources().getString(R.string.connecting_to_server));
                edgeConnectionManager.setConnectionUiState(ConnectionAction.RECONNECTING);
                boolean isReconnectionTimerRunning = edgeConnectionManager.isTimerRunning();
                Logger.log("Connectivity_Log", " isReconnectionTimerRunning: " + isReconnectionTimerRunning);
                // The reconnection timer starts only while none is running.
                if (!edgeConnectionManager.isTimerRunning()) {
                    Logger.log("Connectivity_Log", " mEdgeConnectionManager.connectToEdgeServerOnBoot() ");
                    edgeConnectionManager.startReconnectionTimer();
                }

                edgeConnectionManager.setReconnectMode(com.siemens.notifier.util.ConnectionState.NONE);
            }
        }
    }


    private void attachSwipeListener(SwippeableRelativeLayout layout) {

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The source field is overwritten with the view id, so detector callbacks read the
                // touched layout from getSource() instead of the input source. The layout's own
                // onTouchEvent then feeds the event to the detector, once.
                motionEvent.setSource(view.getId());
                return false;

            }
        });

        // The layout's detector is the shared layoutGestureDetector. Every layout gets whichever
        // instance the last initGestureDetector call left.
        layout.setGestureDetector(layoutGestureDetector);

    }


    /**
     * Handles FINISH_POPUP_STACK: restores the default popup through showDefaultPopup and
     * refreshes the three counts. Registered from onCreate until onDestroy.
     */
    private BroadcastReceiver finishPopupReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            showDefaultPopup();
            refreshCounts();
        }
    };

    /**
     * Registered only between onResume and onPause, so a demo end while the screen is hidden is
     * not seen here. onResume then sets the titles from the demo state anyway.
     */
    private BroadcastReceiver demoEndedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Intent homeIntent = new Intent(HomeScreenActivity.this, DemoEndedActivity.class);

            HomeScreenActivity.this.startActivity(homeIntent);
            simaticTitle.setText(getResources().getString(R.string.simatic));
            notifierTitle.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Passes the severity and display mode as extras and starts for a result with request code 2.
     * onActivityResult ignores the code and checks only for RESULT_OK.
     */
    private void openOverview(Severity type, String displayType) {

        Intent overview = new Intent(HomeScreenActivity.this, OverviewActivity.class);
        overview.putExtra("notification_type", type);
        overview.putExtra("SINGLE_ITEM",displayType);
        startActivityForResult(overview, 2);
    }

    /**
     * Builds a detector whose listener opens the full list on swipe up, a severity popup on long
     * press and that severity's list on single tap. Long press and tap take the severity from the
     * view id stored in the event source, not from the layout passed in.
     */
    private void initGestureDetector(SwippeableRelativeLayout layout) {
        layoutGestureDetector = new GestureDetector(this.getApplicationContext(), new SwipeUpGestureListener(layout) {

            @Override
            public boolean onSwipeUp() {
                openAllNotifications();
                return false;
            }

            /**
             * Method to show popup based on current level
             *
             * @param mCurrentLevelType severity of the popup to show
             * @param mCurrentActivity activity the popup belongs to
             */
            private void showPopup(Severity mCurrentLevelType, Activity mCurrentActivity) {
                // Stored so refreshHomeScreen can update this popup later with the same severity.
                notificationType = mCurrentLevelType;
                popupHandler = NotificationDialog
                        .getInstance(getApplicationContext(), mCurrentActivity);
                popupHandler.showNotification(mCurrentLevelType);

            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                DemoController demoController =  DemoController.getInstance(getApplicationContext());
                // Popups open only while the local or edge connection is up or a demo is active;
                // otherwise a long press does nothing. An id outside the three layouts opens
                // nothing either.
                if (connectionManager.isConnected() || edgeConnectionManager.isConnected() || (demoController != null && demoController.isActive())) {
                    int sourceId = e.getSource();
                    switch (sourceId) {
                        case R.id.alerts_relativelayout:
                            showPopup(Severity.ALERT, HomeScreenActivity.this);
                            break;
                        case R.id.warning_relativelayout:
                            showPopup(Severity.WARNING, HomeScreenActivity.this);
                            break;

                        case R.id.info_relativelayout:
                            showPopup(Severity.INFORMATION, HomeScreenActivity.this);
                            break;
                    }
                    super.onLongPress(e);
                }
            }

            /**
             * Method will be used to tap on different item and can display overview/list screen
             *
             * @param e tap event whose source is the tapped layout id
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int sourceId = e.getSource();

                // Ids other than the three layouts fall through and open nothing, but the tap is
                // still reported as handled.
                switch (sourceId) {
                    //case alerts relative layout
                    case R.id.alerts_relativelayout:
                        openOverview(Severity.ALERT,"DISPLAY_LIST");
                        break;
                    case R.id.warning_relativelayout:
                        openOverview(Severity.WARNING,"DISPLAY_LIST");
                        break;
                    case R.id.info_relativelayout:
                        openOverview(Severity.INFORMATION,"DISPLAY_LIST");
                        break;
                }
                return true;
            }

        });

    }


    /**
     * On screens 195 dp wide or narrower, sets the layouts' padding to zero, except a bottom
     * padding of -6 on the warning layout, and switches the three counts to heading7_bold. For
     * example, a 180 dp screen takes this branch and a 200 dp screen keeps the layout defaults.
     */
    private void adjustForSmallScreen() {


        ScreenSizeHelper screenHelper = new ScreenSizeHelper(HomeScreenActivity.this);
        double width = screenHelper.getScreenWidthDp();
        if (width <= 195) {
            SwippeableRelativeLayout alertRelativeLayout = findViewById(R.id.alerts_relativelayout);
            SwippeableRelativeLayout warningRelativeLayout = findViewById(R.id.warning_relativelayout);
            SwippeableRelativeLayout infoRelativeLayout = findViewById(R.id.info_relativelayout);
            alertRelativeLayout.setPadding(0, 0, 0, 0);
            warningRelativeLayout.setPadding(0, 0, 0, -6);
            infoRelativeLayout.setPadding(0, 0, 0, 0);
            TextView alertCountTextView = findViewById(R.id.alert_count);
            alertCountTextView.setTextAppearance(R.style.heading7_bold);
            TextView warningCountTextview = findViewById(R.id.warning_count);
            warningCountTextview.setTextAppearance(R.style.heading7_bold);
            TextView infoCountTextView = findViewById(R.id.info_count);
            infoCountTextView.setTextAppearance(R.style.heading7_bold);

        }
    }


    private void initViews() {

        // Tapping the gradient area sends a demo notification, but only while a demo is running.
        LinearLayout gradientLayout = findViewById(R.id.gradient_layout);
        gradientLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                DemoController demoController =  DemoController.getInstance(getApplicationContext());
            if(demoController.isRunning()) {
                demoController.sendDemoNotification();
            }

            }
        });


        // Made visible only when R.bool.button_required is true; otherwise the button keeps the
        // visibility set in the layout.
        if (getResources().getBoolean(R.bool.button_required)) {
            Button xamarinButton = findViewById(R.id.xamarinDummyButton);
            xamarinButton.setVisibility(View.VISIBLE);
        }

        setupLastReceivedTouch();

        setupSeverityGestures();

        refreshCounts();

        // onCreate reads downArrow and both layouts right after initViews returns, so these
        // lookups must stay in initViews.
        downArrow = findViewById(R.id.down_Arrow);
        simaticNotifierLayout = findViewById(R.id.simaticnotifier_linearlayout);
        nfrLayout = findViewById(R.id.nfr_linearlayout);



    }
    @Override
    public void onCode(int code) {
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");

    }

    /**
     * Opens the full list with no severity. The Serializable cast picks one putExtra overload for
     * the null value. It is started without a result, so onActivityResult does not run for it.
     */
    public void openAllNotifications() {
        Intent overviewIntent = new Intent(getApplicationContext(), OverviewActivity.class);
        overviewIntent.putExtra("notification_type",(Serializable) null);
        overviewIntent.putExtra("SINGLE_ITEM", "DISPLAY_LIST");
        startActivity(overviewIntent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }


    public void openNotificationOnTap() {

        openMostRelevantNotification();
    }

    @Override
    protected void onDestroy() {

        // Undoes what onCreate set up: it clears the status listener, resets the local manager
        // singleton and the key store, and unregisters the receivers registered for the whole
        // lifetime. It also cancels the scheduled job with id 58.
        if (connectionManager != null)
            connectionManager.setStatusListener(null);
        LocalConnectionManager.clearInstance();
        KeyStoreManager.reset();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateHomeScreenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishPopupReceiver);
        if (getResources().getBoolean(R.bool.nfr_testing)) {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(wakeupReceiver);

        }
        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            jobScheduler.cancel(58);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAmbientEnabled();
        // setContentView has to come before adjustForSmallScreen and initViews,
        // which both look up views.
        setContentView(R.layout.home_screen_layout);

        adjustForSmallScreen();

        // The three queues are singletons fetched with the application context. They must be set
        // before the first tap, because openMostRelevantNotification reads all of them.
        alertsManager = AlertNotificationQueue.getInstance(getApplicationContext());

        warningsManager = WarningNotificationQueue.getInstance(getApplicationContext());

        informationManager = InformationNotificationQueue.getInstance(getApplicationContext());

        initViews();

        // The listener from setupLastReceivedTouch reads this field on each touch, so it only has
        // to be set before the first touch.
        lastReceivedGestureDetector = new GestureDetector(this.getApplicationContext(), gestureListener);

        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        if(!preferences.isShowDownArrow()){
            downArrow.setVisibility(View.GONE);
        }



        // StartupTask does the key store and watch id setup on a worker thread, then calls
        // restartConnection on the main thread.
        new StartupTask().execute();


        LocalBroadcastManager.getInstance(this).registerReceiver(finishPopupReceiver,
                new IntentFilter("FINISH_POPUP_STACK"));

        LocalBroadcastManager.getInstance(this).registerReceiver(updateHomeScreenReceiver,
                new IntentFilter("UPDATE_HOME_SCREEN_INTENT"));

        if (getResources().getBoolean(R.bool.nfr_testing)) {
            simaticNotifierLayout.setVisibility(View.GONE);
            nfrLayout.setVisibility(View.VISIBLE);

            LocalBroadcastManager.getInstance(this).registerReceiver(wakeupReceiver,
                    new IntentFilter("android.intent.action.wakeup"));

            // Sent right after registering, so wakeupReceiver runs once at startup and schedules
            // the first wake-up.
            Intent intent = new Intent("android.intent.action.wakeup");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            simaticNotifierLayout.setVisibility(View.VISIBLE);
            nfrLayout.setVisibility(View.GONE);

        }
    }

    /**
     * doInBackground runs off the main thread with only the application context. onPostExecute
     * runs on the main thread, so restartConnection can show toasts there.
     */
    class StartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            KeyStoreManager.initialize(getApplicationContext(),
                    "server.crt", false);
            DeviceId.initWatchId(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            restartConnection();
        }
    }

    /**
     * Unregisters the two receivers that onResume registers, so they only receive while the screen
     * is visible.
     */
    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(demoEndedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                refreshReceiver);
        super.onPause();

    }

    /**
     * Touches that no child view consumes reach the activity here and go to the same detector as
     * the last-received layout, so flings and taps on bare screen behave alike.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastReceivedGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * On this screen a connection status change only updates the battery indicator.
     */
    @Override
    public void refreshConnectionState() {

        updateBatteryIndicator();
    }


    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(demoEndedReceiver,
                new IntentFilter("SHOW_DEMO_ENDED_POPUP"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                refreshReceiver, new IntentFilter("CONNECTION_STATUS"));
        setToastConnectionListener();
        refreshCounts();
        // Hides the base screen's pending-notification and wifi/battery layouts on every resume.
        pendingNotificationLayout.setVisibility(View.GONE);
        wifiOrBatteryLayout.setVisibility(View.GONE);
        DemoController demoController = DemoController.getInstance(getApplicationContext());

        simaticTitle = findViewById(R.id.simatictitle);
        notifierTitle = findViewById(R.id.notifiertitle);
        if (demoController.isPaused() || demoController.isRunning()) {
            simaticTitle.setText(getResources().getString(R.string.home_demo));
            notifierTitle.setVisibility(View.INVISIBLE);
        } else {
            simaticTitle.setText(getResources().getString(R.string.simatic));
            notifierTitle.setVisibility(View.VISIBLE);
        }

        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        boolean backgroundRetryFailed = preferences.isBackgroundRetryFailed();
        boolean isDeviceRebooted = preferences.getBoolean("DEVICE_REBOOTED");
        Logger.log("Connectivity_Log", "isDeviceRebooted: " + isDeviceRebooted);
        Logger.log("Connectivity_Log", "backgroundRetryFailed " + backgroundRetryFailed);
        // Restarts only after a failed background retry or a reboot, then clears both flags so the
        // next resume does not restart again. For example, DEVICE_REBOOTED true and retry flag
        // false: one restart, then both flags false.
        if ((backgroundRetryFailed || isDeviceRebooted)) {
            restartConnection();
            preferences.setBackgroundRetryFailed(false);
            PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
            preferenceStore.saveBoolean(false, "DEVICE_REBOOTED");

        }
        refreshHomeScreen();


    }

    /**
     * An open popup is dismissed after logout, otherwise updated with notificationType. The base
     * handleHomeScreenPopup runs whether or not a dialog is showing.
     */
    @Override
    public void refreshHomeScreen() {

        popupHandler = NotificationDialog.getInstance(getApplicationContext(), HomeScreenActivity.this);

        if (popupHandler.isDialogShowing()) {
            if (connectionManager.isLogout())
                popupHandler.dismissDialog();
            else
                popupHandler.updateDialog(notificationType);

        }
        Logger.log("Connectivity_Log", "homescreen handlePopupBehaviour");
        handleHomeScreenPopup();

    }

    /**
     * A RESULT_OK result carrying a NOTIFICATION_RESULT parcel advances that notification's queue.
     * The home screen is refreshed whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            Notification data = intent.getExtras().getParcelable("NOTIFICATION_RESULT");
            if (data != null)
                advanceAcceptedIndex(data);

        }
        refreshHomeScreen();
    }

    /**
     * NotificationRouter picks the queue for the notification's severity; when it returns null
     * nothing advances.
     */
    public void advanceAcceptedIndex(Notification notification) {

        NotificationQueue handler = NotificationRouter.handlerFor(notification.severity, getApplicationContext());
        if (handler != null) {
            handler.advanceAcceptedIndex();
        }

    }

    /**
     * Click handler that receives the clicked view; it opens the menu without the slide animation
     * used by the fling path.
     */
    public void showMenu(View mView) {
        Intent intent = new Intent(this, MenuListActivity.class);
        startActivity(intent);
    }
}
