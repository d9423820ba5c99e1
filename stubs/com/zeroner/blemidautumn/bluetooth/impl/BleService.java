// Stand-in for the zeroner watch SDK (not served): the service the app binds to reach the SDK.
package com.zeroner.blemidautumn.bluetooth.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BleService extends Service {
    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setSDKType(Context context, int sdkType) {
        StandInWatch.sdkType = sdkType;
    }
}
