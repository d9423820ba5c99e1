// Stand-in for the QN scale SDK (a device SDK): the SDK settings; save keeps them as the current ones.
package com.qn.device.out;

import com.qn.device.config.ConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

public class QNConfig {
    private int unit;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    private long duration;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void save(QNResultCallback callback) {
        ConfigManager.getInstance().setConfig(this);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }
}
