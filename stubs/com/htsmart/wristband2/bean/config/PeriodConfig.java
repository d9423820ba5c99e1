// Stand-in for the htsmart wristband SDK (a device SDK, not served): an enabled period of the day
// in minutes, the shape of the reminder configs.
package com.htsmart.wristband2.bean.config;

public class PeriodConfig {
    private boolean enable;
    private int start;
    private int end;

    public void setEnable(boolean enable) { this.enable = enable; }
    public void setStart(int start) { this.start = start; }
    public void setEnd(int end) { this.end = end; }
}
