// Stand-in for play-services-fitness (not served): the data sets a history read found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> dataSets;

    public DataReadResponse(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
