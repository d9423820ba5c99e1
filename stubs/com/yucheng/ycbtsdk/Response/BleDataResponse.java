// Stand-in for the yucheng watch SDK (a device SDK, not served): the answer to a request (code 0 is success).
package com.yucheng.ycbtsdk.Response;

import java.util.HashMap;

public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap<Object, Object> dataMap);
}
