// Stand-in for the htsmart wristband SDK (a device SDK, not served): the SDK's log hook.
package com.htsmart.wristband2.utils;

public final class WristbandLog {
    public interface Logger {
        void log(int level, String tag, String title);
    }

    private static Logger logger;

    private WristbandLog() {
    }

    public static void setLogger(Logger logger) {
        WristbandLog.logger = logger;
    }

    public static void log(String title) {
        if (logger != null) logger.log(3, "WristbandManager", title);
    }
}
