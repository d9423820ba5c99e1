// Stand-in for the htsmart wristband SDK (a device SDK, not served): the drink-water reminder.
package com.htsmart.wristband2.bean.config;

public class DrinkWaterConfig extends PeriodConfig {
    private int interval;

    public void setInterval(int interval) { this.interval = interval; }
}
