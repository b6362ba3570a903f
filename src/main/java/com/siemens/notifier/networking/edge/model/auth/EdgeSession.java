/*
 * Process-wide holder for one access token. Callers get the shared instance through getInstance,
 * then set or read the token on it.
 */
package com.siemens.notifier.networking.edge.model.auth;

import javax.inject.Singleton;

@Singleton
public class EdgeSession {

    /**
     * Stays null until setAccessToken is called, so getAccessToken returns null before the first
     * set.
     */
    private String accessToken;

    private static EdgeSession instance;

    private EdgeSession() {

    }

    public static EdgeSession getInstance() {
        if (instance == null) {
            instance = new EdgeSession();
        }
        return instance;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }
}
