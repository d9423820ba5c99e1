package com.qn.device.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.EncryptUtils;
import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.qnble.scanner.ScanConfig;
import com.qingniu.qnble.scanner.ScanConfigManager;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.qnble.utils.QNExternalLogListener;
import com.qingniu.qnble.utils.QNExternalLogManager;
import com.qingniu.qnble.utils.QNLogUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.decoder.utils.UnitTransform;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.broadcast.QNAdvertiseManager;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qn.device.config.ConfigManager;
import com.qn.device.config.UnitConverter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.model.DecodedFileData;
import com.qn.device.receiver.BluetoothStateReceiver;
import com.qn.device.receiver.ConnectionReceiver;
import com.qn.device.receiver.DeviceDiscoveryReceiver;
import com.qn.device.utils.AlgorithmMatcher;
import com.qn.device.utils.AsyncWorker;
import com.qn.device.utils.CoordinateUtils;
import com.qn.device.utils.DateUtils;
import com.qn.device.utils.DeviceFilter;
import com.qn.device.utils.FileDecoder;
import com.qn.device.utils.FileStore;
import com.qn.device.utils.HttpClient;
import com.qn.device.utils.SdkConstants;
import com.qn.device.utils.TimestampCache;
import com.qn.device.utils.WeightFormatter;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.qn.device.constant.CheckStatus.*;

public class QNBleApi implements QNUnit {

    /**
     * Scan session identifier passed to BleScanService.startScan.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Shared across the process. Most methods report lastStatus through their callback and
     * overwrite it as they go. It starts as ERROR_NOT_INIT_SDK.
     */
    static boolean sdkInitialized = false;
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private Context appContext;
    private ContextHandler mainHandler;
    private String appId;
    private List<String> allowedPackages = new ArrayList<>();

    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    private ConnectionReceiver connectionReceiver;
    private DeviceDiscoveryReceiver discoveryReceiver;
    private BluetoothStateReceiver bleStateReceiver;

    private WSPWiFIInfo wifiInfo;
    private String notificationTitle = "";
    private String notificationContent = "";
    private QNBleDevice connectedDevice;
    private QNUser currentUser;
    private TimestampCache cacheStore;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNResultCallback resultCallback;
    private List<String> registeredMacs = new ArrayList<>();

