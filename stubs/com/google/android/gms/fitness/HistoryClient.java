// Stand-in for play-services-fitness (not served): inserts data points into the in-memory store of
// Google Fit and reads them back by data type and time range, for an account granted their scopes.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private final Fitness.Store store;
    private final Set<Scope> granted;

    HistoryClient(Fitness.Store store, Set<Scope> granted) {
        this.store = store;
        this.granted = granted;
    }

    public Task<Void> insertData(DataSet dataSet) {
        Task<Void> refused = Fitness.unlessGranted(granted, Collections.singleton(dataSet.getDataType()), true);
        if (refused != null) return refused;
        synchronized (store) {
            store.dataPoints.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /** One data set for each type asked for, with the stored points of that type in the time range. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        Task<DataReadResponse> refused = Fitness.unlessGranted(granted, request.getDataTypes(), false);
        if (refused != null) return refused;
        long start = request.getStartTime(TimeUnit.NANOSECONDS);
        long end = request.getEndTime(TimeUnit.NANOSECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        synchronized (store) {
            for (DataType dataType : request.getDataTypes()) {
                DataSource source = new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_DERIVED).build();
                DataSet.Builder dataSet = DataSet.builder(source);
                for (DataPoint point : store.dataPoints) {
                    if (point.getDataType() == dataType && Fitness.overlaps(point.getStartTime(TimeUnit.NANOSECONDS),
                            point.getEndTime(TimeUnit.NANOSECONDS), start, end)) {
                        dataSet.add(point);
                    }
                }
                dataSets.add(dataSet.build());
            }
        }
        return Tasks.forResult(new DataReadResponse(dataSets));
    }
}
