// Stand-in for the htsmart wristband SDK (a device SDK, not served): which notification types the
// wristband shows, one flag each (flag 0 the call types 1-3, flag n the type n + 3); a wristband
// shows every type until it is told otherwise.
package com.htsmart.wristband2.bean.config;

public class NotificationConfig extends FlagConfig {
    public NotificationConfig() {
        for (int flag = 0; flag < 32; flag++) setFlagEnable(flag, true);
    }

    public boolean shows(byte type) {
        return isFlagEnable(type <= 3 ? 0 : type - 3);
    }
}
