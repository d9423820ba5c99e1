// Stand-in for the zeroner watch SDK (not served): its JSON helpers, handing on to fastjson (served).
package com.zeroner.blemidautumn.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import java.util.List;

public final class JsonTool {
    private JsonTool() {
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJson(Object object, SerializeFilter filter) {
        return JSON.toJSONString(object, filter);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> getListJson(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
