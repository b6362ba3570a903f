/*
 * Retrofit declaration of the app's HTTP calls. Fixed paths such as token, Register or Me resolve
 * against the client's base URL, while @Url methods take their full target on each call. The
 * Authorization value is sent exactly as passed, so callers must supply any prefix it needs. A
 * returned Call does nothing until it is executed or enqueued. getNotifications instead returns an
 * RxJava Observable, which needs a matching call adapter on the Retrofit instance.
 */
package com.siemens.notifier.networking.mindsphere.api;

import io.reactivex.Observable;

import com.siemens.notifier.networking.mindsphere.model.request.MindsphereDeviceRegistrationRequestModel;
import com.siemens.notifier.networking.mindsphere.model.request.UserMeRequestModel;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface MindsphereAPIService {

    /**
     * Both token calls put their parameters in the query string and take headers from the map. The
     * fetch uses POST and the refresh uses GET on the same path.
     */
    @POST("token")
    Call<Object> mindsphereAccessTokenTask(@QueryMap Map<String, String> queryParams, @HeaderMap Map<String, String> headers);

    @GET("token")
    Call<Object> mindsphereRefreshTokenTask(@QueryMap Map<String, String> queryParams, @HeaderMap Map<String, String> headers);


    @POST("Register")
    Call<Object> mindsphereDeviceRegistration(@Body MindsphereDeviceRegistrationRequestModel model, @Header("Authorization") String accessToken);


    @POST("Unregister")
    Call<Object> mindsphereDeviceUnregistration(@Body MindsphereDeviceRegistrationRequestModel model, @Header("Authorization") String accessToken);


    /**
     * POST sends the preference body and returns raw bytes. The GET below reads the same path
     * without a body.
     */
    @POST("Me")
    Call<ResponseBody> mindsphereUserMe(@Body UserMeRequestModel model, @Header("Authorization") String accessToken);

    @GET("Me")
    Call<Object> mindsphereUserInformation(@Header("Authorization") String accessToken);


    @GET
    Call<Object> getAssets(@Header("Authorization") String accessToken, @Url String url);

    @GET
    Call<ResponseBody> getUserGroupDetails(@Header("Authorization") String accessToken, @Url String url);

    /**
     * Accept and undo-accept differ only in the URL given, and both PUT with no body.
     */
    @PUT
    Call<ResponseBody> mindsphereUndoAccept(@Url String url, @Header("Authorization") String accessToken);

    @PUT
    Call<ResponseBody> mindsphereAccept(@Url String url, @Header("Authorization") String accessToken);


    /**
     * Returns type Observable rather than Call, wrapping the Response so status and headers stay readable.
     */
    @GET
    Observable<Response<ResponseBody>> getNotifications(@Header("Authorization") String accessToken, @Url String url);

    @GET
    Call<ResponseBody> getIndividualNotifications(@Header("Authorization") String accessToken, @Url String url);


}
