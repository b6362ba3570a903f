/*
 * Collects a tenant name and a region, stores them with region-specific settings through
 * MindsphereConfig, and opens MindsphereLoginWebViewActivity through an activity-result launcher.
 * When that screen returns RESULT_OK, a CONNECT request runs with this activity as its
 * MindsphereApiCallback, and a non-cancelable progress dialog stays up until a success or failure
 * callback dismisses it. On success the connection manager is marked connected, the connection
 * type is stored, and the activity finishes with CONNECTED_TO_SERVER true. Back and toolbar
 * navigation instead save only the tenant and region and finish with false. On resume, an expired
 * session plus the LAUNCH_AFTER_SESSION_EXPIRY extra reopens the login screen directly.
 */
package com.siemens.notifier.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.siemens.notifier.R;
import com.siemens.notifier.application.NotifierApplication;
import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.config.MindsphereConfig;
import com.siemens.notifier.networking.mindsphere.firebase.FirebaseTokenManager;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRegions;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequest;
import com.siemens.notifier.networking.mindsphere.requests.MindsphereRequestFactory;
import com.siemens.notifier.notification.NotificationDispatcher;
import com.siemens.notifier.ui.helpers.ConnectionTypeStore;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Lets the user enter a MindSphere tenant and region and starts the web login.
 */
