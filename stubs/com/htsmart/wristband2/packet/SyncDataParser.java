// Stand-in for the htsmart wristband SDK (a device SDK, not served): reads the records of a sync
// block (JSON texts here) into the SDK's data beans.
package com.htsmart.wristband2.packet;

import com.google.gson.Gson;
import com.htsmart.wristband2.bean.WristbandConfig;
import com.htsmart.wristband2.bean.data.HeartRateData;
import com.htsmart.wristband2.bean.data.SleepData;
import com.htsmart.wristband2.bean.data.SportData;
import com.htsmart.wristband2.bean.data.StepData;
import com.htsmart.wristband2.bean.data.TodayTotalData;
import java.util.ArrayList;
import java.util.List;

public final class SyncDataParser {
    private static final Gson GSON = new Gson();

    private SyncDataParser() {
    }

    private static <T> List<T> parse(List<String> datas, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (datas != null) for (String data : datas) result.add(GSON.fromJson(data, type));
        return result;
    }

    public static TodayTotalData parserTotalData(List<String> datas) {
        List<TodayTotalData> list = parse(datas, TodayTotalData.class);
        return list.isEmpty() ? new TodayTotalData() : list.get(list.size() - 1);
    }

    public static List<HeartRateData> parserHeartRateData(List<String> datas) {
        return parse(datas, HeartRateData.class);
    }

    public static List<StepData> parserStepData(List<String> datas, WristbandConfig config) {
        return parse(datas, StepData.class);
    }

    public static List<SleepData> parserSleepData(List<String> datas, WristbandConfig config) {
        return parse(datas, SleepData.class);
    }

    public static List<SportData> parserSportData(List<String> datas, WristbandConfig config) {
        return parse(datas, SportData.class);
    }
}
