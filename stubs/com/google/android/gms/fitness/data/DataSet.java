// Stand-in for play-services-fitness (not served): the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataSet(dataSource));
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + " " + dataPoints + "}";
    }

    public static final class Builder {
        private final DataSet dataSet;

        private Builder(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        public Builder add(DataPoint dataPoint) {
            // This stub compares only the data types, by reference, so a point from another data
            // source of the same type is accepted. Google Fit's builder also refuses a point whose
            // data source differs from the data set's.
            if (dataPoint.getDataType() != dataSet.getDataType()) {
                throw new IllegalArgumentException("DataPoint of " + dataPoint.getDataType().getName()
                        + " does not belong in a DataSet of " + dataSet.getDataType().getName());
            }
            dataSet.dataPoints.add(dataPoint);
            return this;
        }

        public Builder addAll(Iterable<DataPoint> dataPoints) {
            for (DataPoint dataPoint : dataPoints) add(dataPoint);
            return this;
        }

        public DataSet build() {
            return dataSet;
        }
    }
}
