/*
 * Runs one kind of request against the notifier REST API. execute starts a plain thread, where run
 * builds a Retrofit service on the configured base URL and makes synchronous calls. The outcome is
 * posted to the callback through a main-looper Handler. CONNECT chains the token exchange, the
 * user information call and, when an FCM token is stored, the device registration. The order
 * matters, because requestTokens saves the access token that authorization() reads back for the
 * later calls. The step variable tracks which call is in flight, so a failure reports the step
 * that broke.
 */
package com.siemens.notifier.networking.mindsphere.requests;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.siemens.notifier.connection.MindSphereConnectionManager;
import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.model.notification.type.ConnectionState;
import com.siemens.notifier.networking.mindsphere.api.MindsphereAPIService;
import com.siemens.notifier.networking.mindsphere.callbacks.MindsphereApiCallback;
import com.siemens.notifier.networking.mindsphere.config.MindsphereConfig;
import com.siemens.notifier.networking.mindsphere.model.MindSphereTokens;
import com.siemens.notifier.networking.mindsphere.model.request.MindsphereDeviceRegistrationRequestModel;
import com.siemens.notifier.networking.mindsphere.prefs.PreferenceReader;
import com.siemens.notifier.networking.notificationhandler.NotificationsHandlingCoroutine;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.MindSphereTokenStorage;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One MindSphere request over MindsphereAPIService. execute() runs it on a background thread and
 * reports the result to the callback on the main thread.
 */
public class MindsphereRequest {

    /**
     * CONNECT is never reported as such; its callbacks carry the code of the step reached, TOKEN
     * through REGISTER_DEVICE.
     */
    public static final int CONNECT = 1;
    public static final int NOTIFICATION_BY_ID = 5;
    public static final int REGISTER_DEVICE = 6;
    public static final int UNREGISTER_DEVICE = 7;
    public static final int TOKEN = 3;
    public static final int USER_INFORMATION = 4;
    private static final String TAG = "MindsphereRequest";

    private final int requestType;
    /**
     * Holds the notification id String for NOTIFICATION_BY_ID and an optional registration model
     * for types 6 and 7; CONNECT does not read it.
     */
    private final Object payload;
    private final MindsphereApiCallback callback;
    private final Context context;
    private final MindsphereConfig config;
    /**
     * run executes on a worker thread, so every callback and the notification handling are posted
     * through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private, so requests are built only through MindsphereRequestFactory, which passes
     * the application context.
     */
    MindsphereRequest(int requestType, Object payload, MindsphereApiCallback callback, Context context) {
        this.requestType = requestType;
        this.payload = payload;
        this.callback = callback;
        this.context = context;
        this.config = new MindsphereConfig(context);
    }

    public void execute() {
        // Each call starts a new thread; nothing can cancel it, and the request keeps running
        // after the caller is gone.
        new Thread(this::run).start();
    }

