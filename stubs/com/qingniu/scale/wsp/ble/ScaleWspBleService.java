// Stand-in for the QN scale SDK's BLE layer (a device SDK): the connection service of one kind of scale; it connects to the scale it is started for (QNScaleDevice) and disconnects when stopped.
package com.qingniu.scale.wsp.ble;

import android.content.Context;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qn.device.out.QNScaleDevice;

public class ScaleWspBleService {
    public static void start(Context context, BleScale scale, BleUser user) {
        QNScaleDevice.connect(context, scale, user);
    }

    public static void stop(Context context) {
        QNScaleDevice.disconnect(context);
    }
}
