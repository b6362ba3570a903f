/*
 * Polls the notification service on a timer and passes each successful reply to
 * NotificationsHandlingCoroutine.handleEdgeNotifications. connect starts a timer on the io
 * scheduler, and each tick, observed on the main thread, issues a GET whose reply is handled on
 * the main thread. A 401 updates the connection manager's state but keeps polling. Any other error
 * status also updates that state and then stops the timer. stopPolling, resume and clearInstance
 * manage the shared subscription and the static instance.
 */
package com.siemens.notifier.networking.edge.notifications;

import android.content.Context;

import io.reactivex.Observable;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.WifiHelper;
import com.siemens.notifier.model.notification.type.ConnectionAction;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.auth.EdgeSession;
import com.siemens.notifier.networking.notificationhandler.NotificationsHandlingCoroutine;
import com.siemens.notifier.util.ConnectionState;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

@Singleton
public class PollingNotificationTask extends EdgeServiceBase {

    /**
     * Shared instance, created lazily by getInstance; clearInstance resets it to null so that the
     * next getInstance builds a new one.
     */
    private static PollingNotificationTask instance = null;

    private io.reactivex.disposables.Disposable subscription;

    private final EdgeConnectionManager connectionManager;

    private PollingNotificationTask(Context context) {
        super(context);
        connectionManager = EdgeConnectionManager.getInstance(context);
    }

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance whatever context they pass.
     */
    public static PollingNotificationTask getInstance(Context context) {
        if (instance == null) {
            instance = new PollingNotificationTask(context);
        }
        return instance;
    }

    private void handleResponse(Response<ResponseBody> response) {
        if (response.code() == 200) {
            try {
                processResponse(response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (response.code() == 401) {
            EdgeConnectionManager edgeConnectionManager = EdgeConnectionManager.getInstance(context);
            edgeConnectionManager.checkSessionExpiry(false);
            // After the expiry check the reconnect mode is set to MANUAL_DISCONNECT, but the timer
            // keeps running.
            edgeConnectionManager.setReconnectModeValue(ConnectionState.MANUAL_DISCONNECT);
        } else {
            if (response.code() == 503) {
                // A 503 forwards the response message to sendToEdge with 4; any other status sets
                // a server-or-wifi disconnect and a RECONNECTING UI state.
                connectionManager.sendToEdge(response.message(), 4);
            } else {
                connectionManager.setReconnectModeValue(ConnectionState.DISCONNECT_FROM_SERVER_OR_WIFI);
                connectionManager.setConnectionUiStateValue(ConnectionAction.RECONNECTING);
            }
            // This runs after both branches, so the reconnect mode ends as MANUAL_DISCONNECT for
            // every status other than 200 and 401, before handleEdgeConnect and stopPolling run.
            connectionManager.setReconnectModeValue(ConnectionState.MANUAL_DISCONNECT);
            connectionManager.handleEdgeConnect(null);
            stopPolling();
        }
    }

    /**
     * The tick value is not used; the URL is rebuilt on each tick, so the lastDeltaId query always
     * reflects the current session value.
     */
    private void fetchNotifications(Long tick) {
        apiService.getNotifications(getBaseUrl())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(PollingNotificationTask::passThrough)
                .subscribe(this::handleResponse, this::handleError);

    }

    private static Response passThrough(Response res) throws Exception {
        return res;
    }

    private void handleError(Throwable throwable) {
        Logger.log("NotificationSubscription", "Notification subscription failed " + throwable.getMessage());

        // On a certificate trust failure, stop polling, drop the singleton and start a new request
        String errorMessage = throwable.getMessage();
        // Only this exact message counts as a trust failure; any other error, or a null message,
        // goes to reconnectIfOffline.
        if (errorMessage != null && errorMessage.equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.")) {
            stopPolling();
            clearInstance();
            // The instance has already been cleared at this point, so a later getInstance returns
            // a fresh poller while the request from EdgeFactory with 4 runs fetchCertificate.
            EdgeFactory.createRequest(4, null, context, null).fetchCertificate();
        } else {
            reconnectIfOffline();
        }
    }

    private void reconnectIfOffline() {
        // While the network is still available, the error is only logged and polling continues.
        if (!WifiHelper.getInstance(context).isNetworkAvailable()) {
            connectionManager.setReconnectModeValue(ConnectionState.DISCONNECT_FROM_SERVER_OR_WIFI);
            connectionManager.setConnectionUiStateValue(ConnectionAction.RECONNECTING);
            connectionManager.stopNotificationsPolling();
        }
    }

    private String getLastDeltaId() {
        return EdgeSession.getInstance().getAccessToken();
    }

    @Override
    public void connect() {
        if (apiService != null) {
            // startWith(0L) makes the first fetch happen at once; interval then emits at 5 s, 10 s
            // and so on, so fetches run at 0, 5, 10 seconds.
            subscription = Observable.interval(5L, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.io())
                    .startWith(0L)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::fetchNotifications, this::onTimerError);
        }
    }

    protected void processResponse(String responseData) {

        Logger.log("NotificationsTask", "proc");
        if (responseData == null) {
            return;
        }
        try {
            Logger.log("NotificationsTask", "processResponse processResponse" + responseData);
            JSONObject responseOb = new JSONObject(responseData);
            new NotificationsHandlingCoroutine(context, responseOb).handleEdgeNotifications();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onTimerError(Throwable throwable) {
        Logger.log("NotificationSubscription", "OnError in Observable Timer " + throwable.getMessage());
    }

    @Override
    public String getBaseUrl() {
        String hostName = getStoredHost();
        String pathPrefix = getPathPrefix();

        String url = "https://" + hostName + pathPrefix + "/NotificationService/Notifications/";
        String lastDeltaId = getLastDeltaId();
        Logger.log("NotificationsTask", "last delta ID >>>>>>" + lastDeltaId);

        // The value sent is the session access token; for example, token "abc" gives
        // .../Notifications/?lastDeltaId=abc, and a null or empty token leaves the query off.
        if (lastDeltaId != null && !lastDeltaId.isEmpty()) {
            return url + "?lastDeltaId=" + lastDeltaId;
        } else {
            return url;
        }
    }


    public void resume() {
        // Restarts polling only when there is no live subscription, so calling resume twice does
        // not start two timers.
        if (subscription == null || subscription.isDisposed()) {
            connect();
        }
    }

    public void stopPolling() {
        if (subscription != null) {
            subscription.dispose();
        }
    }

    public void clearInstance() {
        instance = null;
    }
}
