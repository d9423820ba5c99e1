// Part of the yucheng watch SDK stand-in (stubs/): the watch itself, a plain device. Input comes
// through devices.DeviceInput "yucheng": `watch {mac, name[, rssi, deviceId, deviceVersion,
// deviceBatteryState, deviceBatteryValue]}` (the watch comes in range), history records the watch
// holds (`health`, `sleep`, `steps`, `heart`, `oxygen`, `temperature`: an object or a list, keyed
// as the SDK's history maps), `event {dataType, ...}` (sent to the app by the watch), `sport
// {dataType, ...}` (real-time data of a running sport) and `disconnect`. JSON numbers become Long
// under keys ending in "Time" and Integer otherwise. The settings that the app makes on the watch
// are shown (DeviceInput.shown) as JSON lines {"device":"yucheng","received":name,"data":[values]}.
package com.yucheng.ycbtsdk;

import android.os.Handler;
import android.os.Looper;
import com.yucheng.ycbtsdk.Bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.Response.BleConnectResponse;
import com.yucheng.ycbtsdk.Response.BleDataResponse;
import com.yucheng.ycbtsdk.Response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.Response.BleRealDataResponse;
import com.yucheng.ycbtsdk.Response.BleScanResponse;
import devices.DeviceInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInWatch {
    private static final int DISCONNECTED = 3;
    private static final int CONNECTING = 5;
    private static final int READ_WRITE_OK = 10;
    private static final Map<String, Integer> HISTORY_TYPES = new HashMap<>();
    private static final Map<Integer, Integer> DELETE_TYPES = new HashMap<>();

    static {
        HISTORY_TYPES.put("steps", 1282);
        HISTORY_TYPES.put("sleep", 1284);
        HISTORY_TYPES.put("heart", 1286);
        HISTORY_TYPES.put("health", 1289);
        HISTORY_TYPES.put("oxygen", 1306);
        HISTORY_TYPES.put("temperature", 1310);
        DELETE_TYPES.put(1344, 1282);
        DELETE_TYPES.put(1345, 1284);
        DELETE_TYPES.put(1346, 1286);
        DELETE_TYPES.put(1348, 1289);
        DELETE_TYPES.put(1349, 1306);
        DELETE_TYPES.put(1351, 1310);
    }

    static int state = DISCONNECTED;
    static BleScanResponse scan;
    static BleDeviceToAppDataResponse events;
    private static JSONObject watch;
    private static boolean inRange;
    private static String connectingTo;
    private static BleConnectResponse connectResponse;
    private static BleRealDataResponse runMode;
    private static final Map<Integer, List<HashMap<Object, Object>>> history = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private StandInWatch() {
    }

    static void register() {
        DeviceInput.register("yucheng", StandInWatch::onInput);
    }

    private static void onInput(String event, String json) throws JSONException {
        if (HISTORY_TYPES.containsKey(event)) {
            Object records = json.trim().startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
            List<HashMap<Object, Object>> kept = history.computeIfAbsent(HISTORY_TYPES.get(event), type -> new ArrayList<>());
            for (Object record : (List<?>) sdk(null, records)) kept.add((HashMap<Object, Object>) record);
            return;
        }
        switch (event) {
            case "watch":
                JSONObject before = watch;
                watch = new JSONObject(json);
                if (before == null || !before.optString("mac").equalsIgnoreCase(watch.getString("mac"))) {
                    // another watch: the link to the one before is gone; it holds only what is handed to it
                    if (state == READ_WRITE_OK) disconnect();
                    history.clear();
                }
                inRange = true;
                BleScanResponse scanning = scan;
                ScanDeviceBean bean = new ScanDeviceBean(watch.getString("mac"), watch.optString("name"), watch.optInt("rssi"));
                if (scanning != null) main.post(() -> scanning.onScanResponse(0, bean));
                if (state == CONNECTING && watch.getString("mac").equalsIgnoreCase(connectingTo)) connect(connectingTo, connectResponse);
                break;
            case "event":
                HashMap<Object, Object> data = (HashMap<Object, Object>) sdk(null, new JSONObject(json));
                BleDeviceToAppDataResponse listener = events;
                if (state == READ_WRITE_OK && listener != null) main.post(() -> listener.onDataResponse(0, data));
                break;
            case "sport":
                HashMap<Object, Object> real = (HashMap<Object, Object>) sdk(null, new JSONObject(json));
                BleRealDataResponse running = runMode;
                if (state == READ_WRITE_OK && running != null) main.post(() -> running.onRealDataResponse((Integer) real.get("dataType"), real));
                break;
            case "disconnect":
                inRange = false;
                disconnect();
                break;
            default:
                throw new IllegalArgumentException("yucheng: unknown event " + event);
        }
    }

    /** A JSON value as the SDK hands it: maps, lists, Long under keys ending in "Time", else Integer. */
    private static Object sdk(String key, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, sdk(name, object.get(name)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(sdk(key, array.get(i)));
            return list;
        }
        if (value instanceof Number && !(value instanceof Double)) {
            long number = ((Number) value).longValue();
            return key != null && key.endsWith("Time") ? (Object) number : (Object) (int) number;
        }
        return value;
    }

    static void startScan(BleScanResponse response, int timeoutSeconds) {
        scan = response;
        if (inRange) {
            ScanDeviceBean bean = new ScanDeviceBean(watch.optString("mac"), watch.optString("name"), watch.optInt("rssi"));
            main.post(() -> response.onScanResponse(0, bean));
        }
        main.postDelayed(() -> {
            if (scan == response) scan = null;
        }, timeoutSeconds * 1000L);
    }

    static void connect(String mac, BleConnectResponse response) {
        state = CONNECTING;
        connectingTo = mac;
        connectResponse = response;
        if (!inRange || !watch.optString("mac").equalsIgnoreCase(mac)) return;
        main.post(() -> {
            state = READ_WRITE_OK;
            response.onConnectResponse(0);
        });
    }

    static void disconnect() {
        state = DISCONNECTED;
        runMode = null;
    }

    private static void answer(BleDataResponse response, HashMap<Object, Object> data) {
        boolean linked = state == READ_WRITE_OK;
        main.post(() -> response.onDataResponse(linked ? 0 : 1, 0f, linked ? data : null));
    }

    static void deviceInfo(BleDataResponse response) {
        HashMap<Object, Object> info = new HashMap<>();
        String[] keys = {"deviceId", "deviceVersion", "deviceBatteryState", "deviceBatteryValue"};
        try {
            for (String key : keys) if (watch != null && watch.has(key)) info.put(key, sdk(key, watch.get(key)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        HashMap<Object, Object> data = new HashMap<>();
        data.put("data", info);
        answer(response, data);
    }

    static void history(int type, BleDataResponse response) {
        HashMap<Object, Object> data = new HashMap<>();
        data.put("data", new ArrayList<>(history.getOrDefault(type, new ArrayList<>())));
        answer(response, data);
    }

    static void deleteHistory(int type, BleDataResponse response) {
        if (state == READ_WRITE_OK && DELETE_TYPES.containsKey(type)) history.remove(DELETE_TYPES.get(type));
        answer(response, null);
    }

    static void setting(String name, List<Integer> values, BleDataResponse response) {
        if (state == READ_WRITE_OK) {
            try {
                DeviceInput.shown.accept(new JSONObject().put("device", "yucheng").put("received", name).put("data", new JSONArray(values)).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(response, null);
    }

    static void runMode(int type, BleRealDataResponse realData, BleDataResponse response) {
        if (state == READ_WRITE_OK) runMode = realData;
        answer(response, null);
    }
}
