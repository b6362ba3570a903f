/*
 * Collects the login form's values from the page through two sendData overloads and turns them
 * into MindSphereCredentials. The one-argument form changes only the user name, so a password from
 * an earlier two-argument call is kept.
 */
package com.siemens.notifier.session;

import android.webkit.JavascriptInterface;

import com.siemens.notifier.networking.mindsphere.model.MindSphereCredentials;

/**
 * JavaScript bridge ("android") of the MindSphere login page: the page hands over the user name
 * and password typed into it when the login form is submitted.
 */
public class LoginSession {

    private String userName;
    private String password;

    @JavascriptInterface
    public void sendData(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Biometric autofill: the page hands back only the user name; the password filled in stays.
     */
    @JavascriptInterface
    public void sendData(String userName) {
        this.userName = userName;
    }

    /**
     * True only when both values are non-null and non-empty. getCredentials does not check this
     * and wraps whatever is held, nulls included.
     */
    public boolean hasCredentials() {
        return userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
    }

    public MindSphereCredentials getCredentials() {
        return new MindSphereCredentials(userName, password);
    }
}
