// Stand-in for play-services-fitness (not served): the entry to the Google Fit clients. Google
// Fit's store is kept in memory, one for each application (this device's store): data points and
// sessions are kept as they are inserted, and reads answer from them by type and time range.
package com.google.android.gms.fitness;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Fitness {
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(store(context));
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(store(context), context.getPackageName());
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient();
    }

    private static Store store(Context context) {
        synchronized (STORES) {
            Store store = STORES.get(context.getApplicationContext());
            if (store == null) STORES.put(context.getApplicationContext(), store = new Store());
            return store;
        }
    }

    /** What Google Fit keeps: every inserted data point, and each session with its app and data sets. */
    static final class Store {
        final List<DataPoint> dataPoints = new ArrayList<>();
        final List<SessionRecord> sessions = new ArrayList<>();
    }

    static final class SessionRecord {
        final String packageName;
        final Session session;
        final List<DataSet> dataSets;

        SessionRecord(String packageName, Session session, List<DataSet> dataSets) {
            this.packageName = packageName;
            this.session = session;
            this.dataSets = dataSets;
        }
    }

    /** Whether an interval (in nanoseconds) and the range [start, end] share a moment. */
    static boolean overlaps(long startNanos, long endNanos, long start, long end) {
        return startNanos <= end && endNanos >= start;
    }
}
