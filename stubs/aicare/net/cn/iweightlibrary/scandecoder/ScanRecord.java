// Stand-in for the aicare SDK's advertisement decoder (a device SDK): reads the local name and the
// manufacturer-specific data out of the raw advertising bytes (length, type, data structures).
package aicare.net.cn.iweightlibrary.scandecoder;

import android.util.SparseArray;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ScanRecord {
    private final String deviceName;
    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecord(String deviceName, SparseArray<byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    public static ScanRecord parseFromBytes(byte[] bytes) {
        String name = null;
        SparseArray<byte[]> data = new SparseArray<>();
        int i = 0;
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0 || i + 1 + length > bytes.length) break;
            int type = bytes[i + 1] & 0xFF;
            byte[] value = Arrays.copyOfRange(bytes, i + 2, i + 1 + length);
            if (type == 0x08 || type == 0x09) {
                name = new String(value, StandardCharsets.UTF_8);
            } else if (type == 0xFF && value.length >= 2) {
                data.put((value[0] & 0xFF) | ((value[1] & 0xFF) << 8), Arrays.copyOfRange(value, 2, value.length));
            }
            i += 1 + length;
        }
        return new ScanRecord(name, data);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}
