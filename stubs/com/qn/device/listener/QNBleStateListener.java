// Stand-in for the QN scale SDK (a device SDK): Bluetooth on/off changes.
package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
