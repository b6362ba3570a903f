package com.siemens.notifier.connectivity;

/**
 * Logging hook used across the Notifier. It currently writes nothing.
 */
public class Logger {
    /**
     * Every call does nothing, but callers still build their message strings.
     */
    public static void log(String TAG, String message) {
        // Intentionally empty
    }
}
