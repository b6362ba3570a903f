/*
 * Builds the notifier API endpoint from tenant settings read through PreferenceReader, and writes
 * settings through PreferenceStore. Every getter reads the preferences again, so a saved change
 * takes effect on the next call without recreating this object.
 */
package com.siemens.notifier.networking.mindsphere.config;

import android.content.Context;

import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.mindsphere.prefs.PreferenceReader;

/**
 * The MindSphere tenant configuration saved by the tenant screen (TENANT_NAME, REGION_NAME,
 * REGION_CODE_NAME, DOMAIN_NAME, EXTENSION_NAME, OPERATOR_TENANT_KEY, CLIENT_ID_KEY).
 */
public class MindsphereConfig {

    private final Context context;

    public MindsphereConfig(Context context) {
        this.context = context;
    }

    public String getString(String key, String defaultValue) {
        return new PreferenceReader(context).read(key, defaultValue);
    }

    /**
     * Note the argument order: the value comes first and the key second, matching
     * PreferenceStore.saveString.
     */
    public void save(String value, String key) {
        new PreferenceStore(context).saveString(value, key);
    }

    /**
     * ".eu1.mindsphere.io" for the saved region, domain and extension.
     */
    public String getUrlSuffix() {
        // Composed from three settings, each with its own default, so with nothing saved the
        // result is .eu1.mindsphere.io.
        return "." + getRegion() + "." + getString("DOMAIN_NAME", "mindsphere") + "."
                + getString("EXTENSION_NAME", "io");
    }

    /**
     * "eu1" or "eu2".
     */
    public String getRegion() {
        return getString("REGION_CODE_NAME", "eu1");
    }

    /**
     * Base URL of the notifier REST calls: the tenant's notifier mobile access application, or
     * the URL saved under MINDSPHERE_API_URL when one is set.
     */
    public String getApiBaseUrl() {
        String defaultUrl = "https://" + getString("TENANT_NAME", "") + "-notifiermobileaccess-"
                + getString("OPERATOR_TENANT_KEY", "wccop") + getUrlSuffix() + "/";
        // A saved MINDSPHERE_API_URL replaces the whole built URL; Retrofit only accepts a base
        // URL that ends in a slash.
        return getString("MINDSPHERE_API_URL", defaultUrl);
    }
}
