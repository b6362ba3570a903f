/*
 * Builds notification lists for display. It merges the sorted contents of the alert, warning and
 * information queues into one newest-first list, and separately reorders a list so that pending
 * top-priority entries come first.
 */
package com.siemens.notifier.connectivity;

import android.content.Context;

import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.InformationNotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationAggregator {
    /**
     * isSymphony is passed through to each queue unchanged; a null or empty result from a queue is
     * skipped.
     */
    public List<Notification> loadNotifications(Context context, boolean isSymphony) {
        List<Notification> alertNotifications = AlertNotificationQueue.getInstance(context).getSortedNotifications(isSymphony);
        List<Notification> warningNotifications = WarningNotificationQueue.getInstance(context).getSortedNotifications(isSymphony);
        List<Notification> informationNotifications = InformationNotificationQueue.getInstance(context).getSortedNotifications(isSymphony);
        List<Notification> history = new ArrayList<>();
        if (alertNotifications != null && !alertNotifications.isEmpty()) {
            history.addAll(alertNotifications);
        }
        if (warningNotifications != null && !warningNotifications.isEmpty()) {
            history.addAll(warningNotifications);
        }
        if (informationNotifications != null && !informationNotifications.isEmpty()) {
            history.addAll(informationNotifications);
        }
        // Collections.sort is stable, so notifications the comparator ranks equal keep the alert,
        // warning, information order from the merge.
        Collections.sort(history, Notification.NEWEST_FIRST);
        return history;
    }
    /**
     * Moves to the front each entry that has sortIndex 1, is not RESOLVED and has no takenOverBy
     * value, keeping the relative order within both groups: [A top, B, C top] becomes [A, C, B].
     * Null or empty input yields a new empty list.
     */
    public List<Notification> prioritizeUnresolved(List<Notification> input){
        List<Notification> ordered = new ArrayList<>();
        if(input!=null && !input.isEmpty()) {
            List<Notification> topList = new ArrayList<>();
            for(int i=0;i<input.size();i++){
                if(input.get(i).sortIndex==1
                        &&( input.get(i).getStatus()!= NotificationStatus.RESOLVED)
                        && input.get(i).getTakenOverBy() == null){
                    topList.add(input.get(i));
                }else{
                    ordered.add(input.get(i));
                }
            }
            // Inserting at index 0 after the loop puts the whole top group ahead of the rest in
            // one step.
            ordered.addAll(0,topList);
            System.out.println(ordered);
        }
        return  ordered;
    }
}
