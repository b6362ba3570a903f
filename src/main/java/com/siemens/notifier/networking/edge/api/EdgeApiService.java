package com.siemens.notifier.networking.edge.api;

import b.a.l;

import com.siemens.notifier.networking.edge.model.auth.EdgeDataEnvelope;
import com.siemens.notifier.networking.edge.model.auth.EdgeStringEnvelope;
import com.siemens.notifier.networking.edge.model.request.DeviceRegistrationModel;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;

import okhttp3.ad;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Retrofit interface for the edge server. Annotated paths are relative and resolve against the
 * base URL that the EdgeServiceBase subclass supplies.
 */
public interface EdgeApiService {

    @GET("certificate")
    Call<ad> edgeServerCertReception();

    @GET("getcertificate")
    Call<ad> edgeUCPServerCertReception();

    @GET("logout")
    Call<ad>  edgeDeviceLogout();

    @POST("login/direct")
    l<Response<EdgeDataEnvelope>> edgeDeviceLogin(@Body EdgeLoginModel edgeLoginModel);

    @POST("userlogin")
        l<Response<EdgeStringEnvelope>> edgeUcpDeviceLogin(@Body UcpEdgeLoginModel edgeLoginModel);

    @POST("Register")
    Call<Object> edgeDeviceRegistration(@Body DeviceRegistrationModel deviceRegistrationModel);

    @POST("Unregister")
    Call<Object> edgeDeviceUnRegistration(@Body DeviceRegistrationModel deviceRegistrationModel);

    @GET
    l<Response<ad>> getNotifications(@Url String url);

    @GET
    Call<ad>  getIndividualNotifications(@Url String url);

    @PUT
    Call<ad> acceptNotification(@Url String url);


}
