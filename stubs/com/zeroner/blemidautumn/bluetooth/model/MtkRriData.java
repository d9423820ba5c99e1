// Stand-in for the zeroner watch SDK (not served): one minute of RR intervals (data type 0x6A).
package com.zeroner.blemidautumn.bluetooth.model;

import java.util.List;

public class MtkRriData {
    public int seq;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public List<Integer> rawData;
}
