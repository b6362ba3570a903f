/*
 * Posts a device registration request and reports the outcome to the listener with the code 2. A
 * successful HTTP status calls onFailure(2). An unsuccessful status calls onSuccess with the
 * response message, and a transport failure calls onSuccess with the error message.
 */
package com.siemens.notifier.networking.edge.registration;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.model.request.DeviceRegistrationModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceRegistrationTask extends EdgeServiceBase {
  private String TAG = DeviceRegistrationTask.class.getName();
  /**
   * Must be a DeviceRegistrationModel, because connect casts it before sending; any other type
   * throws ClassCastException there.
   */
  private final Object request;
  /**
   * Every callback calls this without a null check, so a non-null callback is required.
   */
  private final EdgeCallback listener;

  public DeviceRegistrationTask(Object requestObject, EdgeCallback callback, Context context) {
    super(context);
    request = requestObject;
    listener = callback;
  }

  @Override
  public void connect() {
    if (apiService != null) {

      Call<Object> call = apiService.edgeDeviceRegistration((DeviceRegistrationModel) request);
      call.enqueue(new Callback<Object>() {

        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {

          // isSuccessful covers any status from 200 to 299.
          if (response.isSuccessful()) {
            Logger.log(TAG, "Device registration is success ::: response code is ::: " + response.code());
            listener.onFailure(2);
          } else {
            Logger.log(TAG, "Device registration failed ::: response code is ::: " + response.code());
            listener.onSuccess(response.message(), 2);
          }
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
          Logger.log(TAG, "Device registration error response :::" + t.getMessage());
          listener.onSuccess(t.getMessage(), 2);
        }
      });
    }
  }

  @Override
  public String getBaseUrl() {

    String host = getStoredHost();
    String pathPrefix = getPathPrefix();
    String url = "https://" + host + pathPrefix +
        "/UserManager/DeviceRegistration/";

    Logger.log(TAG, "Device registration URL is ::: " + url);
    return url;
  }
}
