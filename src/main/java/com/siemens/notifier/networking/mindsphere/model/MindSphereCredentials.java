/*
 * Immutable user name and password pair whose values are set once in the constructor and never
 * checked, so either may be null.
 */
package com.siemens.notifier.networking.mindsphere.model;

/**
 * MindSphere login credentials, kept per region by MindSphereLoginStorage.
 */
public class MindSphereCredentials {
    private String userName;
    private String password;

    public MindSphereCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
