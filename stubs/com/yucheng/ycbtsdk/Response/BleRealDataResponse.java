// Stand-in for the yucheng watch SDK (a device SDK, not served): real-time data while a sport runs.
package com.yucheng.ycbtsdk.Response;

import java.util.HashMap;

public interface BleRealDataResponse {
    void onRealDataResponse(int dataType, HashMap<Object, Object> dataMap);
}
