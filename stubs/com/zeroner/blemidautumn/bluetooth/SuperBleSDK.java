// Stand-in for the zeroner watch SDK (not served): its entry point. There is one link, MTKBle; the
// listener added here gets what the stand-in watch (devices.DeviceInput "zeroner") sends.
package com.zeroner.blemidautumn.bluetooth;

import android.content.Context;
import com.zeroner.blemidautumn.bluetooth.impl.AbsBle;
import com.zeroner.blemidautumn.bluetooth.impl.MTKBle;
import com.zeroner.blemidautumn.bluetooth.impl.StandInWatch;

public final class SuperBleSDK {
    private SuperBleSDK() {
    }

    public static AbsBle createInstance(Context context) {
        return MTKBle.getInstance();
    }

    public static void switchSDKTYpe(Context context, int sdkType) {
        StandInWatch.sdkType = sdkType;
    }

    public static void addBleListener(Context context, IDataReceiveHandler handler) {
        StandInWatch.listener = handler;
    }
}
