/*
 * Carries the edge login data as one value: the constructor sets all five fields and only getters
 * follow, so a changed value needs a new instance.
 */
package com.siemens.notifier.storage;

/**
 * The edge connection details kept by EdgeDataStorage: server IP, device id, user name, password
 * and the session's auth token.
 */
public class EdgeCredentials {
    private String ipAddress;
    private String deviceId;
    private String userName;
    private String password;
    private String authToken;

    /**
     * All five parameters are Strings, so the compiler does not catch swapped arguments; the order
     * is IP, device id, user name, password, token.
     */
    public EdgeCredentials(String ipAddress, String deviceId, String userName, String password, String authToken) {
        this.ipAddress = ipAddress;
        this.deviceId = deviceId;
        this.userName = userName;
        this.password = password;
        this.authToken = authToken;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthToken() {
        return authToken;
    }
}
