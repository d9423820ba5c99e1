// Stand-in for the htsmart wristband SDK (a device SDK, not served): one night of a sync, as
// periods of sleep status (1 deep, 2 light, 3 awake).
package com.htsmart.wristband2.bean.data;

import java.util.ArrayList;
import java.util.List;

public class SleepData {
    private long timeStamp;
    private List<Item> items = new ArrayList<>();

    public long getTimeStamp() { return timeStamp; }
    public List<Item> getItems() { return items; }

    public static class Item {
        private int status;
        private long startTime;
        private long endTime;

        public int getStatus() { return status; }
        public long getStartTime() { return startTime; }
        public long getEndTime() { return endTime; }
    }
}
