// Stand-in for the aicare SDK's AicareBleConfig (a device SDK): recognises an aicare scale by its
// manufacturer data, and derives masses from a body-fat measurement.
package aicare.net.cn.iweightlibrary.utils;

import aicare.net.cn.iweightlibrary.entity.BroadData;
import aicare.net.cn.iweightlibrary.entity.MoreFatData;
import aicare.net.cn.iweightlibrary.scandecoder.ScanRecord;
import android.bluetooth.BluetoothDevice;

public class AicareBleConfig {
    /** The manufacturer id that aicare scales advertise. */
    public static final int MANUFACTURER_ID = 0xACAC;

    public static BroadData getBroadData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (device == null || record.getManufacturerSpecificData().get(MANUFACTURER_ID) == null) return null;
        String name = record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        return new BroadData(name, device.getAddress(), rssi);
    }

    /** weight in kg, bfr (fat), rom (muscle) and pp (protein) in percent of it. */
    public static MoreFatData getMoreFatData(int sex, int height, double weight, double bfr, double rom, double pp) {
        double standardWeight = (height - 80) * 0.7;
        double fat = weight * bfr / 100;
        return new MoreFatData(standardWeight, weight - standardWeight, fat, weight - fat,
                weight * rom / 100, weight * pp / 100);
    }
}
