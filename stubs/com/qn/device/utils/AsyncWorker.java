// Stand-in for the QN scale SDK (a device SDK): runs doInBackground on a worker thread and onPostExecute on the main thread.
package com.qn.device.utils;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncWorker<Params, Progress, Result, Owner> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Owner owner;

    public AsyncWorker(Owner owner) {
        this.owner = owner;
    }

    protected void onPreExecute(Owner owner) {
    }

    protected abstract Result doInBackground(Owner owner, Params... params);

    protected void onPostExecute(Owner owner, Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        onPreExecute(owner);
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            final Result result = doInBackground(owner, params);
            main.post(() -> onPostExecute(owner, result));
        });
    }
}
