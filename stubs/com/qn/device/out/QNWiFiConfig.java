// Stand-in for the QN scale SDK (a device SDK): the WiFi a WiFi scale joins.
package com.qn.device.out;

import android.text.TextUtils;

public class QNWiFiConfig {
    private String ssid;
    private String pwd;

    public String getSsid() {
        return ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean checkSSIDVail() {
        return !TextUtils.isEmpty(ssid);
    }

    public boolean checkPWDVail() {
        return pwd != null;
    }
}
