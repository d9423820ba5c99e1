// Stand-in for the zeroner watch SDK (not served): one write to the watch, queued by
// BackgroundThreadManager.addTask.
package com.zeroner.blemidautumn.task;

import android.content.Context;

public class BleWriteDataTask {
    final Context context;
    final byte[] data;

    public BleWriteDataTask(Context context, byte[] data) {
        this.context = context;
        this.data = data;
    }
}
