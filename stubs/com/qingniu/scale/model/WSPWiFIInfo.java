// Stand-in for the QN scale SDK's BLE layer (a device SDK): WiFi settings for a WiFi scale.
package com.qingniu.scale.model;

public class WSPWiFIInfo {
    private String encryptionKey;
    private String fotaUrl;
    private String serverUrl;
    private String wifiPassword;
    private String wifiName;

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
}
