/*
 * Value object whose two fields are set only in the constructor and are read back through getters,
 * with no setters to change them later.
 */
package com.siemens.notifier.networking.edge.model.request;

/**
 * Request body of the Edge Box login; values are stored unchecked, null allowed.
 */
public class EdgeLoginModel {


    private String username;
    private String password;

    public EdgeLoginModel(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
