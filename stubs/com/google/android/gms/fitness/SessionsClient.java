// Stand-in for play-services-fitness (not served): inserts sessions with their data into the
// in-memory store of Google Fit (the data also goes into the history) and reads them back, for an
// account granted the scopes of their data types.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionsClient {
    private static final String SLEEP = "sleep";

    private final Fitness.Store store;
    private final String packageName;
    private final Set<Scope> granted;

    SessionsClient(Fitness.Store store, String packageName, Set<Scope> granted) {
        this.store = store;
        this.packageName = packageName;
        this.granted = granted;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        List<DataType> types = new ArrayList<>();
        for (DataSet dataSet : request.getDataSets()) types.add(dataSet.getDataType());
        Task<Void> refused = Fitness.unlessGranted(granted, types, true);
        if (refused != null) return refused;
        synchronized (store) {
            for (DataSet dataSet : request.getDataSets()) store.dataPoints.addAll(dataSet.getDataPoints());
            store.sessions.add(new Fitness.SessionRecord(packageName, request.getSession(), request.getDataSets()));
        }
        // The task is already complete when it is returned. In Google Fit, the task completes
        // later, after the call to the service.
        return Tasks.forResult(null);
    }

    /**
     * The sessions in the time interval, of this app or, when asked, of every app not excluded,
     * sleep and/or activity sessions as asked; each with its data sets of the types asked for.
     */
    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        Task<SessionReadResponse> refused = Fitness.unlessGranted(granted, request.getDataTypes(), false);
        if (refused != null) return refused;
        long start = request.getStartTime(TimeUnit.NANOSECONDS);
        long end = request.getEndTime(TimeUnit.NANOSECONDS);
        LinkedHashMap<Session, List<DataSet>> found = new LinkedHashMap<>();
        synchronized (store) {
            for (Fitness.SessionRecord record : store.sessions) {
                boolean app = request.includeSessionsFromAllApps()
                        ? !request.getExcludedPackages().contains(record.packageName)
                        : packageName.equals(record.packageName);
                boolean kind = SLEEP.equals(record.session.getActivity())
                        ? request.includeSleepSessions() : request.includeActivitySessions();
                if (!app || !kind || !Fitness.overlaps(record.session.getStartTime(TimeUnit.NANOSECONDS),
                        record.session.getEndTime(TimeUnit.NANOSECONDS), start, end)) continue;
                List<DataSet> dataSets = new ArrayList<>();
                for (DataSet dataSet : record.dataSets) {
                    if (request.getDataTypes().contains(dataSet.getDataType())) dataSets.add(dataSet);
                }
                found.put(record.session, dataSets);
            }
        }
        return Tasks.forResult(new SessionReadResponse(found));
    }
}
