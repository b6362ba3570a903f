/*
 * Performs the UCP login with the same observer flow as the Edge Box task, but the response
 * carries the session id directly as a string and no expiry is stored. A 404 from the UCP endpoint
 * sets the UCP_LATEST_API_LOGIN flag and retries as an Edge Box login with the same credentials.
 * After that, the shared base code and the certificate task choose the Edge Box endpoints and
 * models. A missing trust anchor starts certificate request type 3; other errors and non-2xx codes
 * go to callback.onSuccess with code 3.
 */
package com.siemens.notifier.networking.edge.task;

import android.content.Context;

import com.siemens.notifier.connection.EdgeConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.auth.EdgeStringEnvelope;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public class UcpLoginTask extends EdgeLoginTask implements Observer {

    private String tag = EdgeLoginTask.class.getName();

    /**
     * Kept here because the superclass field of the same name is private.
     */
    private EdgeCallback callback;

    /**
     * The constructor creates the login request.
     */
    public UcpLoginTask(Object loginModel, EdgeCallback callback, Context context) {
        super(loginModel, callback, context);
        this.loginModel = loginModel;
        this.callback = callback;
    }

    /**
     * Expects a non-null body; a null session id leaves the stored credentials untouched.
     */
    private void storeSession(Response<EdgeStringEnvelope> response){
        String sessionId=response.body().getData();
        if(sessionId!=null){
            saveSession(sessionId);
        }
    }

    private void startCertificateTask(){
        // 3: certificate for the UCP login
        EdgeFactory.createRequest(3, loginModel, context,callback).fetchCertificate();
    }

    /**
     * The flag is saved before the new login starts, so that saveSession later reads it and casts
     * the EdgeLoginModel built here. It stays set afterwards.
     */
    private void retryWithEdgeLogin() {
        PreferenceStore pref = new PreferenceStore(context);
        String userName = ((UcpEdgeLoginModel) loginModel).getUcpUsername();
        String password = ((UcpEdgeLoginModel) loginModel).getUcpPassword();
        EdgeLoginModel model = new EdgeLoginModel(userName, password);
        pref.saveBoolean(true, "UCP_LATEST_API_LOGIN");

        // 1: Edge Box login request
        EdgeFactory.createConnection(1, model, callback, context).connect();
    }


    /**
     * The login call to the server is made here.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    @Override
    public void connect() {
        if (apiService == null) {
            return;
        }
         // Requires a UcpEdgeLoginModel in loginModel; without an apiService no request is made.
         apiService.edgeUcpDeviceLogin((UcpEdgeLoginModel) loginModel).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    public void handleResponse(final Response<EdgeStringEnvelope> response) {
        int code = response.code();
        Logger.log("Reponse", "call" + response);
        if (response.isSuccessful()) {
            //login successful
            Logger.log(tag, "Login is success ::: response code is ::: " + code);
            storeSession(response);
            EdgeConnectionManager connectionManager = EdgeConnectionManager.getInstance(context);

            if (connectionManager.isSessionExpired()) {
                connectionManager.markConnected();
                callback.onFailure(3);
            } else {
                registerDevice();
            }
        } else {
            // Only a 404 switches to the Edge Box login; other failure codes pass the status
            // message with code 3 to onSuccess.
            if (code == 404){
                retryWithEdgeLogin();
            }else{
                Logger.log(tag, "Login failed ::: response code is ::: " + code);
                callback.onSuccess(response.message(),3);
            }
        }
    }


    @Override
    public String getBaseUrl() {
        // Unlike the Edge Box v1 path, the UCP login goes to authlogin directly under api.
        String url = "https://" + getStoredHost() + "/device/edge/b.service/api/authlogin/";
        Logger.log(tag, "UCP Login URL is ::: " + url);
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
        // Same exact-message check as the Edge Box task, but it asks EdgeFactory for certificate
        // request type 3.
        if (message != null && message.equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.")) {
            startCertificateTask();
        } else {
            callback.onSuccess(throwable.getMessage(), 3);
        }
    }

    @Override
    public void onNext(final Object response) {
        // Unchecked cast: the UCP login observable is expected to emit
        // Response<EdgeStringEnvelope>.
        handleResponse((Response<EdgeStringEnvelope>) response);
    }

    @Override
    public void onSubscribe(Disposable d) {
        Logger.log(tag, "onSubscribe");
    }
}
