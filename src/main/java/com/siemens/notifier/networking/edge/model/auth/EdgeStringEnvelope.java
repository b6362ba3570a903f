/*
 * Gson model for a response whose "data" key holds a plain string, read through getData. The value
 * stays null when the key is absent.
 */
package com.siemens.notifier.networking.edge.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EdgeStringEnvelope {
    @Expose
    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
