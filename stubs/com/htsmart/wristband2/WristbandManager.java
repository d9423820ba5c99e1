// Stand-in for the htsmart wristband SDK (a device SDK, not served): the manager of one wristband
// connection. It behaves as a plain device: nothing is found or connected until a wristband is
// handed in through devices.DeviceInput under "htsmart":
//   watch {"mac","name","rssi","version":{"app","project",...}}  a wristband advertises
//   scanError {"message"}                                        the running scans fail
//   healthy {"heartRate","oxygen","diastolicPressure","systolicPressure","respiratoryRate"}
//   message {"message": n}                                       the wristband sends a message
//   sync [{"dataType": n, "datas": [record, ...]}, ...]          records for the next sync (one block every 100 ms)
//   disconnect                                                   the wristband goes away
// connect() reaches only an advertised wristband; its settings answer with the values last set;
// what the app sends to the wristband (notifications, find) is shown (DeviceInput.shown) as a JSON
// line and kept.
package com.htsmart.wristband2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.htsmart.wristband2.bean.ConnectionState;
import com.htsmart.wristband2.bean.HealthyDataResult;
import com.htsmart.wristband2.bean.SyncDataRaw;
import com.htsmart.wristband2.bean.WristbandAlarm;
import com.htsmart.wristband2.bean.WristbandConfig;
import com.htsmart.wristband2.bean.WristbandNotification;
import com.htsmart.wristband2.bean.WristbandVersion;
import com.htsmart.wristband2.bean.config.DrinkWaterConfig;
import com.htsmart.wristband2.bean.config.FunctionConfig;
import com.htsmart.wristband2.bean.config.HealthyConfig;
import com.htsmart.wristband2.bean.config.NotDisturbConfig;
import com.htsmart.wristband2.bean.config.NotificationConfig;
import com.htsmart.wristband2.bean.config.SedentaryConfig;
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig;
import com.htsmart.wristband2.utils.WristbandLog;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import devices.DeviceInput;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WristbandManager {
    private static final Gson GSON = new Gson();

    final StandInBleClient client = new StandInBleClient();
    private final BehaviorSubject<ConnectionState> connectionState = BehaviorSubject.createDefault(ConnectionState.DISCONNECTED);
    private final PublishSubject<Integer> messages = PublishSubject.create();
    private final PublishSubject<HealthyDataResult> healthy = PublishSubject.create();
    private final List<SyncDataRaw> pendingSync = new ArrayList<>();
    private StandInBleClient.Device device;
    private WristbandConfig config;
    private boolean realTime;
    /** What the app sent to the wristband, as JSON lines, oldest first. */
    public final List<String> received = new ArrayList<>();

    WristbandManager() {
        DeviceInput.register("htsmart", this::onInput);
    }

    private void onInput(String event, String json) {
        JsonObject data = json == null || json.isEmpty() ? new JsonObject() : GSON.fromJson(json, JsonElement.class).isJsonObject() ? GSON.fromJson(json, JsonObject.class) : null;
        switch (event) {
            case "watch": {
                StandInBleClient.Device advertised = new StandInBleClient.Device(data.get("mac").getAsString(), data.get("name").getAsString(), data.has("rssi") ? data.get("rssi").getAsInt() : 0);
                advertised.version = data.has("version") ? GSON.fromJson(data.get("version"), WristbandVersion.class) : new WristbandVersion();
                client.advertise(advertised);
                break;
            }
            case "scanError":
                client.scanErrors.onNext(new IllegalStateException(data.has("message") ? data.get("message").getAsString() : "scan failed"));
                break;
            case "healthy":
                if (isConnected() && realTime) healthy.onNext(GSON.fromJson(data, HealthyDataResult.class));
                break;
            case "message":
                if (isConnected()) messages.onNext(data.get("message").getAsInt());
                break;
            case "sync":
                for (JsonElement block : GSON.fromJson(json, JsonArray.class)) {
                    List<String> records = new ArrayList<>();
                    for (JsonElement record : block.getAsJsonObject().getAsJsonArray("datas")) records.add(record.toString());
                    synchronized (pendingSync) {
                        pendingSync.add(new SyncDataRaw(block.getAsJsonObject().get("dataType").getAsInt(), records, null));
                    }
                }
                break;
            case "disconnect":
                close();
                break;
            default:
                throw new IllegalArgumentException("htsmart has no event " + event);
        }
    }

    private void setState(ConnectionState state) {
        WristbandLog.log("connection state " + state);
        if (device != null) device.state = state == ConnectionState.CONNECTED ? RxBleConnection.RxBleConnectionState.CONNECTED
                : state == ConnectionState.CONNECTING ? RxBleConnection.RxBleConnectionState.CONNECTING
                : RxBleConnection.RxBleConnectionState.DISCONNECTED;
        connectionState.onNext(state);
    }

    /** Connects to an advertised wristband; one that is not there leaves the state at CONNECTING. */
    public void connect(String address, String userId, boolean bind, boolean male, int age, float height, float weight) {
        StandInBleClient.Device found = client.find(address);
        device = found != null ? found : new StandInBleClient.Device(address, null, 0);
        setState(ConnectionState.CONNECTING);
        if (found == null) return;
        config = new WristbandConfig();
        config.wristbandVersion = found.version;
        setState(ConnectionState.CONNECTED);
    }

    public void close() {
        if (device == null) return;
        config = null;
        realTime = false;
        setState(ConnectionState.DISCONNECTED);
        device = null;
    }

    public boolean isConnected() { return connectionState.getValue() == ConnectionState.CONNECTED; }
    public RxBleDevice getRxBleDevice() { return device; }
    public String getConnectedAddress() { return isConnected() ? device.macAddress : null; }

    public BluetoothDevice getConnectedDevice() {
        return isConnected() ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.macAddress.toUpperCase()) : null;
    }

    public WristbandConfig getWristbandConfig() { return config; }
    public boolean isSyncingData() { return false; }
    public Observable<ConnectionState> observerConnectionState() { return connectionState.skip(1); }
    public Observable<Integer> observerWristbandMessage() { return messages; }

    public Observable<HealthyDataResult> openHealthyRealTimeData(int healthyType, int minute) {
        return connected().andThen(Observable.defer(() -> {
            realTime = true;
            return healthy;
        })).doOnDispose(() -> realTime = false);
    }

    public Observable<SyncDataRaw> syncData() {
        return connected().andThen(Observable.defer(() -> {
            List<SyncDataRaw> blocks = new ArrayList<>();
            synchronized (pendingSync) {
                for (SyncDataRaw block : pendingSync) blocks.add(new SyncDataRaw(block.getDataType(), block.getDatas(), config));
                pendingSync.clear();
            }
            // The wristband answers over the BLE link, one block after another, well after the request.
            return Observable.fromIterable(blocks).concatMap(block -> Observable.just(block).delay(100, TimeUnit.MILLISECONDS));
        }));
    }

    private Completable connected() {
        return Completable.defer(() -> isConnected() ? Completable.complete() : Completable.error(new IllegalStateException("wristband not connected")));
    }

    /** What reaches the wristband: printed and kept in received. */
    private Completable send(String what, Object data) {
        return connected().doOnComplete(() -> {
            JsonObject line = new JsonObject();
            line.addProperty("device", "htsmart");
            line.addProperty("received", what);
            if (data != null) line.add("data", GSON.toJsonTree(data));
            synchronized (received) {
                received.add(line.toString());
            }
            DeviceInput.shown.accept(line.toString());
        });
    }

    /** A notification whose type the wristband's notification config turns off is not shown. */
    public Completable sendWristbandNotification(WristbandNotification notification) {
        return connected().andThen(Completable.defer(() -> config.notificationConfig.shows(notification.getType()) ? send("notification", notification) : Completable.complete()));
    }
    public Completable findWristband() { return send("find", null); }
    public Completable exitSleepMonitor() { return connected(); }
    public Completable setCameraStatus(boolean enable) { return connected(); }
    public Completable setLanguage(byte language) { return connected(); }
    public Completable setHealthyConfig(HealthyConfig healthyConfig) { return connected(); }
    public Completable setWeather(int currentTemperature, int lowTemperature, int highTemperature, int weatherCode, String cityName) { return connected(); }
    public Single<List<WristbandAlarm>> requestAlarmList() { return connected().toSingleDefault(new ArrayList<>()); }
    public Completable setAlarmList(List<WristbandAlarm> alarms) { return connected(); }
    public Single<WristbandConfig> requestWristbandConfig() { return connected().toSingle(() -> config); }

    public Completable setFunctionConfig(FunctionConfig functionConfig) {
        return connected().doOnComplete(() -> config.functionConfig = functionConfig);
    }

    public Completable setNotificationConfig(NotificationConfig notificationConfig) {
        return connected().doOnComplete(() -> config.notificationConfig = notificationConfig);
    }

    public Completable setNotDisturbConfig(NotDisturbConfig notDisturbConfig) {
        return connected().doOnComplete(() -> config.notDisturbConfig = notDisturbConfig);
    }

    public Completable setTurnWristLightingConfig(TurnWristLightingConfig turnWristLightingConfig) {
        return connected().doOnComplete(() -> config.turnWristLightingConfig = turnWristLightingConfig);
    }

    public Completable setSedentaryConfig(SedentaryConfig sedentaryConfig) {
        return connected().doOnComplete(() -> config.sedentaryConfig = sedentaryConfig);
    }

    public Completable setDrinkWaterConfig(DrinkWaterConfig drinkWaterConfig) {
        return connected().doOnComplete(() -> config.drinkWaterConfig = drinkWaterConfig);
    }
}
