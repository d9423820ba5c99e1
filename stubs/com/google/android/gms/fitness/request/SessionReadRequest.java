// Stand-in for play-services-fitness (not served): a read of sessions over a time interval, with
// the data of the types asked for.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
    private final Builder builder;

    private SessionReadRequest(Builder builder) {
        this.builder = builder;
    }

    public List<DataType> getDataTypes() {
        return builder.dataTypes;
    }

    public List<String> getExcludedPackages() {
        return builder.excludedPackages;
    }

    public boolean includeSessionsFromAllApps() {
        return builder.allApps;
    }

    public boolean includeSleepSessions() {
        return builder.sleep || !builder.activity;
    }

    public boolean includeActivitySessions() {
        return builder.activity || !builder.sleep;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(builder.startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(builder.endNanos, TimeUnit.NANOSECONDS);
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<String> excludedPackages = new ArrayList<>();
        private boolean allApps;
        private boolean sleep;
        private boolean activity;
        private long startNanos;
        private long endNanos;

        /** The stand-in keeps everything on this device; there is no server to ask as well. */
        public Builder enableServerQueries() {
            return this;
        }

        public Builder readSessionsFromAllApps() {
            allApps = true;
            return this;
        }

        public Builder excludePackage(String packageName) {
            excludedPackages.add(packageName);
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startNanos = unit.toNanos(start);
            endNanos = unit.toNanos(end);
            return this;
        }

        public Builder read(DataType dataType) {
            if (!dataTypes.contains(dataType)) dataTypes.add(dataType);
            return this;
        }

        public Builder includeActivitySessions() {
            activity = true;
            return this;
        }

        public Builder includeSleepSessions() {
            sleep = true;
            return this;
        }

        public SessionReadRequest build() {
            if (startNanos <= 0 || endNanos < startNanos) throw new IllegalStateException("Invalid time interval");
            return new SessionReadRequest(this);
        }
    }
}
