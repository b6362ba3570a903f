/*
 * Holds one credential string fixed at construction; null is kept and returned unchanged.
 */
package com.siemens.notifier.storage;

public class LoginCredential {
    private String loginCredential;

    public LoginCredential(String loginCredential) {
        this.loginCredential = loginCredential;
    }

    public String getLoginCredential() {
        return loginCredential;
    }
}
