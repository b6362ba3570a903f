/*
 * Runs an OAuth authorization-code login inside a WebView: it builds an authorize URL carrying a
 * random state value, loads it, and watches navigation for the redirect URL. On a login page,
 * identified by the state, client and protocol URL parameters, it either offers biometric unlock
 * of stored credentials, which then autofills and submits the form, or injects a script that
 * passes typed credentials to loginSession through the "android" JavaScript bridge. A redirect
 * with a matching state saves any captured credentials, sets the connection state to CONNECTING
 * and finishes with RESULT_OK. While the session is expired, back and toolbar navigation open a
 * logout dialog instead of leaving.
 */
package com.siemens.notifier.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.model.notification.type.Severity;
import com.siemens.notifier.networking.mindsphere.config.MindsphereConfig;
import com.siemens.notifier.networking.mindsphere.prefs.MindsphereLoginCommission;
import com.siemens.notifier.util.AccountCleaner;
import com.siemens.notifier.session.LoginSession;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.MindSphereLoginStorage;
import com.siemens.notifier.ui.helpers.AlertDialogHelper;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

public class MindsphereLoginWebViewActivity extends BaseConnectionActivity {

    private static final String LOG_TAG = MindsphereLoginWebViewActivity.class.getSimpleName();
    WebView webView;
    String authorizeUrl;
    MindsphereLoginCommission mindsphereLoginCommission;
    /**
     * This is a SecureRandom int, so it may be negative. It is embedded as the state parameter and
     * must come back on the redirect for isValidState to accept it.
     */
    int oauthState;
    /**
     * This is built in buildAuthorizeUrl, and shouldOverrideUrlLoading matches it as a substring
     * of each navigated URL.
     */
    String redirectUrl;
    ProgressBar progressBar;
    String tenantName;
    /**
     * This holds the last fully loaded URL. It stays null until onPageFinished sees progress 100.
     */
    private String currentUrl;
    private AlertDialogHelper sessionDialog;
    private Executor biometricExecutor;
    private BiometricPrompt biometricPrompt;
    /**
     * This object is registered as the page's "android" object, so the injected scripts' sendData
     * calls reach it; persistLoginData reads its credentials.
     */
    private LoginSession loginSession;

