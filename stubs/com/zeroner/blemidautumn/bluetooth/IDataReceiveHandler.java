// Stand-in for the zeroner watch SDK (not served): the listener the SDK reports the link and the
// watch's data to. onDataArrived carries one record as JSON, in the shape of the model beans.
package com.zeroner.blemidautumn.bluetooth;

import com.zeroner.blemidautumn.bean.WristBand;

public interface IDataReceiveHandler {
    void onBluetoothInit();

    void onCommonSend(byte[] bytes);

    void onBluetoothError();

    void onPreConnect();

    void noCallback();

    void connectStatue(boolean connected);

    void onConnectionStateChanged(int status, int newState);

    void onDiscoverCharacter(String uuid);

    void onDiscoverService(String uuid);

    void onSdkAutoReconnectTimesOut();

    void onCmdReceive(byte[] bytes);

    void onDataArrived(int sdkType, int dataType, String data);

    void onCharacteristicChange(String uuid);

    void onScanResult(WristBand wristBand);
}
