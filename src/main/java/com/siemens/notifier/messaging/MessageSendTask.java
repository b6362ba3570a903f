/*
 * Background task that wraps a topic, a JSON payload and a timestamp into a PayloadEntry and hands
 * it to a PendingMessageQueue. It returns no result and does no work on the UI thread afterwards.
 */
package com.siemens.notifier.messaging;

import android.os.AsyncTask;

import com.siemens.notifier.connectivity.PayloadEntry;
import com.siemens.notifier.connectivity.PendingMessageQueue;

import org.json.JSONObject;

public class MessageSendTask extends AsyncTask<Void, Void, Void> {

    private JSONObject payload;
    private PendingMessageQueue messageQueue;
    private String topic;
    private long timestamp;

    public MessageSendTask(String topic, JSONObject payload, PendingMessageQueue messageQueue,long timestamp) {
        this.topic = topic;
        this.payload = payload;
        this.messageQueue = messageQueue;
        this.timestamp = timestamp;
    }


    @Override
    protected Void doInBackground(Void... voids) {

        // The entry is built on the worker thread from the values captured by the constructor.
        PayloadEntry entry = new PayloadEntry(topic, payload,timestamp);

        // messageQueue must be non-null; the queue decides when and how the entry is delivered.
        messageQueue.enqueue(entry);

        return null;
    }
}
