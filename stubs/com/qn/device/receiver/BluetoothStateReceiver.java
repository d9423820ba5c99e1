// Stand-in for the QN scale SDK (a device SDK): tells its listener when Bluetooth turns on or off.
package com.qn.device.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private QNBleStateListener listener;

    public void setListener(QNBleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        if (listener == null) return;
        if (state == BluetoothAdapter.STATE_ON) listener.onBleSystemState(QNBLEState.PoweredOn);
        else if (state == BluetoothAdapter.STATE_OFF) listener.onBleSystemState(QNBLEState.PoweredOff);
    }
}
