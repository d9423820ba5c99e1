// Stand-in for the QN scale SDK's BLE layer (a device SDK): the SDK's own scan; it reports start and stop to its discovery receiver.
package com.qingniu.qnble.scanner;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BleScanService {
    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    public static void startScan(Context context, String scanId, boolean notCheckGPS) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_start_scan"));
    }

    public static void stopScan(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_stop_scan"));
    }
}
