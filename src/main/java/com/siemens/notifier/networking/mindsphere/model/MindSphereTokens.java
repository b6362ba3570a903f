/*
 * Immutable triple, so changing one token means building a new object.
 * MindsphereRequest.requestTokens does this by copying the stored FCM token next to the new access
 * and refresh tokens. No value is checked, so any of them may be null.
 */
package com.siemens.notifier.networking.mindsphere.model;

/**
 * The MindSphere access and refresh tokens and the FCM device token, kept by
 * MindSphereTokenStorage.
 */
public class MindSphereTokens {
    private String accessToken;
    private String refreshToken;
    private String fcmDeviceToken;

    public MindSphereTokens(String accessToken, String refreshToken, String fcmDeviceToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.fcmDeviceToken = fcmDeviceToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getFcmDeviceToken() {
        return fcmDeviceToken;
    }
}
