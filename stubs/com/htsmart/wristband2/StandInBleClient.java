// Stand-in for the BLE client that the htsmart wristband SDK hands out (RxAndroidBle's RxBleClient
// type, served): a scan finds the wristbands handed in through devices.DeviceInput ("htsmart
// watch"), those known before it and those that come while it runs.
package com.htsmart.wristband2;

import android.bluetooth.BluetoothDevice;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class StandInBleClient extends RxBleClient {
    /** An advertising wristband: what a scan reports of it. */
    static class Device implements RxBleDevice {
        final String macAddress;
        final String name;
        final int rssi;
        com.htsmart.wristband2.bean.WristbandVersion version;
        RxBleConnection.RxBleConnectionState state = RxBleConnection.RxBleConnectionState.DISCONNECTED;

        Device(String macAddress, String name, int rssi) {
            this.macAddress = macAddress;
            this.name = name;
            this.rssi = rssi;
        }

        @Override public String getName() { return name; }
        @Override public String getMacAddress() { return macAddress; }
        @Override public RxBleConnection.RxBleConnectionState getConnectionState() { return state; }
        @Override public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() { return Observable.never(); }
        @Override public Observable<RxBleConnection> establishConnection(boolean autoConnect) { return Observable.never(); }
        @Override public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) { return Observable.never(); }
        /**
         * Here getBluetoothDevice gives null, and neither establishConnection nor the state-change
         * stream ever emits, unlike RxAndroidBle, which returns the Android device and either
         * connects or fails.
         */
        @Override public BluetoothDevice getBluetoothDevice() { return null; }
    }

    final List<Device> devices = Collections.synchronizedList(new ArrayList<>());
    final PublishSubject<ScanResult> advertised = PublishSubject.create();
    /** A scan failure ends the scans running when it comes (the stand-in's "htsmart scanError"). */
    final PublishSubject<Throwable> scanErrors = PublishSubject.create();

    void advertise(Device device) {
        devices.add(device);
        advertised.onNext(result(device));
    }

    Device find(String macAddress) {
        synchronized (devices) {
            for (Device device : devices) if (device.macAddress.equalsIgnoreCase(macAddress)) return device;
        }
        return null;
    }

    private static ScanResult result(Device device) {
        return new ScanResult(device, device.rssi, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null, IsConnectable.LEGACY_UNKNOWN);
    }

    /**
     * Settings and filters are ignored, so every known or newly advertised wristband is reported,
     * where RxAndroidBle passes only the results that match the filters.
     */
    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        return Observable.defer(() -> {
            List<ScanResult> known = new ArrayList<>();
            synchronized (devices) {
                for (Device device : devices) known.add(result(device));
            }
            return advertised.startWith(known).mergeWith(scanErrors.flatMap(Observable::<ScanResult>error));
        });
    }

    /**
     * An unknown address gives null here, while RxAndroidBle returns a device for any valid MAC
     * address.
     */
    @Override public RxBleDevice getBleDevice(String macAddress) { return find(macAddress); }
    @Override public Set<RxBleDevice> getBondedDevices() { return Collections.emptySet(); }
    @Override public Set<RxBleDevice> getConnectedPeripherals() { return Collections.emptySet(); }
    @Override public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) { return Observable.never(); }
    @Override public BackgroundScanner getBackgroundScanner() { return null; }
    @Override public Observable<State> observeStateChanges() { return Observable.never(); }
    @Override public State getState() { return State.READY; }
    @Override public boolean isScanRuntimePermissionGranted() { return true; }
    @Override public boolean isConnectRuntimePermissionGranted() { return true; }
    @Override public String[] getRecommendedScanRuntimePermissions() { return new String[0]; }
    @Override public String[] getRecommendedConnectRuntimePermissions() { return new String[0]; }
}
