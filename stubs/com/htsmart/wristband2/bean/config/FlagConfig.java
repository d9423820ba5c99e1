// Stand-in for the htsmart wristband SDK (a device SDK, not served): a config of numbered on/off
// flags, the shape of the function and notification configs.
package com.htsmart.wristband2.bean.config;

public class FlagConfig {
    private int flags;

    public boolean isFlagEnable(int flag) { return (flags & (1 << flag)) != 0; }

    public void setFlagEnable(int flag, boolean enable) {
        flags = enable ? flags | (1 << flag) : flags & ~(1 << flag);
    }
}
