// Stand-in for the QN scale SDK's BLE layer (a device SDK): the result of starting an advertisement.
package com.qingniu.scale.decoder;

public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
