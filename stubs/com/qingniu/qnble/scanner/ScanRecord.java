// Stand-in for the QN scale SDK's BLE layer (a device SDK): the local name and manufacturer data of raw advertising bytes.
package com.qingniu.qnble.scanner;

import android.util.SparseArray;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ScanRecord {
    private final String deviceName;
    private final SparseArray<byte[]> manufacturerData;

    private ScanRecord(String deviceName, SparseArray<byte[]> manufacturerData) {
        this.deviceName = deviceName;
        this.manufacturerData = manufacturerData;
    }

    public static ScanRecord parseFromBytes(byte[] bytes) {
        String name = null;
        SparseArray<byte[]> data = new SparseArray<>();
        for (int i = 0; bytes != null && i < bytes.length; ) {
            int length = bytes[i] & 0xFF;
            if (length == 0 || i + 1 + length > bytes.length) break;
            int type = bytes[i + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(bytes, i + 2, i + 1 + length);
            if (type == 0x08 || type == 0x09) name = new String(value, StandardCharsets.UTF_8);
            else if (type == 0xFF && value.length >= 2) data.put((value[0] & 0xFF) | ((value[1] & 0xFF) << 8), Arrays.copyOfRange(value, 2, value.length));
            i += 1 + length;
        }
        return new ScanRecord(name, data);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerData;
    }
}
