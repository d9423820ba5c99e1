// Stand-in for the htsmart wristband SDK (a device SDK, not served): one sport record of a sync
// with its items (each item's duration counts from the start of the sport).
package com.htsmart.wristband2.bean.data;

import java.util.ArrayList;
import java.util.List;

public class SportData {
    private int sportType;
    private int steps;
    private float distance;
    private float calories;
    private int duration;
    private long timeStamp;
    private List<Item> items = new ArrayList<>();

    public int getSportType() { return sportType; }
    public int getSteps() { return steps; }
    public float getDistance() { return distance; }
    public float getCalories() { return calories; }
    public int getDuration() { return duration; }
    public long getTimeStamp() { return timeStamp; }
    public List<Item> getItems() { return items; }

    public static class Item {
        private int steps;
        private float distance;
        private float calories;
        private int duration;
        private int heartRate;

        public int getSteps() { return steps; }
        public float getDistance() { return distance; }
        public float getCalories() { return calories; }
        public int getDuration() { return duration; }
        public int getHeartRate() { return heartRate; }
    }
}
