/*
 * Sends an accept request for one notification by id and routes the reply. On a 200 with a body,
 * the listener's onFailure is called with 8, and the body is then passed to processResponse, which
 * hands it with the current time to NotificationsHandlingCoroutine.acceptNotification. A 401
 * starts a session expiry check. A 400 whose error code is 13 starts an IndividualNotificationTask
 * for the same id and does not call the listener. Any other non-200 reply, and any transport
 * failure, calls the listener's onSuccess with 8.
 */
package com.siemens.notifier.networking.edge.notifications;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.notificationhandler.NotificationsHandlingCoroutine;

import java.io.IOException;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcceptNotificationTask extends EdgeServiceBase {

    private final String notificationId;
    private EdgeCallback listener = null;

    public AcceptNotificationTask(Object notificationId, EdgeCallback listener, Context context) {
        super(context);
        Logger.log("ACCEPT", "AcceptNotificationTask constructor");
        // The id is converted once with toString, so any object can serve as the id and a null
        // argument throws here; the resulting string becomes a segment of the URL path.
        this.notificationId = notificationId.toString();
        this.listener = listener;
    }

    /**
     * Returns 0 when there is no JSON to read; otherwise it returns the code that
     * NotificationsHandlingCoroutine extracts from the error body, which the caller compares with
     * 13.
     */
    private int parseErrorCode(JSONObject response) {
        int code = 0;
        if (response != null) {
            Logger.log("isAlreadyAcceted", " processAcceptFailureResponseNotification ");
            code = new NotificationsHandlingCoroutine(context, response).getErrorCode();
        }
        return code;
    }

    @Override
    public void connect() {
        // With a null apiService nothing is sent and the listener is never called.
        if (apiService != null) {

            Call<ResponseBody> call = apiService.acceptNotification(getBaseUrl());

            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.code() == 200) {
                        if (response.body() != null) {
                            try {
                                if(listener != null) {
                                    // The listener is told before the body is read, so it is
                                    // called even if reading or parsing fails afterwards.
                                    listener.onFailure(8);
                                }
                                JSONObject responseOb = new JSONObject(response.body().string());
                                processResponse(responseOb);
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (response.code() == 401) {
                        EdgeConnectionManager.getInstance(context).checkSessionExpiry(false);
                    } else {
                        if (response.code() == 400) {
                          try {
                            // A read or parse failure is only printed and falls through to the
                            // listener call below, as does any error code other than 13.
                            JSONObject responseOb = new JSONObject(response.errorBody().string());
                            int error = parseErrorCode(responseOb);
                            // Error 13: fetch the notification itself instead of reporting a failure
                            if(error == 13){
                              new IndividualNotificationTask(notificationId, context).connect();
                              return;
                            }
                          } catch (JSONException e) {
                            e.printStackTrace();
                          } catch (IOException e) {
                            e.printStackTrace();
                          }
                        } else {
                            Logger.log("SonarQube_Log", "No need to implementation here as per current requirements");
                        }
                        // Reached for a 400 with any code other than 13 and for every status that
                        // is neither 200 nor 401.
                        if(listener != null) {
                            listener.onSuccess("", 8);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The throwable's message, which may be null, is passed as the first argument.
                    if(listener != null) {
                        listener.onSuccess(t.getMessage(), 8);
                    }
                    Logger.log("IndividualNotification", "Notification Unavailable " + t.getMessage());
                }
            });
        }
    }

    protected void processResponse(JSONObject responseData) {
        if (responseData == null) {
            return;
        }
        long timeStamp = new Date().getTime();
        Logger.log("isAlreadyAcceted", " processAcceptResponseNotification ");
        new NotificationsHandlingCoroutine(context, responseData, timeStamp).acceptNotification();
    }

    @Override
    public String getBaseUrl() {
        Logger.log("ACCEPT", "AcceptNotificationTask buildUrl " + notificationId);
        return "https://" + getStoredHost() + getPathPrefix() + "/NotificationService/Notifications/" + notificationId + "/accept/";
    }
}
