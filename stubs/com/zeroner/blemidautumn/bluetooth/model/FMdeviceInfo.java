// Stand-in for the zeroner watch SDK (not served): the watch's firmware information (data type 0x00).
package com.zeroner.blemidautumn.bluetooth.model;

public class FMdeviceInfo {
    public String model;
    public int oadmode;
    public String swversion;
    public long intSwversion;
    public String bleAddr;
}
