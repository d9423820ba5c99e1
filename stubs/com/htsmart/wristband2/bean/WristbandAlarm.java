// Stand-in for the htsmart wristband SDK (a device SDK, not served): one alarm of the wristband.
package com.htsmart.wristband2.bean;

public class WristbandAlarm {
    private int hour;
    private int minute;
    private String label;

    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public void setLabel(String label) { this.label = label; }
}
