// Stand-in for the QN scale SDK's BLE layer (a device SDK): hands written log lines to the app's listener.
package com.qingniu.qnble.utils;

public class QNExternalLogManager {
    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();
    private QNExternalLogListener listener;

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.listener = listener;
    }

    void onLog(String line) {
        if (listener != null) listener.onExternalLog(line);
    }
}
