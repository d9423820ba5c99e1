// Stand-in for the htsmart wristband SDK (a device SDK, not served): one heart-rate record of a
// sync.
package com.htsmart.wristband2.bean.data;

public class HeartRateData {
    private int heartRate;
    private long timeStamp;

    public int getHeartRate() { return heartRate; }
    public long getTimeStamp() { return timeStamp; }
}
