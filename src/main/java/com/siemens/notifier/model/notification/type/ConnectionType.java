/*
 * Connection kinds; parseNotification looks one up by its stored name.
 */
package com.siemens.notifier.model.notification.type;

public enum ConnectionType {
    NONE, LOCAL, EDGE, MINDSPHERE
}
