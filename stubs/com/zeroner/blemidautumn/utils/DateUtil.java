// Stand-in for the zeroner watch SDK (not served): a local date and time (months 1 to 12).
package com.zeroner.blemidautumn.utils;

import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    private final Calendar calendar = Calendar.getInstance();

    public DateUtil(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public DateUtil(int year, int month, int day, int hour, int minute) {
        this(year, month, day, hour, minute, 0);
    }

    public DateUtil(int year, int month, int day, int hour, int minute, int second) {
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
    }

    /** Milliseconds since the epoch. */
    public long getTimestamp() {
        return calendar.getTimeInMillis();
    }

    /** Seconds since the epoch. */
    public long getUnixTimestamp() {
        return calendar.getTimeInMillis() / 1000;
    }

    public String getSyyyyMMddDate() {
        return String.format(Locale.ENGLISH, "%04d%02d%02d", getYear(), getMonth(), getDay());
    }

    public void addDay(int days) {
        calendar.add(Calendar.DAY_OF_MONTH, days);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
