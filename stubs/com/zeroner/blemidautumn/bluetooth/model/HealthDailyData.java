// Stand-in for the zeroner watch SDK (not served): one day's totals (data type 0x60).
package com.zeroner.blemidautumn.bluetooth.model;

public class HealthDailyData {
    public int year;
    public int month;
    public int day;
    public int steps;
    public float calorie;
    public float distance;

    @Override
    public String toString() {
        return "HealthDailyData{" + year + "-" + month + "-" + day + ", steps=" + steps + ", calorie=" + calorie + ", distance=" + distance + "}";
    }
}
