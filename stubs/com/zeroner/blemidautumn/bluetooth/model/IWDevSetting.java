// Stand-in for the zeroner watch SDK (not served): the watch's settings (data type 0x19).
package com.zeroner.blemidautumn.bluetooth.model;

public class IWDevSetting {
    public int backLightTime;
    public int tempUnit;
    public int gesture;
    public int unit;
    public int is24Hour;
    public int language;
    public int autoHr;
    public int wearingManner;
    public int healthSleep;
}
