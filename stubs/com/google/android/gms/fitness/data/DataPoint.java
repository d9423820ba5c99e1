// Stand-in for play-services-fitness (not served): one reading of a data source over a time
// interval, with a value for each field of its data type.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos;
    private long endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        List<Field> fields = dataSource.getDataType().getFields();
        values = new Value[fields.size()];
        for (int i = 0; i < values.length; i++) values[i] = new Value(fields.get(i).getFormat());
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataPoint(dataSource));
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public DataSource getOriginalDataSource() {
        return dataSource;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        return values[getDataType().indexOf(field)];
    }

    @Override
    public String toString() {
        return "DataPoint{" + getDataType().getName() + " " + getDataType().getFields() + "="
                + java.util.Arrays.toString(values) + " " + startNanos + "-" + endNanos + "}";
    }

    public static final class Builder {
        private final DataPoint point;

        private Builder(DataPoint point) {
            this.point = point;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            point.startNanos = unit.toNanos(startTime);
            point.endNanos = unit.toNanos(endTime);
            return this;
        }

        /** One value for each field of the data type, in order; every field must be an int field. */
        public Builder setIntValues(int... values) {
            checkCount(values.length);
            for (int i = 0; i < values.length; i++) point.values[i].setInt(values[i]);
            return this;
        }

        /** One value for each field of the data type, in order; every field must be a float field. */
        public Builder setFloatValues(float... values) {
            checkCount(values.length);
            for (int i = 0; i < values.length; i++) point.values[i].setFloat(values[i]);
            return this;
        }

        private void checkCount(int count) {
            if (count != point.values.length) {
                throw new IllegalArgumentException("Attempting to insert " + count + " values, but needed "
                        + point.values.length + ": " + point.getDataType().getFields());
            }
        }

        public Builder setField(Field field, int value) {
            point.getValue(field).setInt(value);
            return this;
        }

        public Builder setField(Field field, float value) {
            point.getValue(field).setFloat(value);
            return this;
        }

        public Builder setField(Field field, String value) {
            point.getValue(field).setString(value);
            return this;
        }

        public DataPoint build() {
            if (point.startNanos > point.endNanos) throw new IllegalStateException("DataPoint start is after its end");
            return point;
        }
    }
}
