// Stand-in for the htsmart wristband SDK (a device SDK, not served): today's totals of a sync.
package com.htsmart.wristband2.bean.data;

public class TodayTotalData {
    private float calorie;
    private int deepSleep;
    private float deltaCalorie;
    private float deltaDistance;
    private int deltaStep;
    private float distance;
    private int heartRate;
    private int lightSleep;
    private int step;
    private long timeStamp;

    public float getCalorie() { return calorie; }
    public int getDeepSleep() { return deepSleep; }
    public float getDeltaCalorie() { return deltaCalorie; }
    public float getDeltaDistance() { return deltaDistance; }
    public int getDeltaStep() { return deltaStep; }
    public float getDistance() { return distance; }
    public int getHeartRate() { return heartRate; }
    public int getLightSleep() { return lightSleep; }
    public int getStep() { return step; }
    public long getTimeStamp() { return timeStamp; }
}
