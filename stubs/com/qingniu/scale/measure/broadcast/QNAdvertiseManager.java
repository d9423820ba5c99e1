// Stand-in for the QN scale SDK's BLE layer (a device SDK): the phone's advertisement to a broadcast scale; this phone sends none, so every start fails.
package com.qingniu.scale.measure.broadcast;

import android.content.Context;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;

public class QNAdvertiseManager {
    private final AdvertiseStatusCallback callback;

    private QNAdvertiseManager(AdvertiseStatusCallback callback) {
        this.callback = callback;
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        return new QNAdvertiseManager(callback);
    }

    public void advertise(Context context, String mac, String data, int unit) {
        callback.onStartFailure();
    }

    public void stop(Context context) {
    }
}
