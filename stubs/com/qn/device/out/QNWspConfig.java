// Stand-in for the QN scale SDK (a device SDK): how a WiFi (WSP) scale is connected.
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

public class QNWspConfig {
    private QNUser curUser;
    private boolean visitor;
    private boolean regist;
    private boolean change;
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    private final List<Integer> deleteUsers = new ArrayList<>();
    private QNWiFiConfig wifiConfig;
    private String dataUrl;
    private String otaUrl;
    private String encryption;

    public QNUser getCurUser() { return curUser; }
    public boolean isVisitor() { return visitor; }
    public boolean isRegist() { return regist; }
    public boolean isChange() { return change; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public boolean isReadSN() { return readSN; }
    public boolean isDelayScreenOff() { return delayScreenOff; }
    public List<Integer> getDeleteUsers() { return deleteUsers; }
    public QNWiFiConfig getWifiConfig() { return wifiConfig; }
    public String getDataUrl() { return dataUrl; }
    public String getOtaUrl() { return otaUrl; }
    public String getEncryption() { return encryption; }
}
