// Stand-in for the htsmart wristband SDK (a device SDK, not served): the do-not-disturb setting.
package com.htsmart.wristband2.bean.config;

public class NotDisturbConfig extends PeriodConfig {
    private boolean enableAllDay;
    private boolean enablePeriodTime;

    public void setEnableAllDay(boolean enableAllDay) { this.enableAllDay = enableAllDay; }
    public void setEnablePeriodTime(boolean enablePeriodTime) { this.enablePeriodTime = enablePeriodTime; }
}
