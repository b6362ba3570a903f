/*
 * Shared first-in, first-out store of PayloadEntry objects. Producers call enqueue, and the
 * consumer drains the queue returned by getQueue. That is the live queue itself, so any entry
 * polled from it is gone for every caller.
 */
package com.siemens.notifier.connectivity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parks the messages that arrive while the UI is not forced, in arrival order, until the next
 * connection ack drains them.
 */
public class PendingMessageQueue {
    private static PendingMessageQueue instance;
    /**
     * ConcurrentLinkedQueue lets adding and draining happen on different threads without locks,
     * and it rejects a null entry with NullPointerException.
     */
    private final Queue<PayloadEntry> queue = new ConcurrentLinkedQueue<>();

    private PendingMessageQueue() {
    }

    /**
     * Synchronized, so concurrent first calls still produce one shared queue.
     */
    public static synchronized PendingMessageQueue getInstance() {
        if (instance == null) {
            instance = new PendingMessageQueue();
        }
        return instance;
    }

    public void enqueue(PayloadEntry entry) {
        queue.add(entry);
    }

    public Queue<PayloadEntry> getQueue() {
        return queue;
    }
}
