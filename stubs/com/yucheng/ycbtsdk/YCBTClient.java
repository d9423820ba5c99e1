// Stand-in for the yucheng watch SDK (a device SDK, not served): its static client. Every request
// goes to the stand-in watch (StandInWatch), which answers on the main looper from what was handed
// to it through devices.DeviceInput "yucheng"; nothing is found or answered before that.
package com.yucheng.ycbtsdk;

import android.content.Context;
import com.yucheng.ycbtsdk.Response.BleConnectResponse;
import com.yucheng.ycbtsdk.Response.BleDataResponse;
import com.yucheng.ycbtsdk.Response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.Response.BleRealDataResponse;
import com.yucheng.ycbtsdk.Response.BleScanResponse;
import java.util.Arrays;

public final class YCBTClient {
    private YCBTClient() {
    }

    public static void initClient(Context context, boolean debug) {
        StandInWatch.register();
    }

    public static int connectState() {
        return StandInWatch.state;
    }

    public static boolean isScaning() {
        return StandInWatch.scan != null;
    }

    public static void startScanBle(BleScanResponse response, int timeoutSeconds) {
        StandInWatch.startScan(response, timeoutSeconds);
    }

    public static void stopScanBle() {
        StandInWatch.scan = null;
    }

    public static void connectBle(String mac, BleConnectResponse response) {
        StandInWatch.connect(mac, response);
    }

    public static void disconnectBle() {
        StandInWatch.disconnect();
    }

    public static void deviceToApp(BleDeviceToAppDataResponse response) {
        StandInWatch.events = response;
    }

    public static void getDeviceInfo(BleDataResponse response) {
        StandInWatch.deviceInfo(response);
    }

    public static void healthHistoryData(int type, BleDataResponse response) {
        StandInWatch.history(type, response);
    }

    public static void deleteHealthHistoryData(int type, BleDataResponse response) {
        StandInWatch.deleteHistory(type, response);
    }

    public static void settingUserInfo(int height, int weight, int gender, int age, BleDataResponse response) {
        StandInWatch.setting("userInfo", Arrays.asList(height, weight, gender, age), response);
    }

    public static void settingHeartAlarm(int on, int highHeart, int lowHeart, BleDataResponse response) {
        StandInWatch.setting("heartAlarm", Arrays.asList(on, highHeart, lowHeart), response);
    }

    public static void settingHeartMonitor(int mode, int intervalTime, BleDataResponse response) {
        StandInWatch.setting("heartMonitor", Arrays.asList(mode, intervalTime), response);
    }

    public static void settingLongsite(int startHour1, int startMin1, int endHour1, int endMin1, int startHour2,
            int startMin2, int endHour2, int endMin2, int intervalTime, int repeat, BleDataResponse response) {
        StandInWatch.setting("longsite", Arrays.asList(startHour1, startMin1, endHour1, endMin1, startHour2, startMin2,
                endHour2, endMin2, intervalTime, repeat), response);
    }

    public static void appRunModeStart(int type, BleDataResponse response, BleRealDataResponse realData) {
        StandInWatch.runMode(type, realData, response);
    }

    public static void appRunModeEnd(int type, BleDataResponse response) {
        StandInWatch.runMode(-1, null, response);
    }
}
