// Stand-in for the QN scale SDK (a device SDK): receives the SDK's log lines.
package com.qn.device.listener;

public interface QNLogListener {
    void onLog(String log);
}
