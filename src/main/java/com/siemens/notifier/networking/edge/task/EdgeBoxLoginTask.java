/*
 * Performs the Edge Box login. connect sends the EdgeLoginModel on an IO thread and hands the
 * Retrofit response to this observer on the Android main thread. On success the access token's
 * expiry and the session id are stored; then either an expired session is reported through
 * callback.onFailure(1) or the device is registered through registerDevice. If the trust anchor is
 * missing, onError asks EdgeFactory for certificate request type 1 and calls fetchCertificate on
 * it. Other errors and non-2xx responses pass their message with code 1 to callback.onSuccess.
 */
package com.siemens.notifier.networking.edge.task;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.auth.EdgeAccessToken;
import com.siemens.notifier.networking.edge.model.auth.EdgeDataEnvelope;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;

import android.content.Context;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public class EdgeBoxLoginTask extends EdgeLoginTask implements Observer {

    private String tag = EdgeLoginTask.class.getName();

    /**
     * Kept here as well because the superclass field of the same name is private.
     */
    private EdgeCallback callback;

    /**
     * The constructor creates the login request.
     */
    public EdgeBoxLoginTask(Object loginModel, EdgeCallback callback, Context context) {
        super(loginModel, callback, context);
        this.loginModel = loginModel;
        this.callback = callback;

    }

    /**
     * Expects a non-null body. Both the expiry and the session are saved only when the token
     * carries an access token, so a token without one leaves the stored session unchanged.
     */
    private void storeSession(Response<EdgeDataEnvelope> response) {
        EdgeAccessToken token = response.body().getData();
        String sessionId = token.getAccessToken();
        Long expiresIn = token.getExpiresIn();
        if (sessionId != null) {
            PreferenceStore preferenceStore = new PreferenceStore(context.getApplicationContext());
            Logger.log("SessionExpired", " expiresIn from Login Api : " + expiresIn);
            preferenceStore.saveLong(expiresIn, "EXPIRES_IN");
            saveSession(sessionId);
        }
    }

    private void startCertificateTask() {
        // 1: certificate for the Edge Box login
        EdgeFactory.createRequest(1, loginModel, context, callback).fetchCertificate();
    }

    /**
     * The login call to the server is made here.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    @Override
    public void connect() {
        // When the base class built no apiService, nothing is sent and the callback is never
        // called.
        if (apiService == null) {
            return;
        }
        // The cast requires the constructor's model to be an EdgeLoginModel; a UCP model fails
        // here with a ClassCastException.
        apiService.edgeDeviceLogin((EdgeLoginModel) loginModel).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }

    public void handleResponse(final Response<EdgeDataEnvelope> response) {
        int code = response.code();

        Logger.log("Response", "call" + response);
        if (response.isSuccessful()) {
            //Login is success
            Logger.log(tag, "Login is success ::: response code is ::: " + code);

            // store the login details for this session
            storeSession(response);
            // The session is already saved at this point, so the connection manager decides only
            // what happens next.
            EdgeConnectionManager connectionManager = EdgeConnectionManager.getInstance(context);

            // With an expired session the login only renews it: the manager is marked connected
            // and code 1 goes to onFailure. Otherwise the device is registered again using the new
            // session.
            if (connectionManager.isSessionExpired()) {
                connectionManager.markConnected();
                callback.onFailure(1);
            } else {
                registerDevice();
            }
        } else {
            Logger.log(tag, "Login failed ::: response code is ::: " + code+" message "+response.message());
            // The caller receives the HTTP status message, not the code, together with code 1.
            callback.onSuccess(response.message(), 1);
        }
    }


    @Override
    public String getBaseUrl() {
        // Uses the same v1 base path that the certificate task and logout use for Edge Box.
        String url = "https://" + getStoredHost() + "/device/edge/b.service/api/v1/";
        Logger.log(tag, "Edge Box Login URL is ::: " + url);
        return url;
    }

    @Override
    public void onComplete() {
        Logger.log(tag, "onComplete");
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.log(tag, "Login error response :::" + throwable.getMessage());
        String message = throwable.getMessage();
        // Only this exact trust-anchor message starts the certificate download. Any other message,
        // including null, goes to onSuccess with code 1.
        if (message != null && message.equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.")) {
            startCertificateTask();

        } else {
            callback.onSuccess(throwable.getMessage(), 1);
        }
    }

    @Override
    public void onNext(final Object response) {
        // Unchecked cast: the login observable is expected to emit Response<EdgeDataEnvelope>, and
        // each emission is handled in full on the main thread.
        handleResponse((Response<EdgeDataEnvelope>) response);
    }

    @Override
    public void onSubscribe(Disposable d) {
        Logger.log(tag, "onSubscribe");
    }
}
