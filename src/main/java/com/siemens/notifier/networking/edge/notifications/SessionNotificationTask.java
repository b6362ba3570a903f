/*
 * Fetches one notification with a GET and handles the reply. A 200 body is parsed and passed with
 * the current time to NotificationsHandlingCoroutine.handleEdgeNotifications. A 401 hands the
 * session expiry to EdgeConnectionManager.handleSessionExpired. Other statuses and transport
 * failures are only logged. The notification may be given as a String id or as a Notification, and
 * getBaseUrl turns either into the id segment of the URL; IndividualNotificationTask extends this
 * class and reuses that method.
 */
package com.siemens.notifier.networking.edge.notifications;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.model.notification.Notification;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.connection.EdgeConnectionManager;
import com.siemens.notifier.networking.notificationhandler.NotificationsHandlingCoroutine;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionNotificationTask extends EdgeServiceBase {
    private static final String TAG = SessionNotificationTask.class.getName();
    /**
     * Kept alongside the base class context and used only for the 401 handling.
     */
    private Context appContext;
    private final Object notificationModel;

    public SessionNotificationTask(Object notification,Context context) {
        super(context);
        appContext = context;
        notificationModel = notification;
    }

    @Override
    public void connect() {
        // A null model sends nothing.
        if (apiService != null && notificationModel != null) {

            Call<ResponseBody> call = apiService.getIndividualNotifications(getBaseUrl());

            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Logger.log("SessionExpired", " Individual Notification " + response.code());

                    if (response.code() == 200) {
                        // A 200 without a body is dropped silently.
                        if (response.body() == null) {
                            return;
                        }

                        try {

                            long timeStamp = new Date().getTime();
                            JSONObject responseOb = new JSONObject(response.body().string());
                            // Unlike IndividualNotificationTask, the reply goes to
                            // handleEdgeNotifications rather than acceptNotification.
                            new NotificationsHandlingCoroutine(context, responseOb, timeStamp).handleEdgeNotifications();
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }else if(response.code() == 401) {
                        Logger.log("SessionExpired", "session expiry executed ");
                        Logger.log("SessionExpired", "mNotificationModel value " +notificationModel);
                        // A String model has no Notification to pass on, so null goes instead.
                        EdgeConnectionManager.getInstance(appContext).handleSessionExpired(
                                notificationModel instanceof Notification ? (Notification) notificationModel : null);
                    }else{
                        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                  // A transport failure is only logged; nothing is retried and no handler is told.
                  Logger.log(TAG, "Notification Unavailable " + t.getMessage());
                }
            });
        }
    }

    @Override
    public String getBaseUrl() {

        String pathPrefix = getPathPrefix();
        String host = getStoredHost();
        // Stays null when the model is null or is neither a String nor a Notification, in which
        // case the URL carries the text null as its id segment.
        String notificationId = null;
        if(this.notificationModel != null) {
            if(this.notificationModel instanceof String){
              Logger.log(TAG, "else ");
              notificationId = this.notificationModel.toString();
            }else if(this.notificationModel instanceof Notification){
              Logger.log(TAG, "if ");
              if(notificationModel != null){
                // For a Notification, the path segment is its notificationId value.
                notificationId = ((Notification) notificationModel).notificationId;
              }
            } else {
              Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
            }
        }

        Logger.log(TAG, "notificationId " + notificationId);
        String url = "https://" + host + pathPrefix + "/NotificationService/Notifications/" + notificationId +'/';
        Logger.log(TAG, "url " + url);
        return url;
    }
}
