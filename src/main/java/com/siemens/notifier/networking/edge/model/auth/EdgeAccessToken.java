/*
 * Gson-mapped token payload: the access_token string and the expires_in number are filled when
 * JSON is read, and can only be read back through the getters.
 */
package com.siemens.notifier.networking.edge.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EdgeAccessToken {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
