/*
 * Reads and writes the active connection type through NotifierPreferences, making a new
 * preferences object on every call so nothing is cached here.
 */
package com.siemens.notifier.ui.helpers;

import android.content.Context;

import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.util.NotifierPreferences;

/**
 * Keeps the type of the active connection under ACTIVE_CONNECTION_TYPE, stored by its name as the
 * watch screens store it.
 */
public class ConnectionTypeStore {

    private static final String ACTIVE_CONNECTION_TYPE = "ACTIVE_CONNECTION_TYPE";
    private final Context context;

    public ConnectionTypeStore(Context context) {
        this.context = context;
    }

    /**
     * NONE when no connection has been stored yet.
     */
    public ConnectionType getConnectionType() {
        String savedType = new NotifierPreferences(context).getString(ACTIVE_CONNECTION_TYPE);
        // A missing or empty value maps to NONE; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (savedType == null || savedType.isEmpty()) {
            return ConnectionType.NONE;
        }
        return ConnectionType.valueOf(savedType);
    }

    public void setConnectionType(ConnectionType connectionType) {
        // Storing name() lets getConnectionType rebuild the constant with valueOf.
        new NotifierPreferences(context).setString(connectionType.name(), ACTIVE_CONNECTION_TYPE);
    }
}
