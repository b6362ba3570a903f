/*
 * Adds the stored session token to every request sent by the clients that HttpClientFactory
 * builds, both as an authToken cookie and as the raw Authorization header. Credentials are loaded
 * from edge data storage on each request, so a session saved after login applies to the next call
 * without rebuilding the client.
 */
package com.siemens.notifier.networking.http;

import android.content.Context;

import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private Context context;

    public AuthInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials edgeCredentials = null;
        if (edgeDataStorage != null) {
            edgeCredentials = edgeDataStorage.load();
        }
        String authToken;
        if (edgeCredentials != null) {
            authToken = edgeCredentials.getAuthToken();
            // A missing or empty token sends the request unchanged. Example: token abc adds
            // Cookie: authToken=abc and Authorization: abc.
            if (authToken != null && !authToken.isEmpty()) {
                requestBuilder.addHeader("Cookie", "authToken=" + authToken);
                requestBuilder.addHeader("Authorization", authToken);
            }
        }
        Request modifiedRequest = requestBuilder.build();
        return chain.proceed(modifiedRequest);
    }
}
