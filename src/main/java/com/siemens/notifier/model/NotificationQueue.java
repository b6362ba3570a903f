/*
 * Keeps the notification list and its counters: pending, unviewed (the bell), handled and
 * accepted-by-me. addNotification appends an entry, stamps its sort index from the shared
 * NotificationCounter and bumps counters; updateNotification resolves a stored entry when a
 * RESOLVED copy arrives, and removeNotification drops one and adjusts the counters.
 * getNextNotification sorts the list with Notification.NEWEST_FIRST and picks the entry to show.
 * getWatchNotifications builds a separate list of entries taken over by the current user. Both
 * list readers return null until the shared counter has assigned an index, and clearAll resets the
 * list, the counters and the shared counter together.
 */
package com.siemens.notifier.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.storage.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NotificationQueue {

    /**
     * Only checkAndRemoveDuplicate sets this, and nothing here clears it.
     */
    Notification current;
    private int pendingCount; // counts the pending notifications
    private int unviewedCount; // controls the content of the bell
    private int handledCount;
    private int acceptedIndex;
    private int acceptedByMeCount;
    private NotificationCounter counter = NotificationCounter.getInstance();
    /**
     * Copy-on-write lets the for-each loops iterate over a snapshot while other calls add or
     * remove entries.
     */
    private List<Notification> notifications = new CopyOnWriteArrayList<>();
    private Context context;

    public NotificationQueue(Context context) {
        // With a null context the field stays null, and clearAll then skips its broadcast.
        if (context != null) {
            this.context = context;
        }
    }

    private Notification findFirstNew(List<Notification> notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            // On the sorted list this returns the first entry not in any of these five statuses,
            // for example a NEW one.
            if (NotificationStatus.ACCEPTED != n.getStatus() && NotificationStatus.VIEWED != n.getStatus()
                    && NotificationStatus.DEFERED != n.getStatus() && NotificationStatus.RESOLVED != n.getStatus()
                    && NotificationStatus.DELETED != n.getStatus()) {
                return n;
            }
        }
        return null;
    }

    private boolean resolveNotification(Notification newNotification, Notification currentNotification) {
        // Acts only on the first RESOLVED copy: the stored entry is set to RESOLVED below, so a
        // second copy returns false and nothing is decremented twice.
        if ((NotificationStatus.RESOLVED == newNotification.getStatus()) && (NotificationStatus.RESOLVED != currentNotification.getStatus())) {
            Logger.log("newNotification State Resolved ", "State " + newNotification.getStatus());
            Logger.log("newNotification State ID ", "Id " + newNotification.notificationId);
            Logger.log("newNotification State TAKEN ", "currentNotification.getmTakenOverBy() " + currentNotification.getTakenOverBy());

            // For a stored NEW entry nobody took over, both counts drop; for a stored ACCEPTED
            // entry that was taken over, neither does.
            if (currentNotification.getTakenOverBy() == null && (NotificationStatus.DEFERED != currentNotification.getStatus())) {
                Logger.log("newNotification State unviewed decremented ", "count" + getUnviewedCount());
                decrementUnviewedCount();
            }

            if (NotificationStatus.ACCEPTED != currentNotification.getStatus()) {
                Logger.log("newNotification State pending decremented ", "count" + getPendingCount());
                decrementPendingCount();
            }

            currentNotification.setStatus(NotificationStatus.RESOLVED);

            return true;
        }
        return false;
    }

    private Notification findFirstPending(List<Notification> notifications) {
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            // Unlike findFirstNew, DELETED entries qualify here, but only ones whose sortIndex is
            // 1.
            if (NotificationStatus.DEFERED != n.getStatus() && NotificationStatus.RESOLVED != n.getStatus()
                    && NotificationStatus.ACCEPTED != n.getStatus() && NotificationStatus.VIEWED != n.getStatus()
                    && 1 == n.sortIndex) {
                return n;
            }
        }
        return null;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void addNotification(Notification notification, Notification acceptedNotification, boolean isWatchList) {
        if (notifications == null || notification == null)
            return;

        // The entry is appended without a duplicate check.
        notifications.add(notification);
        if (counter != null) {
            // After a reset the counter goes 0 to 1, so the first stamped entry gets sortIndex 1
            // and the next gets 2.
            if (0 == notification.sortIndex || null == acceptedNotification) {
                counter.nextCounter();
                notification.setSortIndex(counter.getCounter());
            }
        }

        // Watch list: count the notifications accepted by me
        if (true == isWatchList) {
            // Watch-list entries never touch the pending or unviewed counts; only ones tagged
            // ACCEPTED_BY_ME are counted.
            if (notification.getTakenOverBy() != null && notification.getTakenOverBy().equals("ACCEPTED_BY_ME")) {
                incrementAcceptedByMe();
            }
        } else {
            // Count for the pending tab
            incrementPendingCount();
            // Count for the bell in the tool bar
            incrementUnviewedCount();
        }

        // Handled count has been increased.
        incrementHandledCount();
    }

    /**
     * The incoming notificationId must be non-null. Only the first entry with the same
     * notificationId decides. Returns true when the incoming entry is a duplicate. The stored entry
     * is removed, and false returned, only when it is ACCEPTED and neither earlier branch matched.
     */
    public boolean checkAndRemoveDuplicate(Notification notification) {
        int hashNumber = -1;
        boolean flagval = false;
        int i;
        for (i = 0; i < notifications.size(); i++) {
            if (notification.notificationId.equals(notifications.get(i).notificationId)) {
                Logger.log("newNotification State ", "State " + notifications.get(i).getStatus());
                // An incoming sortIndex-1 copy that is not ACCEPTED is a duplicate, and the stored
                // entry is kept in current.
                if (notification.sortIndex == 1
                        && notification.getStatus() != NotificationStatus.ACCEPTED) {
                    flagval = true;
                    current = notifications.get(i);
                    break;
                } else if (notifications.get(i).timestamp == notification.timestamp) {
                    Logger.log("ForwardNotification_Log", "hashNumber flagval is duplicate mNotifyTime == notification.mNotifyTime");
                    flagval = true;
                    break;
                } else if (notifications.get(i).getStatus() != NotificationStatus.ACCEPTED) {
                    flagval = true;
                    break;
                } else {
                    // The stored ACCEPTED entry is removed only after the loop ends, and no
                    // counter is adjusted for it.
                    hashNumber = i;
                    break;
                }
            }
        }

        if (hashNumber >= 0) {
            notifications.remove(hashNumber);
        }

        return flagval;
    }

    public boolean removeNotification(Notification notification, int flagValue) {
        boolean result = notifications.remove(notification);

        if (result && counter != null) {
            // 0 : Viewed Notification
            if (0 == flagValue) {
                counter.incrementViewedCount();
            }
        } else {
            // Also logged when the removal found nothing.
            Logger.log("ForwardNotification_Log", "Nothing to implement here");
        }
        // Only a removed NEW entry with flagValue 1 lowers pending and unviewed; other flag values
        // only remove the entry.
        if (result && null != notification && NotificationStatus.NEW == notification.getStatus() && 1 == flagValue) /* if new is removed */ {
            Logger.log("ForwardNotification_Log", "decrementPendingNotificationCount");
            Logger.log("ForwardNotification_Log", "decrementUnViewedNotificationsCount");
            decrementPendingCount();
            decrementUnviewedCount();
        }

        return result;
    }

    /**
     * Matches uuid against notificationId, which must be non-null on every stored entry.
     */
    public boolean hasNotification(String uuid) {
        if (notifications != null && notifications.size() > 0) {
            for (Notification notification : notifications) {
                if (notification.notificationId.equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasUnviewed() {
        return getUnviewedCount() != 0;
    }

    /**
     * Only the first entry with a matching notificationId is resolved.
     */
    public boolean updateNotification(Notification n) {
        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = notifications.get(i);
            if (n.notificationId.equals(notification.notificationId)) {
                return resolveNotification(n, notification);
            }
        }
        return false;
    }

    public void incrementPendingCount() {
        pendingCount += 1;
    }

    public void decrementPendingCount() {
        // Clamped, so decrementing 0 leaves it at 0 (same for the other decrement methods).
        if (pendingCount > 0) {
            pendingCount -= 1;
        }
    }

    public void advanceAcceptedIndex() {
        int index = acceptedIndex;
        // Skips a run of ACCEPTED entries: with [ACCEPTED, ACCEPTED, NEW] and index 0 it moves to
        // 2; if every entry is ACCEPTED the index stays where it was.
        while (index < notifications.size() && notifications.get(index).getStatus() == NotificationStatus.ACCEPTED) {
            index += 1;
        }
        if (index < notifications.size()) {
            acceptedIndex = index;
        }
    }

    public List<Notification> getSortedQueue() {
        // The counter is the shared singleton, so this is null only when no queue has stamped an
        // index since the last reset.
        if (counter.getCounter() > 0) {
            try {
                // Sorts the stored list in place and returns that list itself; if sorting throws,
                // the list is returned in its previous order.
                Collections.sort(notifications, Notification.NEWEST_FIRST);
            } catch (Exception e) {
                Logger.log("Connectivity_Log", "  got Exception !! ");
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return notifications;
    }

    public List<Notification> getSortedNotifications(boolean watchNotificationsOnly) {
        return watchNotificationsOnly ? getWatchNotifications() : getSortedQueue();
    }

    public List<Notification> getWatchNotifications() {

        if (counter.getCounter() > 0) {
            List<Notification> watchNotifications = new ArrayList<>();
            // Entries count if taken over by the session user or tagged ACCEPTED_BY_ME, and have
            // status ACCEPTED, RESOLVED or DELETED.
            String mCurrentUser = UserSession.getInstance().getUserName();
            try {
                for (Notification notification : notifications) {
                    if (notification.getTakenOverBy() != null
                            && (notification.getTakenOverBy().equals(mCurrentUser) || notification.getTakenOverBy().equals("ACCEPTED_BY_ME"))) {
                        if (notification.getStatus().equals(NotificationStatus.ACCEPTED)
                                || notification.getStatus().equals(NotificationStatus.RESOLVED)
                                || notification.getStatus().equals(NotificationStatus.DELETED))
                            watchNotifications.add(notification);
                        }
                }
                Collections.sort(watchNotifications, Notification.NEWEST_FIRST);
            } catch (Exception e) {
                Logger.log("Watch-Log", "  got Exception !! ");
                e.printStackTrace();
            }
            return watchNotifications;
        } else {
            return null;
        }
    }

    public int getUnviewedCount() {
        return unviewedCount;
    }

    public boolean hasUnresolvedNew() {
        for (Notification n : notifications) {
            // VIEWED and DELETED entries pass here, so this can be true while findFirstPending
            // returns null.
            if (NotificationStatus.ACCEPTED != n.getStatus()
                    && NotificationStatus.DEFERED != n.getStatus()
                    && NotificationStatus.RESOLVED != n.getStatus()
                    && 1 == n.sortIndex) {
                return true;
            }
        }
        return false;
    }

    public Notification getNextNotification() {
        // Calling this reorders the stored list as a side effect.
        List<Notification> sortedQueue = getSortedQueue();
        if (sortedQueue != null && sortedQueue.size() > 0) {
            // Priority to 'NEW' type; without a pending one (a VIEWED entry also counts as
            // unresolved) the first new one is taken
            if (hasUnresolvedNew()) {
                Notification pendingNotification = findFirstPending(sortedQueue);
                if (pendingNotification != null) {
                    return pendingNotification;
                }
            }
            Notification newNotification = findFirstNew(sortedQueue);
            if (newNotification != null) {
                return newNotification;
            }
        }
        return null;
    }

    // Set when a duplicate of a pending notification was found
    public Notification getCurrent() {
        return current;
    }

    public void incrementUnviewedCount() {
        unviewedCount += 1;
    }

    public void decrementUnviewedCount() {
        if (unviewedCount > 0) {
            unviewedCount -= 1;
        }
    }

    public void clearAll() {
        notifications.clear();
        pendingCount = 0;
        unviewedCount = 0;
        handledCount = 0;
        acceptedByMeCount = 0;
        // Resetting the shared counter makes getSortedQueue and getWatchNotifications return null
        // until the next entry is stamped.
        NotificationCounter.getInstance().reset();
        // The broadcast goes out only through a context given to the constructor.
        Intent intent = new Intent("FINISH_POPUP_STACK");
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * The id returned is the notificationId of the next notification.
     */
    public String getNextNotificationId() {
        Notification topNotification = getNextNotification();
        // Null when there is no next notification or its id is null.
        if (topNotification != null) {
            if (topNotification.notificationId != null) {
                return topNotification.notificationId;
            }
        }
        return null;
    }

    // Handled count has been increased.
    public void incrementHandledCount() {
        handledCount += 1;
    }

    public int getAcceptedByMeCount() {
        return acceptedByMeCount;
    }

    public void incrementAcceptedByMe() {
        acceptedByMeCount += 1;
    }

    public void decrementAcceptedByMe() {
        if (acceptedByMeCount > 0) {
            acceptedByMeCount -= 1;
        }
    }

}
