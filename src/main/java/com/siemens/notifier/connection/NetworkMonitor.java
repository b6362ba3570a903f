/*
 * Reports whether an active network is connected. It does this through one shared instance that is
 * created on first request, under a lock.
 */
package com.siemens.notifier.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network connection.
 */
public class NetworkMonitor {

    private static NetworkMonitor instance;
    private final Context context;

    private NetworkMonitor(Context context) {
        // Keeps only the application context, so the shared instance holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkMonitor getInstance(Context context) {
        // Once the instance exists, later context arguments are ignored.
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // False when the service is missing, when no network is active, or when the active network
        // is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
