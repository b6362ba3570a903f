/*
 * Base for the edge request tasks. The constructor builds an OkHttp client from HttpClientFactory
 * and, when one is returned, a Retrofit proxy for EdgeApiService using the subclass's
 * getBaseUrl(). Subclasses perform their request in connect(). The helpers read the stored edge
 * host and device id, pick a path prefix from the edge type preference, and format the device
 * model.
 */
package com.siemens.notifier.networking.edge.base;

import android.content.Context;
import android.os.Build;

import com.siemens.notifier.connectivity.PreferenceStore;
import com.siemens.notifier.networking.http.HttpClientFactory;
import com.siemens.notifier.networking.edge.api.EdgeApiService;
import com.siemens.notifier.storage.DataStorageFactory;
import com.siemens.notifier.storage.EdgeCredentials;
import com.siemens.notifier.storage.EdgeDataStorage;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class EdgeServiceBase {

    protected EdgeApiService apiService;
    protected Context context;
    protected final OkHttpClient httpClient;

    public EdgeServiceBase(Context context) {
        this.context = context;
        // When the factory returns null, apiService stays null and any call through it throws
        // NullPointerException.
        httpClient = HttpClientFactory.createCertificateClient(context);

        if (httpClient != null) {
                // getBaseUrl() runs inside this superclass constructor, before subclass field
                // initializers have run, so an override must not depend on subclass fields.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(getBaseUrl())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(httpClient)
                        .build();
                apiService = retrofit.create(EdgeApiService.class);
            }

    }



    public abstract void connect();

    public abstract String getBaseUrl();

    protected String getStoredHost() {
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials dataFromStorage = edgeDataStorage.load();
        // Returns null when no credentials are stored. EdgeConnectionManager.getStoredHost returns
        // "" in that case instead.
        return dataFromStorage != null ? dataFromStorage.getIpAddress(): null;
    }

    protected String getStoredDeviceId() {
        EdgeDataStorage edgeDataStorage = (EdgeDataStorage) DataStorageFactory.createDataStorage("EDGE_DATA_STORAGE", context);
        EdgeCredentials dataFromStorage = edgeDataStorage.load();
        return dataFromStorage != null ? dataFromStorage.getDeviceId(): null;
    }

    /**
     * Get the correct URL based on the connected edge
     */
    protected String getPathPrefix() {
        String prefix = "/notifierp"; // Default
        // Only the exact, case-sensitive value "Edge Box" selects "/notifier". Every other stored
        // edge type keeps "/notifierp".
        if(getEdgeType().equals("Edge Box")) {
            prefix = "/notifier"; /// Edge BOX
        }
        return prefix;
    }

    protected  String getEdgeType(){
        return new PreferenceStore(context.getApplicationContext()).readString("EDGE_TYPE");
    }

    protected String getDeviceModel() {
        String deviceModel = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // For example, a manufacturer of "X" and a model of "Y" give "X Y".
        deviceModel = deviceModel + " " + model;
        return deviceModel;
    }
}
