/*
 * Wraps the private preferences file with typed getters and setters for a few fixed flags, generic
 * key-based values and a severity filter stored by name. Each write opens a new editor, keeps it
 * in the shared editor field and commits it at once, except setString, which queues its write with
 * apply. Readers fall back to per-key defaults when a key is unset, so an absent value reaches
 * callers only as that default.
 */
package com.siemens.notifier.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.siemens.notifier.R;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.type.Severity;

/**
 * All methods read and write the one private NOTIFIER_PREFERENCES file.
 */
public class NotifierPreferences {

    /**
     * Reassigned by every write method, so it only ever holds the most recent edit.
     */
    SharedPreferences.Editor editor;
    Context context;
    String showDownArrowKey = "SHOW_DOWN_ARROW";
    String backgroundRetryFailedKey = "BACKGROUND_RETRY_FAILED";
    String locationFlagKey = "LOCATION_FLAG";
    String keepConnectionFlagKey = "KEEP_CONNECTION_FLAG";

    public NotifierPreferences(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("NOTIFIER_PREFERENCES", Context.MODE_PRIVATE);
    }

    public void setInt(String key, int value) {
        editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String getString(String key) {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            // An unset key yields the empty string, not null.
            return pref.getString(key, "");
        } else {
            return null;
        }
    }

    public void remove(String key) {
        editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }

    public void setBoolean(String key, Boolean value) {
        editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The argument order is value first, then key. apply returns before the write reaches disk,
     * unlike the commit calls elsewhere.
     */
    public void setString(String value, String key) {
        editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setShowDownArrow(boolean showDownArrow)
    {
        editor = getPreferences().edit();
        editor.putBoolean(showDownArrowKey, showDownArrow);
        editor.commit();
    }

    public boolean isShowDownArrow()
    {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            // Unset means shown: the arrow defaults to true.
            return pref.getBoolean(showDownArrowKey, true);
        }
        return false;
    }

    public Boolean getBoolean(String key) {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            return pref.getBoolean(key, false);
        }
        return false;
    }

    public void setLocationFlag(Boolean isLocationEnabled) {
        editor = getPreferences().edit();
        editor.putBoolean(locationFlagKey, isLocationEnabled);
        editor.commit();
    }

    public void setKeepConnectionFlag(Boolean keepConnectionEnable) {
        editor = getPreferences().edit();
        editor.putBoolean(keepConnectionFlagKey, keepConnectionEnable);
        editor.commit();
    }

    public void setBackgroundRetryFailed(boolean backgroundRetryFailed)
    {
        editor = getPreferences().edit();
        editor.putBoolean(backgroundRetryFailedKey, backgroundRetryFailed);
        editor.commit();
    }

    public boolean isBackgroundRetryFailed()
    {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            // An unset flag counts as no failed retry.
            return pref.getBoolean(backgroundRetryFailedKey, false);
        }
        return true;
    }

    /**
     * The fallback depends on the running app: it is 1 when AppInfoHelper's class name equals the
     * reconnect_application_name string resource, else 0. A stored value under key always wins.
     * For example, with nothing stored and a matching name the result is 1.
     */
    public int getReconnectionTimeout(String key) {
        AppInfoHelper  appInfoHelper = AppInfoHelper.getInstance(context);
        String applicationName = appInfoHelper.getAppClassName();
        Logger.log("Connectivity_Log","applicationName : "+applicationName);

        int reconnectionTimeout = 0;
        if(applicationName.equals(context.getResources().getString(R.string.reconnect_application_name))){
            reconnectionTimeout = 1;
        }
        Logger.log("Connectivity_Log","reconnectionTimeout : "+reconnectionTimeout);

        SharedPreferences pref = getPreferences();
        if (pref != null) {
            return pref.getInt(key, reconnectionTimeout);
        }
        return reconnectionTimeout;
    }

    public Boolean isLocationFlag() {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            // Location defaults to enabled when unset, while keep-connection defaults to disabled.
            return pref.getBoolean(locationFlagKey, true);
        }
        return false;
    }

    public Boolean isKeepConnectionFlag() {
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            return pref.getBoolean(keepConnectionFlagKey, false);
        }
        return false;
    }

    /**
     * -1 when the key is unset (the phone reads it as "no choice made yet").
     */
    public int getInt(String key) {
        return getPreferences().getInt(key, -1);
    }

    public void clear() {
        editor = getPreferences().edit();
        // Erases every key in the file, including generic ones set by callers, not only the flags
        // named here.
        editor.clear();
        editor.commit();
    }

    /**
     * The severity filter of a notification list, stored by name; null when none is set.
     */
    public Severity getNotificationFilter(String key) {
        String filter = getPreferences().getString(key, "");
        // Severity.valueOf throws IllegalArgumentException if the stored text is not the name of a
        // Severity constant.
        return filter.isEmpty() ? null : Severity.valueOf(filter);
    }

    public void putNotificationFilter(String key, Severity filter) {
        editor = getPreferences().edit();
        // Removing the key rather than storing an empty string lets getNotificationFilter read
        // null back for a null filter.
        if (filter == null) {
            editor.remove(key);
        } else {
            editor.putString(key, filter.name());
        }
        editor.commit();
    }

}
