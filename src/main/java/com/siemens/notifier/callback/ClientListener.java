package com.siemens.notifier.callback;

import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

/**
 * Client communication interface
 */
public interface ClientListener {

    /**
     * Message event to listeners
     *
     * @param topic is the topic associated with the message
     * @param qos   is the quality of service associated with the message
     * @param value is the payload as a string i.e. JSON
     */
    void onMessage(String topic, int qos, String value);

    void onConnectRequest(String creatorId, String appVer, Severity severity, NotificationStatus action,
                          String behaviour);

    void onCode(int code);

    void onClientEventAdded(Notification event);

    void onClientEventRemoved(Notification event);

    void onClosed();
}
