// Stand-in for the QN scale SDK (a device SDK): a broadcast-only scale.
package com.qn.device.out;

import android.content.Context;
import com.qingniu.qnble.scanner.ScanResult;

public class QNBleBroadcastDevice {
    private String mac;

    public void buildData(Context context, ScanResult result) {
        mac = result.getDevice().getAddress();
    }
}