    private void run() {
        // A new Retrofit instance per request reads the base URL again, so a changed tenant or URL
        // applies to the very next request.
        MindsphereAPIService apiService = new Retrofit.Builder()
                .baseUrl(config.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(MindsphereAPIService.class);
        // Starts as the request type, so a failure in a single-call request reports that type;
        // CONNECT overwrites it before each call.
        int step = requestType;
        try {
            switch (requestType) {
                case CONNECT:
                    step = TOKEN;
                    requestTokens(apiService);
                    step = USER_INFORMATION;
                    requestUserInformation(apiService);
                    // Read after requestTokens has re-saved the tokens, which kept the previously
                    // stored FCM token, so the registration uses it.
                    String deviceToken = loadTokens().getFcmDeviceToken();
                    if (deviceToken != null && !deviceToken.isEmpty()) {
                        step = REGISTER_DEVICE;
                        // When no FCM token is stored, this step is skipped and success is
                        // reported with USER_INFORMATION (4) instead of REGISTER_DEVICE (6).
                        registerDevice(apiService, new MindsphereDeviceRegistrationRequestModel(getDeviceName(), deviceToken), true);
                    }
                    break;
                case NOTIFICATION_BY_ID:
                    fetchNotification(apiService, (String) payload);
                    break;
                case REGISTER_DEVICE:
                    registerDevice(apiService, registrationModel(), true);
                    break;
                case UNREGISTER_DEVICE:
                    registerDevice(apiService, registrationModel(), false);
                    break;
                default:
                    // Unknown types return without calling the callback at all; the factory never
                    // creates one.
                    return;
            }
            // For CONNECT with an FCM token stored, all three calls succeed and this reports 6; a
            // failure in requestUserInformation would instead report 4 through the catch.
            reportSuccess(step);
        } catch (IOException | RuntimeException e) {
            Logger.log(TAG, "request " + requestType + " failed at " + step + ": " + e.getMessage());
            // Some exceptions carry no message, so toString, which includes the class name, keeps
            // the callback from receiving null.
            reportFailure(e.getMessage() == null ? e.toString() : e.getMessage(), step);
        }
    }

    /**
     * Exchanges the authorization code of the web login for the access and refresh tokens.
     */
    private void requestTokens(MindsphereAPIService apiService) throws IOException {
        PreferenceReader reader = new PreferenceReader(context);
        Map<String, String> query = new HashMap<>();
        query.put("grant_type", "authorization_code");
        query.put("code", reader.read("MINDSPHERE_AUTH_CODE", ""));
        query.put("client_id", config.getString("CLIENT_ID_KEY", ""));
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // checked throws on any non-success reply, so nothing below runs and the stored tokens and
        // expiry stay as they were.
        Map<?, ?> body = (Map<?, ?>) checked(apiService.mindsphereAccessTokenTask(query, headers).execute());
        // String.valueOf turns a missing field into the text null, and that text is what gets
        // stored as the token.
        String accessToken = String.valueOf(body.get("access_token"));
        String refreshToken = String.valueOf(body.get("refresh_token"));
        // The refresh lifetime is preferred, and the access lifetime is used only when the reply
        // has no refresh_expires_in key.
        Object expiresIn = body.containsKey("refresh_expires_in") ? body.get("refresh_expires_in") : body.get("expires_in");
        // Gson reads JSON numbers as Double, which Number covers. A missing or non-numeric value
        // gives 0, so the refresh token counts as expired at once. Example: 3600 stores now plus
        // 3,600,000 ms.
        long validitySeconds = expiresIn instanceof Number ? ((Number) expiresIn).longValue() : 0L;
        new PreferenceStore(context).saveLong(System.currentTimeMillis() + validitySeconds * 1000L, "REFRESH_TOKEN_EXPIRY");
        // The tokens are read again so that the FCM token stored earlier is kept next to the new
        // access and refresh tokens.
        MindSphereTokens stored = loadTokens();
        tokenStorage().saveTokens(new MindSphereTokens(accessToken, refreshToken, stored.getFcmDeviceToken()));
    }

    private void requestUserInformation(MindsphereAPIService apiService) throws IOException {
        Map<?, ?> body = (Map<?, ?>) checked(apiService.mindsphereUserInformation(authorization()).execute());
        Object userName = body.get("userName");
        // A reply without userName stores an empty string, replacing any name saved by an earlier
        // login.
        new PreferenceStore(context).saveString(userName == null ? "" : String.valueOf(userName), "MINDSPHERE_USER_NAME");
    }

    private void registerDevice(MindsphereAPIService apiService, MindsphereDeviceRegistrationRequestModel model,
                                boolean register) throws IOException {
        // Both endpoints take the same model and bearer header; only the choice of endpoint
        // differs between registering and unregistering.
        Call<Object> call = register ? apiService.mindsphereDeviceRegistration(model, authorization())
                : apiService.mindsphereDeviceUnregistration(model, authorization());
        // The reply body is not used; only a successful status with a non-null body matters.
        checked(call.execute());
    }

    /**
     * The reply holds the notification list of one notification; it is handled as a pushed batch,
     * on the main thread as the Edge replies are, since the handling tells the open screens.
     */
    private void fetchNotification(MindsphereAPIService apiService, String notificationId) throws IOException {
        // The notification id is appended to the base URL as it is, without encoding, and passed
        // as the full request URL.
        ResponseBody body = (ResponseBody) checked(apiService.getIndividualNotifications(authorization(),
                config.getApiBaseUrl() + "Notifications/" + notificationId).execute());
        try {
            JSONObject response = new JSONObject(body.string());
            // This is posted before run() posts reportSuccess, so on the main looper the
            // notification handling runs before the callback hears of success.
            mainHandler.post(() -> new NotificationsHandlingCoroutine(context, response, System.currentTimeMillis())
                    .handleEdgeNotifications());
        } catch (org.json.JSONException e) {
            // A body that is not valid JSON becomes an IOException, so run() reports it as a
            // failure of step 5.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The body of a successful reply; a 401 marks the MindSphere session as expired.
     */
    private Object checked(Response<?> response) throws IOException {
        // A 2xx reply with a null body also counts as a failure and reaches the throw below.
        if (response.isSuccessful() && response.body() != null) {
            return response.body();
        }
        if (response.code() == 401) {
            // A 401 also switches the connection state before the throw, and the callback still
            // receives the failure with the current step.
            MindSphereConnectionManager.getInstance(context).setConnectionState(ConnectionState.SESSION_EXPIRED);
        }
        // The message combines the code and the reason phrase, for example 401 Unauthorized.
        throw new IOException(response.code() + " " + response.message());
    }

    private MindsphereDeviceRegistrationRequestModel registrationModel() {
        // A registration model passed as payload wins; otherwise one is built from the device name
        // and the stored FCM token.
        if (payload instanceof MindsphereDeviceRegistrationRequestModel) {
            return (MindsphereDeviceRegistrationRequestModel) payload;
        }
        return new MindsphereDeviceRegistrationRequestModel(getDeviceName(), loadTokens().getFcmDeviceToken());
    }

    private String authorization() {
        // The access token is read from storage on every call, so calls after requestTokens in the
        // same run use the token it just saved.
        return "Bearer " + loadTokens().getAccessToken();
    }

    private MindSphereTokenStorage tokenStorage() {
        return (MindSphereTokenStorage) DataStorageFactory.createDataStorage("MINDSPHERE_DATA_STORAGE", context);
    }

    private MindSphereTokens loadTokens() {
        MindSphereTokens tokens = tokenStorage().getTokens();
        // When the storage holds no tokens, three empty strings stand in so callers need no null
        // checks; a null storage throws, and run() reports that.
        return tokens != null ? tokens : new MindSphereTokens("", "", "");
    }

    private static String getDeviceName() {
        // The manufacturer and model are joined by one space; this is the device name sent with
        // every registration and unregistration.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private void reportSuccess(int step) {
        if (callback != null) {
            // step is captured when this is posted, so the callback sees the value at completion
            // even though it runs later on the main thread.
            mainHandler.post(() -> callback.onMindsphereApiCallSuccess(step));
        }
    }

    private void reportFailure(String message, int step) {
        if (callback != null) {
            mainHandler.post(() -> callback.onMindsphereApiCallFailure(message, step));
        }
    }
}
