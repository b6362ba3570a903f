/*
 * Sends the device logout request asynchronously with Retrofit and reports the end of the call to
 * the callback, which may be null. Every HTTP response, 200 or not, reaches onSuccess with a null
 * message and the status code, so the caller decides from the code. A transport failure reaches
 * onFailure with 0. The base URL follows the same Edge Box or UCP choice as the login tasks.
 */
package com.siemens.notifier.networking.edge.task;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is used for EdgeLogout.
 */
public class EdgeLogoutTask extends EdgeServiceBase {

    private final String tag = EdgeLogoutTask.class.getName();
    private EdgeCallback callback;

    public EdgeLogoutTask(EdgeCallback callback, Context context) {

        super(context);
        this.callback = callback;
    }

    @Override
    public void connect() {
        // Without an apiService from the base class, nothing is sent and the callback is never
        // called.
        if (apiService == null) {
            return;
        }
        final Call<ResponseBody> call = apiService.edgeDeviceLogout();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(final Call<ResponseBody> call, Throwable t) {
                //Logout failed
                Logger.log(tag, "Edge Logout failed ::: response code is ::: "+t.getCause() );
                // The null check lets a logout run without a listener.
                if (callback != null) callback.onFailure(0);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.log("RESPONSE_MESSAGE", "Edge Logout API response " + response);
                if (response.code() == 200) {
                    //Logout is success
                    Logger.log(tag, "Edge Logout is success ::: response code is ::: " + response.code());

                } else {
                    //Logout failed
                    Logger.log(tag, "Edge Logout failed ::: response code is ::: " + response.code());

                }
                // The caller learns the end of the logout either way; its cleanup follows.
                if (callback != null) callback.onSuccess(null, response.code());
            }

        });
    }

    @Override
    public String getBaseUrl() {
        String host = getStoredHost();
        String edgeType = getEdgeType();
        PreferenceStore preferenceStore = new PreferenceStore(context);
        boolean isUcpLatestApi = preferenceStore.readBoolean("UCP_LATEST_API_LOGIN");
        String baseUrl = "https://" + host;
        String buildUrl;
        if (edgeType.equals("Edge Box") || isUcpLatestApi )
            buildUrl = baseUrl + "/device/edge/b.service/api/v1/";
        else
            buildUrl = baseUrl + "/device/edge/b.service/api/";

        Logger.log("LogoutTask", "Edge Logout URL is ::: " + buildUrl);
        return buildUrl;
    }
}
