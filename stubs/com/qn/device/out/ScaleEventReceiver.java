// Stand-in for the QN scale SDK (a device SDK): hands a connected scale's events (user sync, WiFi scale set-up) to the data listener.
package com.qn.device.out;

import android.content.Context;
import android.content.Intent;
import com.qn.device.listener.QNScaleDataListener;

class ScaleEventReceiver extends DataEventReceiver {
    ScaleEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        super(device, user, listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("event")) listener.onScaleEventChange(device, intent.getIntExtra("event", -1));
    }
}
