/*
 * Starts the app. On creation it marks the window secure, loads the bundled server certificate and
 * device id off the main thread, and remembers which activity was on top. On each resume it
 * detaches connection listeners. It then either reopens the login or main screen that was on top
 * before, or checks for root and the stored password settings to pick the next screen. Extras and
 * the incoming intent's data URI are passed to whichever activity is started, and the splash then
 * finishes. While it is shown it also reacts to the app returning to the foreground, which may
 * prompt login, and to counts, which become a summary notification.
 */
package com.siemens.notifier.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.siemens.notifier.R;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.notification.NotificationDispatcher;
import com.siemens.notifier.util.AppLifecycleManager;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.util.RootDetector;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.storage.KeyStoreManager;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.Random;

public class SplashActivity extends Activity implements ClientListener, AppLifecycleManager.AppStateListener {

    /**
     * Created lazily by showRootWarning and reused, reset each time, on later resumes.
     */
    AlertDialogHelper dialog;
    /**
     * Class name of the activity the application reported as current when this one was created;
     * stays null when there was none, so onResume takes the root and security path.
     */
    String topActivityName;

    /**
     * Opens BaseActivity once the security check passes. If the user has chosen neither a password
     * nor "later" and the level is still -1, it only stores a flag asking for the password dialog.
     * Otherwise it adds an extra for MindSphere tenant or Edge login, depending on the saved
     * connection type.
     */
    private void launchNextScreen(NotifierPreferences prefs, int securityLevel) {
        final Intent intent = new Intent(SplashActivity.this, BaseActivity.class);
        boolean isPasswordLater = prefs.getBoolean("SET_PASSWORD_LATER_SELECTED");
        boolean isPasswordSelected = prefs.getBoolean("SET_PASSWORD_SELECTED");
        ConnectionTypeStore tracker = new ConnectionTypeStore(getApplicationContext());
        EdgeConnectionManager manager = EdgeConnectionManager.getInstance(getApplicationContext());
        Logger.log("securitylevel", "securityLevel " + securityLevel);
        // no password option has been chosen yet
        if (!isPasswordLater && !isPasswordSelected && securityLevel == -1) {
            prefs.setBoolean("SET_PASSWORD_DIALOG", true);
        } else {
            // The MindSphere extra is added only while connected, and its value is whether the
            // refresh token has expired; the Edge extra is added only when not logged out, and its
            // value is whether the session has expired.
            if (tracker.getConnectionType().equals(ConnectionType.MINDSPHERE)
                    && MindSphereConnectionManager.getInstance(getApplicationContext()).isConnected()) {
                intent.putExtra("LAUNCH_MINDSPHERE_TENANT", isMindsphereTokenExpired());
            } else if (tracker.getConnectionType().equals(ConnectionType.EDGE) && !manager.isLogout()) {
                intent.putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", isEdgeSessionExpired());
            }
        }

        // Incoming extras and the data URI, as a string under URI, are passed on so the next
        // screen receives whatever opened the app.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        if (getIntent().getData() != null) {
            intent.putExtra("URI", getIntent().getData().toString());
        }
        startActivity(intent);
        finish();
    }

    /**
     * True only when a password is in use and the level is 0, 1 or 2; for example, usePassword
     * true with level -1 gives false.
     */
    private boolean needsPassword(boolean usePassword, int level){
        Log.d("lifecycle", "usePassword" + usePassword);
        return usePassword && (level == 1 || level == 2 || level == 0);
    }

    /**
     * Unlike the start-up check, level 0 does not open login here, so returning to the foreground
     * asks for the password only at levels 1 and 2.
     */
    private void loginIfNeeded(boolean usePassword, int level){
        if (needsPassword(usePassword, level) && level != 0) {
            openLoginActivity();
        }
    }

    private void loadTopActivityName() {
        if (NotifierApplication.getCurrentActivity() != null) {
            topActivityName = NotifierApplication.getCurrentActivity().getComponentName().getClassName();
        }
    }

    private void setSecureWindow() {
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    }

    /**
     * Records, under IS_NFR_APK, the value of a boolean resource that marks this build as the
     * testing variant.
     */
    private void storeTestingFlag() {
        new NotifierPreferences(getApplicationContext())
                .setBoolean("IS_NFR_APK", getResources().getBoolean(R.bool.nfr_testing));
    }

    /**
     * Registers for foreground events before deciding. It then either opens login with
     * IS_FROM_SPLASH set, or goes straight to the next screen.
     */
    private void checkSecurityAndProceed() {
        AppLifecycleManager.getInstance().setListener(this);
        final NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());
        boolean usePassword = prefs.getBoolean("USE_PASSWORD");
        int securityLevel = prefs.getInt("SECURITY_LEVEL");
        if (needsPassword(usePassword, securityLevel)) {
            prefs.setBoolean("IS_FROM_SPLASH", true);
            openLoginActivity();
        } else {
            launchNextScreen(prefs, securityLevel);
        }
    }

    /**
     * Copies every extra of the incoming intent, plus its data URI as a string, into the
     * LoginActivity intent, then finishes the splash.
     */
    private void openLoginActivity() {
        final Intent login = new Intent(getApplicationContext(), LoginActivity.class);
        if (getIntent() != null) {
            login.putExtras(getIntent());
            if (getIntent().getData() != null) {
                login.putExtra("URI", getIntent().getData().toString());
            }
        }
        startActivity(login);
        finish();
    }

    /**
     * Used when BaseActivity was already on top. The MindSphere extra is always set, true or
     * false, while the Edge extra is added only when the session has expired.
     */
    private void openBaseActivity() {
        final Intent intent = new Intent(SplashActivity.this, BaseActivity.class);
        if (getIntent().getData() != null) {
            intent.putExtra("URI", getIntent().getData().toString());
        }
        intent.putExtras(getIntent());
        intent.putExtra("LAUNCH_MINDSPHERE_TENANT", isMindsphereTokenExpired());
        if(isEdgeSessionExpired()) {
            intent.putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", isEdgeSessionExpired());
        }
        startActivity(intent);
        finish();
    }

    /**
     * Returns a random id in 1000..9998: nextInt(8999) yields 0..8998 and 1000 is added, so 0
     * gives 1000 and 8998 gives 9998.
     */
    private int generateNotificationId() {
        Random generator = new Random();
        return generator.nextInt(9999 - 1000) + 1000;
    }

    @Override
    public void onAppForeground() {
        final NotifierPreferences prefs = new NotifierPreferences(getApplicationContext());
        final boolean usePassword = prefs.getBoolean("USE_PASSWORD");
        final int securityLevel = prefs.getInt("SECURITY_LEVEL");

        // The check runs 500 ms later through a Handler on the current thread's looper, using the
        // settings read now rather than when it runs.
        new Handler().postDelayed(() -> loginIfNeeded(usePassword, securityLevel), 500);
    }

    private void clearEdgeCallback() {
        EdgeConnectionManager.getInstance(getApplicationContext()).setConnectionListener(null);
    }

    /**
     * True only when the saved connection type is Edge and the manager reports SESSION_EXPIRED.
     */
    private boolean isEdgeSessionExpired() {
        ConnectionTypeStore tracker = new ConnectionTypeStore(getApplicationContext());
        EdgeConnectionManager manager = EdgeConnectionManager.getInstance(getApplicationContext());
        return tracker.getConnectionType().equals(ConnectionType.EDGE) && manager.getConnectionState() == ConnectionState.SESSION_EXPIRED;
    }

    private boolean isMindsphereTokenExpired() {
        ConnectionTypeStore tracker = new ConnectionTypeStore(getApplicationContext());
        MindsphereLoginCommission manager = new MindsphereLoginCommission(getApplicationContext());
        // Expired means MindSphere is the saved type and the stored refresh token is not valid;
        // with Edge saved this is always false.
        boolean isExpired = tracker.getConnectionType() == ConnectionType.MINDSPHERE && !manager.isRefreshTokenValid();
        Logger.log(TAG, "isMindsphereRefreshTokenExpired " + isExpired);
        return isExpired;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadTopActivityName();
        setSecureWindow();

        // The thread only starts CertLoadTask, whose setup work runs in doInBackground.
        Thread loadCerts = new Thread(new Runnable() {
            public void run() {
                new CertLoadTask().execute();
            }
        });
        loadCerts.start();
        storeTestingFlag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log(TAG, "onResume");

        // Detaches the listener of the saved connection type's manager before any routing happens.
        clearSessionCallbacks();

        // If login or the main screen was on top when this instance was created, that screen is
        // reopened with the incoming intent instead of repeating the root and password checks.
        if (LoginActivity.class.getCanonicalName().equals(topActivityName) && getIntent() != null) {
            openLoginActivity();
        } else if (BaseActivity.class.getCanonicalName().equals(topActivityName) && getIntent() != null) {
            openBaseActivity();
        } else {
            // Registered so onCode can turn a count into a summary notification while the splash
            // is up.
            ComponentRegistry.getInstance().setClientListener(this);
            RootDetector checker = new RootDetector();
            if (checker.isDeviceRooted()) {
                showRootWarning();
            } else {
                checkSecurityAndProceed();
            }
        }
    }

    /**
     * Client events, messages, closing and connect requests are ignored here; among the client
     * callbacks only onCode acts.
     */
    @Override
    public void onClientEventAdded(Notification notification) {

    }

    @Override
    public void onMessage(String whois, int notificationTypeId, String notificationId) {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onConnectRequest(String notificationId, String takenOverBy, Severity severity, NotificationStatus status, String removedBy) {

    }

    @Override
    public void onCode(int count) {
        Log.e("onSplash....", "show count");
        // Each count gets a new random id from generateNotificationId.
        new NotificationDispatcher(getApplicationContext()).showSummaryNotification(count, generateNotificationId());
    }

    @Override
    public void onAppBackground() {

    }

    @Override
    public void onClientEventRemoved(Notification notification) {

    }

    /**
     * Warns on rooted devices: OK continues to the security check, and the negative button closes
     * the splash without going on.
     */
    public void showRootWarning() {
        if (dialog == null) {
            dialog = new AlertDialogHelper(this);
        }
        dialog.reset();
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.root_message);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkSecurityAndProceed();
            }
        });
        dialog.setNegativeButton(R.string.dialog_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Nothing is cleared when no connection type has been saved.
     */
    private void clearSessionCallbacks() {
        ConnectionTypeStore tracker = new ConnectionTypeStore(getApplicationContext());
        ConnectionType connectionType = tracker.getConnectionType();
        if (connectionType != null) {
            if (connectionType.equals(ConnectionType.EDGE)) {
                clearEdgeCallback();
            } else if (connectionType.equals(ConnectionType.MINDSPHERE)) {
                MindSphereConnectionManager.getInstance(getApplicationContext()).setConnectionListener(null);
            }
        }
    }

    private static final String TAG = SplashActivity.class.getSimpleName();

    // Installs the bundled server certificate in the background
    class CertLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Loads server.crt into the key store and sets up the watch id, both off the main thread.
         */
        protected Void doInBackground(Void... voids) {
            KeyStoreManager.initialize(getApplicationContext(), "server.crt", false);
            DeviceId.initWatchId(getApplicationContext());
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
