// Stand-in for the htsmart wristband SDK (a device SDK, not served): one step record of a sync.
package com.htsmart.wristband2.bean.data;

public class StepData {
    private int step;
    private float distance;
    private float calories;
    private long timeStamp;

    public int getStep() { return step; }
    public float getDistance() { return distance; }
    public float getCalories() { return calories; }
    public long getTimeStamp() { return timeStamp; }
}
