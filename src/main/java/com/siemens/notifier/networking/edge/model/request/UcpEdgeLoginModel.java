/*
 * Holds login credentials set in the constructor, with no setters. getUcpUsername returns the
 * email field and getUcpPassword returns the password.
 */
package com.siemens.notifier.networking.edge.model.request;

public class UcpEdgeLoginModel {


    private String email;
    private String password;

    public UcpEdgeLoginModel(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUcpPassword() {
        return password;
    }

    public String getUcpUsername() {
        return email;
    }

}
