// Stand-in for the QN scale SDK's BLE layer (a device SDK): receives the SDK's written log lines.
package com.qingniu.qnble.utils;

public interface QNExternalLogListener {
    int maxFileSave();

    void onExternalLog(String logInfo);
}
