/*
 * Turns server JSON into notification objects in two ways. parseNewNotification reads the id,
 * time, state and forward fields, collects the messages array as NotificationEvents through
 * parseMessages, and lets createNotification pick the subclass from "type".
 * parseTakeOverNotification instead looks up an existing notification: findNotification picks the
 * alert or warning queue, findMatchingNotification scans it by id, and acceptNotification updates
 * the taker and time, lowers the queue's counters through dispatchState and marks it ACCEPTED. The
 * parser keeps no state of its own; the takeover path changes notifications and counters held by
 * the queue singletons.
 */
package com.siemens.notifier.api;

import com.siemens.notifier.callback.RetryIntervals;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.AlertNotificationQueue;
import com.siemens.notifier.model.WarningNotificationQueue;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.AlertNotification;
import com.siemens.notifier.model.notification.InformationNotification;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.NotificationEvent;
import com.siemens.notifier.model.notification.WarningNotification;
import com.siemens.notifier.model.notification.type.ConnectionType;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.model.notification.type.ReadState;
import com.siemens.notifier.model.notification.type.Severity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is responsible for parsing the Notification json data from the server and store data to the data model.
 */
public class LocalNotificationParser implements RetryIntervals {
    /**
     * Log tag for the parser's own entries; the other entries use fixed tag strings.
     */
    private static final String tag = "c";
    /**
     * Created lazily on the first getInstance call.
     */
    private static LocalNotificationParser instance;

    /**
     * default private constructor.
     */
    private LocalNotificationParser() {
    }

    /**
     * Parse TakeOver Notification
     *
     * @param jsonObject The jsonObject parsed to return the Notification object.
     * @return the notification object from json data.
     * @throws JSONException
     */
    public Notification parseTakeOverNotification(JSONObject jsonObject) throws JSONException {
        // Returns null for null json, for a notification_type other than 0 or 1, or when no queued
        // notification matches.
        Notification takeOverNotification = null;
        // Null JSON skips the lookup, so no queue is touched.
        if (jsonObject != null) {
            // Without NOTIFICATION_ID the id is null, findMatchingNotification matches nothing,
            // and the result is null.
            String notificationId = jsonObject.has("NOTIFICATION_ID")
                    ? jsonObject.getString("NOTIFICATION_ID") : null;

            // A missing TAKEN_OVER_BY becomes a single space, so the taker passed on is never
            // null.
            String aTakenOverBy = jsonObject.has("TAKEN_OVER_BY")
                    ? jsonObject.getString("TAKEN_OVER_BY") : " ";

            // Type 0 (also the default) searches AlertNotificationQueue and type 1 searches
            // WarningNotificationQueue.
            int aNotificationType = jsonObject.has("notification_type")
                    ? jsonObject.getInt("notification_type") : 0;

            // A missing time becomes 0. In updateWithTakeOver that overwrites any positive accept
            // time, because 0 is then earlier.
            long aTakenOverTime = jsonObject.has("TAKEN_OVER_TIME")
                    ? jsonObject.getLong("TAKEN_OVER_TIME") : 0;

            // 1 marks a forwarded takeover; it is written to sortIndex and lets an already
            // ACCEPTED notification be accepted again.
            int aIsForwardNotification = jsonObject.has("IS_FORWARD_NOTIFICATION")
                    ? jsonObject.getInt("IS_FORWARD_NOTIFICATION") : 0;


            // Every field has a default, so a takeover JSON with none of these keys still searches
            // the alert queue, with a null id that matches nothing.
            takeOverNotification = findNotification(notificationId, aTakenOverBy, aNotificationType, aTakenOverTime, aIsForwardNotification);
        }

        // A null result means no match or no queue, not an error; JSON errors are thrown instead.
        return takeOverNotification;
    }

