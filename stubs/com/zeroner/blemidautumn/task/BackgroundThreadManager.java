// Stand-in for the zeroner watch SDK (not served): the queue of writes to the watch. Writes go to
// the stand-in watch in order on the main looper; clearQueue drops those not yet written.
package com.zeroner.blemidautumn.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.zeroner.blemidautumn.bluetooth.impl.StandInWatch;

public final class BackgroundThreadManager {
    private static final BackgroundThreadManager INSTANCE = new BackgroundThreadManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object queued = new Object();

    private BackgroundThreadManager() {
    }

    public static BackgroundThreadManager getInstance() {
        return INSTANCE;
    }

    public void addWriteData(Context context, byte[] bytes) {
        handler.postAtTime(() -> StandInWatch.write(bytes), queued, android.os.SystemClock.uptimeMillis());
    }

    public void addTask(BleWriteDataTask task) {
        addWriteData(task.context, task.data);
    }

    public void clearQueue() {
        handler.removeCallbacksAndMessages(queued);
    }
}
