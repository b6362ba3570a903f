/*
 * Gates the app behind a stored password or a biometric prompt, then sends the user to the home
 * screen or to a re-login flow for the stored connection type. onCreate secures the window, starts
 * a background task that initializes the key store and device id, and then either shows the
 * biometric prompt on a fresh start or restores dialogs and the failed-attempt count after
 * recreation. A correct password and a successful biometric check both end in launchHome, which
 * forwards the launching intent's extras and flags expired MINDSPHERE or EDGE sessions. On the
 * tenth consecutive wrong password, or when the user confirms the erase dialog, wipeLocalData
 * clears data for the current connection type and restarts into BaseActivity with a set-password
 * flag.
 */
package com.siemens.notifier.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.siemens.notifier.R;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.helpers.LocalNotificationRegistrar;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.storage.KeyStoreManager;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.LocalLoginDataStorage;
import com.siemens.notifier.storage.LoginCredential;
import com.siemens.notifier.storage.NotifierDataStorage;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.DeviceId;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.util.NotifierPreferences;

import java.util.concurrent.Executor;

/**
 * Activity to handle the login functionality
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    AlertDialogHelper resetPasswordDialog;
    AlertDialogHelper invalidPasswordDialog;
    Button loginButton;
    EditText loginCredentials;
    TextView legalText;
    private BiometricPrompt biometricPrompt;
    private Executor executor;
    /**
     * Counts consecutive wrong passwords. It is reset to zero on a match and carried across
     * recreation through CURRENT_PWD_WARNING_COUNT.
     */
    private int passwordWarningCount = 0;

    /**
     * Asks for notification access only when the registrar reports that it is not already allowed.
     */
    private void ensureNotificationAccess() {
        LocalNotificationRegistrar registrar = new LocalNotificationRegistrar();
        if (!registrar.isNotificationAllowed(this)) {
            registrar.requestNotificationAccess(this);
        }
    }

    /**
     * wipeLocalData clears preferences before calling this, so the SET_PASSWORD_DIALOG flag
     * written here survives into BaseActivity. The launching intent's extras are copied over, and
     * this screen finishes.
     */
    private void openBaseWithSetPassword() {
        Intent baseIntent = new Intent(LoginActivity.this, BaseActivity.class);
        NotifierPreferences appPreferences = new NotifierPreferences(getApplicationContext());
        appPreferences.setBoolean("SET_PASSWORD_DIALOG", true);
        if (getIntent() != null) {
            baseIntent.putExtras(getIntent());
        }
        startActivity(baseIntent);
        finish();
    }

    /**
     * Deletes the stored login credential, if storage could be created, then clears local and all
     * account data through AccountCleaner.
     */
    private void clearLocalLoginData() {
        final LocalLoginDataStorage localLoginDataStorage = (LocalLoginDataStorage) DataStorageFactory.createDataStorage("LOCAL_LOGIN_DATA_STORAGE", getApplicationContext());
        if (localLoginDataStorage != null) {
            localLoginDataStorage.deleteLocalLoginData();
        }
        AccountCleaner accountCleaner = new AccountCleaner();
        accountCleaner.clearLocalData(getApplicationContext());
        accountCleaner.clearAllData(getApplicationContext());
    }

    private void clearPreferences() {
        new NotifierPreferences(getApplicationContext()).clear();
    }

    /**
     * Clears the account before opening tenant registration and marks the launch as following a
     * session expiry. It does not finish this activity; launchHome does that.
     */
    private void launchMindsphereTenantRegistration() {

        Logger.log("SESSION_EXPIRY", "launchMindsphereTenantActivity login");
        new AccountCleaner().clearMindsphereAccount(getApplicationContext());
        Intent launchIntent = new Intent(getApplicationContext(), MindsphereTenentRegistrationActivity.class);
        launchIntent.putExtra("LAUNCH_AFTER_SESSION_EXPIRY", true);
        startActivity(launchIntent);

    }

    /**
     * True only when the stored type is EDGE and the edge manager reports an expired session.
     */
    private boolean isEdgeLogin() {
        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
        if (connectionTypeStore.getConnectionType().equals(ConnectionType.EDGE) && edgeConnectionManager.isSessionExpired()) {
            return true;
        }
        return false;
    }

    /**
     * Reopens BaseActivity with LAUNCH_EDGE_LOGIN_ACTIVITY set, after clearing the edge account
     * and copying the launching intent's extras.
     */
    private void launchEdgeLogin() {
        new AccountCleaner().clearEdgeAccount(getApplicationContext());
        Intent launchIntent = new Intent(LoginActivity.this, BaseActivity.class);
        if (getIntent() != null) {
            launchIntent.putExtras(getIntent());
        }
        launchIntent.putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", true);
        startActivity(launchIntent);
    }

    private void clearEdgeConnectionListener() {
        EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(getApplicationContext());
        edgeConnectionManager.setConnectionListener(null);
    }

    /**
     * On every resume, clears the listener of the manager for the stored MINDSPHERE or EDGE type,
     * so that manager holds no listener while login is shown. A null or LOCAL type leaves
     * everything unchanged.
     */
    private void handleConnectionType() {

        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        ConnectionType connectionType = connectionTypeStore.getConnectionType();
        if (null != connectionType) {

            if (connectionType.equals(ConnectionType.MINDSPHERE)) {
                MindSphereConnectionManager mindsphereConnectionManager = MindSphereConnectionManager.getInstance(getApplicationContext());
                mindsphereConnectionManager.setConnectionListener(null);
            } else if (connectionType.equals(ConnectionType.EDGE)) {
                clearEdgeConnectionListener();
            }
        }

    }

    /**
     * Replaces the device id with a freshly generated one and persists it; the context parameter
     * selects the storage.
     */
    private void clearLocalNotifierData(Context context) {
        DeviceId.generateWatchId();
        DeviceId.storeWatchId((NotifierDataStorage) DataStorageFactory.createDataStorage("LOCAL_NOTIFIER_DATA_STORAGE", context));
    }

    /**
     * Each dialog is re-shown only if its flag was saved as true. The erase dialog is given the
     * reset_password view because its method takes a View, which findViewById can resolve since
     * the layout is already set.
     */
    private void restoreDialogState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("INVALID_PASSWORD_DIALOG") && savedInstanceState.getBoolean("INVALID_PASSWORD_DIALOG")) {
            if (invalidPasswordDialog != null && invalidPasswordDialog.isShowing()) {
                invalidPasswordDialog.dismiss();
            }
            showInvalidPasswordDialog();
        }
        if (savedInstanceState.containsKey("RESET_PASSWORD_DIALOG") && savedInstanceState.getBoolean("RESET_PASSWORD_DIALOG")) {
            if (resetPasswordDialog != null && resetPasswordDialog.isShowing())
                resetPasswordDialog.dismiss();
            showEraseDataDialog(findViewById(R.id.reset_password));
        }
        if (savedInstanceState.containsKey("CURRENT_PWD_WARNING_COUNT")) {
            passwordWarningCount = savedInstanceState.getInt("CURRENT_PWD_WARNING_COUNT");
        }
    }

    /**
     * Returns without prompting if login storage cannot be created. The storage's cipher is
     * wrapped in a CryptoObject so the authentication is bound to it, and the negative button lets
     * the user type the app password instead.
     */
    private void setupBiometricLogin() {
        LocalLoginDataStorage localLoginDataStorage = (LocalLoginDataStorage) DataStorageFactory.createDataStorage("LOCAL_LOGIN_DATA_STORAGE", getApplicationContext());
        if (localLoginDataStorage == null)
            return;
        createBiometricPrompt();
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.login_using_biometrics))
                        .setNegativeButtonText(getString(R.string.use_app_password))
                        .build();
        BiometricPrompt.CryptoObject cryptoObject =
                new BiometricPrompt.CryptoObject(localLoginDataStorage.getCipher());
        biometricPrompt.authenticate(promptInfo,cryptoObject);
    }

    private void createBiometricPrompt() {
        // The main executor delivers callbacks on the UI thread, so launchHome can start
        // activities directly from onAuthenticationSucceeded.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(LoginActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            // Failure and error only call super, leaving the password field as the fallback.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                launchHome();
            }
        });
    }

    /**
     * FLAG_SECURE keeps this window out of screenshots and non-secure displays; it is applied
     * before the layout is set.
     */
    private void setSecureWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void bindViews() {
        loginCredentials = findViewById(R.id.login_cred);
        loginButton = findViewById(R.id.login_button);
        legalText = findViewById(R.id.legal_tv);
        legalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent legalIntent = new Intent(LoginActivity.this, LegalActivity.class);
                startActivity(legalIntent);
            }
        });
    }

    /**
     * True only when the stored type is MINDSPHERE and the refresh token is no longer valid.
     */
    private boolean isMindsphereTokenExpired() {

        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        MindsphereLoginCommission mindsphereSessionPreferences = new MindsphereLoginCommission(getApplicationContext());
        boolean isRefreshTokenExpired = false;
        if (connectionTypeStore.getConnectionType() == ConnectionType.MINDSPHERE && !mindsphereSessionPreferences.isRefreshTokenValid()) {
            isRefreshTokenExpired = true;
        }
        Logger.log("SESSION_EXPIRY", "isMindsphereRefreshTokenExpired " + isRefreshTokenExpired);
        return isRefreshTokenExpired;

    }

    /**
     * Uses two paths. When coming from splash or a notification tap, it opens BaseActivity with
     * both expiry flags and resets IS_FROM_SPLASH so the next login takes the other path.
     * Otherwise it starts the matching re-login flow unless that login screen is already in front.
     * Example: type EDGE, session expired, no splash flag, and BaseActivity current gives
     * launchEdgeLogin. This activity always finishes.
     */
    private void launchHome() {
        if (getIntent() != null) {
            NotifierPreferences appPreferences = new NotifierPreferences(getApplicationContext());
            boolean isFromLoginSplash = appPreferences.getBoolean("IS_FROM_SPLASH");
            Logger.log("SessionExpired", "if launched from system tray | from splash : " + isFromSystemTray() + " | " + isFromLoginSplash);
            if (isFromLoginSplash || isFromSystemTray()) {
                Intent intent = new Intent(this, BaseActivity.class);
                if (getIntent() != null) {
                    intent.putExtras(getIntent());
                }
                intent.putExtra("LAUNCH_MINDSPHERE_TENANT", isMindsphereTokenExpired());
                intent.putExtra("LAUNCH_EDGE_LOGIN_ACTIVITY", isEdgeLogin());
                appPreferences.setBoolean("IS_FROM_SPLASH", false);
                startActivity(intent);
            } else {
                Logger.log("SESSION_EXPIRY", "launchHomeScreen ELSE " + isMindsphereTokenExpired());
                if (isMindsphereTokenExpired()) {
                    // Compares the simple class name of the activity the application reports as
                    // current, so the web login is not stacked on top of itself.
                    String className = NotifierApplication.getCurrentActivity().getClass().getSimpleName();
                    Logger.log("SESSION_EXPIRY", "startMindsphereTenantBasedOnIntentExtra classname " + className);
                    if (!className.equals("MindsphereLoginWebViewActivity")) {
                        launchMindsphereTenantRegistration();
                    }
                }
                Logger.log("SessionExpired", "launchHomeScreen for edge " + isEdgeLogin());
                if (isEdgeLogin()) {
                    String className = NotifierApplication.getCurrentActivity().getClass().getSimpleName();
                    Logger.log("SessionExpired", "startEdgeLoginBasedOnIntentExtra classname " + className);
                    if (!className.equals("EdgeConnectionRegistrationActivity")) {
                        launchEdgeLogin();
                    }
                }
            }
        }
        finish();
    }

    /**
     * Either extra key marks a launch from a notification tap; a missing intent or missing extras
     * count as false.
     */
    private boolean isFromSystemTray() {
        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = getIntent().getExtras();
            if (bundle != null && (bundle.containsKey("NOTIFICATION_ID_FROM_SYSTEM_TRAY") || bundle.containsKey("notificationId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. A new device id is created first, then the type-specific cleanup runs using
     * the stored type, then preferences and login data are cleared, and only then is the
     * set-password flag written by openBaseWithSetPassword. LOCAL and EDGE also request
     * notification access, and an unknown type gets only the common steps.
     */
    private void wipeLocalData() {

        clearLocalNotifierData(getApplicationContext());
        ConnectionTypeStore connectionTypeStore = new ConnectionTypeStore(getApplicationContext());
        ConnectionType connectionType = connectionTypeStore.getConnectionType();
        AccountCleaner accountCleaner = new AccountCleaner();
        if (connectionType == ConnectionType.MINDSPHERE) {
            accountCleaner.clearMindsphereAccount(getApplicationContext());
            accountCleaner.clearAllData(getApplicationContext());
        } else if (connectionType == ConnectionType.LOCAL) {
            ensureNotificationAccess();
            accountCleaner.clearLocalAccount(getApplicationContext(), true);
        } else if (connectionType == ConnectionType.EDGE) {
            ensureNotificationAccess();
            accountCleaner.clearEdgeSession(getApplicationContext());
            accountCleaner.clearEdgeAccount(getApplicationContext());
            accountCleaner.clearLocalData(getApplicationContext());
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }

        clearPreferences();
        clearLocalLoginData();
        openBaseWithSetPassword();
    }

    /**
     * Initiates the authentication to be done.
     */
    public void authenticateAndLogin(View view) {

        String enteredPassword = loginCredentials.getText().toString();
        LoginCredential credential;
        LocalLoginDataStorage localLoginDataStorage = (LocalLoginDataStorage) DataStorageFactory.createDataStorage("LOCAL_LOGIN_DATA_STORAGE", getApplicationContext());
        if (localLoginDataStorage == null)
            return;
        if ((credential = localLoginDataStorage.getCredential()) != null) {
            String storedPassword = credential.getLoginCredential();
            if (storedPassword != null && storedPassword.length() > 0) {
                if (enteredPassword.equals(storedPassword)) {
                    passwordWarningCount = 0;
                    launchHome();
                } else {
                    passwordWarningCount++;
                    Animation shakeAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
                    loginCredentials.startAnimation(shakeAnimation);

                    // Attempts 1–8 only shake the field. The 9th shows the warning dialog and the
                    // 10th wipes all local data.
                    if (passwordWarningCount == 9) {
                        showInvalidPasswordDialog();

                    } else if (passwordWarningCount == 10) {


                        wipeLocalData();

                    } else {
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so back never
        // dismisses the login screen.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecureWindow();
        setContentView(R.layout.login_page_layout);
        // Key store and device id setup runs off the main thread, alongside the biometric setup
        // below.
        new SetupDataAsync().execute();
        // The biometric prompt is shown only on a fresh creation, not after recreation, where the
        // saved dialogs are restored instead.
        if (savedInstanceState == null) {
            setupBiometricLogin();
        } else {
            restoreDialogState(savedInstanceState);
        }
        bindViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets launchHome and isFromSystemTray read the extras of the
        // newest launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        handleConnectionType();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (invalidPasswordDialog != null)
            savedInstanceState.putBoolean("INVALID_PASSWORD_DIALOG", invalidPasswordDialog.isShowing());
        if (resetPasswordDialog != null)
            savedInstanceState.putBoolean("RESET_PASSWORD_DIALOG", resetPasswordDialog.isShowing());
        // The count is always saved, even when no dialog exists, so a rotation cannot reset the
        // attempt limit.
        savedInstanceState.putInt("CURRENT_PWD_WARNING_COUNT", passwordWarningCount);
    }

    /**
     * Shows an informational warning with only an OK button; it does not change the attempt count.
     */
    public void showInvalidPasswordDialog() {


        if (invalidPasswordDialog == null)
            invalidPasswordDialog = new AlertDialogHelper(this);
        invalidPasswordDialog.reset();
        invalidPasswordDialog.setTitle(R.string.reset_dialog_title);
        invalidPasswordDialog.setMessage(R.string.incorrect_pwd_reset_dialog_body);

        invalidPasswordDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidPasswordDialog.dismiss();
            }
        });
        invalidPasswordDialog.show();
    }

    /**
     * The View argument is not used. Confirming runs the same full wipe as the tenth failed
     * attempt.
     */
    public void showEraseDataDialog(View view) {
        if (resetPasswordDialog == null)
            resetPasswordDialog = new AlertDialogHelper(this);
        resetPasswordDialog.reset();
        resetPasswordDialog.setTitle(R.string.reset_dialog_title);
        resetPasswordDialog.setMessage(R.string.reset_dialog_body);

        resetPasswordDialog.setPositiveButton(R.string.reset_dialog_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPasswordDialog.dismiss();


                wipeLocalData();

            }
        });
        resetPasswordDialog.setNegativeButton(R.string.dialog_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPasswordDialog.dismiss();
            }
        });
        resetPasswordDialog.show();

    }

    /**
     * Initializes the key store with "server.crt" and the device id in the background;
     * onPostExecute adds nothing after that.
     */
    class SetupDataAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Logger.log("Connectivity_Log", "LoginActivity SetupDataAsync doInBackground create");
            KeyStoreManager.initialize(LoginActivity.this.getApplicationContext(), "server.crt", false);

            DeviceId.initWatchId(LoginActivity.this.getApplicationContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

        }
    }


}