    /**
     * find notification in the Notification queue.
     *
     * @param notificationId         The id of the notification to be searched in queue.
     * @param takenOverBy            The name of who took the notification over.
     * @param aNotificationType      The type of notification, which selects the queue to search.
     * @param takenOverTime          The takeover time of the notification.
     * @param aIsForwardNotification To check whether the notification is forwarded or not.
     * @return the matching notification after accepting it, or null if none matches.
     */
    private Notification findNotification(String notificationId, String takenOverBy, int aNotificationType, long takenOverTime, int aIsForwardNotification) {
        Notification matchingWithNotificationId = null;
        List<Notification> sortedQueue = null;

        // Types 0 and 1 are checked separately; any other type leaves the queue null and the
        // method returns null without searching.
        NotificationQueue notificationQueue = null;
        if (aNotificationType == 0)
            notificationQueue = AlertNotificationQueue.getInstance(null);
        if (aNotificationType == 1)
            notificationQueue = WarningNotificationQueue.getInstance(null);

        if (notificationQueue != null) {
            // A null list from getSortedQueue is treated as no match.
            sortedQueue = notificationQueue.getSortedQueue();

            if (sortedQueue != null) {
                // The queue is passed on so that dispatchState lowers the counters of this same
                // queue.
                matchingWithNotificationId = findMatchingNotification(sortedQueue, notificationId, takenOverBy, aIsForwardNotification, takenOverTime, notificationQueue);
            }
        }
        return matchingWithNotificationId;
    }

    /**
     * Marks the notification as accepted unless it is resolved, or already accepted and not forwarded.
     *
     * @param notification           The notification to accept.
     * @param aIsForwardNotification To check whether the notification is forwarded or not.
     * @param takenOverTime          The takeover time of the notification.
     * @param takenOverBy            The name of who took the notification over.
     * @param notificationQueue      The queue that holds the notification.
     */
    private Notification acceptNotification(Notification notification, int aIsForwardNotification, long takenOverTime, String takenOverBy, NotificationQueue notificationQueue) {
        // Accepts when the notification is not yet accepted, or on every forwarded takeover (flag
        // 1). A resolved notification is never accepted. dispatchState must run before setStatus,
        // because it reads the previous status to decide which counters drop.
        if (notification.getStatus() != NotificationStatus.ACCEPTED || aIsForwardNotification == 1) {
            // RESOLVED is checked inside the outer test, so a resolved notification is returned
            // unchanged even on a forwarded takeover, and its counters are left alone.
            if (notification.getStatus() != NotificationStatus.RESOLVED) {
                // updateWithTakeOver always returns the object it was given, so this reassignment
                // keeps the same reference.
                notification = updateWithTakeOver(notification, takenOverTime, takenOverBy);
                dispatchState(notificationQueue, notification);
                // Status is set after the counters, so a later takeover of the same notification
                // without the forward flag skips this whole block.
                notification.setStatus(NotificationStatus.ACCEPTED);
            }
        }
        // The notification is returned whether or not it changed, so a non-null result only means
        // that the id matched.
        return notification;
    }

    /**
     * Updates the accept time and the taker of the notification.
     *
     * @param notification The notification to update.
     * @param takenOverBy  TakenOverBy name
     * @return notification
     */
    private Notification updateWithTakeOver(Notification notification, long takenOverTime, String takenOverBy) {
        // An existing accept time is kept when the new takeover is at or after it, unless
        // sortIndex is 1 (forwarded). Example: acceptTime 100 and takeover 120 leave it unchanged;
        // takeover 90 sets 90 and replaces the taker. A zero accept time is always replaced.
        if (notification.getAcceptTime() != 0) {
            // Worked case: acceptTime 100, takeover 120 and sortIndex 1 (forwarded) fail this
            // check, so 120 replaces the time and the forwarder's name replaces the taker.
            if (takenOverTime >= notification.getAcceptTime() && notification.sortIndex != 1) {
                // Returning here also leaves the taker unchanged, yet acceptNotification still
                // lowers the counters and sets ACCEPTED.
                return notification;
            }
        } else {
            // This branch only logs; the update below runs for it as well.
            Logger.log("ForwardNotification_Log", "updateNotificationWithTakeOver takenOverTime 2 " + takenOverTime);
        }
        notification.setAcceptTime(takenOverTime);
        // Taker and time are changed together, so the stored taker always belongs to the kept
        // accept time.
        notification.setTakenOverBy(takenOverBy);
        return notification;
    }

