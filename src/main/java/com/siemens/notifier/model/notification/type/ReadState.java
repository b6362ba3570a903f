/*
 * Marks a notification read or unread; parsed notifications start UNREAD.
 */
package com.siemens.notifier.model.notification.type;

public enum ReadState {
    READ, UNREAD
}
