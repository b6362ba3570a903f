/*
 * Lists connection actions, including in-progress and cancel-from-progress variants.
 */
package com.siemens.notifier.model.notification.type;

public enum ConnectionAction {
	CONNECT, CONNECTING, DISCONNECT, RECONNECT, RECONNECTING, DISCONNECT_FROM_CONNECTING, DISCONNECT_FROM_RECONNECTING, DELETE
}
