/*
 * Routes notifications to the alert, warning or information queue singleton by severity. It
 * provides static helpers that delegate duplicate checks and updates to that queue.
 * processNextPending evicts the last aggregated notification when the shared NotificationCounter
 * reports its limit, and removes it together with its pending and unviewed counts. Two static ids
 * are kept as shared state across callers.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;

import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.List;

public class NotificationRouter {

    /**
     * Process-wide values; only currentId has a getter here, while pendingId is only written.
     */
    private static String currentId, pendingId;

    /**
     * ALERT, WARNING and INFORMATION map to the alert, warning and information queues. Other
     * values give null, and a null severity throws in the switch.
     */
    public static NotificationQueue handlerFor(Severity severity, Context context) {
        switch (severity) {
            case ALERT: {
                return AlertNotificationQueue.getInstance(context);
            }
            case WARNING: {
                return WarningNotificationQueue.getInstance(context);
            }
            case INFORMATION: {
                return InformationNotificationQueue.getInstance(context);
            }
            default: {
                return null;
            }
        }
    }

    public static String getCurrentId() {
        return currentId;
    }

    public static void setCurrentId(String id) {
        currentId = id;
    }

    /**
     * Removes the given notification from the queue of its severity and,
     * depending on its status, decrements the pending and unviewed counters.
     */
    private static void removeAndUpdateCounts(Notification notification) {
        // Passes a null context to handlerFor, unlike the public helpers, which forward their
        // caller's context.
        NotificationQueue queue = handlerFor(notification.severity, null);
        if (queue != null) {
            queue.removeNotification(notification, 0);
            // Example: a NEW notification lowers both the pending and unviewed counts, and a
            // DEFERED one lowers only the pending count. RESOLVED, ACCEPTED, VIEWED or DELETED
            // ones are only removed from the queue.
            if (notification.getStatus() != NotificationStatus.RESOLVED && notification.getStatus() != NotificationStatus.ACCEPTED &&
                    notification.getStatus() != NotificationStatus.VIEWED && notification.getStatus() != NotificationStatus.DELETED) {
                queue.decrementPendingCount();

                if (notification.getStatus() != NotificationStatus.DEFERED) {
                    queue.decrementUnviewedCount();
                }
            }
        }
    }

    /**
     * Does nothing below the limit. At the limit, the aggregated list must be non-empty, or
     * get(size - 1) throws.
     */
    public static void processNextPending(NotificationCounter counter) {
        if (counter.isLimitReached()) {
            NotificationAggregator loader = new NotificationAggregator();
            List<Notification> data = loader.loadNotifications(null, false);
            Notification last = data.get(data.size() - 1);
            data.remove(data.size() - 1);  // Remove the last notification
            removeAndUpdateCounts(last);
        }
    }

    public static void setPendingId(String id) {
        pendingId = id;
    }

    /**
     * Returns false when the severity has no queue, without checking anything.
     */
    public static boolean checkAndRemoveDuplicate(Notification n, Context context) {
        NotificationQueue queue = handlerFor(n.severity, context);
        if (queue != null) {
            return queue.checkAndRemoveDuplicate(n);
        }return false;
    }

    /**
     * Same fallback: a severity with no queue yields false and nothing is updated.
     */
    public static boolean resolve(Notification n, Context context) {
        NotificationQueue queue = handlerFor(n.severity, context);
        if (queue != null) {
            return queue.updateNotification(n);
        }return false;
    }
}
