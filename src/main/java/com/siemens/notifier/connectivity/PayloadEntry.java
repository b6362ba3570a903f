/*
 * Holds a key, a JSON payload and a timestamp together; the fields are set only by the constructor
 * and exposed through getters, with no setters.
 */
package com.siemens.notifier.connectivity;

import org.json.JSONObject;

public class PayloadEntry {

    private String key;
    private JSONObject payload;
    private long timestamp;

    public PayloadEntry(String key, JSONObject payload, long timestamp) {
        this.key = key;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
