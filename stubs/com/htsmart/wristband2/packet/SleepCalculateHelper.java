// Stand-in for the htsmart wristband SDK (a device SDK, not served): sums a night's periods into
// seconds of deep (status 1), light (2) and awake (any other) sleep.
package com.htsmart.wristband2.packet;

import com.htsmart.wristband2.bean.data.SleepData;
import java.util.List;

public final class SleepCalculateHelper {
    private SleepCalculateHelper() {
    }

    public static int[] calculateDuration(List<SleepData.Item> items) {
        int[] durations = new int[3];
        for (SleepData.Item item : items) {
            int index = item.getStatus() == 1 ? 0 : item.getStatus() == 2 ? 1 : 2;
            durations[index] += (int) ((item.getEndTime() - item.getStartTime()) / 1000);
        }
        return durations;
    }
}