public class MindsphereTenentRegistrationActivity extends BaseConnectionActivity
    implements View.OnClickListener, MindsphereApiCallback {

  private final String TAG = MindsphereTenentRegistrationActivity.class.getSimpleName();
  private Context appContext;
  private MindsphereConfig mindsphereConfig;
  private TextView saveButton;
  private EditText tenantNameInput;
  private LinearLayout registrationLayout;
  private LinearLayout tenantNameLayout;
  /**
   * Created on first use by showProgressDialog and reused afterwards; the API callbacks dismiss it
   * only when it exists.
   */
  private Dialog progressDialog;
  private Spinner regionSpinner;
  /**
   * Registered once from bindViews; used for both the normal login and the session-expiry
   * relaunch, so both results arrive in handleLoginResult.
   */
  private ActivityResultLauncher<Intent> loginLauncher;
  /**
   * Filled by startMindsphereLogin and setMindsphereDefaults just before the values are saved.
   */
  String extensionName, productName, regionName, regionCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mindsphere_tenent_registration);
    // Assigns the manager field inherited from the base class; onResume and the success callback
    // read it, so it must be set here.
    mindSphereConnectionManager = MindSphereConnectionManager.getInstance(this.getApplicationContext());
    // Must run before the prefill below, because it creates mindsphereConfig and the login
    // launcher.
    bindViews();
    // In dialog presentation a touch outside the window does not close the screen, so an
    // unfinished login cannot be dismissed by accident.
    if (isShownAsDialog()) {
      setFinishOnTouchOutside(false);
    }
    Logger.log("SESSION_EXPIRY", "tenant reg on create");
    // bindViews has just created mindsphereConfig, so this prefill always runs. The saved tenant
    // name (empty if none) is shown with the cursor placed after its last character.
    if (mindsphereConfig != null) {
      String name = mindsphereConfig.getString("TENANT_NAME", "");
      tenantNameInput.setText(name);
      tenantNameInput.setSelection(name.length());
    }
  }

  private void registerLoginLauncher() {
    // Activity-result launchers must be registered before the activity reaches STARTED, which is
    // why this happens during onCreate.
    loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        this::handleLoginResult);
  }

  private void bindViews() {
    tenantNameInput = findViewById(R.id.mindsphere_tenant_name);
    tenantNameInput.requestFocus();
    tenantNameLayout = findViewById(R.id.mindsphere_tenant_name_layout);
    registrationLayout = findViewById(R.id.mindsphere_registration_linear_layout);
    saveButton = findViewById(R.id.midsphere_save);
    registerLoginLauncher();
    appContext = getApplicationContext();
    // Built from the application context, so the config does not hold a reference to this
    // activity.
    mindsphereConfig = new MindsphereConfig(appContext);
    regionSpinner = findViewById(R.id.mindsphere_region_name);
    populateRegionSpinner();

  }

  private void populateRegionSpinner() {
    // The entries come straight from REGION_NAMES, and startMindsphereLogin compares the selected
    // text with "AZURE (eu2)", so that entry must keep exactly this spelling.
    ArrayAdapter adapter =
        new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            MindsphereRegions.REGION_NAMES);
    regionSpinner.setPrompt(getResources().getString(R.string.mindsphere_select_region));
    regionSpinner.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  private void resetFirebaseSubscription() {
    // Runs on every save press, before the tenant name is checked, so the subscription is reset
    // even when the login is not started.
    FirebaseTokenManager.getInstance().resetSubscription();
  }

  private void startMindsphereLogin() {
    String tenantName = tenantNameInput.getText().toString();
    regionName = regionSpinner.getSelectedItem().toString();
    String operatorTenant;
    String clientId;
    // Maps the region label to its settings: "AZURE (eu2)" gives code "eu2" with its own operator
    // tenant and client id, and any other label falls through to code "eu1". The fields are
    // updated before the empty-name check below.
    switch (regionName) {
      case "AZURE (eu2)":
        regionCode = "eu2";
        setMindsphereDefaults();
        operatorTenant = "hmiops";
        clientId = "mobile-client-notifiermobileaccess-hmiops";
        break;
      default:
        regionCode = "eu1";
        setMindsphereDefaults();
        operatorTenant = "wccop";
        clientId = "mobile-client-notifiermobileaccess-wccop";
        break;
    }
    // An empty name only shakes the input row; nothing is saved and no login starts. A name made
    // only of spaces is not empty and passes.
    if (tenantName.isEmpty()) {
      Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
      tenantNameLayout.startAnimation(shakeAnimation);
    } else {
      // Saving before the launch means the login screen and the later CONNECT request can read
      // these values from the config.
      saveMindsphereCredentials(tenantName, productName, extensionName, regionName, regionCode,
          operatorTenant, clientId);
      launchLoginWebView(tenantName);
    }
  }

  private void setMindsphereDefaults() {
    productName = "mindsphere";
    extensionName = "io";
  }

  private void launchLoginWebView(String tenantName) {
    Intent launchWebViewIntent =
        new Intent(MindsphereTenentRegistrationActivity.this,
            MindsphereLoginWebViewActivity.class);
    // The normal login passes the typed tenant name; the session-expiry relaunch in
    // handleSessionExpiry sends no such extra.
    launchWebViewIntent.putExtra("TENANT_NAME", tenantName);
    loginLauncher.launch(launchWebViewIntent);
  }

  private void handleLoginResult(ActivityResult result) {
    Logger.log(TAG, "result.getResultCode() " + result.getResultCode());
    // RESULT_OK starts the CONNECT request and shows the progress dialog; the dialog is dismissed
    // by whichever callback arrives.
    if (result.getResultCode() == RESULT_OK) {

      Logger.log(TAG, "startActivityForResult RESULT_OK");
      requestMindsphereConnection();
      showLoginProgress();
    } else if (result.getResultCode() == 2) {
      Logger.log(TAG,
          "startActivityForResult RESULT_BACK_PRESSED_FROM_MINDSPHERE_WEB_LOGIN");
      finish();

    }
  }

  private void setupToolbar() {
    initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
    showToolbar();
    // Toolbar navigation behaves like back: it keeps the typed tenant and region for the next
    // prefill and reports no connection.
    getToolbar().setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String userTypedTenantName = tenantNameInput.getText().toString();
            String region = regionSpinner.getSelectedItem().toString();
            saveTenantAndRegion(userTypedTenantName, region);
            finishWithResult(false);
          }
        });
  }

  private void requestMindsphereConnection() {
    // This activity is passed as the callback, so the request's outcome comes back through
    // onMindsphereApiCallSuccess or onMindsphereApiCallFailure.
    MindsphereRequestFactory.createRequest(MindsphereRequest.CONNECT,
        null, MindsphereTenentRegistrationActivity.this, appContext).execute();
  }

  @Override
  public void onMindsphereApiCallFailure(String errorMessage, int failureCause) {
    Logger
        .log(TAG,
            "########### Mindsphere login failed!!!#############"
                + failureCause + " message " + errorMessage);
    // Only the token, user-information and device-registration failures hide the progress dialog;
    // any other cause is only logged and the dialog stays up.
    switch (failureCause) {
      case MindsphereRequest.TOKEN:
      case MindsphereRequest.USER_INFORMATION:
      case MindsphereRequest.REGISTER_DEVICE:
        Logger
            .log(TAG,
                "########### Mindsphere login failed!!!#############" + errorMessage);
        // An empty message skips the dialog, but the progress dialog is still dismissed below.
        if (!errorMessage.isEmpty()) {
          showErrorDialog("Failed to connect to Notifier Server.");
        }
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        break;
      default:
        Logger.log("Connectivity_Log", "Default Failure case ");
    }
  }

  @Override
  public void onMindsphereApiCallSuccess(int callbackType) {
    Logger.log(TAG, "onMindsphereApiCallSuccess " + callbackType);
    // Callback types other than the three listed are ignored, and the screen stays open.
    switch (callbackType) {
      case MindsphereRequest.TOKEN:
      case MindsphereRequest.USER_INFORMATION:
      case MindsphereRequest.REGISTER_DEVICE:
        Logger.log(TAG, "Success");
        // The state is marked connected before it is refreshed, so listeners see the new
        // connection when the screen finishes.
        mindSphereConnectionManager.markConnected();
        mindSphereConnectionManager.refreshConnectionState();
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // May start the notification settings screen before this activity finishes, so that screen
        // opens on top of the returning caller.
        showNotificationSettingsIfFirstRun();
        new ConnectionTypeStore(getApplicationContext()).setConnectionType(
            ConnectionType.MINDSPHERE);
        finishWithResult(true);
        break;
    }
  }

  @Override
  public void onClick(View v) {

  }

  private void showLoginProgress() {
    showProgressDialog();
  }

  private void showProgressDialog() {
    // A single dialog instance is kept; it has no title, a transparent window background, a fixed
    // 800 by 550 pixel size, and it cannot be closed by back or by an outside touch.
    if (progressDialog == null) {
      progressDialog = new Dialog(this);
      progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog.setContentView(R.layout.progress_dialog);
      progressDialog.findViewById(R.id.connecting_tv).setVisibility(View.GONE);
      progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      progressDialog.getWindow().setLayout(800, 550);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setCancelable(false);
    }
    // Keeps a repeated call from showing the same dialog twice.
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  /**
   * Shows the notification settings screen once, unless push notifications are already enabled.
   */
  private void showNotificationSettingsIfFirstRun() {

    NotifierPreferences preferences =
        new NotifierPreferences(this.getApplicationContext());
    NotificationDispatcher notificationDispatcher =
        new NotificationDispatcher(this.getApplicationContext());
    boolean isNotificationActive = notificationDispatcher.isPushNotificationEnabled();
    // Opens the settings screen only when it has never been shown and push notifications are off;
    // if push is already on, the flag stays unset.
    if (!(preferences.getBoolean
        ("IS_NOTIFICATION_SETTINGS_SCREEN_DISPLAYED")) && !isNotificationActive) {
      // The flag is written before the screen starts, so later successful logins skip it.
      preferences.setBoolean
          ("IS_NOTIFICATION_SETTINGS_SCREEN_DISPLAYED", true);
      startActivity(new Intent(MindsphereTenentRegistrationActivity.this,
          NotificationSettingsActivity.class));
    }
  }

  public void loadWebView(View view) {
    Logger.log(TAG, "save clicked");
    resetFirebaseSubscription();

    startMindsphereLogin();
  }

  private void saveTenantAndRegion(String tenantNameString, String regionName) {
    if (mindsphereConfig != null) {
      Logger.log("MINDSPHERE", " saveTenantNameInSharePrefe ");
      Logger.log("MINDSPHERE", " tenantString : " + tenantNameString);
      Logger.log("MINDSPHERE", " regionName : " + regionName);
      // Stores only tenant and region, leaving the other settings from the last full save
      // unchanged.
      mindsphereConfig.save(tenantNameString, "TENANT_NAME");
      mindsphereConfig.save(regionName, "REGION_NAME");
    }
  }

  private void saveMindsphereCredentials(String tenantNameString, String domainName,
                                         String extensionName, String regionName, String regionCode,
                                         String operatorTenantKey, String camundaStringId) {
    if (mindsphereConfig != null) {
      Logger.log("MINDSPHERE", " saveTenantNameInSharePref ");
      Logger.log("MINDSPHERE", " tenantString : " + tenantNameString);
      Logger.log("MINDSPHERE", " domainName : " + domainName);
      Logger.log("MINDSPHERE", " extensionName : " + extensionName);
      Logger.log("MINDSPHERE", " regionName : " + regionName);
      Logger.log("MINDSPHERE", " regionNameCode : " + regionCode);

      // Overwrites all seven settings on every login attempt with a non-empty tenant name, even if
      // the login is later cancelled.
      mindsphereConfig.save(tenantNameString, "TENANT_NAME");
      mindsphereConfig.save(domainName, "DOMAIN_NAME");
      mindsphereConfig.save(extensionName, "EXTENSION_NAME");
      mindsphereConfig.save(regionName, "REGION_NAME");
      mindsphereConfig.save(regionCode, "REGION_CODE_NAME");
      mindsphereConfig.save(operatorTenantKey, "OPERATOR_TENANT_KEY");
      mindsphereConfig.save(camundaStringId, "CLIENT_ID_KEY");

    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The toolbar and its navigation listener are set up again on every resume.
    setupToolbar();
    Logger.log("SESSION_EXPIRY", "Tenant reg onResume");
    // The session-expiry path runs only when the connection manager reports SESSION_EXPIRED at
    // resume time.
    if (mindSphereConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) {
      Logger.log("SESSION_EXPIRY", "Tenant reg onResume session expiry");
      handleSessionExpiry();
    }
  }

  private void handleSessionExpiry() {
    Bundle bundle = getIntent().getExtras();
    Logger.log(TAG, "bundle " + bundle);
    if (bundle != null) {
      Logger.log("SESSION_EXPIRY",
          "oncreate bundle.containsKey(LAUNCH_AFTER_SESSION_EXPIRY) " + bundle
              .containsKey("LAUNCH_AFTER_SESSION_EXPIRY")
              + " bundle.getBoolean(LAUNCH_AFTER_SESSION_EXPIRY) " + bundle
              .getBoolean("LAUNCH_AFTER_SESSION_EXPIRY"));
      // The extra must be present and true; a missing key and false are treated the same.
      if (bundle.containsKey("LAUNCH_AFTER_SESSION_EXPIRY") && bundle
          .getBoolean("LAUNCH_AFTER_SESSION_EXPIRY")) {
        // launch login webview
        String currentActivity =
            NotifierApplication.getCurrentActivity().getClass().getSimpleName();
        Logger.log("SESSION_EXPIRY",
            "launchMindsphereLoginWebViewForSessionExpiry" + " classname "
                + currentActivity);
        // Uses the activity the application reports as current, by simple class name, so a login
        // screen already on top is not opened a second time.
        if (!currentActivity.equals("MindsphereLoginWebViewActivity")) {
          Intent launchWebViewIntent =
              new Intent(this, MindsphereLoginWebViewActivity.class);
          loginLauncher.launch(launchWebViewIntent);
          // Removing the extra after the launch stops the next onResume from opening the login
          // screen again.
          getIntent().removeExtra("LAUNCH_AFTER_SESSION_EXPIRY");
        }
      }
    }
  }

  @Override
  public void setDisconnectedUiState() {
    Logger.log("DISCONNECT_BAR", "tenant reg setDisconnectedUiState");
    Logger.log("SESSION_EXPIRY", "tenant reg setDisconnectedUiState");
    // In the two-pane layout the base class's disconnected UI is skipped for this screen.
    boolean wideLayout = getResources().getBoolean(R.bool.twoPaneMode);
    if (!wideLayout) {
      super.setDisconnectedUiState();
    }
  }

  @Override
  public void onBackPressed() {

    // Saves whatever is typed, including an empty name, so the next onCreate prefill shows it.
    String userTypedTenantName = tenantNameInput.getText().toString();
    String region = regionSpinner.getSelectedItem().toString();
    saveTenantAndRegion(userTypedTenantName, region);
    finishWithResult(false);
  }

  private void finishWithResult(boolean connected) {
    Intent result = new Intent();
    result.putExtra("CONNECTED_TO_SERVER", connected);
    result.putExtra("RESET_ADD_CONNECTION_DIALOG", false);
    // The result code is always RESULT_OK; callers tell success from cancellation by the
    // CONNECTED_TO_SERVER extra.
    setResult(RESULT_OK, result);
    finish();
  }

}
