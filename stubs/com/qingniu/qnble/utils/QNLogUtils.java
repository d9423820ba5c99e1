// Stand-in for the QN scale SDK's BLE layer (a device SDK): the SDK's log, written to Android's log while enabled.
package com.qingniu.qnble.utils;

import android.util.Log;

public class QNLogUtils {
    private static boolean enabled = true;

    public static void setLogEnable(boolean enable) {
        enabled = enable;
    }

    public static void log(String... parts) {
        if (enabled) Log.d("QNSDK", String.join(" ", parts));
    }

    public static void logAndWrite(String tag, String msg) {
        log(tag, msg);
        QNExternalLogManager.getInstance().onLog(tag + " " + msg);
    }

    public static void companyLog(String... parts) {
        log(parts);
    }

    public static void error(String tag, String msg) {
        Log.e("QNSDK", tag + " " + msg);
    }
}
