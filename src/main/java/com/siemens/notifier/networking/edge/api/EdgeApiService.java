/*
 * Declares the Retrofit HTTP endpoints the edge tasks call: certificate fetch, direct and user
 * login, logout, device registration and unregistration, and notification fetch or accept. Fixed
 * paths resolve against the base URL each EdgeServiceBase subclass returns from getBaseUrl(). The
 * Observable-returning methods depend on the RxJava2 call adapter that EdgeServiceBase registers.
 */
package com.siemens.notifier.networking.edge.api;

import io.reactivex.Observable;

import com.siemens.notifier.networking.edge.model.auth.EdgeDataEnvelope;
import com.siemens.notifier.networking.edge.model.auth.EdgeStringEnvelope;
import com.siemens.notifier.networking.edge.model.request.DeviceRegistrationModel;
import com.siemens.notifier.networking.edge.model.request.EdgeLoginModel;
import com.siemens.notifier.networking.edge.model.request.UcpEdgeLoginModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface EdgeApiService {

    @GET("certificate")
    Call<ResponseBody> edgeServerCertReception();

    @GET("getcertificate")
    Call<ResponseBody> edgeUCPServerCertReception();

    @GET("logout")
    Call<ResponseBody>  edgeDeviceLogout();

    /**
     * Wrapping the body in Response keeps the HTTP status and headers available to the subscriber,
     * so a non-2xx reply arrives as a Response and not as a stream error.
     */
    @POST("login/direct")
    Observable<Response<EdgeDataEnvelope>> edgeDeviceLogin(@Body EdgeLoginModel edgeLoginModel);

    @POST("userlogin")
        Observable<Response<EdgeStringEnvelope>> edgeUcpDeviceLogin(@Body UcpEdgeLoginModel edgeLoginModel);

    @POST("Register")
    Call<Object> edgeDeviceRegistration(@Body DeviceRegistrationModel deviceRegistrationModel);

    @POST("Unregister")
    Call<Object> edgeDeviceUnRegistration(@Body DeviceRegistrationModel deviceRegistrationModel);

    @GET
    Observable<Response<ResponseBody>> getNotifications(@Url String url);

    @GET
    Call<ResponseBody>  getIndividualNotifications(@Url String url);

    @PUT
    Call<ResponseBody> acceptNotification(@Url String url);


}
