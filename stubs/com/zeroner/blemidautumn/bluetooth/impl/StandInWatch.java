// Part of the zeroner watch SDK stand-in (stubs/): the watch itself, a plain device. Input comes
// through devices.DeviceInput "zeroner": `watch {mac, name[, rssi, model, swversion, settings]}`
// (the watch comes in range), `daily {...}`, `health {...}` and `rri {...}` (records the watch
// holds, in the shapes of HealthDailyData, HealthNewMinData and MtkRriData; an object or a list),
// `key {keyCode}` and `disconnect`. The watch answers the commands the SDK writes (frames of
// BaseSendBluetoothCmdImpl) from what it holds, on the main looper, through the SDK's listener;
// alerts it shows (DeviceInput.shown) as JSON lines {"device":"zeroner","received":"alert",...}.
package com.zeroner.blemidautumn.bluetooth.impl;

import android.os.Handler;
import android.os.Looper;
import com.zeroner.blemidautumn.bluetooth.IDataReceiveHandler;
import com.zeroner.blemidautumn.bluetooth.cmdimpl.BaseSendBluetoothCmdImpl;
import devices.DeviceInput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInWatch {
    public static IDataReceiveHandler listener;
    public static int sdkType = 2;
    static boolean connected;
    static boolean connecting;
    private static String connectingTo;
    private static JSONObject watch;
    private static boolean inRange;
    private static JSONObject settings = new JSONObject();
    private static final List<JSONObject> daily = new ArrayList<>();
    private static final List<JSONObject> health = new ArrayList<>();
    private static final List<JSONObject> rri = new ArrayList<>();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static {
        DeviceInput.register("zeroner", StandInWatch::onInput);
    }

    private StandInWatch() {
    }

    private static void onInput(String event, String json) throws JSONException {
        switch (event) {
            case "watch":
                JSONObject before = watch;
                watch = new JSONObject(json);
                if (before == null || !before.optString("mac").equalsIgnoreCase(watch.getString("mac"))) {
                    // another watch: the link to the one before is gone; it holds only what is handed to it
                    connected = false;
                    settings = new JSONObject();
                    daily.clear();
                    health.clear();
                    rri.clear();
                }
                inRange = true;
                JSONObject given = watch.optJSONObject("settings");
                if (given != null) settings = given;
                if (connecting && watch.getString("mac").equalsIgnoreCase(connectingTo)) connect(connectingTo);
                break;
            case "daily":
                for (JSONObject record : records(json)) daily.add(record);
                break;
            case "health":
                for (JSONObject record : records(json)) numbered(health, record);
                break;
            case "rri":
                for (JSONObject record : records(json)) numbered(rri, record);
                break;
            case "key":
                if (connected) send(0x40, new JSONObject(json));
                break;
            case "disconnect":
                boolean reconnect = MTKBle.getInstance().needReconnect && connected;
                inRange = false;
                disconnect();
                if (reconnect) connecting = true;
                break;
            default:
                throw new IllegalArgumentException("zeroner: unknown event " + event);
        }
    }

    private static List<JSONObject> records(String json) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (json.trim().startsWith("[")) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        } else {
            list.add(new JSONObject(json));
        }
        return list;
    }

    /** A record without seq takes the next number of its day. */
    private static void numbered(List<JSONObject> store, JSONObject record) throws JSONException {
        if (!record.has("seq")) {
            int last = 0;
            for (JSONObject other : store) if (sameDay(other, record)) last = Math.max(last, other.getInt("seq"));
            record.put("seq", last + 1);
        }
        store.add(record);
    }

    private static boolean sameDay(JSONObject a, JSONObject b) {
        return a.optInt("year") == b.optInt("year") && a.optInt("month") == b.optInt("month") && a.optInt("day") == b.optInt("day");
    }

    static void connect(String address) {
        connecting = true;
        connectingTo = address;
        if (!inRange || !watch.optString("mac").equalsIgnoreCase(address)) return;
        main.post(() -> {
            connecting = false;
            connected = true;
            if (listener != null) {
                listener.connectStatue(true);
                listener.onBluetoothInit();
            }
        });
    }

    static void disconnect() {
        boolean wasLinked = connected || connecting;
        connected = false;
        connecting = false;
        if (wasLinked) main.post(() -> {
            if (listener != null) listener.connectStatue(false);
        });
    }

    /** Bytes the SDK writes to the watch; a command may come in several writes. */
    public static void write(byte[] bytes) {
        if (!connected) return;
        received.write(bytes, 0, bytes.length);
        byte[] all = received.toByteArray();
        int at = 0;
        while (all.length - at >= 3) {
            int length = ((all[at + 1] & 0xff) << 8) | (all[at + 2] & 0xff);
            if (all.length - at - 3 < length) break;
            String body = new String(all, at + 3, length, StandardCharsets.UTF_8);
            try {
                onCommand(all[at], new JSONObject(body));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            at += 3 + length;
        }
        received.reset();
        received.write(all, at, all.length - at);
    }

    private static void onCommand(int op, JSONObject args) throws JSONException {
        switch (op) {
            case BaseSendBluetoothCmdImpl.FIRMWARE:
                send(0x00, new JSONObject().put("model", watch.optString("model"))
                        .put("oadmode", watch.optInt("oadmode")).put("swversion", watch.optString("swversion"))
                        .put("intSwversion", watch.optLong("intSwversion")).put("bleAddr", watch.getString("mac")));
                break;
            case BaseSendBluetoothCmdImpl.DEVICE_STATE:
                send(0x19, settings);
                break;
            case BaseSendBluetoothCmdImpl.SETTINGS:
                JSONObject flags = args.getJSONObject("flags");
                settings.put("gesture", flags.optBoolean("1") ? 1 : 0).put("unit", flags.optBoolean("2") ? 1 : 0)
                        .put("is24Hour", flags.optBoolean("3") ? 0 : 1).put("language", flags.optBoolean("6") ? 1 : 0)
                        .put("autoHr", flags.optBoolean("9") ? 1 : 0).put("wearingManner", flags.optBoolean("11") ? 1 : 0)
                        .put("healthSleep", flags.optBoolean("14") ? 1 : 0)
                        .put("backLightTime", args.getInt("brightSeconds")).put("tempUnit", args.getInt("tempUnit"));
                break;
            case BaseSendBluetoothCmdImpl.DAILY_SWITCH:
                if (args.getBoolean("on")) for (JSONObject record : daily) send(0x60, record);
                break;
            case BaseSendBluetoothCmdImpl.INDEX_TABLE:
                int type = args.getInt("type");
                if (type == 0x61) send(0x61, new JSONObject().put("ctrl", 0x6b));
                else send(type, indexTable(type == 0x6b ? health : rri));
                break;
            case BaseSendBluetoothCmdImpl.DETAIL:
                int start = args.getInt("start");
                int end = args.getInt("end");
                for (JSONObject record : args.getInt("type") == 0x6b ? health : rri) {
                    int seq = record.getInt("seq");
                    boolean inRange = start < end ? seq >= start && seq < end : seq >= start || seq < end;
                    if (sameDay(record, args) && inRange) send(args.getInt("type"), new JSONObject(record.toString()).put("ctrl", 1));
                }
                break;
            case BaseSendBluetoothCmdImpl.ALERT:
                DeviceInput.shown.accept(new JSONObject().put("device", "zeroner").put("received", "alert").put("data", args).toString());
                break;
            default:
                // time, user profile, hardware features and stops: the watch keeps them
                break;
        }
    }

    /** One entry a day: the day's first seq and one past its last. */
    private static JSONObject indexTable(List<JSONObject> store) throws JSONException {
        Map<Integer, JSONObject> days = new TreeMap<>();
        for (JSONObject record : store) {
            int key = record.optInt("year") * 10000 + record.optInt("month") * 100 + record.optInt("day");
            int seq = record.getInt("seq");
            JSONObject day = days.get(key);
            if (day == null) {
                day = new JSONObject().put("year", record.optInt("year")).put("month", record.optInt("month"))
                        .put("day", record.optInt("day")).put("start_index", seq).put("end_index", seq + 1);
                days.put(key, day);
            }
            day.put("start_index", Math.min(day.getInt("start_index"), seq));
            day.put("end_index", Math.max(day.getInt("end_index"), seq + 1));
        }
        JSONArray items = new JSONArray();
        for (Iterator<JSONObject> it = days.values().iterator(); it.hasNext(); ) items.put(it.next());
        return new JSONObject().put("ctrl", 0).put("tableItems", items);
    }

    private static void send(int dataType, JSONObject data) {
        String json = data.toString();
        main.post(() -> {
            if (listener != null && connected) listener.onDataArrived(sdkType, dataType, json);
        });
    }
}
