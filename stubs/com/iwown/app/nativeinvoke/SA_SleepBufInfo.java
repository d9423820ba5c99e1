// Stand-in for the iwown native sleep calculator's result (native code, not served).
package com.iwown.app.nativeinvoke;

public class SA_SleepBufInfo {
    /** A time of day; year counts from 2000, month from 1. */
    public static class SleepTime {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
    }

    /** One stretch of a single sleep mode. */
    public static class SleepSegment {
        public SleepTime startTime;
        public SleepTime stopTime;
        public int sleepMode;
    }

    public int datastatus;
    public int total;
    public SleepTime inSleepTime;
    public SleepTime outSleepTime;
    public SleepSegment[] sleepdata = new SleepSegment[0];
}
