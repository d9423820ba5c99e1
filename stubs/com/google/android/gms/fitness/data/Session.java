// Stand-in for play-services-fitness (not served): a named time interval of one activity.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String identifier;
    private final String description;
    private final String activity;
    private final long startNanos;
    private final long endNanos;

    private Session(Builder builder) {
        name = builder.name;
        identifier = builder.identifier;
        description = builder.description;
        activity = builder.activity;
        startNanos = builder.startNanos;
        endNanos = builder.endNanos;
    }

    public String getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return "Session{" + identifier + ", " + name + ", " + activity + ": " + description + "}";
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String description;
        private String activity = "unknown";
        private long startNanos;
        private long endNanos;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startNanos = unit.toNanos(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endNanos = unit.toNanos(time);
            return this;
        }

        public Session build() {
            if (startNanos <= 0) throw new IllegalStateException("Must specify a valid start time");
            if (endNanos != 0 && endNanos < startNanos) throw new IllegalStateException("Invalid end time");
            return new Session(this);
        }
    }
}
