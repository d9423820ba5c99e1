// Stand-in for the QN scale SDK's BLE layer (a device SDK): recognises QN scales by the manufacturer id they advertise; the byte after it is the scale type.
package com.qingniu.scale.utils;

import com.qingniu.qnble.scanner.ScanResult;

public class ScaleBleUtils {
    /** The manufacturer id that QN scales advertise. */
    public static final int MANUFACTURER_ID = 0xFFF0;

    public static boolean isQNScale(ScanResult result) {
        return result.getScanRecord() != null && result.getScanRecord().getManufacturerSpecificData().get(MANUFACTURER_ID) != null;
    }

    public static int checkScaleType(ScanResult result) {
        if (!isQNScale(result)) return -1;
        byte[] data = result.getScanRecord().getManufacturerSpecificData().get(MANUFACTURER_ID);
        return data.length > 0 ? 100 + (data[0] & 0xFF) : 100;
    }
}
