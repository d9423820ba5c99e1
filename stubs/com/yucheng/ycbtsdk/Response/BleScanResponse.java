// Stand-in for the yucheng watch SDK (a device SDK, not served): a watch found by a scan.
package com.yucheng.ycbtsdk.Response;

import com.yucheng.ycbtsdk.Bean.ScanDeviceBean;

public interface BleScanResponse {
    void onScanResponse(int code, ScanDeviceBean scanDeviceBean);
}
