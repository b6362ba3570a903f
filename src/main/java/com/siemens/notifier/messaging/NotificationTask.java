/*
 * Turns an incoming topic and JSON payload into a Notification. doInBackground records whether the
 * app is in the foreground, then buildResult parses and routes the payload and sets resultCode;
 * onPostExecute reports the result to the client listener. Take-over topics and resolved
 * notifications lead to notifyAlarm, queued notifications lead to dispatchResult, and results with
 * code 0 are only logged. Topics containing "/lastwill" give no result. Topics that are neither
 * the take-over topic nor the role's alarms topic also give no result unless mode is 1.
 */
package com.siemens.notifier.messaging;

import android.content.Context;
import android.os.AsyncTask;

import com.siemens.notifier.AppResources;
import com.siemens.notifier.api.LocalNotificationParser;
import com.siemens.notifier.callback.ClientListener;
import com.siemens.notifier.connectivity.AppForegroundChecker;
import com.siemens.notifier.connectivity.AppInfoHelper;
import com.siemens.notifier.connectivity.ComponentRegistry;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.NotificationRouter;
import com.siemens.notifier.model.NotificationCounter;
import com.siemens.notifier.model.NotificationQueue;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.model.notification.type.NotificationStatus;
import com.siemens.notifier.storage.SessionHolder;
import com.siemens.notifier.storage.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTask extends AsyncTask<Void, Void, Notification> {

    private JSONObject payload;
    private String topic;
    private long timestamp;
    private Context context;
    /**
     * Written only by buildResult. It stays 0 unless a queue accepted the notification (1) or it
     * is a take-over or a resolved notification that resolved a queued one (2).
     */
    private int resultCode;

    /**
     * Compared with 1 and 0: with 1 any topic is handled as an alarm and replaces the queue's
     * current notification, while 0 lets a watch app process the next pending notification.
     */
    private int mode;
    private boolean forceUi;
    public NotificationTask(Context cxt, String argTopic, JSONObject payloadMap, long time,int taskMode ) {
        context = cxt;
        topic = argTopic;
        payload = payloadMap;
        timestamp = time;
        mode =  taskMode;

    }


    private Notification buildResult() {


        Notification result = null;
        if (topic.contains("/lastwill")) {
            return result;

        }

        LocalNotificationParser parser = LocalNotificationParser.getInstance();
        // The alarms topic depends on the session's user role, so a change of role changes which
        // topic is routed here.
        String topicToCheck = "notifier/notification/" + SessionHolder.getInstance().getUserRole() + "/alarms";

        boolean isTakeOverTopic = "notifier/notification/taken".equals(topic);

        if (isTakeOverTopic) {
            try {
                result = parser.parseTakeOverNotification(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A failed parse or the fixed take-over id leaves resultCode at 0 and falls through to
            // the final return, so the parsed object may still be returned but onPostExecute only
            // logs it.
            if (result != null && !result.notificationId.equals("Hello Taken Notification")) {
                resultCode = 2;
                return  result;
            }
        } else if (topicToCheck.equals(topic) || mode == 1) {


            Notification notification = null;
            try {
                notification = parser.parseNewNotification(payload, timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (notification != null && !notification.notificationId.equals("Hello Alarm Notification")) {
                NotificationQueue queue = NotificationRouter.handlerFor(notification.severity, null);
                // Resolved notifications go through resolve. If resolve returns false, they fall
                // through with resultCode 0.
                if(NotificationStatus.RESOLVED == notification.getStatus()) {
                    if (NotificationRouter.resolve(notification, context)) {
                        Logger.log("Connectivity_Log", notification.notificationId);
                        resultCode = 2;
                        return notification;
                    }
                }
                else {
                    // Called for every non-resolved notification, so its effect happens in both
                    // modes; the replacement below still needs mode 1 and a queue.
                    boolean isProcessed = NotificationRouter.checkAndRemoveDuplicate(notification, context);
                    if (!isProcessed || mode == 1) {
                        if (mode == 1 && queue != null) {
                            // The current entry is removed and its sort index copied, so the new
                            // notification takes the old one's place. result is then passed to
                            // addNotification as the entry being replaced, and it stays null in
                            // mode 0.
                            result = queue.getCurrent();
                            if (queue.removeNotification(result, 1)) {
                                notification.setSortIndex(result.getSortIndex());

                            }
                        }
                    }
                    NotificationCounter notificationCounter = NotificationCounter.getInstance();
                    String appClassName = AppInfoHelper.getInstance(context).getAppClassName();
                    // appClassName must be non-null here, because unlike dispatchResult this path
                    // does not check for null.
                    if (appClassName.equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) {
                        if (mode == 0) {
                            NotificationRouter.processNextPending(notificationCounter);
                        }
                    }
                    // Without a queue for the severity the notification is still returned, but
                    // resultCode stays 0.
                    if (queue != null) {
                        queue.addNotification(notification, result, false);
                        resultCode = 1;
                    }
                    return notification;
                }
            }
            // Reached for null or placeholder notifications and for resolved ones that resolved
            // nothing.
            result = notification;
        } else {
            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
        }
        return result;
    }


    private void dispatchResult(Notification result)
    {
        String appClassName = getAppClassName();
        // The UI is notified for the watch application, or when the app was in the foreground at
        // the start of doInBackground; the listeners are notified in either case.
        if((appClassName != null &&  appClassName.equals(context.getResources().getString(AppResources.AppStringResources.WATCH_APPLICATION_CLASS))) || forceUi==true)
            notifyUi(result);
        notifyListeners(result);
    }


    private void notifyUi(Notification result) {
        ClientListener eventListener = ComponentRegistry.getInstance().getClientListener();
        if (eventListener != null && result != null)
            eventListener.onClientEventAdded(result);
    }

    /**
     * result must be non-null, which onPostExecute checks. With no client listener nothing
     * happens, not even the count increment.
     */
    private void notifyAlarm(Notification result){
        ClientListener eventListener = ComponentRegistry.getInstance().getClientListener();
        if(eventListener != null){
            UserSession session = UserSession.getInstance();
            if (result.getTakenOverBy() != null) {
                // Only a take-over by the current session's user increments the accepted-by-me
                // count of the queue for that severity.
                if(result.getTakenOverBy().equals(session.getUserId())){
                    NotificationQueue queue = NotificationRouter.handlerFor(result.severity, null);
                    if(queue != null){
                        Logger.log("Connectivity_Log","increment incrementMyActiveNotificationCount ");
                        queue.incrementAcceptedByMe();
                    }

                }
            }
            eventListener.onConnectRequest(result.notificationId,result.getTakenOverBy(), result.severity, result.getStatus(), null);
        }
    }

    private void notifyListeners(Notification result) {
        ClientListener eventListener = ComponentRegistry.getInstance().getClientListener();
        if( eventListener != null){
            // Called with the dispatched notification for every resultCode 1 result, whatever the
            // UI condition was.
            eventListener.onClientEventRemoved(result);
        }

    }

    @Override
    protected Notification doInBackground(Void... voids) {
        AppForegroundChecker checker = new AppForegroundChecker();
        // Computed on the worker thread; AsyncTask makes fields written in doInBackground visible
        // to onPostExecute.
        forceUi = checker.isAppInForeground(context);
        return buildResult();
    }

    public String getAppClassName() {
        return AppInfoHelper.getInstance(context).getAppClassName();
    }

    @Override
    protected void onPostExecute(Notification result) {
        super.onPostExecute(result);

        // A null result, from "/lastwill" topics, failed parses or unmatched topics, ends here
        // with no callback.
        if(result != null ){
            if(resultCode == 1) {
                dispatchResult(result);
            }
            else if (resultCode == 2){
                notifyAlarm(result);
            }
            else {
                Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
