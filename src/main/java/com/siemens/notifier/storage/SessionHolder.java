package com.siemens.notifier.storage;

/**
 * Holds the user role that the notifier server gives this watch in the handshake. Lazily created
 * single instance. getInstance is synchronized, so concurrent first calls share one object.
 */
public class SessionHolder {
    private static SessionHolder instance;
    private String userRole;

    private SessionHolder() {
    }

    public static synchronized SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserRole() {
        return userRole;
    }
}
