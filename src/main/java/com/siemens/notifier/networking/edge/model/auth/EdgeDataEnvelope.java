/*
 * Wraps a token payload under a JSON "data" key, so a response shaped like {"data":
 * {"access_token": ..., "expires_in": ...}} becomes one object.
 */
package com.siemens.notifier.networking.edge.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EdgeDataEnvelope {
    @Expose
    @SerializedName("data")
    private EdgeAccessToken data;

    public EdgeAccessToken getData() {
        return data;
    }
}
