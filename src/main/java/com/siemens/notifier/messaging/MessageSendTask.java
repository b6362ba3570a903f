package com.siemens.notifier.messaging;

import android.os.AsyncTask;

import com.siemens.notifier.connectivity.PayloadEntry;
import com.siemens.notifier.connectivity.PendingMessageQueue;

import org.json.JSONObject;

/**
 * Builds a PayloadEntry and enqueues it on a background thread. Nothing is sent here and there is
 * no result.
 */
public class MessageSendTask extends AsyncTask<Void, Void, Void> {

    private JSONObject payload;
    private PendingMessageQueue callback;
    private String topic;
    private long timeoutMillis;

    public MessageSendTask(String topic, JSONObject payload, PendingMessageQueue messageCallback,long timeoutMillis) {
        this.topic = topic;
        this.payload = payload;
        this.callback = messageCallback;
        this.timeoutMillis = timeoutMillis;
    }


    @Override
    protected Void doInBackground(Void... voids) {

        PayloadEntry entry = new PayloadEntry(topic, payload,timeoutMillis);

        // callback must be non-null; the queue decides when and how the entry is delivered.
        callback.enqueue(entry);

        return null;
    }
}
