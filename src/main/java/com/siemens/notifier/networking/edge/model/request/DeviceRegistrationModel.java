/*
 * Pairs a device name with a registration token, both fixed in the constructor. No field has a
 * setter, so changing either value means building a new instance.
 */
package com.siemens.notifier.networking.edge.model.request;

public class DeviceRegistrationModel {


    private String deviceName;
    private String registrationToken;

    public DeviceRegistrationModel(String deviceName, String registrationToken) {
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
