/*
 * Callback that ForwardNotificationManager runs once a published notification has been delivered.
 */
package com.siemens.notifier.connection.timeout;

public interface PublishListener {
    void onDeliveryComplete();
}
