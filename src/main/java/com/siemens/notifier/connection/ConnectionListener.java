/*
 * Callbacks for connection changes, logout and errors; ConnectionManager keeps one of these as its
 * UI listener.
 */
package com.siemens.notifier.connection;

public interface ConnectionListener {
     void onConnected();
     void onReconnecting();
     void onDisconnected();
     void onLogout();
     void onError(String error);
}
