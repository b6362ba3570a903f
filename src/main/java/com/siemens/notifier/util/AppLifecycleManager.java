/*
 * Lazily created singleton with a single listener slot; setting a listener replaces the previous
 * one, and getListener returns null until one is set.
 */
package com.siemens.notifier.util;

/**
 * Holds the one listener that NotifierApplication tells when the app as a whole comes to the
 * foreground or goes to the background.
 */
public class AppLifecycleManager {

    /**
     * Told on the app's foreground and background transitions.
     */
    public interface AppStateListener {
        void onAppForeground();

        void onAppBackground();
    }

    private static AppLifecycleManager instance;
    private AppStateListener listener;

    /**
     * synchronized ensures the instance is created once across threads; the listener field has no
     * such guard.
     */
    public static synchronized AppLifecycleManager getInstance() {
        if (instance == null) {
            instance = new AppLifecycleManager();
        }
        return instance;
    }

    public AppStateListener getListener() {
        return listener;
    }

    public void setListener(AppStateListener listener) {
        this.listener = listener;
    }
}
