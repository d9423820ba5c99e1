// Stand-in for the yucheng watch SDK (a device SDK, not served): events the watch sends by itself.
package com.yucheng.ycbtsdk.Response;

import java.util.HashMap;

public interface BleDeviceToAppDataResponse {
    void onDataResponse(int code, HashMap<Object, Object> dataMap);
}
