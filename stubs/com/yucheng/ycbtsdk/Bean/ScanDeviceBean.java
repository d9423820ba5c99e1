// Stand-in for the yucheng watch SDK (a device SDK, not served): a watch found by a scan.
package com.yucheng.ycbtsdk.Bean;

public class ScanDeviceBean {
    private final String deviceMac;
    private final String deviceName;
    private final int deviceRssi;

    public ScanDeviceBean(String deviceMac, String deviceName, int deviceRssi) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
        this.deviceRssi = deviceRssi;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }
}