    /**
     * @param sortedQueue            The notifications to search.
     * @param notificationId         The id of the notification to be searched in queue.
     * @param takenOverBy            The name of who took the notification over.
     * @param aIsForwardNotification To check whether the notification is forwarded or not.
     * @return the matching notification after accepting it, or null if none matches.
     */
    private Notification findMatchingNotification(List<Notification> sortedQueue, String notificationId, String takenOverBy, int aIsForwardNotification, long takenOverTime, NotificationQueue notificationQueue) {
        // Linear search; null entries are skipped and only the first entry whose notificationId
        // equals the id is accepted.
        Notification matchingWithNotificationId = null;
        Notification notification;

        for (int i = 0; i < sortedQueue.size(); i++) {
            notification = sortedQueue.get(i);
            if (notification != null) {
                // Strings are compared with equals; a null id never matches, and an entry whose
                // notificationId is null is never matched either.
                if (notificationId != null && notificationId.equals(notification.notificationId)) {
                    // sortIndex is set before accepting so updateWithTakeOver sees the forward
                    // flag of this takeover.
                    notification.sortIndex = aIsForwardNotification;
                    // sortIndex has already been written even when acceptNotification then changes
                    // nothing, for example for a RESOLVED notification.
                    matchingWithNotificationId = acceptNotification(notification, aIsForwardNotification, takenOverTime, takenOverBy, notificationQueue);
                    break;
                }
            }
        }
        return matchingWithNotificationId;
    }

    /**
     * gets the parser instance
     *
     * @return the parser instance.
     */
    public static LocalNotificationParser getInstance() {
        // Not synchronized. The parser has no instance fields, so any instance behaves the same.
        if (instance == null)
            instance = new LocalNotificationParser();
        return instance;
    }

    /**
     * Decrements the queue's unviewed and pending counts for a notification that is being accepted.
     *
     * @param notificationQueue The queue that holds the notification.
     * @param notification      The notification being accepted.
     */
    private void dispatchState(NotificationQueue notificationQueue, Notification notification) {
        // Unviewed drops unless the status was DEFERED or ACCEPTED, and pending drops unless it
        // was ACCEPTED. Example: NEW decrements both, DEFERED only pending, and a forwarded
        // re-take of an ACCEPTED one neither.
        if (notification.getStatus() != NotificationStatus.DEFERED && notification.getStatus() != NotificationStatus.ACCEPTED) {
            notificationQueue.decrementUnviewedCount();
        }

        if (notification.getStatus() != NotificationStatus.ACCEPTED) {
            notificationQueue.decrementPendingCount();
        }
    }


    /**
     * Parses the json data received from server into a notification.
     *
     * @param jsonObject   data from server.
     * @param receivedTime The receivedTime of the notification.
     */
    public Notification parseNewNotification(JSONObject jsonObject, long receivedTime) throws JSONException {
        Logger.log(tag, "parseNewNotificationResponse()");
        Logger.log("ForwardNotification_Log", "parseNewNotificationResponse()");

        // Null json is the only early null. A missing "type" still yields null, from
        // createNotification.
        if (jsonObject == null) {
            return null;
        }

        // A missing id becomes null and a missing time becomes 0; both go into the notification
        // unchanged.
        String notificationId = jsonObject.has("id")
                ? jsonObject.getString("id") : null;

        long timestamp = jsonObject.has("time")
                ? jsonObject.getLong("time") : 0;

        NotificationStatus status = null;
        // A state value that cannot be read as a number makes getInt throw JSONException, which
        // reaches the caller.
        if (jsonObject.has("state")) {
            int state = jsonObject.getInt("state");
            // 1 maps to NEW and 0 to RESOLVED. Any other value leaves status null, so
            // createNotification does not call setStatus.
            if (state == 1)
                status = NotificationStatus.NEW;
            else if (state == 0)
                status = NotificationStatus.RESOLVED;
            else
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }

        // The forward fields default to 0 or null, so a notification that was not forwarded parses
        // through the same path.
        int isForwardNotification = jsonObject.has("IS_FORWARD_NOTIFICATION")
                ? jsonObject.getInt("IS_FORWARD_NOTIFICATION") : 0;

        // A missing nickname stays null and is passed to the constructor as it is.
        String senderNickName = jsonObject.has("SENDER_NICK_NAME")
                ? jsonObject.getString("SENDER_NICK_NAME") : null;


        // The long is autoboxed to the Long parameter of createNotification.
        long forwardedTime = jsonObject.has("FORWARDED_TIME")
                ? jsonObject.getLong("FORWARDED_TIME") : 0;

        // A fresh list is made on every call because parseMessages appends without clearing.
        List<NotificationEvent> events = new ArrayList<>();
        parseMessages(jsonObject, events);

        // The whole JSON object is passed again so that createNotification can read "type" itself.
        return createNotification(jsonObject, null, notificationId, timestamp, events, status, receivedTime, isForwardNotification, senderNickName, forwardedTime);
    }

