/*
 * Enumerates connection states, including logout and an expired session.
 */
package com.siemens.notifier.model.notification.type;

public enum ConnectionState {
	CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING, LOGOUT, SESSION_EXPIRED
}
