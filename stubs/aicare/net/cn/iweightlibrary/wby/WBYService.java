// Stand-in for the aicare SDK's WBYService (a device SDK): the service that connects to an aicare
// scale and broadcasts what the scale sends. As a plain device, the "aicare" device input
// (devices.DeviceInput) is all the scale does: `scan` advertises a scale (it is then in range and
// reaches the app through the LeScanCallback registered on Bluetooth), the service connects when
// the app starts it with the address of a scale in range, and only while connected are the
// scale's weight, fat, status and result inputs broadcast; `disconnect` switches the scale off.
// The unit and user that the app syncs to a connected scale are shown (DeviceInput.shown) as JSON
// lines {"device":"aicare","received":"unit"|"user","data":...}.
package aicare.net.cn.iweightlibrary.wby;

import aicare.net.cn.iweightlibrary.entity.BodyFatData;
import aicare.net.cn.iweightlibrary.entity.User;
import aicare.net.cn.iweightlibrary.entity.WeightData;
import aicare.net.cn.iweightlibrary.utils.AicareBleConfig;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import devices.DeviceInput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class WBYService extends Service {
    private static final String ACTION = "aicare.net.cn.fatscale.action.";
    private static final String EXTRA = "aicare.net.cn.fatscale.extra.";
    private static final Set<String> inRange = ConcurrentHashMap.newKeySet();
    private static WBYService running;

    private final WBYBinder binder = new WBYBinder();
    private String deviceAddress;
    private boolean connected;
    private byte unit;
    private User user;

    public class WBYBinder extends Binder {
        public boolean isConnected() {
            return connected;
        }

        public String getDeviceAddress() {
            return deviceAddress;
        }

        public void disconnect() {
            if (connected) onDisconnected();
        }

        public void syncUnit(byte unit) {
            WBYService.this.unit = unit;
            show("unit", new JsonPrimitive(unit));
        }

        public void syncUser(User user) {
            WBYService.this.user = user;
            show("user", new Gson().toJsonTree(user));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent == null ? null : intent.getStringExtra(EXTRA + "DEVICE_ADDRESS");
        if (address != null && !(connected && address.equals(deviceAddress))) {
            deviceAddress = address;
            sendState(4);
            if (inRange.contains(address)) {
                connected = true;
                sendState(1);
                sendState(2);
                sendState(3);
            } else {
                send(new Intent(ACTION + "CONNECT_ERROR").putExtra(EXTRA + "ERROR_MSG", "no scale at " + address)
                        .putExtra(EXTRA + "ERROR_CODE", 5));
                sendState(5);
            }
        }
        return START_NOT_STICKY;
    }

    private void onDisconnected() {
        connected = false;
        sendState(0);
    }

    private void sendState(int state) {
        send(new Intent(ACTION + "CONNECT_STATE_CHANGED").putExtra(EXTRA + "CONNECT_STATE", state)
                .putExtra(EXTRA + "DEVICE_ADDRESS", deviceAddress));
    }

    /** What reaches the connected scale, shown as one JSON line. */
    private void show(String what, JsonElement data) {
        if (connected) DeviceInput.show("aicare", what, data);
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /** The "aicare" device input. */
    public static void onInput(String event, String json) throws Exception {
        JSONObject data = new JSONObject(json == null ? "{}" : json);
        if (event.equals("scan")) {
            advertise(data.getString("address"), data.getString("name"), data.optInt("rssi", -60));
            return;
        }
        WBYService service = running;
        if (service == null || !service.connected) throw new IllegalStateException("no aicare scale is connected");
        switch (event) {
            case "weight":
                service.send(new Intent(ACTION + "WEIGHT_DATA")
                        .putExtra(EXTRA + "WEIGHT_DATA", new WeightData(data.getDouble("weight"))));
                break;
            case "fat":
                BodyFatData fat = new BodyFatData(data.getDouble("weight"), data.optDouble("bmi", 0),
                        data.optDouble("bfr", 0), data.optDouble("sfr", 0), data.optDouble("uvi", 0),
                        data.optDouble("rom", 0), data.optDouble("bmr", 0), data.optDouble("bm", 0),
                        data.optDouble("vwc", 0), data.optDouble("age", 0), data.optDouble("pp", 0));
                service.send(new Intent(ACTION + "FAT_DATA").putExtra(EXTRA + "FAT_DATA", fat)
                        .putExtra(EXTRA + "IS_HISTORY", data.optBoolean("history", false)));
                break;
            case "status":
                service.send(new Intent(ACTION + "SETTING_STATUS_CHANGED")
                        .putExtra(EXTRA + "SETTING_STATUS", data.getInt("status")));
                break;
            case "result":
                service.send(new Intent(ACTION + "RESULT_CHANGED").putExtra(EXTRA + "RESULT_INDEX", data.getInt("index"))
                        .putExtra(EXTRA + "RESULT", data.optString("result", null)));
                break;
            case "disconnect":
                service.onDisconnected();
                break;
            default:
                throw new IllegalArgumentException("aicare events: scan, weight, fat, status, result, disconnect");
        }
    }

    /** Sends an aicare advertisement (flags, name, manufacturer data with the address) to every LE scan. */
    private static void advertise(String address, String name, int rssi) throws Exception {
        inRange.add(address);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes);
        record.write(new byte[] {9, (byte) 0xFF, (byte) AicareBleConfig.MANUFACTURER_ID, (byte) (AicareBleConfig.MANUFACTURER_ID >> 8)});
        for (String part : address.split(":")) record.write(Integer.parseInt(part, 16));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : leScans(adapter, device, name)) {
            callback.onLeScan(device, rssi, record.toByteArray());
        }
    }

    /** The LE scans registered on Android's (Robolectric's) Bluetooth adapter; names the device as it advertises. */
    @SuppressWarnings("unchecked")
    private static Collection<BluetoothAdapter.LeScanCallback> leScans(BluetoothAdapter adapter, BluetoothDevice device, String name) throws Exception {
        Class<?> shadows = Class.forName("org.robolectric.shadow.api.Shadow");
        Object shadowDevice = shadows.getMethod("extract", Object.class).invoke(null, device);
        shadowDevice.getClass().getMethod("setName", String.class).invoke(shadowDevice, name);
        Object shadowAdapter = shadows.getMethod("extract", Object.class).invoke(null, adapter);
        return new ArrayList<>((Set<BluetoothAdapter.LeScanCallback>) shadowAdapter.getClass().getMethod("getLeScanCallbacks").invoke(shadowAdapter));
    }
}
