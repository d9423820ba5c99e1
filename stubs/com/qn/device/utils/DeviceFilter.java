// Stand-in for the QN scale SDK (a device SDK): whether a scanned QN device is one this SDK serves.
package com.qn.device.utils;

import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

public class DeviceFilter {
    public static boolean isSupported(ScanResult result) {
        return ScaleBleUtils.checkScaleType(result) > 0;
    }
}
