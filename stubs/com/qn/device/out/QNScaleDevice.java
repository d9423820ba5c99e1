// Stand-in for a QN scale (a device), fed by the "qn" device input (devices.DeviceInput): `scan`
// advertises a scale (QN manufacturer data, first byte its type); it is then in range and reaches
// the app through the LeScanCallback registered on Android's (Robolectric's) Bluetooth adapter.
// The SDK's connection services connect to a scale in range. Only while connected are `weight`
// {weight} and `measure` {items: {type: value}} broadcast; `disconnect` switches the scale off.
// The unit and user that reach a scale when it connects are shown (DeviceInput.shown) as JSON lines
// {"device":"qn","received":"unit"|"user","data":...}.
package com.qn.device.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.utils.ScaleBleUtils;
import devices.DeviceInput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class QNScaleDevice {
    private static final Set<String> inRange = ConcurrentHashMap.newKeySet();
    private static Context context;
    private static String connected;

    public static void connect(Context appContext, BleScale scale, BleUser user) {
        context = appContext.getApplicationContext();
        connected = null;
        sendState(1);
        if (inRange.contains(scale.getMac())) {
            connected = scale.getMac();
            DeviceInput.show("qn", "unit", new JsonPrimitive(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit()));
            JsonObject shownUser = new JsonObject();
            shownUser.addProperty("height", user.getHeight());
            shownUser.addProperty("gender", user.getGender());
            shownUser.addProperty("birthday", user.getBirthday().getTime());
            shownUser.addProperty("athleteType", user.getAthleteType());
            DeviceInput.show("qn", "user", shownUser);
            sendState(2);
            send(new Intent("com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED"));
        } else {
            send(new Intent("com.qingniu.ble.BROADCAST_CONNECT_OUTTIME").putExtra("error", 5));
        }
    }

    public static void disconnect(Context appContext) {
        if (connected == null) return;
        sendState(4);
        connected = null;
        sendState(0);
    }

    private static void sendState(int state) {
        send(new Intent("com.qingniu.ble.BROADCAST_CONNECTION_STATE").putExtra("state", state));
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The "qn" device input. */
    public static void onInput(String event, String json) throws Exception {
        JSONObject data = new JSONObject(json == null ? "{}" : json);
        if (event.equals("scan")) {
            advertise(data.getString("address"), data.getString("name"), data.optInt("rssi", -60), data.optInt("type", 0));
            return;
        }
        if (connected == null) throw new IllegalStateException("no QN scale is connected");
        switch (event) {
            case "weight":
                send(new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT").putExtra("weight", data.getDouble("weight")));
                break;
            case "measure":
                List<QNScaleItemData> items = new ArrayList<>();
                JSONObject values = data.getJSONObject("items");
                for (Iterator<String> types = values.keys(); types.hasNext(); ) {
                    String type = types.next();
                    items.add(new QNScaleItemData(Integer.parseInt(type), values.getDouble(type)));
                }
                send(new Intent("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA").putExtra("data", new QNScaleData(items)));
                break;
            case "disconnect":
                disconnect(context);
                break;
            default:
                throw new IllegalArgumentException("qn events: scan, weight, measure, disconnect");
        }
    }

    @SuppressWarnings("unchecked")
    private static void advertise(String address, String name, int rssi, int type) throws Exception {
        inRange.add(address);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes);
        record.write(new byte[] {4, (byte) 0xFF, (byte) ScaleBleUtils.MANUFACTURER_ID, (byte) (ScaleBleUtils.MANUFACTURER_ID >> 8), (byte) type});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Class<?> shadows = Class.forName("org.robolectric.shadow.api.Shadow");
        Object shadowDevice = shadows.getMethod("extract", Object.class).invoke(null, device);
        shadowDevice.getClass().getMethod("setName", String.class).invoke(shadowDevice, name);
        Object shadowAdapter = shadows.getMethod("extract", Object.class).invoke(null, adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>((Set<BluetoothAdapter.LeScanCallback>)
                shadowAdapter.getClass().getMethod("getLeScanCallbacks").invoke(shadowAdapter))) {
            callback.onLeScan(device, rssi, record.toByteArray());
        }
    }
}
