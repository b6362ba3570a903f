package com.siemens.notifier.connection;

/**
 * Connection listener that also receives string messages.
 */

public interface MessageListener extends ConnectionListener {
    
    /**
     * Called with each received message as a string.
     */
    public void onMessage(String message);
}
