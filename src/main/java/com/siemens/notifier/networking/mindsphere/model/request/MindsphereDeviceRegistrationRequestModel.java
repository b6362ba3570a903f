/*
 * Request body passed to both the Register and Unregister calls of the API service. It carries a
 * device name and a registration token, which are fixed at construction and only read through
 * getters.
 */
package com.siemens.notifier.networking.mindsphere.model.request;

public class MindsphereDeviceRegistrationRequestModel {

    private String deviceName;
    private String registrationToken;

    public MindsphereDeviceRegistrationRequestModel(String deviceName, String registrationToken) {
        this.deviceName = deviceName;
        this.registrationToken = registrationToken;
    }




    public String getDeviceName() {
        return deviceName;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

}
