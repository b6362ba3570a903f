/*
 * Fetches one notification with a GET through apiService.getIndividualNotifications, using the URL
 * that the inherited SessionNotificationTask.getBaseUrl builds from the same notification object.
 * A 200 body is parsed and passed with the current time to
 * NotificationsHandlingCoroutine.acceptNotification. Any other status goes to handleFailure, where
 * only a 401 has an effect: it starts a session expiry check.
 */
package com.siemens.notifier.networking.edge.notifications;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.notificationhandler.NotificationsHandlingCoroutine;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IndividualNotificationTask extends SessionNotificationTask {

    private final Object notificationModel;
    public IndividualNotificationTask(Object notification, Context context) {
        super(notification,context);
        // Kept here because connect checks it before sending; the parent keeps its own copy for
        // building the URL.
        notificationModel = notification;
    }

    @Override
    public void connect() {
        // A null model or a missing apiService means no request is made and nothing is logged.
        if (apiService != null && notificationModel != null) {

            Call<ResponseBody> call = apiService.getIndividualNotifications(getBaseUrl());

            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.code() == 200) {
                        if (response.body() == null) {
                            return;
                        }
                        try {
                            // The timestamp is taken before parsing, so it records when the reply
                            // was handled.
                            long timeStamp = new Date().getTime();
                            JSONObject responseOb = new JSONObject(response.body().string());
                            new NotificationsHandlingCoroutine(context, responseOb, timeStamp).acceptNotification();
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }else {
                        handleFailure(response);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.log("IndividualNotification", "Notification Unavailable " + t.getMessage());
                }
            });
        }
    }
    /**
     * To handle the error response
     */
    protected void handleFailure(Response<ResponseBody> response){
      // Unlike SessionNotificationTask, a 401 here calls checkSessionExpiry(false) rather than
      // handleSessionExpired.
      if (response.code() == 401) {
        EdgeConnectionManager.getInstance(context).checkSessionExpiry(false);
      } else{
        Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
      }
    }
}
