package com.siemens.notifier.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.siemens.notifier.R;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connection.ConnectionManager;
import com.siemens.notifier.connection.ConnectionStateHolder;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.NotificationLogger;
import com.siemens.notifier.api.NotificationParser;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.helpers.LocalNotificationRegistrar;
import com.siemens.notifier.networking.mindsphere.config.MindsphereConfig;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.firebase.FirebaseTokenManager;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;
import com.siemens.notifier.notification.NotificationDispatcher;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.storage.KeyStoreManager;
import com.siemens.notifier.ui.fragments.LegalFragment;
import com.siemens.notifier.ui.fragments.MyNotificationFragment;
import com.siemens.notifier.ui.fragments.NotificationDetailsFragment;
import com.siemens.notifier.ui.fragments.NotificationFragment;
import com.siemens.notifier.ui.fragments.PasswordSetupFragment;
import com.siemens.notifier.ui.fragments.SettingsFragment;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.ui.listeners.DetailsView;
import com.siemens.notifier.ui.listeners.NotificationListView;
import com.siemens.notifier.ui.listeners.TwoPaneController;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.Random;

public class BaseActivity extends BaseConnectionActivity implements BottomNavigationView.OnNavigationItemSelectedListener, ClientListener,
        MindsphereApiCallback {

    /**
     * The fragments last committed to each pane. The commit helpers update them, and
     * interAppNotificationClickHandler sets arguments on whatever leftFragment holds when it runs,
     * so callers assign it first.
     */
    Fragment leftFragment;
    Fragment rightFragment;
    /**
     * Tags used by the next commit. They stay null until a navigation selection or an
     * initializeDefaultView branch sets them, so the first default view is committed without a
     * tag.
     */
    String leftTag;
    String rightTag;
    /**
     * Badges of the notifications and my-notifications tabs, fetched again with getOrCreateBadge
     * on every updateBadges call.
     */
    BadgeDrawable homeBadge;
    BadgeDrawable myNotificationsBadge;
    /**
     * The controller, details view and list view are registered by fragments through the public
     * setters below; any of them may be null, and each use checks for that.
     */
    private TwoPaneController twoPaneController;
    private DetailsView detailsView;
    private BottomNavigationView bottomNavigation;
    private NotificationListView notificationListView;
    /**
     * Created lazily by whichever of showInfoDialog or showSetPasswordDialog runs first, and reset
     * before each reuse so buttons from the previous dialog do not carry over.
     */
    AlertDialogHelper dialog;
    // True while the shared dialog holds the set-password dialog, the one a restore brings back.
    private boolean passwordDialog;
    /**
     * Each "CONNECTION_STATUS" broadcast only triggers updateConnectionUiState; the intent's
     * contents are not read.
     */
    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionUiState();
        }
    };
    /**
     * Registered in onCreate for the same action, so each delivered broadcast recomputes both
     * badges from the queues.
     */
    BroadcastReceiver updateBadgeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("UPDATE_BADGE_COUNT"))
                updateBadges();
        }
    };

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);
        // onResume reads the launch and deep-link extras from getIntent().
        setIntent(intent);

        // The tray-tap and connection-lost routing runs again for the new intent, just as on a
        // launch without saved state.
        initializeDefaultView(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_layout);
        toolbar = findViewById(R.id.title_toolbar_left);
        // Registered here and unregistered in onDestroy, so status updates reach this activity for
        // its whole life, not just while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusReceiver, new IntentFilter("CONNECTION_STATUS"));
        // In two-pane layouts a touch outside the window does not finish the activity.
        if (getResources().getBoolean(R.bool.twoPaneMode))
            this.setFinishOnTouchOutside(false);

        // bottomNavigation must exist before handleSavedState, because the default view and
        // password setup select navigation items through it.
        initBottomNavigation();
        handleSavedState(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateBadgeReceiver, new IntentFilter("UPDATE_BADGE_COUNT"));

        Logger.log("BIOMETRICLOGIN", "BaseActivity onCreate");
    }

    private void initBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }

    private void registerForNotifications() {
        new LocalNotificationRegistrar().register(this);
    }

    /**
     * Runs from the positive button of the set-password dialog. The settings tab is selected
     * first. In two-pane mode SettingsFragment then goes left and PasswordSetupFragment right; a
     * single pane shows only PasswordSetupFragment. Either way the password fragment receives
     * FROM_SET_PASSWORD_DIALOG true in its arguments.
     */
    private void openPasswordSetup() {

        bottomNavigation.setSelectedItemId(R.id.action_settings);

        Bundle bundle = new Bundle();
        bundle.putBoolean("FROM_SET_PASSWORD_DIALOG", true);

        if (isTwoPane()) {
            setLeftFragment(leftFragment = new SettingsFragment(), leftTag);
            rightFragment = new PasswordSetupFragment();
            rightFragment.setArguments(bundle);
            setRightFragment(rightFragment, rightTag);

        } else {
            leftFragment = new PasswordSetupFragment();
            leftFragment.setArguments(bundle);
            setLeftFragment(leftFragment, leftTag);
        }
    }

    // random four-digit id for a system tray notification
    private int generateNotificationId() {
        return new Random().nextInt(8999) + 1000;
    }

    /**
     * Posts the connection-lost tray notice only on a move into DISCONNECTED. A previous state
     * other than DISCONNECTED with a current DISCONNECTED posts it; DISCONNECTED after
     * DISCONNECTED does not, so repeated close events are not announced twice.
     */
    private void handleLocalConnectionState() {

        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
        ConnectionManager.ConnectionState state = localConnection.getState();
        ConnectionManager.ConnectionState previousState = localConnection.getPreviousState();

        if (state.equals(ConnectionManager.ConnectionState.DISCONNECTED)
                && !previousState.equals(ConnectionManager.ConnectionState.DISCONNECTED)) {
            notificationDispatcher.showConnectionLostNotification();
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * Same transition rule as the local case, but here a null current or previous state ends the
     * method with no notice.
     */
    private void handleMindsphereConnectionState() {

        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
        ConnectionState state = mindSphereConnectionManager.getConnectionState();
        ConnectionState previousState = mindSphereConnectionManager.getPreviousConnectionState();

        if (state == null || previousState == null) {
            return;
        }

        if (state.equals(ConnectionState.DISCONNECTED) && !previousState.equals(ConnectionState.DISCONNECTED)) {
            notificationDispatcher.showConnectionLostNotification();
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * Only the current state is read, so every close seen while DISCONNECTED posts the notice
     * again, including repeats.
     */
    private void handleEdgeConnectionState() {

        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
        ConnectionState sessionState = edgeConnectionManager.getConnectionState();

        if (sessionState == null) {
            return;
        }

        if (sessionState.equals(ConnectionState.DISCONNECTED)) {
            notificationDispatcher.showConnectionLostNotification();
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
    }

    /**
     * Both badges are recolored whenever either one is shown; the colors do not depend on the
     * counts.
     */
    private void setBadgeColors() {

        homeBadge.setBackgroundColor(Color.RED);
        myNotificationsBadge.setBackgroundColor(Color.RED);

        homeBadge.setBadgeTextColor(Color.WHITE);

        myNotificationsBadge.setBadgeTextColor(Color.WHITE);
    }

    private int getMyNotificationCount() {

        // The count of notifications accepted by me is summed over the three notification sources.
        // Any one of them can raise the badge.
        return AlertNotificationQueue.getInstance(NotifierApplication.getAppContext()).getAcceptedByMeCount()
                + WarningNotificationQueue.getInstance(NotifierApplication.getAppContext()).getAcceptedByMeCount()
                + InformationNotificationQueue.getInstance(NotifierApplication.getAppContext()).getAcceptedByMeCount();
    }

    /**
     * Total shown on the notifications tab, for example 2 unviewed alerts, 1 unviewed warning and
     * 0 unviewed information notifications give 3.
     */
    private int getUnreadNotificationCountTotal() {

        return AlertNotificationQueue.getInstance(NotifierApplication.getAppContext()).getUnviewedCount()
                + WarningNotificationQueue.getInstance(NotifierApplication.getAppContext()).getUnviewedCount()
                + InformationNotificationQueue.getInstance(NotifierApplication.getAppContext()).getUnviewedCount();
    }

    /**
     * Asks each registered view to reload; unregistered views are skipped. It runs after
     * connection changes and after a notification fetched by id arrives.
     */
    private void refreshFragments() {

        if (notificationListView != null) {

            notificationListView.refresh();
        }

        if (twoPaneController != null) {

            twoPaneController.refresh();
        }

        if (detailsView != null) {

            detailsView.refresh();
        }
    }

    /**
     * Opens a notification named by a link, once checks on the MindSphere connection, the region
     * and the local queues have passed; each failed check ends in an info dialog or a silent
     * return.
     */
    private void handleNotificationFromDeepLink(Uri uri) {

        MindsphereConfig config = new MindsphereConfig(getApplicationContext());

        // Preset so that interAppNotificationClickHandler, at the end of the notification path,
        // has a fragment to set arguments on.
        leftFragment = new NotificationFragment();

        int messageResource;

        // With no manager, or one that is disconnected or logged out, the settings screen opens
        // with a connection dialog and the link is dropped.
        if ((mindSphereConnectionManager == null || (mindSphereConnectionManager != null && (mindSphereConnectionManager.isDisconnected() || mindSphereConnectionManager.isLoggedOut())))) {

            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.action_settings);
            }
            leftFragment = new SettingsFragment();
            leftTag = "settings";
            setLeftFragment(leftFragment, leftTag);
            messageResource = R.string.url_connection_dialog_description;
            showInfoDialog(R.string.url_connection_dialog_title, messageResource);
            return;

        } else if (mindSphereConnectionManager.isSessionExpired()) {
            Logger.log("URL", "handleNotificationFromDeepLink isSessionExpired Base activity : ");
            return;
        }

        // A link for the other region is not opened: eu1 configured with "eu2" in the URI, or eu2
        // with "eu1", selects settings and shows one of two region messages. The test looks for
        // the substring anywhere in the whole URI string.
        if (config.getRegion().equals("eu1") && uri.toString().indexOf("eu2") > -1) {
            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.action_settings);
            }
            messageResource = R.string.url_azure_connection;
        } else if (config.getRegion().equals("eu2") && uri.toString().indexOf("eu1") > -1) {
            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.action_settings);
            }
            messageResource = R.string.url_aws_connection;
        } else {

            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.action_notifications);
            }

            // The id comes from the "id" query parameter. With a non-zero counter and the id in no
            // queue, the not-available dialog ends the path. With a zero counter the notification
            // is fetched by id, and the details open at once and are refreshed on success. With a
            // non-zero counter and a known id it opens directly.
            String notificationId = uri.getQueryParameter("id");
            NotificationCounter notificationCounter = NotificationCounter.getInstance();
            if (notificationCounter.getCounter() > 0 && !hasNotificationWithId(notificationId)) {
                showInfoDialog(R.string.url_notification_not_available_title,
                        R.string.url_notification_not_available);
                return;
            } else if (notificationCounter.getCounter() == 0) {
                requestNotificationById(notificationId);
            } else {
                Logger.log("URL", " base activity interAppNotificationClickHandler from url click");
            }

            // The link carries no severity, so NONE is passed, and urlLaunched true adds
            // NOTIFICATION_FROM_URL_BUNDLE to the fragment arguments.
            interAppNotificationClickHandler(notificationId, Severity.NONE, true);
            return;
        }

        // Reached only from the two region-mismatch branches, with their message.
        showInfoDialog(R.string.url_connection_dialog_title, messageResource);
    }

    /**
     * With saved state, only the password dialog is brought back, and only if it was showing when
     * the state was saved. Without saved state, the initialization task, the default view and the
     * one-time password prompt run; a recreation skips all three.
     */
    private void handleSavedState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            boolean dialogLaunched = savedInstanceState.getBoolean("SET_PASSWORD_DIALOG");

            if (dialogLaunched) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showSetPasswordDialog();
            }
        } else {
            new InitializationTask().execute();
            initializeDefaultView(getIntent());
            NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
            // The stored flag is reset after the prompt is shown, so later fresh starts do not
            // prompt again.
            boolean launchPasswordSelection = preferences.getBoolean("SET_PASSWORD_DIALOG");
            if (launchPasswordSelection) {
                showSetPasswordDialog();
                preferences.setBoolean("SET_PASSWORD_DIALOG", false);
            }
        }
    }

    /**
     * Opens a notification in the left pane by id and severity, unless the stored type is EDGE and
     * its session has expired, in which case nothing is opened.
     */
    private void interAppNotificationClickHandler(String notificationId, Severity notificationType, boolean urlLaunched) {

        ConnectionType connectionType = new ConnectionTypeStore(getApplicationContext()).getConnectionType();

        if (connectionType != null && connectionType.equals(ConnectionType.EDGE) && edgeConnectionManager != null && edgeConnectionManager.isSessionExpired()) {
            Logger.log("SessionExpired", "interAppNotificationClickHandler in if");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("NOTIFICATION_FROM_TRAY_BUNDLE", notificationId);
        bundle.putSerializable("NOTIFICATION_TYPE_FROM_TRAY_BUNDLE", notificationType);

        if (urlLaunched) {
            bundle.putBoolean("NOTIFICATION_FROM_URL_BUNDLE", true);
        }
        // The arguments go onto the current leftFragment, which is then committed with replace. In
        // two-pane mode a fresh details fragment fills the right pane.
        leftFragment.setArguments(bundle);
        setLeftFragment(leftFragment, leftTag);

        if (isTwoPane()) {
            rightFragment = new NotificationDetailsFragment();
            setRightFragment(rightFragment, rightTag);
        }
    }

    private void registerFirebaseToken() {
        FirebaseTokenManager.getInstance().register(this);
    }

    /**
     * Reconnects to the last local server after a fresh start. It needs the state holder, a holder
     * that does not report isDisconnect, and a stored CURRENT_IP_KEY; an empty address is rejected
     * later in connectToLocalServer.
     */
    private void reconnectLocalServer() {

        localConnectionManager = ConnectionStateHolder.getInstance();
        if (localConnectionManager == null || localConnectionManager.isDisconnect()) {
            return;
        }

        NotifierPreferences preferences = new NotifierPreferences(getApplicationContext());
        if (preferences.getString("CURRENT_IP_KEY") != null) {
            connectToLocalServer(preferences.getString("CURRENT_IP_KEY"));
        }
    }

    /**
     * Clears the Edge account before the registration activity starts in its after-session-expiry
     * mode.
     */
    private void launchEdgeLoginActivity() {
        new AccountCleaner().clearEdgeAccount(getApplicationContext());
        // The start's request is spent too, so the resume that follows a start from onCreate
        // opens no second login screen.
        getIntent().putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", false);
        Logger.log("SessionExpired", "launchEdgeLoginActivity in base ");
        Intent intent = new Intent(getApplicationContext(), EdgeConnectionRegistrationActivity.class);
        intent.putExtra("LAUNCH_EDGE_LOGIN_AFTER_SESSION_EXPIRY", true);
        startActivity(intent);
    }

    /**
     * The URI extra is removed after handling, even when it was empty or unparsed, so a later
     * resume with the same intent does not open the link again.
     */
    private void handleUriExtra() {

        Intent intent = getIntent();
        if (intent != null) {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                String uriString = extras.getString("URI");
                Uri uri = null;

                if (uriString != null && !uriString.isEmpty()) {
                    uri = Uri.parse(uriString);
                }
                if (uri != null) {
                    handleNotificationFromDeepLink(uri);
                }
                intent.removeExtra("URI");
            }
        }
    }

    /**
     * Checked on every resume. The flag is reset whether or not the login screen starts, and the
     * screen is not started again when the current activity is already
     * EdgeConnectionRegistrationActivity.
     */
    private void launchEdgeLoginIfRequested() {

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                boolean launchEdgeLoginActivity = extras.getBoolean("LAUNCH_EDGE_LOGIN_ACTIVITY");
                Logger.log("SessionExpired", "launchEdgeLoginBasedOnIntentExtra in base" + launchEdgeLoginActivity);
                if (launchEdgeLoginActivity) {
                    if (!NotifierApplication.getCurrentActivity().getClass().getSimpleName().equals("EdgeConnectionRegistrationActivity"))
                        launchEdgeLoginActivity();
                    intent.putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", false);
                }
            }
        }
    }

    /**
     * In a single pane with anything other than NotificationFragment on the left, normal back
     * handling pops the stack. At the list root, and always in two-pane mode, the task goes to the
     * background instead of finishing.
     */
    private void handleBackForNotifications(Fragment leftFragment) {

        if (!isTwoPane() && (leftFragment == null || !(leftFragment instanceof NotificationFragment))) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    private boolean hasNotificationWithId(String notificationId) {

        // every source is queried, not only until the first match
        return AlertNotificationQueue.getInstance(NotifierApplication.getAppContext()).hasNotification(notificationId)

                | WarningNotificationQueue.getInstance(NotifierApplication.getAppContext()).hasNotification(notificationId)

                | InformationNotificationQueue.getInstance(NotifierApplication.getAppContext()).hasNotification(notificationId);
    }

    /**
     * Checks for an expired session first, then routes by intent extras: a tray notification, a
     * notification id with a type id, or the connection-lost notice. With none of these it builds
     * the default list view.
     */
    private void initializeDefaultView(Intent intent) {

        ConnectionType connectionType = new ConnectionTypeStore(getApplicationContext()).getConnectionType();

        if (connectionType != null) {
            Logger.log("SessionExpired", "initializeDefaultView mEdgeConnectionManager.getEdgeConnectionState() " + edgeConnectionManager.getConnectionState());

            // An expired Edge session always relaunches login. An expired MindSphere session
            // starts the tenant screen only when the refresh token is no longer valid; a valid one
            // starts nothing here.
            if (connectionType.equals(ConnectionType.EDGE) && edgeConnectionManager != null &&
                    edgeConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) {

                Logger.log("SessionExpired", "initializeDefaultView in if");
                launchEdgeLoginActivity();
            } else if (connectionType.equals(ConnectionType.MINDSPHERE) && mindSphereConnectionManager != null &&
                    mindSphereConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) {

                MindsphereLoginCommission mindsphereLoginCommission = new MindsphereLoginCommission(getApplicationContext());
                Logger.log("SESSION_EXPIRY", "initializeDefaultView before if mindsphereLoginCommission.isRefreshTokenValid() " + mindsphereLoginCommission.isRefreshTokenValid());
                if (!mindsphereLoginCommission.isRefreshTokenValid()) {
                    Logger.log("SESSION_EXPIRY", "initializeDefaultView before if");
                    launchMindsphereTenantActivity();
                }
            }
        }

        leftFragment = new NotificationFragment();

        Bundle bundle = intent.getExtras();

        // Tray extras carry the severity as a Serializable, cast back to Severity.
        if (bundle != null && bundle.containsKey("NOTIFICATION_ID_FROM_SYSTEM_TRAY") && bundle.containsKey("NOTIFICATION_TYPE_FROM_SYSTEM_TRAY")) {

            if (bottomNavigation != null) {

                bottomNavigation.setSelectedItemId(R.id.action_notifications);
            }

            String notificationId = bundle.getString("NOTIFICATION_ID_FROM_SYSTEM_TRAY");
            Severity notificationType = (Severity) bundle.get("NOTIFICATION_TYPE_FROM_SYSTEM_TRAY");

            interAppNotificationClickHandler(notificationId, notificationType, false);

            bundle.remove("NOTIFICATION_ID_FROM_SYSTEM_TRAY");
            bundle.remove("NOTIFICATION_TYPE_FROM_SYSTEM_TRAY");
            return;

        } else if (bundle != null && bundle.containsKey("notificationId") && bundle.containsKey("notificationTypeId")) {

            if (bottomNavigation != null) {

                bottomNavigation.setSelectedItemId(R.id.action_notifications);
            }

            String notificationTypeId = bundle.getString("notificationTypeId");
            Severity notificationType = getNotificationType(notificationTypeId);
            String notificationId = bundle.getString("notificationId");

            interAppNotificationClickHandler(notificationId, notificationType, false);

            bundle.remove("notificationId");
            bundle.remove("notificationTypeId");
            return;

        } else if (bundle != null && bundle.containsKey("OPEN_CONNECTION_LOST_FROM_SYSTEM_TRAY")) {

            if (bottomNavigation != null) {

                bottomNavigation.setSelectedItemId(R.id.action_settings);
            }

            bundle.remove("OPEN_CONNECTION_LOST_FROM_SYSTEM_TRAY");

            leftFragment = getSupportFragmentManager().findFragmentByTag("settings");
            if (leftFragment == null) {
                leftFragment = new SettingsFragment();
            }

            leftTag = "settings";
            Logger.log("Connectivity_Log", "leftTag " + leftTag);
            Logger.log("Connectivity_Log", "leftFragment " + leftFragment);
            if (leftFragment != null) {
                Bundle arguments = new Bundle();
                arguments.putBoolean("OPEN_CONNECTION_DETAILS_ACTIVITY", true);
                leftFragment.setArguments(arguments);
                setLeftFragment(leftFragment, leftTag);
            }

            Logger.log("Connectivity_Log", "isTwoPane() :  " + isTwoPane());
            if (isTwoPane()) {
                rightFragment = getSupportFragmentManager().findFragmentByTag("legal");
                if (rightFragment == null) {
                    rightFragment = new LegalFragment();
                }
                rightTag = "legal";
                Logger.log("Connectivity_Log", "rightTag " + rightTag);
                Logger.log("Connectivity_Log", "rightFragment " + rightFragment);
                setRightFragment(rightFragment, rightTag);
            }

            return;
        }

        // With no routing extras the list is added over the left pane rather than replacing it,
        // and in two-pane mode a details fragment is added on the right.
        addLeftFragment(leftFragment, leftTag);

        if (isTwoPane()) {
            rightFragment = new NotificationDetailsFragment();
            addRightFragment(rightFragment, rightTag);
        }

        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
        notificationDispatcher.cancelNotification(-1);
    }

    /**
     * Back from the my-notifications root, and always in two-pane mode, switches to the
     * notifications tab instead of leaving.
     */
    private void handleBackForMyNotifications(Fragment leftFragment) {

        if (!isTwoPane() && (leftFragment == null || !(leftFragment instanceof MyNotificationFragment))) {
            super.onBackPressed();
        } else {
            bottomNavigation.setSelectedItemId(R.id.action_notifications);
        }
    }

    /**
     * Settings follows the same rule: back at its root, or in two-pane mode, returns to the
     * notifications tab.
     */
    private void handleBackForSettings(Fragment leftFragment) {

        if (!isTwoPane() && (leftFragment == null || !(leftFragment instanceof SettingsFragment))) {
            super.onBackPressed();
        } else {
            bottomNavigation.setSelectedItemId(R.id.action_notifications);
        }
    }

    /**
     * The new fragment is stacked over whatever is already in the left pane. It is also put on the
     * back stack, so back removes it again.
     */
    private boolean addLeftFragment(Fragment fragment, String tag) {

        boolean ret = false;
        if (fragment != null) {
            leftFragment = fragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_left, fragment, tag).addToBackStack(null).commit();
            ret = true;
        }

        return ret;
    }

    /**
     * Starts a local connection unless the address is empty, there is no local connection object,
     * or it is already connected. serverIP must not be null, since isEmpty is called on it.
     */
    private void connectToLocalServer(String serverIP) {

        if (serverIP.isEmpty() || localConnection == null || localConnection.isConnected()) {
            return;
        }

        // A previous UI state of RECONNECT becomes RECONNECTING; any other state becomes
        // CONNECTING. localConnectionManager must be set, as reconnectLocalServer does before
        // calling here.
        localConnectionManager.setState(localConnectionManager.getState() != ConnectionStateHolder.UiState.RECONNECT
                ? ConnectionStateHolder.UiState.CONNECTING : ConnectionStateHolder.UiState.RECONNECTING);
        localConnection.connectToServer(serverIP, true);
        localConnection.setReconnectModeValue(com.siemens.notifier.util.ConnectionState.NONE);

        if (connectionTypeStore == null) {
            connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        }

        // The connection type is stored as LOCAL while the connection is still pending.
        // InitializationTask and onClosed route on this stored value the next time they run.
        connectionTypeStore.setConnectionType(ConnectionType.LOCAL);
    }

    /**
     * A null request is skipped without notice; the outcome comes back through
     * onMindsphereApiCallSuccess or onMindsphereApiCallFailure.
     */
    private void requestNotificationById(String notificationId) {

        // request type 5 loads a single notification by its id
        MindsphereRequest request =
                MindsphereRequestFactory.createRequest(MindsphereRequest.NOTIFICATION_BY_ID, notificationId, this, this);

        if (request != null) {

            request.execute();
        }
    }

    /**
     * "1" maps to ALERT, "2" to WARNING, and any other string, such as "3" or "", to INFORMATION.
     * A null id throws NullPointerException.
     */
    protected Severity getNotificationType(String notificationTypeId) {

        if (notificationTypeId.equals("1")) {
            return Severity.ALERT;
        } else if (notificationTypeId.equals("2")) {
            return Severity.WARNING;
        }

        return Severity.INFORMATION;
    }

    /**
     * passwordDialog is reset here so that saving state while this info dialog is up does not
     * bring back the password prompt.
     */
    public void showInfoDialog(int title, int message) {

        if (dialog == null) {
            dialog = new AlertDialogHelper(this);
        }

        dialog.reset();
        passwordDialog = false;
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Updates the badges and hands the new notification to the two-pane controller if one is
     * registered.
     */
    @Override
    public void onClientEventAdded(Notification notification) {

        updateBadges();

        // The nfr_testing boolean resource decides whether each added notification is logged.
        if (getResources().getBoolean(R.bool.nfr_testing)) {
            NotificationLogger.logNotification(this, notification);
        }

        if (twoPaneController != null) {

            twoPaneController.addNotification(notification);
        }
    }

    public void setDetailsView(DetailsView detailsView) {
        this.detailsView = detailsView;
    }

    public void setNotificationListView(NotificationListView notificationListView) {
        this.notificationListView = notificationListView;
    }

    public void setTwoPaneController(TwoPaneController twoPaneController) {
        this.twoPaneController = twoPaneController;
    }

    /**
     * A null whois drops the message. For example notificationId "17" posts a tray notification
     * with tray id 17 and a severity converted from notificationTypeId by NotificationParser.
     */
    @Override
    public void onMessage(String whois, int notificationTypeId, String notificationId) {

        if (null != whois) {

            Logger.log("Tray", "notification " + whois);
            // notificationId must hold a decimal integer, or parseInt throws
            // NumberFormatException. It is passed on both as the raw string and as the parsed
            // tray id.
            int trayId = Integer.parseInt(notificationId);
            Severity notificationType = NotificationParser.getInstance().toSeverity(notificationTypeId);
            NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
            notificationDispatcher.showNotification(notificationId, notificationType, trayId, whois);
            updateBadges();
        }
    }

    /**
     * Pushes a status change to the list view and the two-pane controller; the controller does not
     * receive removedBy.
     */
    @Override
    public void onConnectRequest(String notificationId, String takenOverBy, Severity severity, NotificationStatus status, String removedBy) {

        if (notificationListView != null) {
            notificationListView.updateNotification(notificationId, takenOverBy, removedBy, severity, status);
        }

        if (twoPaneController != null) {

            twoPaneController.updateNotification(notificationId, takenOverBy, severity, status);
        }

        updateBadges();
    }

    /**
     * Picks the pane fragments for the chosen tab, reusing tagged fragments where the tab looks
     * them up, commits them, and returns true so the item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // default comes first in the switch but still matches R.id.action_notifications and
            // any unknown id. Both list tabs use the "myNotificationDetails" tag on the right, so
            // a details fragment found under that tag serves both.
            default:
                leftFragment = getSupportFragmentManager().findFragmentByTag("notification");
                if (leftFragment == null) {
                    leftFragment = new NotificationFragment();
                }
                leftTag = "notification";

                rightFragment = getSupportFragmentManager().findFragmentByTag("myNotificationDetails");
                if (rightFragment == null) {
                    rightFragment = new NotificationDetailsFragment();
                }
                rightTag = "myNotificationDetails";
                break;
            case R.id.action_my_notifications:
                leftFragment = getSupportFragmentManager().findFragmentByTag("myNotification");
                if (leftFragment == null) {
                    leftFragment = new MyNotificationFragment();
                }
                leftTag = "myNotification";

                rightFragment = getSupportFragmentManager().findFragmentByTag("myNotificationDetails");
                if (rightFragment == null) {
                    rightFragment = new NotificationDetailsFragment();
                }
                rightTag = "myNotificationDetails";
                break;
            case R.id.action_settings:

                // Settings always gets new SettingsFragment and LegalFragment instances, with no
                // lookup by tag.
                leftFragment = new SettingsFragment();
                leftTag = "settings";
                rightFragment = new LegalFragment();
                rightTag = "legal";
                break;
        }

        if (isTwoPane()) {

            setLeftFragment(leftFragment, leftTag);
            setRightFragment(rightFragment, rightTag);
        } else {
            // In a single pane the chosen right fragment is assigned but never committed.
            setLeftFragment(leftFragment, leftTag);
        }
        return true;
    }

    /**
     * Replaces the left pane and adds a back-stack entry; a null fragment commits nothing and
     * returns false.
     */
    public boolean setLeftFragment(Fragment fragment, String tag) {

        boolean ret = false;
        if (fragment != null) {
            leftFragment = fragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_left, fragment, tag).addToBackStack(null).commit();
            ret = true;
        }

        return ret;
    }

    /**
     * Posts a summary notification for count events under a new random id on each call.
     */
    @Override
    public void onCode(int count) {

        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());
        notificationDispatcher.showSummaryNotification(count, generateNotificationId());

        updateBadges();
    }

    /**
     * A null notification is ignored. Otherwise a tray notification with a fresh random id and an
     * empty whois is posted.
     */
    @Override
    public void onClientEventRemoved(Notification notification) {

        if (notification != null) {

            // The tray id is a random value in 1000 to 9998.
            int trayId = generateNotificationId();

            NotificationDispatcher notificationDispatcher = new NotificationDispatcher(getApplicationContext());

            notificationDispatcher.showNotification(notification.notificationId, notification.severity, trayId, "");
            updateBadges();
        }
    }

    @Override
    public void onMindsphereApiCallFailure(String errorMessage, int reason) {
        // the requested notification could not be found
        if (reason == MindsphereRequest.NOTIFICATION_BY_ID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showInfoDialog(R.string.url_notification_not_available_title,
                                R.string.url_notification_not_available);
                    } catch (WindowManager.BadTokenException e) {
                        // the activity window is already gone; nothing to show
                    }
                }
            });
        }
    }

    /**
     * A notification requested by id (request 5) has been received and handed to the lists; the
     * details opened for it show it now.
     */
    @Override
    public void onMindsphereApiCallSuccess(int callbackType) {
        // callbackType is not examined, so every success updates the badges and refreshes the
        // registered views.
        updateBadges();
        refreshFragments();
    }

    /**
     * Stacks the fragment over the right pane with a back-stack entry, in the same way
     * addLeftFragment does on the left.
     */
    public boolean addRightFragment(Fragment fragment, String tag) {

        boolean ret = false;
        if (fragment != null) {
            rightFragment = fragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_right, fragment, tag).addToBackStack(null).commit();
            ret = true;
        }

        return ret;
    }

    /**
     * Returns true even when newFragment is null and nothing is committed.
     */
    public boolean setRightFragment(Fragment newFragment, String tag) {
        if (newFragment != null) {
            rightFragment = newFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_right, newFragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return true;
    }

    /**
     * Both buttons dismiss the dialog and record the choice in preferences; the positive one then
     * opens password setup. passwordDialog true lets onSaveInstanceState record this dialog.
     */
    public void showSetPasswordDialog() {

        if (dialog == null) {
            dialog = new AlertDialogHelper(this);
        }

        dialog.reset();
        passwordDialog = true;
        dialog.setTitle(R.string.application_password_dialog_title);
        dialog.setMessage(R.string.application_password_dialog_body);
        dialog.setPositiveButton(R.string.application_password_dialog_positive,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                        NotifierPreferences preferences = new
                                NotifierPreferences(getApplicationContext());
                        preferences.setBoolean("SET_PASSWORD_SELECTED", true);

                        openPasswordSetup();
                    }
                });

        dialog.setNegativeButton(R.string.application_password_negative, new
                View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        NotifierPreferences preferences = new
                                NotifierPreferences(getApplicationContext());
                        preferences.setBoolean("SET_PASSWORD_LATER_SELECTED", true);

                    }
                });

        dialog.show();
    }

    /**
     * Routes a closed connection to the handler for the stored connection type; a null type does
     * nothing.
     */
    @Override
    public void onClosed() {

        ConnectionType connectionType = new ConnectionTypeStore(getApplicationContext()).getConnectionType();
        if (connectionType != null) {
            if (connectionType.equals(ConnectionType.LOCAL)) {
                handleLocalConnectionState();
            } else if (connectionType.equals(ConnectionType.MINDSPHERE)) {
                handleMindsphereConnectionState();
            } else if (connectionType.equals(ConnectionType.EDGE)) {
                handleEdgeConnectionState();
            } else {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }
    }

    /**
     * Reads the fragment actually in the left container rather than the leftFragment field. A
     * selected item other than the three tabs leaves back unhandled.
     */
    @Override
    public void onBackPressed() {
        Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_left);
        switch (bottomNavigation.getSelectedItemId()) {
            case R.id.action_notifications:
                handleBackForNotifications(leftFragment);
                break;
            case R.id.action_my_notifications:
                handleBackForMyNotifications(leftFragment);
                break;
            case R.id.action_settings:
                handleBackForSettings(leftFragment);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The two receivers registered in onCreate go with this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBadgeReceiver);
        Log.e("onDestroy....", "onBase Activity destroyed");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session-expiry relaunch checks run before badges, listener registration and the deep
        // link; each reads and resets its own intent flag.
        startMindsphereTenantBasedOnIntentExtra();

        launchEdgeLoginIfRequested();

        updateBadges();

        ComponentRegistry.getInstance().setClientListener(this);

        registerForNotifications();

        handleUriExtra();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dialog != null) {

            // The flag is saved as true only while the password dialog is the one showing. If no
            // dialog was ever created, no key is written, and a restore reads false.
            outState.putBoolean("SET_PASSWORD_DIALOG", passwordDialog && dialog.isShowing());
        }
    }

    /**
     * A count of zero hides its badge. For example 3 unviewed and 0 accepted by me show 3 on the
     * notifications tab and no badge on my notifications.
     */
    public void updateBadges() {

        homeBadge = bottomNavigation.getOrCreateBadge(R.id.action_notifications);
        myNotificationsBadge = bottomNavigation.getOrCreateBadge(R.id.action_my_notifications);

        int notificationCountTotal = getUnreadNotificationCountTotal();

        if (notificationCountTotal != 0) {

            homeBadge.setNumber(notificationCountTotal);
            homeBadge.setVisible(true);
            setBadgeColors();
        } else {
            homeBadge.setVisible(false);
        }

        int myNotificationCountTotal = getMyNotificationCount();

        if (myNotificationCountTotal != 0) {

            myNotificationsBadge.setNumber(myNotificationCountTotal);
            myNotificationsBadge.setVisible(true);
            setBadgeColors();
        } else {
            myNotificationsBadge.setVisible(false);
        }
    }

    @Override
    public void onConnected() {
        // The base class handles the connection change first, then the registered views reload.
        super.onConnected();

        refreshFragments();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();

        refreshFragments();
    }

    @Override
    public void onConnectionFailed() {
        super.onConnectionFailed();

        refreshFragments();
    }

    /**
     * Same pattern as launchEdgeLoginIfRequested: checked on resume, skipped while
     * MindsphereLoginWebViewActivity is current, and the flag is reset either way.
     */
    void startMindsphereTenantBasedOnIntentExtra() {

        Intent intent = getIntent();

        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
                boolean launchTenant = extras.getBoolean("LAUNCH_MINDSPHERE_TENANT");
                Logger.log("SESSION_EXPIRY", "startMindsphereTenantBasedOnIntentExtra " + launchTenant);
                if (launchTenant) {
                    String currentActivityName = NotifierApplication.getCurrentActivity().getClass().getSimpleName();
                    Logger.log("SESSION_EXPIRY", "startMindsphereTenantBasedOnIntentExtra classname " + currentActivityName);
                    if (!currentActivityName.equals("MindsphereLoginWebViewActivity"))
                        launchMindsphereTenantActivity();
                    intent.putExtra("LAUNCH_MINDSPHERE_TENANT", false);
                }
            }
        }
    }

    /**
     * Clears the MindSphere account, then starts tenant registration in its after-session-expiry
     * mode. Unlike the Edge variant, it does not reset any launch flag itself.
     */
    void launchMindsphereTenantActivity() {
        Logger.log("SESSION_EXPIRY", "launchMindsphereTenantActivity base");
        new AccountCleaner().clearMindsphereAccount(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), MindsphereTenentRegistrationActivity.class);
        intent.putExtra("LAUNCH_AFTER_SESSION_EXPIRY", true);
        startActivity(intent);
    }

    /**
     * Started only on a fresh start from handleSavedState. It initializes the key store with
     * "server.crt" and the device id in the background, then reconnects on the main thread by
     * stored connection type.
     */
    class InitializationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            KeyStoreManager.initialize(getApplicationContext(), "server.crt", false);
            DeviceId.initWatchId(getApplicationContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            if (connectionTypeStore == null) {
                connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
            }

            ConnectionType connectionType = connectionTypeStore.getConnectionType();
            Logger.log("FCM", "onPostExecute: " + connectionType);

            if (connectionType == null) {
                return;
            }

            if (connectionType.equals(ConnectionType.LOCAL)) {
                reconnectLocalServer();
            } else if (connectionType.equals(ConnectionType.MINDSPHERE)) {
                MindSphereConnectionManager mindSphereConnectionManager = MindSphereConnectionManager.getInstance(getApplicationContext());
                Logger.log("FCM", "mindSphereConnectionManager.isConnected(): " + mindSphereConnectionManager.isConnected());
                if (mindSphereConnectionManager.isConnected()) {
                    registerFirebaseToken();
                }
            } else if (connectionType.equals(ConnectionType.EDGE)) {
                EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
                Logger.log("FCM", "edgeConnectionManager.isConnected(): " + edgeConnectionManager.isConnected());

                if (edgeConnectionManager.isConnected()) {
                    // A different class with the same simple name, from the
                    // networking.edge.connection package, makes the server connection after the
                    // connection-package manager reports connected.
                    com.siemens.notifier.networking.edge.connection.EdgeConnectionManager pushRegistrar =
                            com.siemens.notifier.networking.edge.connection.EdgeConnectionManager.getInstance(getApplicationContext());
                    if (pushRegistrar != null)
                        pushRegistrar.connectToServer();

                }
            }
        }

    }

}