    /**
     * The up arrow is hidden until onPageFinished first re-enables it. A navigation click finishes
     * the screen only when the progress bar is missing or gone, so clicks during the first load
     * are ignored. An expired session shows the logout dialog instead.
     */
    private void configureToolbar() {
        initToolbar(" ", R.drawable.ic_back_white_24px, Severity.NONE);
        showToolbar();
        Toolbar t = getToolbar();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        t.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("SESSION_EXPIRY", "MindSphere login configToolbar Connection state: " + mindSphereConnectionManager.getConnectionState());
                if (mindSphereConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) {
                    displaySessionExpiryDialog();
                } else if (progressBar == null || progressBar.getVisibility() == View.GONE) {
                    finish();
                }
            }
        });
    }

    /**
     * Cancel is offered only while the login page is showing, which means the URL has all three
     * parameters. Before any page loads, or on other pages, the dialog offers only logout.
     */
    private void displaySessionExpiryDialog() {
        if (currentUrl != null && mindsphereLoginCommission.containsParameter(currentUrl, "state")
                && mindsphereLoginCommission.containsParameter(currentUrl, "client")
                && mindsphereLoginCommission.containsParameter(currentUrl, "protocol")) {
            showSessionDialog(getString(R.string.token_expiry),
                    R.string.mindsphere_logout_on_session_expiry,
                    true);
            Logger.log(LOG_TAG, "displaySessionExpiryDialogBasedOnCurrentURL onClick inside" + currentUrl);
        } else {
            showSessionDialog(getString(R.string.token_expiry),
                    R.string.mindsphere_logout_on_session_expiry_error,
                    false);
        }
    }

    private void buildAuthorizeUrl() {
        oauthState = new SecureRandom().nextInt();
        MindsphereConfig mindsphereConfig = new MindsphereConfig(getApplicationContext());
        String suffixURL = mindsphereConfig.getUrlSuffix();
        String loginPath = "/login";
        tenantName = mindsphereConfig.getString("TENANT_NAME", "");
        String operatorTenantKey = mindsphereConfig.getString("OPERATOR_TENANT_KEY", "wccop");
        String clientId = mindsphereConfig.getString("CLIENT_ID_KEY", "");
        redirectUrl = "https://" + tenantName + "-notifiermobileaccess-" + operatorTenantKey
                + suffixURL + loginPath;
        Logger.log("Connectivity_Log", "mRedirectURL : " + redirectUrl);
        String piam = ".piam";
        authorizeUrl = "https://" + operatorTenantKey + piam + suffixURL
                + "/oauth/authorize?login_hint=" + tenantName
                + "&response_type=code&client_id="
                + clientId
                + "&redirect_uri=" + redirectUrl
                + "&state=" + oauthState;
    }

    /**
     * The state and URLs are built before loading. loginSession must already exist, because it is
     * registered here as the JavaScript interface. JavaScript and DOM storage are on for the login
     * page and for the scripts injected later.
     */
    private void setupWebView() {
        buildAuthorizeUrl();
        webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.addJavascriptInterface(loginSession, "android");
        webView.setWebViewClient(new LoginWebViewClient());
        webView.loadUrl(authorizeUrl);
    }

    /**
     * Session and persistent cookies are both removed and then flushed, so each login starts
     * without an earlier session.
     */
    private void clearCookies() {
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * The null check makes this run at most once per WebView. The connection state is copied into
     * the previous state before it is overwritten with CONNECTING.
     */
    private void finishWebView() {
        Logger.log("SESSION_EXPIRY", "finishWebviewActivity");
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
            webView = null;
            setResult(Activity.RESULT_OK);
            Logger.log("SESSION_EXPIRY", "finishWebviewActivity previous state " + mindSphereConnectionManager.getConnectionState());
            mindSphereConnectionManager.setPreviousConnectionState(mindSphereConnectionManager.getConnectionState());
            mindSphereConnectionManager.setConnectionState(ConnectionState.CONNECTING);
            finish();
        }
    }

    /**
     * The prompt authenticates with the storage cipher wrapped in a CryptoObject. If the storage
     * cannot be created, no prompt and no manual script appear, and the page is left as loaded.
     */
    private void launchBiometricLogin(WebView view) {
        MindSphereLoginStorage mindSphereLoginStorage = (MindSphereLoginStorage) DataStorageFactory.createDataStorage("MINDSPHERE_LOGIN_DATA_STORAGE", getApplicationContext());
        if (mindSphereLoginStorage == null) {
            return;
        }
        configureBiometricPrompt(view);
        // Confirmation is not required. The negative "enter credentials" button ends in
        // onAuthenticationError, which falls back to manual entry.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getApplicationContext().getResources().getString(R.string.login_using_biometrics))
                .setNegativeButtonText(getApplicationContext().getResources().getString(R.string.enter_credentials)).setConfirmationRequired(false)
                .build();
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(mindSphereLoginStorage.getCipher()));
    }

    /**
     * Callbacks run on the main executor because they touch the WebView.
     */
    private void configureBiometricPrompt(final WebView webView) {
        biometricExecutor = androidx.core.content.ContextCompat.getMainExecutor(MindsphereLoginWebViewActivity.this);
        biometricPrompt = new BiometricPrompt(MindsphereLoginWebViewActivity.this,
                biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.log("BIOMETRIC_MINDSPHERE", "onAuthenticationSucceeded onAuthenticationFailed ");
                // A rejected attempt does not close the prompt, so the manual script is injected
                // on each failure and can run more than once.
                injectManualLoginScript(webView);
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.log("BIOMETRIC_MINDSPHERE", "onAuthenticationSucceeded onAuthenticationError " + errorCode);
                injectManualLoginScript(webView);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                Logger.log("BIOMETRIC_MINDSPHERE", "onAuthenticationSucceeded result " + result.toString());
                MindSphereLoginStorage mindSphereLoginStorage = (MindSphereLoginStorage) DataStorageFactory.createDataStorage("MINDSPHERE_LOGIN_DATA_STORAGE", getApplicationContext());
                // A success with no stored credentials returns without injecting the manual
                // script, so nothing is hooked on the page.
                if (mindSphereLoginStorage == null || mindSphereLoginStorage.getCredentials() == null) {
                    return;
                }
                String userName = mindSphereLoginStorage.getCredentials().getUserName();
                String password = mindSphereLoginStorage.getCredentials().getPassword();
                Logger.log("BIOMETRIC_MINDSPHERE", "onAuthenticationSucceeded userName " + userName);
                fillCredentials(webView, userName, password);
            }
        });
    }

    /**
     * Loading a javascript: URL runs the code in the current page. The code replaces the submit
     * button's onclick with a handler that passes the typed user name and password to sendData on
     * the bridge. It relies on elements with the ids submit, username and password.
     */
    public void injectManualLoginScript(WebView view) {
        Logger.log("BIOMETRIC_MINDSPHERE", "launching manual login ");
        String js =
                "document.getElementById('submit').onclick = function fun() {"
                        + "var uname = document.getElementById('username').value;"
                        + "var password = document.getElementById('password').value;"
                        + " android.sendData(uname, password);"
                        + " };";
        String injectFunc = "javascript:" + js;
        view.loadUrl(injectFunc);
    }

    /**
     * Only pages whose URL has all three parameters are treated as the login form. Stored
     * credentials lead to the biometric path; otherwise the manual hook is injected.
     */
    public void handleLoadedUrl(WebView view, String url) {
        if (mindsphereLoginCommission.containsParameter(url, "state")
                && mindsphereLoginCommission.containsParameter(url, "client")
                && mindsphereLoginCommission.containsParameter(url, "protocol")) {
            MindSphereLoginStorage mindSphereLoginStorage = (MindSphereLoginStorage) DataStorageFactory.createDataStorage("MINDSPHERE_LOGIN_DATA_STORAGE", getApplicationContext());
            if (mindSphereLoginStorage != null && mindSphereLoginStorage.getCredentials() != null) {
                Logger.log("BIOMETRIC_MINDSPHERE", "launching biometric login ");
                launchBiometricLogin(view);
            } else {
                injectManualLoginScript(view);
            }
        }
    }

    /**
     * The script fills both fields and clicks submit. Its own onclick handler passes only the user
     * name to sendData. Both values are escaped because they sit inside single-quoted literals.
     */
    public void fillCredentials(WebView view, String userName, String password) {
        String autofillScript = "javascript:"
                + "var formxxx = document.getElementById('submit');var data = '';"
                + "document.getElementById('submit').onclick = function fun() {data = document.getElementById('username').value; android.sendData(data); };"
                + "document.getElementById('username').value = '" + escapeForJavaScript(userName) + "';"
                + "document.getElementById('password').value = '" + escapeForJavaScript(password) + "';"
                + "document.getElementById('submit').click()";
        view.loadUrl(autofillScript);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJavaScript(String value) {
        if (value == null) {
            return null;
        }
        // The backslash is replaced first, so the backslashes added by the later replacements are
        // not doubled. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A single helper is reused, and reset clears the previous buttons. Logout clears the account
     * and finishes with result code 2, the same code showErrorDialog uses after an expired
     * session.
     */
    public void showSessionDialog(String title, int message, boolean cancelEnable) {
        if (sessionDialog == null) {
            sessionDialog = new AlertDialogHelper(this);
        }
        sessionDialog.reset();
        sessionDialog.setTitle(title);
        sessionDialog.setMessage(message);
        if (cancelEnable) {
            sessionDialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sessionDialog.dismiss();
                }
            });
        }
        sessionDialog.setNegativeButton(R.string.logout_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AccountCleaner().clearMindsphereAccount(getApplicationContext());
                sessionDialog.dismiss();
                setResult(2);
                finish();
            }
        });
        sessionDialog.show();
    }

    /**
     * This uses the inherited errorMessage and errorDialog fields, and a null message is ignored.
     * OK always finishes the screen. Only in SESSION_EXPIRED state does it clear the account and
     * set result code 2; otherwise no result is set.
     */
    public void showErrorDialog(String message) {
        if (message == null) {
            return;
        }
        errorMessage = message;
        if (errorDialog == null) {
            errorDialog = new AlertDialogHelper(this);
        }
        errorDialog.reset();
        errorDialog.setIconVisibility(View.GONE);
        errorDialog.setTitle(message);
        errorDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                if (mindSphereConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) { // we have been on this screen because of session expiry
                    new AccountCleaner().clearMindsphereAccount(getApplicationContext());
                    setResult(2);
                }
                finish();
            }
        });
        errorDialog.show();
    }

    /**
     * Back does nothing while the progress bar is visible.
     */
    @Override
    public void onBackPressed() {
        Logger.log("SESSION_EXPIRY", "MindSphere login onBackPressed Connection state: " + mindSphereConnectionManager.getConnectionState());
        if (progressBar == null || progressBar.getVisibility() == View.GONE) {
            if (mindSphereConnectionManager.getConnectionState() == ConnectionState.SESSION_EXPIRED) {
                displaySessionExpiryDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * progressBar and loginSession must be set before setupWebView, because the client and the
     * JavaScript bridge use them. Cookies are cleared before the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mindsphere_login_web_view);
        if (isShownAsDialog()) {
            setFinishOnTouchOutside(false);
        }
        MindsphereConfig mindsphereConfig = new MindsphereConfig(getApplicationContext());
        tenantName = mindsphereConfig.getString("TENANT_NAME", "");
        mindsphereLoginCommission = new MindsphereLoginCommission(getApplicationContext());
        progressBar = findViewById(R.id.web_view_progress_bar);
        clearCookies();
        loginSession = new LoginSession();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("SESSION_EXPIRY", "MindSphereLoginWebViewActivity  onDestroy");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("WEBVIEW", "onresume");
        configureToolbar();
    }

    /**
     * Credentials are saved only if the bridge captured some. This runs just before finishWebView
     * on a valid redirect.
     */
    public void persistLoginData() {
        if (loginSession.hasCredentials()) {
            MindSphereLoginStorage mindSphereLoginStorage = (MindSphereLoginStorage) DataStorageFactory.createDataStorage("MINDSPHERE_LOGIN_DATA_STORAGE", getApplicationContext());
            if (mindSphereLoginStorage != null) {
                mindSphereLoginStorage.saveCredentials(loginSession.getCredentials());
            }
        }
    }

    /**
     * Only the base-class update applies, and only when twoPaneMode is false; this screen has no
     * status views of its own.
     */
    @Override
    public void setDisconnectedUiState() {
        if (!(getResources().getBoolean(R.bool.twoPaneMode))) {
            super.setDisconnectedUiState();
        }
    }

    /**
     * This client drives the whole flow: finished loads choose between biometric and manual login,
     * redirects complete it, and load errors end it.
     */
    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Work is done only at progress 100: the page is shown, the progress bar hidden, the
            // up arrow enabled and the URL recorded before the login page is handled.
            if (webView.getProgress() == 100) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                currentUrl = url;
                handleLoadedUrl(view, url);
                Logger.log(LOG_TAG, "onPageFinished " + url);
            }

        }

        // Intercept/interrupt webview in these methods Loading Url and Error
        // handling
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView is destroyed and the error dialog is shown; its OK button finishes the
            // screen.
            webView.destroy();
            showErrorDialog(getString(R.string.no_internet_available));
            Logger.log("WEBVIEW", "error:: " + errorCode + "Failing url ::" + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only a URL containing the redirect with the matching state completes the login.
            // Every other URL, including a redirect with a wrong state, is loaded in this same
            // WebView, and returning true keeps navigation from leaving it.
            if (url.contains(redirectUrl)
                    && mindsphereLoginCommission.isValidState(url, String.valueOf(oauthState))) {
                persistLoginData();
                finishWebView();
                return true;
            }
            view.loadUrl(url);
            return true;
        }
    }
}