    /**
     * Creates a notification from json data.
     *
     * @param messageJson               data from server.
     * @param tempSeverity              Not used; the severity is taken from the type field.
     * @param notificationId            The id of the notification.
     * @param notificationTimeStamp     The timestamp of the notification.
     * @param events                    The list of the NotificationEvents.
     * @param status                    The status of the notification.
     * @param receivedTime              The receivedTime of the notification.
     * @param aIsForwardNotification    The forward notification status.
     * @param aSenderNickName           The SenderNickName.
     * @param aForwardedTime            The ForwardedTime.
     * @return The notification object with parsed data.
     * @throws JSONException
     */
    public Notification createNotification(JSONObject messageJson, Severity tempSeverity, String notificationId, long notificationTimeStamp, List<NotificationEvent> events, NotificationStatus status, long receivedTime, int aIsForwardNotification, String aSenderNickName, Long aForwardedTime) throws JSONException {
        // Without a "type" key nothing is created and null is returned. Type 0 is alert, 1 is
        // warning, and every other value, negative included, is information. tempSeverity is never
        // read.
        Notification notificationObject = null;
        if (messageJson.has("type")) {
            // getInt throws JSONException for a type that is not numeric, so no notification is
            // built.
            int type = messageJson.getInt("type");
            if (type == 0) {
                // Type 0 builds an AlertNotification with Severity.ALERT. The 0, the empty
                // strings, ConnectionType.LOCAL and the trailing null are the same for every
                // notification built here.
                notificationObject = new AlertNotification(notificationId, notificationTimeStamp, Severity.ALERT, events, 0, aIsForwardNotification, aSenderNickName, "", aForwardedTime, ConnectionType.LOCAL, "", "", "", null);
            } else if (type == 1) {
                // Type 1 builds a WarningNotification with Severity.WARNING and the same fixed
                // arguments.
                notificationObject = new WarningNotification(notificationId, notificationTimeStamp, Severity.WARNING, events, 0, aIsForwardNotification, aSenderNickName, "", aForwardedTime, ConnectionType.LOCAL, "", "", "", null);
            } else {
                notificationObject = new InformationNotification(notificationId, notificationTimeStamp, Severity.INFORMATION, events, 0, aIsForwardNotification, aSenderNickName, "", aForwardedTime, ConnectionType.LOCAL, "", "", "", null);
            }

            // parseNewNotification passes only NEW, RESOLVED or null; null leaves the status the
            // constructor gave it.
            if (status != null) {
                notificationObject.setStatus(status);
            }
        }

        // The null check covers the missing-type case, where nothing was built.
        if (notificationObject != null) {
            // Every created notification starts UNREAD and carries the local receive time,
            // whatever the json says.
            notificationObject.setReceivedTime(receivedTime);
            // ReadState is set to UNREAD even for a notification parsed as RESOLVED.
            notificationObject.setReadState(ReadState.UNREAD);
        }

        return notificationObject;
    }


    /**
     * Parses notificationMessages from json data.
     *
     * @param messageJson json data from server.
     * @param events      parsed NotificationEvent Title and Message fields to this list.
     * @throws JSONException
     */
    public void parseMessages(JSONObject messageJson, List<NotificationEvent> events) throws JSONException {
        // Appends to events without clearing it. A missing "messages" key adds nothing, and a
        // missing "language" or "text" gives a null title or text.
        if (messageJson.has("messages")) {
            // getJSONArray throws JSONException when "messages" is present but is not an array.
            JSONArray message = messageJson.getJSONArray("messages");
            // An empty array adds no events, and the notification is still created.
            for (int i = 0; i < message.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object, so one bad
                // element aborts the parse after earlier events were already added to the list.
                JSONObject messageObject = message.getJSONObject(i);
                String title=null;
                String messageText = null;
                if (messageObject.has("language")) {
                    // The language value is stored as the event title.
                    title = messageObject.getString("language");
                }
                if (messageObject.has("text")) {
                    messageText = messageObject.getString("text");
                }
                // Events keep the array's order, one per element, even when both fields are null.
                events.add(new NotificationEvent(title, messageText));
            }
        }
    }
}
