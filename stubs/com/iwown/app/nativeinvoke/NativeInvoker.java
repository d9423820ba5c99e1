// Stand-in for the iwown native sleep calculator (native code, not served): a plain calculator.
// It reads the night from the two day files the app writes (a JSON list of records: q, t = minute
// of the day, e.a = sleep modes, one a minute from t): yesterday from noon, today until noon. Equal
// modes on following minutes make one segment; modes 3 (deep), 4 (light), 6 (awake) and 7 (REM)
// count, awake only between sleep, others end the night's stretch. The RR intervals are not used.
// Returns status 0 with the segments, or 2 when the files hold no sleep.
package com.iwown.app.nativeinvoke;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeInvoker {
    private static final int DAY = 24 * 60;
    private static final int NOON = 12 * 60;

    public int calculateSleepFileWithAF(String yesterdayPath, String todayPath, String date, int flag,
            double[] lastRri, double[] currentRri, SA_SleepBufInfo result) {
        TreeMap<Integer, Integer> modes = new TreeMap<>();
        read(yesterdayPath, -DAY, modes);
        read(todayPath, 0, modes);
        modes.headMap(NOON - DAY).clear();
        modes.tailMap(NOON).clear();
        List<int[]> segments = new ArrayList<>(); // start, end (exclusive), mode
        for (java.util.Map.Entry<Integer, Integer> minute : modes.entrySet()) {
            int mode = minute.getValue();
            if (mode != 3 && mode != 4 && mode != 6 && mode != 7) continue;
            int[] last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
            if (last != null && last[1] == minute.getKey() && last[2] == mode) last[1]++;
            else segments.add(new int[] {minute.getKey(), minute.getKey() + 1, mode});
        }
        while (!segments.isEmpty() && segments.get(0)[2] == 6) segments.remove(0);
        while (!segments.isEmpty() && segments.get(segments.size() - 1)[2] == 6) segments.remove(segments.size() - 1);
        if (segments.isEmpty()) return 2;

        Calendar midnight = Calendar.getInstance();
        midnight.clear();
        midnight.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)));
        result.sleepdata = new SA_SleepBufInfo.SleepSegment[segments.size()];
        result.total = 0;
        for (int i = 0; i < segments.size(); i++) {
            int[] segment = segments.get(i);
            SA_SleepBufInfo.SleepSegment sleep = new SA_SleepBufInfo.SleepSegment();
            sleep.startTime = time(midnight, segment[0]);
            sleep.stopTime = time(midnight, segment[1]);
            sleep.sleepMode = segment[2];
            result.sleepdata[i] = sleep;
            if (segment[2] != 6) result.total += segment[1] - segment[0];
        }
        result.inSleepTime = result.sleepdata[0].startTime;
        result.outSleepTime = result.sleepdata[segments.size() - 1].stopTime;
        return 0;
    }

    private static void read(String path, int offset, TreeMap<Integer, Integer> modes) {
        File file = new File(path);
        if (!file.exists()) return;
        try {
            JSONArray records = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject sleep = record.optJSONObject("e");
                JSONArray minutes = sleep == null ? null : sleep.optJSONArray("a");
                if (minutes == null) continue;
                for (int k = 0; k < minutes.length(); k++) modes.put(offset + record.optInt("t") + k, minutes.getInt(k));
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable sleep file " + path, e);
        }
    }

    private static SA_SleepBufInfo.SleepTime time(Calendar midnight, int minuteOfDay) {
        Calendar at = (Calendar) midnight.clone();
        at.add(Calendar.MINUTE, minuteOfDay);
        SA_SleepBufInfo.SleepTime time = new SA_SleepBufInfo.SleepTime();
        time.year = at.get(Calendar.YEAR) - 2000;
        time.month = at.get(Calendar.MONTH) + 1;
        time.day = at.get(Calendar.DAY_OF_MONTH);
        time.hour = at.get(Calendar.HOUR_OF_DAY);
        time.minute = at.get(Calendar.MINUTE);
        return time;
    }
}
