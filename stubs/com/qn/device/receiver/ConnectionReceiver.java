// Stand-in for the QN scale SDK (a device SDK): turns the BLE services' connection broadcasts (extra "state": 1 connecting, 2 connected, 3 services found, 4 disconnecting, 0 disconnected; "error") into listener calls for the device being connected.
package com.qn.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

public class ConnectionReceiver extends BroadcastReceiver {
    private QNBleConnectionChangeListener listener;
    private QNBleDevice device;
    private QNWiFiConfig wifiConfig;

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setWiFiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || device == null) return;
        switch (intent.getAction()) {
            case "com.qingniu.ble.BROADCAST_ERROR":
            case "com.qingniu.ble.BROADCAST_CONNECT_OUTTIME":
                listener.onConnectError(device, intent.getIntExtra("error", -1));
                break;
            case "com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED":
                listener.onServiceSearchComplete(device);
                break;
            default:
                int state = intent.getIntExtra("state", -1);
                if (state == 1) listener.onConnecting(device);
                else if (state == 2) listener.onConnected(device);
                else if (state == 4) listener.onDisconnecting(device);
                else if (state == 0) listener.onDisconnected(device);
        }
    }
}
