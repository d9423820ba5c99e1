// Stand-in for play-services-fitness (not served): the sessions a session read found, each with
// its data sets.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionReadResponse {
    private final Map<Session, List<DataSet>> dataSets;

    public SessionReadResponse(LinkedHashMap<Session, List<DataSet>> dataSets) {
        this.dataSets = dataSets;
    }

    public List<Session> getSessions() {
        return new ArrayList<>(dataSets.keySet());
    }

    public List<DataSet> getDataSet(Session session) {
        List<DataSet> sets = dataSets.get(session);
        if (sets == null) throw new IllegalArgumentException("Attempting to read data for session which was not returned");
        return sets;
    }
}
