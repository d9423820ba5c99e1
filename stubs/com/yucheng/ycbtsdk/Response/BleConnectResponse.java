// Stand-in for the yucheng watch SDK (a device SDK, not served): the result of a connect.
package com.yucheng.ycbtsdk.Response;

public interface BleConnectResponse {
    void onConnectResponse(int code);
}
