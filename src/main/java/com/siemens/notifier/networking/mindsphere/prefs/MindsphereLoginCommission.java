/*
 * Helpers around the stored login state. It parses the OAuth redirect with Uri and saves the
 * authorization code for the token exchange. It also reads back the user name, FCM token and
 * refresh expiry that MindsphereRequest stores. Every call reads the current values again through
 * PreferenceStore, PreferenceReader or the token storage from DataStorageFactory, so nothing is
 * cached here.
 */
package com.siemens.notifier.networking.mindsphere.prefs;

import android.content.Context;
import android.net.Uri;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.mindsphere.model.MindSphereTokens;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.MindSphereTokenStorage;

/**
 * The MindSphere login as the app keeps it: the OAuth redirect, the user name, the refresh token
 * expiry and the device (FCM) token.
 */
public class MindsphereLoginCommission {

    private static final String TAG = "MindsphereLoginCommission";
    private final Context context;

    public MindsphereLoginCommission(Context context) {
        this.context = context;
    }

    public boolean containsParameter(String url, String name) {
        // A null url gives false; a parameter given with an empty value still counts, since
        // Uri.getQueryParameter then returns an empty string rather than null.
        return url != null && Uri.parse(url).getQueryParameter(name) != null;
    }

    /**
     * True when the redirect carries the state the login was started with; its authorization code
     * is then kept for the token request.
     */
    public boolean isValidState(String url, String state) {
        Uri uri = Uri.parse(url);
        // A null state never matches; otherwise the comparison is exact and case-sensitive against
        // the redirect's state parameter.
        boolean valid = state != null && state.equals(uri.getQueryParameter("state"));
        Logger.log(TAG, "isValidState " + valid);
        if (valid) {
            String code = uri.getQueryParameter("code");
            // A valid redirect without a code still overwrites the saved code with an empty
            // string, so a code from an earlier login is never reused.
            new PreferenceStore(context).saveString(code == null ? "" : code, "MINDSPHERE_AUTH_CODE");
        }
        return valid;
    }

    public String getUserName() {
        return new PreferenceReader(context).read("MINDSPHERE_USER_NAME", "");
    }

    /**
     * The FCM registration token the device is registered with, or "" before the first one.
     */
    public String getDeviceToken() {
        // The cast expects the factory to return a MindSphereTokenStorage for this key; a null
        // storage falls through to the empty-string result.
        MindSphereTokenStorage storage = (MindSphereTokenStorage) DataStorageFactory.createDataStorage("MINDSPHERE_DATA_STORAGE", context);
        MindSphereTokens tokens = storage != null ? storage.getTokens() : null;
        if (tokens == null || tokens.getFcmDeviceToken() == null) {
            return "";
        }
        return tokens.getFcmDeviceToken();
    }

    public boolean isRefreshTokenValid() {
        Long expiry = new PreferenceStore(context).readLong("REFRESH_TOKEN_EXPIRY");
        // A missing expiry counts as invalid. requestTokens saves the expiry in milliseconds:
        // saved at 1,000,000 with 3600 s of validity, it stays valid until the clock passes
        // 4,600,000.
        return expiry != null && expiry > System.currentTimeMillis();
    }
}
