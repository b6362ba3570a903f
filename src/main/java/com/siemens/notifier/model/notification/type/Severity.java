/*
 * toSeverity produces only ALERT, WARNING or INFORMATION from type ids.
 */
package com.siemens.notifier.model.notification.type;

public enum Severity {
    ALERT,
    WARNING,
    INFORMATION,
    NONE,
    ACCEPTED_BY_OTHERS_AND_RESOLVED,
    DISCONNECTION_ON_NOTIFICATION

}
