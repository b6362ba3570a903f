/*
 * Defines the contract for handshake completion; an implementation receives no data and returns
 * nothing, so any result has to be read elsewhere.
 */
package com.siemens.notifier.connection;

/**
 * Single-method callback invoked by HandshakeCallbackHolder.fire once a handshake step (the
 * server version or the server certificate) has completed; it can be written as a lambda.
 */
@FunctionalInterface
public interface HandshakeCallback {
    void onHandshakeCompleted();
}
