// Stand-in for the zeroner watch SDK (not served): a BLE link to one watch.
package com.zeroner.blemidautumn.bluetooth.impl;

import com.zeroner.blemidautumn.bean.WristBand;

public abstract class AbsBle {
    protected WristBand wristBand;
    protected boolean needReconnect;

    public WristBand getWristBand() {
        return wristBand;
    }

    public void setWristBand(WristBand wristBand) {
        this.wristBand = wristBand;
    }

    public void setNeedReconnect(boolean needReconnect) {
        this.needReconnect = needReconnect;
    }

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void connect();

    public abstract void disconnect(String address, boolean removeDevice);

    public abstract void disconnect();
}
