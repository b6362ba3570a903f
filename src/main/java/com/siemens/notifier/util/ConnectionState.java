/*
 * Five plain connection-state constants, carrying no fields or methods.
 */
package com.siemens.notifier.util;

public enum ConnectionState {
    NONE,
    DOZE_TO_ACTIVE,
    DISCONNECT_FROM_SERVER_OR_WIFI,
    MANUAL_DISCONNECT,
    ACTIVE_TO_DOZE
}
