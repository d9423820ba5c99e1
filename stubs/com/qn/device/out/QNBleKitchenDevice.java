// Stand-in for the QN scale SDK (a device SDK): a kitchen scale.
package com.qn.device.out;

import com.qingniu.qnble.scanner.ScanResult;

public class QNBleKitchenDevice {
    private String mac;

    public void buildData(ScanResult result) {
        mac = result.getDevice().getAddress();
    }
}
