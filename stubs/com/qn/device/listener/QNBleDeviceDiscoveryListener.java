// Stand-in for the QN scale SDK (a device SDK): scan events.
package com.qn.device.listener;

public interface QNBleDeviceDiscoveryListener {
    void onStopScan();
}
