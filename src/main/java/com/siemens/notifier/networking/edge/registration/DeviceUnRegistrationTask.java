package com.siemens.notifier.networking.edge.registration;

import android.content.Context;

import com.siemens.notifier.connectivity.Logger;
import com.siemens.notifier.networking.edge.base.EdgeServiceBase;
import com.siemens.notifier.networking.edge.callback.EdgeCallback;
import com.siemens.notifier.networking.edge.factory.EdgeFactory;
import com.siemens.notifier.networking.edge.model.request.DeviceRegistrationModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unregisters this device using the stored device id and device model. On a 200 it starts request 10
 * and hands it the same listener; otherwise it tells the listener of the failure.
 */
public class DeviceUnRegistrationTask extends EdgeServiceBase {

  private final String TAG = DeviceUnRegistrationTask.class.getName();
  private final EdgeCallback listener;

  public DeviceUnRegistrationTask(EdgeCallback callback, Context context) {
    super(context);

    listener = callback;
  }

  @Override
  public void connect() {
    if (apiService != null) {


      String deviceId = getStoredDeviceId();
      String deviceName = getDeviceModel();
      // Uses the same model type as registration, built from the device model name and the stored
      // device id.
      DeviceRegistrationModel deviceUnRegistrationModel = new DeviceRegistrationModel(deviceName,
          deviceId);
      Call<Object> call = apiService.edgeDeviceUnRegistration(deviceUnRegistrationModel);
      call.enqueue(new Callback<Object>() {

        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
          Logger.log("RESPONSE_MESSAGE", "Device UnRegistration API response " + response);

          int responseCode = response.code();
          // Only exactly 200 continues. Other 2xx codes are logged the same way as failures.
          if (responseCode == 200) {

            Logger.log(TAG, "Device UnRegistration is success ::: response code is ::: " + responseCode);
            // The follow-up request receives the listener; a non-200 reply or a transport
            // failure ends the chain here and tells the listener.
            EdgeFactory.createConnection(10, null, listener, context)
                .connect();
          } else {

            Logger.log(TAG, "Device UnRegistration Failed ::: response code is ::: " + responseCode);
            if (listener != null) listener.onFailure(responseCode);
          }
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
          Logger.log(TAG, "Device UnRegistration error response ::: response code is ::: " + t.getMessage());
          if (listener != null) listener.onFailure(0);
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

    Logger.log(TAG, "Device UnRegistration URL is ::: " + url);
    return url;
  }
}
