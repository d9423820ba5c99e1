// Stand-in for the QN scale SDK (a device SDK): a QN scale, built from its advertisement (QN manufacturer data, first byte the scale type) or from its address.
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.scale.utils.ScaleBleUtils;

public class QNBleDevice {
    private String mac;
    private String name;
    private String modeId;
    private int rssi;
    private int deviceType = 100;

    public QNBleDevice buildFromScan(BluetoothDevice device, int rssi, byte[] broadData) {
        ScanRecord record = ScanRecord.parseFromBytes(broadData);
        ScanResult result = new ScanResult(device, record, rssi);
        if (!ScaleBleUtils.isQNScale(result)) return null;
        mac = device.getAddress();
        name = record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        this.rssi = rssi;
        deviceType = ScaleBleUtils.checkScaleType(result);
        modeId = String.valueOf(deviceType);
        return this;
    }

    /** A scale known by its address and model; QN scales advertise their model as their name. */
    public QNBleDevice buildFromMac(String mac, String modeId) {
        this.mac = mac;
        this.modeId = modeId;
        this.name = modeId;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getModeId() {
        return modeId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isBroadcastSubType() {
        return false;
    }

    public boolean usesBroadcastService() {
        return deviceType == 124;
    }

    public boolean isSupportWifi() {
        return deviceType == 130 || deviceType == 140;
    }

    public boolean isDisabledScaleType() {
        return false;
    }

    public int getDefaultAlgorithm() {
        return 1;
    }

    public boolean isSupportBow() {
        return false;
    }

    public boolean isSupportEightElectrodes() {
        return false;
    }
}
