// Stand-in for the QN scale SDK (a device SDK): hands a connected scale's measurement broadcasts to the data listener.
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.qn.device.listener.QNScaleDataListener;
import java.util.ArrayList;

class DataEventReceiver extends BroadcastReceiver {
    QNBleDevice device;
    private QNUser user;
    final QNScaleDataListener listener;

    DataEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    void setDevice(QNBleDevice device) {
        this.device = device;
    }

    void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                listener.onGetUnsteadyWeight(device, intent.getDoubleExtra("weight", 0));
                break;
            case "com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                listener.onGetScaleData(device, (QNScaleData) intent.getSerializableExtra("data"));
                break;
            case "com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA":
                listener.onGetStoredScale(device, (ArrayList<QNScaleStoreData>) intent.getSerializableExtra("data"));
                break;
            case "com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA":
                listener.onGetElectric(device, intent.getIntExtra("electric", 0));
                break;
            default:
                listener.onScaleStateChange(device, intent.getIntExtra("state", -1));
        }
    }
}