    private void registerConnectionReceivers() {
        connectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.qingniu.ble.DEVICE_READY");
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        // Adapter on/off changes are system broadcasts, so this receiver is registered on the
        // context. The other receivers use LocalBroadcastManager, which only carries in-process
        // intents.
        bleStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bleStateReceiver, filter);
    }

    /**
     * On success the scan config is reset to defaults and sdkInitialized is set to true. Success
     * and failure both report lastStatus when a callback is given.
     */
    private void verifyPackage(QNResultCallback callback) {
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    private void sendEnhancedAdvertise(QNConfig config) {
        // BLE advertising requires API 21 (Lollipop). On older versions, sending or stopping the
        // advertisement is skipped without reporting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * A default QNConfig is installed here, so ConfigManager normally returns non-null. The null
     * checks elsewhere still fall back to unit 0.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        mainHandler = new ContextHandler(context.getApplicationContext());
        cacheStore = TimestampCache.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Clears sdkInitialized before any check, so it stays false on every failure path. The appId
     * must equal SdkConstants.appId exactly, with case significant. An empty allowedPackages list
     * means there is no package restriction.
     */
    private void checkAppId(String appIdVal) {
        sdkInitialized = false;
        CheckStatus checkStatus;
        String appId = SdkConstants.appId;
        if (appIdVal == null || !appIdVal.equals(appId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            if (!allowedPackages.isEmpty()) {
                String packageName = appContext.getPackageName();
                Iterator<String> iterator = allowedPackages.iterator();
                boolean packageName1 = false;
                while (iterator.hasNext()) {
                    if (iterator.next().equals(packageName)) {
                        packageName1 = true;
                        break;
                    }
                }
                // This early return writes lastStatus itself and skips the shared assignment
                // below.
                if (!packageName1) {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                    return;
                }
            }
            checkStatus = OK;
        }
        lastStatus = checkStatus;
    }

    private void requestRemoteConfig(String appIdVal, QNResultCallback callback) {
        long curTimeStamp = System.currentTimeMillis();
        long lastTimeStamp = cacheStore.getLong(appIdVal, 0L);
        // Reuse the cached data file if the last successful server fetch for this appId was less
        // than 1800000 ms (30 minutes) ago. A missing timestamp reads as 0, so the first call
        // always goes to the network.
        if (curTimeStamp - lastTimeStamp < 1800000) {
            String dataFilePath = FileStore.getDataFilePath(appContext);
            loadFileData(dataFilePath, true, callback);
            return;
        }
        try {
            String fileContent = HttpClient.requestConfig(appIdVal);
            String decryptJson = EncryptUtils.decrypt(fileContent);
            QNLogUtils.companyLog("QNBleApi-qnsdk-2.4.0", "请求结果:", decryptJson);
            JSONObject jsonObject = new JSONObject(decryptJson);
            String code = jsonObject.getString("code");
            // Server code "50000" is final: it reports an invalid appId and does not fall back to
            // a cached file. Code "20001" is thrown so that the catch block below handles it like
            // any other failure.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // The timestamp is stored before the file write. Until the 30-minute window
                // expires, later calls take the cache branch.
                cacheStore.putLong(appIdVal, System.currentTimeMillis());
                boolean dataFile = FileStore.writeDataFile(appContext, fileContent);
                if (dataFile) {
                    String dataFilePath = FileStore.getDataFilePath(appContext);
                    loadFileData(dataFilePath, true, callback);
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "请求异常" + e.getLocalizedMessage());
            boolean fileData = FileStore.hasDataFile(appContext);
            if (!fileData) {
                QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackage(callback);
            } else {
                String dataFilePath = FileStore.getDataFilePath(appContext);
                loadFileData(dataFilePath, true, callback);
            }
        }
    }

    private void loadFileData(String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        boolean fileExist = FileStore.exists(appContext, firstDataFilePath);
        if (!fileExist) {
            QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
        } else {
            // Newlines are stripped before decryption, so a file saved with line wraps decodes the
            // same as a single-line one.
            String dataContent = FileStore.readFile(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
            QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "initSdk--初始化文件读取数据:" + dataContent + "；isLocal：" + isLocal);
            if (dataContent == null) {
                QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "initSdk--初始化文件地址错误");
            } else if (dataContent.isEmpty()) {
                QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "initSdk--初始化文件读取数据异常,数据为空");
            } else {
                decodeFileData(dataContent, isLocal, callback);
                return;
            }
        }
        // Reached when the file is missing, unreadable or empty. These cases are all reported as
        // ERROR_FIRST_DATA_FILE_URI through the same callback.
        lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    private void registerDataReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter);
    }

    private void disconnectMac(String mac, QNResultCallback callback) {
        // Disconnecting with no connected device is treated as success, so repeated disconnect
        // calls are harmless. callback is non-null here because both public callers check it.
        if (this.connectedDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!mac.equals(this.connectedDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The service stopped must match the one connectDevice started for this type. The default
        // branch stops both services because connectDevice also starts ScaleBroadcastService for
        // devices where usesBroadcastService() is true.
        if (connectedDevice.getDeviceType() == 120) {
            ScaleBroadcastService.stop(appContext);
        } else if (connectedDevice.getDeviceType() == 140) {
            ScaleWspBleService.stop(appContext);
        } else if (connectedDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(appContext);
        } else {
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice方法调用");
        // connectedDevice is cleared 200 ms after the services are told to stop, on the handler's
        // thread, and only then is the callback invoked.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectedDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }

    private void decodeFileData(String dataContent, boolean isLocal, QNResultCallback callback) {
        String fileDataStr = EncryptUtils.decrypt(dataContent);
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.4.0", "decodeFileData：" + fileDataStr);
        DecodedFileData initFileData = FileDecoder.decode(fileDataStr);
        if (initFileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "decodeFileData--解析出来的数据异常：" + fileDataStr);
            lastStatus = ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.4.0", "decodeFileData--fileData：" + initFileData);
        // A cached (isLocal) file is not applied if it is older than the running
        // SdkConstants.fileVersion or was issued for a different appId. In that case only the
        // current constants are verified.
        if (isLocal && (SdkConstants.fileVersion > initFileData.getFileVersion()
                || !SdkConstants.appId.equals(initFileData.getAppId()))) {
            verifyPackage(callback);
            return;
        }
        String appId = initFileData.getAppId();
        if (!this.appId.equalsIgnoreCase(appId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (!TextUtils.isEmpty(initFileData.getPackageNames())
                && !initFileData.getPackageNames().contains(appContext.getPackageName())) {
            lastStatus = ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // SdkConstants.update and the allowedPackages refill must both come before
            // verifyPackage, because checkAppId compares against SdkConstants.appId and
            // allowedPackages. Reordering would validate against the previous file.
            SdkConstants.update(initFileData);
            boolean onlineCheck = initFileData.getCheckType() == 0 && !isLocal;
            allowedPackages.clear();
            if (!TextUtils.isEmpty(initFileData.getPackageNames())) {
                // Entries are split on "," with no trimming, so each entry must match
                // getPackageName() character for character.
                allowedPackages.addAll(Arrays.asList(initFileData.getPackageNames().split(",")));
            }
            if (onlineCheck) {
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                verifyPackage(callback);
                // This is the only path that reaches the network. requestRemoteConfig feeds its
                // result back through loadFileData with isLocal = true, which makes onlineCheck
                // false on the second pass, so the recursion stops after one fetch. The callback
                // can fire once here from verifyPackage and again from the remote result.
                requestRemoteConfig(this.appId, callback);
            } else {
                verifyPackage(callback);
                QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            }
        }
    }

    private boolean checkBleEnvironment(QNResultCallback callback) {
        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            lastStatus = ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        boolean isBleEnable = BleUtils.isEnable(appContext);
        if (!isBleEnable) {
            lastStatus = ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "checkBle--没有开启蓝牙");
            return false;
        }
        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
        }
        if (!notCheckGPS) {
            boolean hasLocationPermission = BleUtils.hasLocationPermission(appContext);
            if (!hasLocationPermission) {
                lastStatus = ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "checkBle--没有定位权限");
                return false;
            }
            boolean isLocationOpen = BleUtils.isLocationOpen(appContext);
            if (!isLocationOpen) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    private void registerScaleReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter);
    }

    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).stop(appContext);
        }
    }

    /**
     * The instance is created once and holds the first caller's application context. Contexts
     * passed later are ignored.
     */
    private static class InstanceHolder {

        private static QNBleApi instance;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class InitTask extends AsyncWorker<String, Integer, Void, QNBleApi> {
        public InitTask(QNBleApi owner) {
            super(owner);
        }

        @Override
        protected void onPreExecute(QNBleApi owner) {
        }

        /**
         * Callbacks reached from here, including those from requestRemoteConfig, run inside
         * doInBackground. A null resultCallback aborts initialisation without reporting.
         */
        @Override
        protected Void doInBackground(QNBleApi owner, String... strings) {
            String url = strings[0];
            if (TextUtils.isEmpty(url) || owner.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + url);
                return null;
            }
            owner.loadFileData(strings[0], false, owner.resultCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi owner, Void aVoid) {
            owner.resultCallback = null;
        }
    }

    /**
     * Handler() with no arguments binds to the Looper of the constructing thread. The first
     * getInstance call must come from a thread that has a Looper. The context is held weakly so
     * the handler does not keep it alive.
     */
    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 根据蓝牙广播的的数据构建有广播的QNBleBroadcastDevice
     *
     * @param bluetoothDevice 扫描到的蓝牙设备
     * @param rssi            信号值
     * @param broadData       广播数据
     * @return QNBleBroadcastDevice
     */
    public QNBleBroadcastDevice buildBroadcastDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] broadData, QNResultCallback callback) {
        // callback is used without a null check. Only scale types 120 and 121 produce a device.
        if (!sdkInitialized) {
            CheckStatus checkStatus = ERROR_NOT_INIT_SDK;
            lastStatus = checkStatus;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildDevice--还未初始化就调用了此方法");
            callback.onResult(checkStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(broadData);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scanResult);
        boolean match = isQNScale && DeviceFilter.isSupported(scanResult);
        if (!isQNScale || !match) {
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildBroadcastDevice--参数异常");
            return null;
        } else {
            if (type == 121 || type == 120) {
                QNBleBroadcastDevice device = new QNBleBroadcastDevice();
                device.buildData(appContext, scanResult);
                lastStatus = OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return device;
            } else {
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildBroadcastDevice--不是广播秤");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * 根据扫描的数据和类型创建QNBleKitchenDevice
     *
     * @param bluetoothDevice 扫描的蓝牙设备
     * @param rssi            信号值
     * @param broadData       广播数据
     * @param callback        结果回调
     * @return QNBleKitchenDevice
     */
    public QNBleKitchenDevice buildKitchenDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] broadData, QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(broadData);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scanResult);
        boolean match = isQNScale && DeviceFilter.isSupported(scanResult);
        // A scan result must pass both isQNScale and DeviceFilter.isSupported. Type 123 is the
        // only type accepted here.
        if (!isQNScale || !match) {
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildKitchenDevice--参数异常");
            return null;
        } else {
            if (type == 123) {
                QNBleKitchenDevice device = new QNBleKitchenDevice();
                device.buildData(scanResult);
                lastStatus = OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return device;
            } else {
                lastStatus = ERROR_DEVICE_TYPE;
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildKitchenDevice--不是厨房秤");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * 根据给定的user和device创建QNBleProtocolHandler
     *
     * @param device   QNBleDevice
     * @param user     QNUser
     * @param delegate QNBleProtocolDelegate
     * @param callback QNResultCallback
     * @return QNBleProtocolHandler
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, QNResultCallback callback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--device==null");
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--user==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--delegate==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result from toBleUser means the gender could not be mapped, so it is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The device and user are recorded and pushed to both receivers before the handler is
        // built, so later broadcasts are tagged with them.
        connectedDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = ERROR_USER_SHAPE_GOAL_TYPE;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        // Category 130 is used for WiFi-capable devices and 100 otherwise. Broadcast subtypes are
        // not distinguished here, unlike in connectDevice.
        bleScale.setScaleCategory(device.isSupportWifi() ? 130 : 100);
        bleScale.setModelId(device.getModeId());
        lastStatus = OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 构建体脂硬件协议所需参数
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthDay      生日
     * @param athleteType   运动员模式
     * @param shape         用户体型
     * @param goal          用户目标
     * @param clothesWeight 衣物体重
     * @param callback      结果回调
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            int athleteType, UserShape shape, UserGoal goal,
                            double clothesWeight, QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, shape, goal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构建体脂硬件协议所需参数
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthDay      生日
     * @param athleteType   运动员模式
     * @param shape         用户体型
     * @param goal          用户目标
     * @param clothesWeight 衣物体重
     * @param index         用户编号
     * @param secret        用户密码
     * @param callback      结果回调
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            int athleteType, UserShape shape, UserGoal goal,
                            double clothesWeight, int index, int secret, QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, shape, goal, clothesWeight, index, secret, null, callback);
    }
    /**
     * 构建体脂硬件协议所需参数
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthDay      生日
     * @param athleteType   运动员模式
     * @param shape         用户体型
     * @param goal          用户目标
     * @param clothesWeight 衣物体重
     * @param index         用户编号
     * @param secret        用户密码
     * @param indicateConfig        各个模块的开关
     * @param callback      结果回调
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            int athleteType, UserShape shape, UserGoal goal,
                            double clothesWeight, int index, int secret,QNIndicateConfig indicateConfig, QNResultCallback callback) {
        // Validation order decides which error is reported when several arguments are bad. A null
        // callback returns null without logging beyond a single line.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (shape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--userShape==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (goal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--userGoal==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female". Matching is case-sensitive.
        boolean genderValid = gender != null && (gender.equals("male") || gender.equals("female"));
        if (!genderValid) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only null is rejected; an empty userId passes. Height is not validated.
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--userId==null");
            lastStatus = ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--birthDay==null");
            lastStatus = ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0",
                    "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // athleteType accepts only 0 or 1.
        if (athleteType != 0
                && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--模式设置参数异常");
            lastStatus = ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        int userType = AlgorithmMatcher.match(shape, goal);
        if (userType == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--算法匹配失败:"
                    + "userShape:" + shape.getCode()
                    + ";userGoal:" + goal.getCode());
            lastStatus = ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // clothesWeight, index and secret may be zero, but not negative.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--index:" + index);
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildUser--secret:" + secret);
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().build(userId, height, gender, birthDay, athleteType, shape, goal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "构建用户:" + user);
        // Reports OK without writing lastStatus.
        callback.onResult(OK.getCode(), OK.getMsg());
        return user;
    }


    /**
     * 构建体脂硬件协议所需参数
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            UserShape shape, UserGoal goal,
                            QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, shape, goal, 0, callback);
    }

    /**
     * 构建体脂硬件协议所需参数
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }
    /**
     * 构建体脂硬件协议所需参数
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            int athleteType, QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }
    /**
     * 构建体脂硬件协议所需参数
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
                            int athleteType, UserShape shape, UserGoal goal,
                            QNResultCallback callback) {
        // The 0f argument widens to double and selects the clothesWeight overload.
        return buildUser(userId, height, gender, birthDay, athleteType, shape, goal, 0f, callback);
    }

    /**
     * 根据蓝牙扫描得到的数据创建 QNBleDevice 设备
     *
     * @param bluetoothDevice BluetoothDevice
     * @param rssi            rssi
     * @param broadData       broadData
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] broadData, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildDevice--还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || broadData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result means the advertisement could not be parsed. On success the callback is
        // not invoked at all.
        QNBleDevice device = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, broadData);
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }

    /**
     * 给flutter使用的重载方法根据给定的macAddress 和 modeId 创建QNBleDevice设备
     *
     * @param macAddress macAddress
     * @param modeId     modeId
     * @return QNBleDevice
     */
    public QNBleDevice buildFlutterDevice(String macAddress, String modeId) {
        // Bypasses the init check and the callback.
        return new QNBleDevice().buildFromMac(macAddress, modeId);
    }

    public void connectDevice(QNBleDevice device, QNUser user, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--device==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNUser finalUser = user;
        // A missing user is replaced with a fixed default profile (170, male, born 30 years before
        // now, no shape or goal), so connection can proceed without user data.
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--qnUser==null,构建默认user");
            finalUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            finalUser = finalUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "构建用户:" + finalUser);
        }

        // The data and scale receivers must already exist, meaning setDataListener was called
        // earlier. Without them the measurement broadcasts would have no receiver.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--mDataEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "connectDevice--mScaleEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        boolean okToStart = checkBleEnvironment(callback);
        if (!okToStart) return;

        BleUser bleUser = finalUser.toBleUser(finalUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        connectedDevice = device;
        currentUser = finalUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(finalUser.getUserShape(), finalUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // Algorithm values 0 and 10 from AlgorithmMatcher are replaced by the device's own
        // default. The same rule is applied in buildProtocolHandler and connectWspDevice.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        int category;
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--秤类型:" + device.getDeviceType());
        // Category choice: type 120 becomes 120, or 121 when isBroadcastSubType() is true. Other
        // broadcast-service devices become 124, WiFi-capable devices 130, and everything else 100.
        // The type 140 branch below overwrites this with 131.
        if (device.getDeviceType() == 120) {
            if (!device.isBroadcastSubType()) {
                category = 120;
                bleScale.setScaleCategory(category);
            } else {
                category = 121;
                bleScale.setScaleCategory(category);
            }
        } else if (device.usesBroadcastService()) {
            category = 124;
            bleScale.setScaleCategory(category);
        } else if (device.isSupportWifi()) {
            category = 130;
            bleScale.setScaleCategory(category);
        } else {
            category = 100;
            bleScale.setScaleCategory(category);
        }
        // Devices of type 120, and any device with usesBroadcastService(), go to
        // ScaleBroadcastService. disconnectMac's default branch depends on this routing.
        if (device.getDeviceType() == 120 || device.usesBroadcastService()) {
            QNConfig config = ConfigManager.getInstance().getConfig();
            boolean notCheckGPS = false;
            if (config != null) {
                notCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    sendEnhancedAdvertise(config);
                }
                // This resets the duration on the shared QNConfig, and the change persists for
                // later callers of getConfig().
                config.setDuration(0);
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);
            // Type 140 through connectDevice always runs in visitor mode with a user-info sync.
            // The algorithm is translated with the user's athlete type.
            bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isDisabledScaleType()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--开启身高一体机连接服务");
        } else {
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        lastStatus = OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接WiFi秤配网
     *
     * @param device   从扫描中构造的设备
     * @param user     需要测量的用户
     * @param wifiConfig   wifi配置信息
     * @param callback 结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            callback.onResult(ERROR_DEVICE_TYPE.getCode(), ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤："+ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!device.isSupportWifi()) {
            callback.onResult(ERROR_DEVICE_TYPE.getCode(), ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectDeviceSetWiFi--设备异常，非双模称："+ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if(!wifiConfig.checkPWDVail()||!wifiConfig.checkSSIDVail()){
            callback.onResult(ERROR_WIFI_PARAMS.getCode(), ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectDeviceSetWiFi--参数错误："+ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        // connectionReceiver is created only by registerConnectionReceivers inside initSdk. This
        // method also skips the init, null and callback checks that connectDevice performs before
        // using it.
        connectionReceiver.setWiFiConfig(wifiConfig);
        connectDevice(device, user,  callback);
    }

    /**
     * 连接WSP体脂秤
     *
     * @param device   从扫描中构造的设备
     * @param config   连接配置
     * @param callback 结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--device==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "QNWspConfig--config==null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            callback.onResult(ERROR_DEVICE_TYPE.getCode(), ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectWspDevice--设备异常，该方法只支持wsp双模秤："+ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // 非游客时 isRegist 和isChange不能同时为true
        if (!config.isVisitor() && (config.isChange()&&config.isRegist())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(), ERROR_ILLEGAL_ARGUMENT.getMsg());
            return ;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        boolean okToStart = checkBleEnvironment(callback);
        if (!okToStart) return;

        QNUser user = config.getCurUser();
        BleUser bleUser;
        // Without a user the scale is only configured: not visitor, no sync, and index and key set
        // to -1. The branches below check config.getCurUser(), so they are all skipped in this
        // case.
        if(user == null){//没传递user时直接配网
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user=new QNUser();
            user.fromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectWspDevice--未设置用户信息直接进行配网");
        }else{
            bleUser = user.toBleUser(user);
        }

        if(device.isSupportBow()){//设置了bow才允许设置经纬度
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            // Coordinates are normalised only when both are present and both pass
            // CoordinateUtils.isValid. Setting just one of them leaves both unchanged.
            if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)){
                if(CoordinateUtils.isValid(longitude)&&CoordinateUtils.isValid(latitude)){
                    config.setLongitude(CoordinateUtils.format(longitude));
                    config.setLatitude(CoordinateUtils.format(latitude));
                }else{
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
                    return;
                }
            }else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        connectedDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(connectedDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(connectedDevice);
            dataReceiver.setUser(currentUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(connectedDevice);
            scaleReceiver.setUser(currentUser);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPEight(device.isSupportEightElectrodes());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法："+bleUser.getAlgorithm());
        // The delete list is replaced only when non-empty. An empty list leaves
        // WspUserDeleteConfig as it was.
        if(!config.getDeleteUsers().isEmpty()){
            List<VisitUser> userList = new ArrayList<>();
            for(Integer index : config.getDeleteUsers()){
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }
        //标记是已注册、游客、未注册
        if(config.getCurUser()!=null){
            if(config.isVisitor()){
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if(config.isRegist()){
                bleUser.setUserIndex(-1);
                if(config.getCurUser().getSecret() < 1
                        || config.getCurUser().getSecret() > 9999){
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--传入的用户secret错误："+ config.getCurUser().getSecret());
                    callback.onResult(ERROR_WSP_USER_SECRET.getCode(),ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            }else{
                if(!bleUser.isVisitorMode() ){
                    // An existing, non-visitor user must have an index in 1..8. Only then does
                    // isChange request a user-info sync.
                    if(config.getCurUser().getIndex() < 1
                            || config.getCurUser().getIndex() > 8){
                        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice--QNWspConfig中传入的用户index错误："+ config.getCurUser().getIndex());
                        callback.onResult(ERROR_WSP_USER_INDEX.getCode(),ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    if(config.isChange()){
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // Every WiFi setup requires the SSID, data URL, OTA URL and key. The password is not
        // checked and may be empty.
        if (config.getWifiConfig() != null){
            if(TextUtils.isEmpty(config.getWifiConfig().getSsid())){
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-wifi 配置名称为null");
                callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(),ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getDataUrl())){
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-dataUrl 为空");
                callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(),ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-otaUrl 为空");
                callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(),ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-encryption 为空");
                callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(),ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The encryption key must be exactly 16 characters. Emptiness is checked separately
            // above, so the two cases log different messages.
            if(config.getEncryption().length() != 16){
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(ERROR_ILLEGAL_ARGUMENT.getCode(),ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getDataUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-设置的WiFi信息为："+wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        }else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "connectWspDevice-配网信息为空");
        }
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        lastStatus = OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 根据单位转换体重
     *
     * @param weight 体重
     * @param unit   单位
     * @return 转换后的体重
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The SDK unit is mapped to the scale's unit code before formatting.
        int dstUnit = UnitConverter.toScaleUnit(unit);
        return WeightFormatter.format(weight, dstUnit);
    }

    /**
     * 根据mac地址断开设备连接
     *
     * @param device   QNBleDevice
     * @param callback QNResultCallback
     */
    public void disconnectDevice(QNBleDevice device, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectMac(device.getMac(), callback);
    }

    /**
     * 根据mac地址断开设备连接
     *
     * @param macAddress 需要断开连接的设备的mac地址
     * @param callback   断开结果回调
     */
    public void disconnectDevice(String macAddress, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(macAddress)) {
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "设置断开的设备mac为Null");
            return;
        }
        disconnectMac(macAddress, callback);
    }

    /**
     * 根据服务器返回的校验值校验测量数据，并生成秤数据
     *
     * @param user        QNUser-用户信息
     * @param modelId     设备modelId
     * @param weight      体重
     * @param res50       50Khz的阻抗
     * @param res500      500Khz的阻抗
     * @param hr          心率
     * @param hmac        服务器返回的值
     * @param measureTime 测量时间
     * @return QNScaleData-秤数据
     */

    public QNScaleData generateScaleData(QNUser user, String modelId, double weight, int res50, int res500, int hr, String hmac, Date measureTime) {
        QNScaleStoreData scaleStoringData = new QNScaleStoreData();
        //解密获取数据校验值 返回的数据
        String dataJson = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String hModelId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTimeObject = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.getInt("heart_rate");
            // Unboxed double comparison: the weight must be exactly equal, with no tolerance.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String hMeaureTime;
            // The server may return measure_time either as a "yyyy-MM-dd HH:mm:ss" string,
            // formatted here in the default time zone, or as a number of whole seconds. For
            // example, a measureTime of 5250 ms is compared as "5".
            if (hMeaureTimeObject instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                hMeaureTime = simpleDateFormat.format(measureTime);
            } else {
                hMeaureTime = String.valueOf(measureTime.getTime() / 1000);
            }

            if (!String.valueOf(hMeaureTimeObject).equalsIgnoreCase(hMeaureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "上传时间不一致,measureTime=" + hMeaureTime + ",hMeaureTime=" + hMeaureTimeObject);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId + "");
                return null;
            }
            if (hHeartRate != hr) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "心率不一致,heartRate=" + hr + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so "> 0.5" rejects any difference of 1 or more. The resistances
            // must match exactly.
            if (Math.abs(res50 - hResistance_50) > 0.5
                    || Math.abs(res500 - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "阻抗不一致,resistance=" + res50 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "阻抗不一致,secResistance=" + res500 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice device = new QNBleDevice().buildFromMac(null, modelId);
        scaleStoringData.setUser(user);
        scaleStoringData.setWeight(weight);
        // Values are derived from the pair and rounded half-up. For res50 = 501 and res500 = 400:
        // 1200 - 751.5 = 448.5, giving 449, and 751.5 - 400 = 351.5, giving 352. Going through
        // String.valueOf makes BigDecimal round the printed decimal value.
        scaleStoringData.setResistance50(new BigDecimal(String.valueOf(res500 * 3 - res50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleStoringData.setResistance500(new BigDecimal(String.valueOf((res50 * 1.5 - res500))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleStoringData.setHeartRate(hr);
        scaleStoringData.setBleDevice(device);
        return scaleStoringData.generateScaleData();
    }

    /**
     * 获取配置
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // Never returns null. The fallback QNConfig is not stored, so changes made to it are lost.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            return new QNConfig();
        }
        return config;
    }

    /**
     * 获取当前的系统蓝牙状态
     *
     * @return QNBLEState 的序号
     */
    public int getCurSystemBleState() {
        // The return value is an ordinal of QNBLEState, so reordering that enum changes the
        // integers callers receive.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(appContext, android.Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(appContext);
        // 只读取状态，不改变蓝牙开关
        int state = bluetoothAdapter.getState();
        if (state == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        } else {
            if (state == BluetoothAdapter.STATE_OFF) {
                return QNBLEState.PoweredOff.ordinal();
            } else {
                return QNBLEState.Unknown.ordinal();
            }
        }
    }

    /**
     * 初始化SDK
     *
     * @param appId            AppId
     * @param firstDataFileUrl 首个数据文件url地址
     * @param callback         结果回调
     */
    public void initSdk(String appId, String firstDataFileUrl, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--appId为null");
            lastStatus = ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUrl == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--firstDataFile为null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            lastStatus = ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // The callback is stored before the task starts because InitTask reads it from the
            // owner, not from its arguments.
            this.resultCallback = callback;
            new InitTask(this).execute(firstDataFileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "读取文件数据异常：" + e.toString());
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs whether or not the task launched, and before the asynchronous result arrives.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId       AppId
     * @param strFileData 首个数据文件内容
     * @param isNeedCheck 是否联网检测数据文件
     * @param callback    结果回调
     */
    public void initSdk(String appId, String strFileData, boolean isNeedCheck, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--appId为null");
            lastStatus = ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(strFileData)) {
            QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "initSdk--fileContent为null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            lastStatus = ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = callback;
        // This overload decodes synchronously on the calling thread and never fetches from the
        // server. Newlines are stripped as in loadFileData.
        String dataContent = strFileData.replaceAll("\\n", "").trim();
        String fileDataStr = EncryptUtils.decrypt(dataContent);
        QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "decodeFileData：" + fileDataStr);
        DecodedFileData initFileData = FileDecoder.decode(fileDataStr);
        if (initFileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "decodeFileData--解析出来的数据异常：" + fileDataStr);
            lastStatus = ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String appId1 = initFileData.getAppId();
        if (!this.appId.equalsIgnoreCase(appId1)) {
            lastStatus = ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "decodeFileData--APPID异常：" + initFileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!TextUtils.isEmpty(initFileData.getPackageNames())
                && !initFileData.getPackageNames().contains(appContext.getPackageName())) {
            lastStatus = ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {
            SdkConstants.update(initFileData);
            verifyPackage(callback);
        }
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId    AppId
     * @param fileUri  首个数据文件URI
     * @param callback 结果回调
     */
    public void initSdk(String appId, URI fileUri, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--appId为null");
            lastStatus = ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (fileUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "initSdk--uri为null");
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            lastStatus = ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdk-2.4.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a non-file or non-absolute URI.
            // That case is reported below as ERROR_ILLEGAL_ARGUMENT.
            String path = new File(fileUri).getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "uri异常：" + e.toString());
            lastStatus = ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * 注册WiFi蓝牙双模设备
     *
     * @param device   设备
     * @param callback 结果回调
     */
    public void registerWiFiBleDevice(QNBleDevice device, QNResultCallback callback) {
        // device and callback are used without null checks, and sdkInitialized is not checked.
        if (device.getDeviceType() == 140) {
            callback.onResult(ERROR_DEVICE_TYPE.getCode(), ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0","connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤："+ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Only type 100 devices with WiFi support qualify. A MAC already in registeredMacs reports
        // OK without making a request.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                //请求注册
                try {
                    new RegisterWifiTask(this, callback, registeredMacs)
                            .execute(appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    lastStatus = ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            callback.onResult(ERROR_DEVICE_TYPE.getCode(), ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "registerWiFiBleDevice--设备异常，非双模称："+ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 设置蓝牙连接监听，用于监控蓝牙状态
     *
     * @param listener 蓝牙连接状态监听者
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 设置设备扫描监听
     *
     * @param listener 设备扫描监听者
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops scanning and drops the receiver. discoveryListener keeps its old
        // value.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // The previous receiver is unregistered first, so events are not delivered to two
        // listeners.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.discoveryListener = listener;
        discoveryReceiver = new DeviceDiscoveryReceiver(listener, mainHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 设置手机蓝牙状态监听，用于监听蓝牙开启状态
     *
     * @param listener 手机蓝牙状态监听
     */
    public void setBleStateListener(QNBleStateListener listener) {
        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleStateListener--手机设备不支持蓝牙BLE");
            listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }
        // These early returns notify the listener directly instead of registering it.
        boolean hasPermission = BleUtils.hasPermission(appContext, android.Manifest.permission.BLUETOOTH);
        if (!hasPermission) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleStateListener--手机未打开蓝牙权限");
            listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                appContext.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }
        // bleStateReceiver exists only after initSdk has run registerConnectionReceivers.
        if (bleStateReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setBleStateListener--还未初始化就调用了此方法");
            return;
        }
        bleStateReceiver.setListener(listener);
    }

    /**
     * 设置BleDataListener触发数据监听
     *
     * @param listener 秤蓝牙数据监听者
     */
    public void setDataListener(QNScaleDataListener listener) {
        boolean isSupportBle = BleUtils.isSupportBLE(appContext);
        if (!isSupportBle) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters both receivers. After that, connectDevice, connectWspDevice
        // and buildProtocolHandler fail with ERROR_MISS_DATA_LISTENER until a listener is set
        // again.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }

        // The receivers of an earlier listener are unregistered first, so each broadcast reaches
        // one listener.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }

        QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "setDataListener--设置蓝牙数据监听");
        // The receivers start with the current device and user. Later connect calls push updated
        // values through setDevice and setUser.
        dataReceiver = new DataEventReceiver(connectedDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置SDK日志监听
     *
     * @param logListener 日志监听者
     */
    public void setLogListener(final QNLogListener logListener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                // Reports a maximum of 1 saved log file. A null logListener still installs a
                // forwarder that discards every line.
                return 1;
            }

            @Override
            public void onExternalLog(String logInfo) {
                //log日志转发
                if (logListener != null) {
                    logListener.onLog(logInfo);
                }
            }
        });
    }

    /**
     * 设置app的启动通知栏
     *
     * @param title    标题
     * @param content  内容
     * @param callback 结果回调
     */
    public void setNotificationInfo(String title, String content, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setNotificationInfo--callback==null");
            return;
        }
        if (sdkInitialized) {
            notificationTitle = title;
            notificationContent = content;
            lastStatus = OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // Reports whatever lastStatus holds, which may come from any earlier failed call, not
            // necessarily ERROR_NOT_INIT_SDK.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "setNotificationInfo--" + lastStatus.getMsg());
        }
    }

    /**
     * 开启蓝牙扫描，需要首先调用 {@link #setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener)} 设置扫描
     *
     * @param callback 调用结果回调
     */
    public void startBleDeviceDiscovery(QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both fields are required. setBleDeviceDiscoveryListener(null) clears only
        // discoveryReceiver, which is enough to block this call.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        boolean okToStart = checkBleEnvironment(callback);
        if (!okToStart) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        boolean notCheckGPS = false;
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedAdvertise(config);
            }
        }
        // The notCheckGPS flag selects the overload. When it is false, the default overload is
        // used.
        if (notCheckGPS) {
            BleScanService.startScan(appContext, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdk-2.4.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 停止扫描
     *
     * @param callback 调用回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        // While a device is set, the scan is not stopped. For the listed types the listener is
        // told scanning stopped and the callback fires. For other types nothing is reported.
        // callback is used here without a null check.
        if (connectedDevice != null) {
            if (discoveryListener != null && (connectedDevice.getDeviceType() == 124
                    || connectedDevice.getDeviceType() == 121
                    || connectedDevice.getDeviceType() == 120
                    || connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
            }
            // With no device set, the scan stops and the callback reports whatever lastStatus
            // already holds.
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.4.0", "stopBleDeviceDiscovery--callback==null");
            }
        }
    }
}
