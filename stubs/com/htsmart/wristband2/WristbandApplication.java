// Stand-in for the htsmart wristband SDK (a device SDK, not served): the SDK's entry point. It
// holds one WristbandManager and the BLE client the SDK scans with; both work on the wristbands
// handed in through devices.DeviceInput under "htsmart".
package com.htsmart.wristband2;

import android.content.Context;
import com.polidea.rxandroidble2.RxBleClient;

public final class WristbandApplication {
    private static WristbandManager manager;

    private WristbandApplication() {
    }

    public static void init(Context context) {
        manager = new WristbandManager();
    }

    public static void setDebugEnable(boolean enable) {
    }

    public static WristbandManager getWristbandManager() {
        if (manager == null) throw new IllegalStateException("WristbandApplication.init was not called");
        return manager;
    }

    public static RxBleClient getRxBleClient() {
        return getWristbandManager().client;
    }
}
