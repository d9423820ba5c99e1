// Stand-in for the htsmart wristband SDK (a device SDK, not served): one realtime health reading
// as the wristband sends it.
package com.htsmart.wristband2.bean;

public class HealthyDataResult {
    private int heartRate;
    private int oxygen;
    private int diastolicPressure;
    private int systolicPressure;
    private int respiratoryRate;

    public int getHeartRate() { return heartRate; }
    public int getOxygen() { return oxygen; }
    public int getDiastolicPressure() { return diastolicPressure; }
    public int getSystolicPressure() { return systolicPressure; }
    public int getRespiratoryRate() { return respiratoryRate; }
}
