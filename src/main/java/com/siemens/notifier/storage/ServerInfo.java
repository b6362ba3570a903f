/*
 * Pairs the server IP address with the device id, both fixed by the constructor since there are no
 * setters.
 */
package com.siemens.notifier.storage;

/**
 * The notifier server's IP address and this device's id, as kept by NotifierDataStorage.
 */
public class ServerInfo {
    private String ipAddress;
    private String deviceId;

    public ServerInfo(String ipAddress, String deviceId) {
        this.ipAddress = ipAddress;
        this.deviceId = deviceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
