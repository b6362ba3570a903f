package com.siemens.notifier.storage;

/**
 * Lazily created single instance. getInstance is synchronized, so concurrent first calls share one
 * object.
 */
public class SessionHolder {
    private static SessionHolder instance;
    private String value;

    private SessionHolder() {
    }

    public static synchronized SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
