// Stand-in for the zeroner watch SDK (not served): the SDK's one link; it links to the stand-in
// watch (StandInWatch) when that watch is in range.
package com.zeroner.blemidautumn.bluetooth.impl;

public class MTKBle extends AbsBle {
    private static final MTKBle INSTANCE = new MTKBle();

    public static MTKBle getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isConnected() {
        return StandInWatch.connected;
    }

    @Override
    public boolean isConnecting() {
        return StandInWatch.connecting;
    }

    @Override
    public void connect() {
        if (wristBand == null) return;
        StandInWatch.connect(wristBand.getAddress());
    }

    @Override
    public void disconnect(String address, boolean removeDevice) {
        StandInWatch.disconnect();
    }

    @Override
    public void disconnect() {
        StandInWatch.disconnect();
    }
}
