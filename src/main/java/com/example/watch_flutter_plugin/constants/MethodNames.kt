/*
 * Names of the method calls the watch plugin handles, grouped into setup, notification-listener
 * and watch operations, each a string constant in one object so callers and handlers share the
 * same values.
 */
package com.example.watch_flutter_plugin.constants

/**
 * The object used to hold all the method names for the watch plugin
 * */
object MethodNames {
    //@section Setup methods
    const val IS_CONNECTED = "isConnected"

    /**
     * Scanning and connection calls come in start and stop pairs, so a scan started through
     * SCAN_DEVICES is expected to be ended through STOP_SCAN_DEVICES.
     */
    const val SCAN_DEVICES = "scanDevices"
    const val CONNECT_TO_DEVICE = "connectToDevice"
    const val DISCONNECT_DEVICE = "disconnectDevice"
    const val STOP_SCAN_DEVICES = "stopScanDevices"

    const val GET_CONNECTED_DEVICE = "getConnectedDevice"
    //@endsection

    //@section Notification listener methods
    const val OPEN_ANDROID_NOTIFICATION_LISTENER_PERMISSIONS = "openAndroidNotificationListenerPermissions"
    /**
     * Both names concern the Android notification listener: one opens its permission settings and
     * the other checks whether it is enabled.
     */
    const val CHECK_ANDROID_NOTIFICATION_LISTENER_ENABLED = "checkAndroidNotificationListenerEnabled"
    //@endsection

    //@section Watch methods
    const val SYNC_DEVICE = "syncDevice"

    const val GET_DEVICE_INFO = "getDeviceInfo"
    const val CONNECTED_DEVICE_STATUS = "connectedDeviceStatus"
    const val CONNECT_TO_DEVICE_STATE_STREAM = "connectToDeviceStateStream"

    const val FIND_WATCH = "findWatch"
    const val CHANGE_DIAL = "changeDial"

    const val GET_WRISTBAND_VERSION = "getWristbandVersion"
    const val SETTING_HEART_MONITOR = "settingHeartMonitor"
    const val SETTING_HEART_ALARM = "settingHeartAlarm"

    /**
     * The realtime calls are start and stop pairs for heart rate and for sport data, matching the
     * realtime error codes.
     */
    const val START_HEART_RATE_REALTIME = "startHeartRateRealtime"
    const val STOP_HEART_RATE_REALTIME = "stopHeartRateRealtime"

    const val START_SPORT_REALTIME = "startSportRealtime"
    const val STOP_SPORT_REALTIME = "stopSportRealtime"

    const val GET_NOTIFICATIONS_CONFIG = "getNotificationsConfig"
    const val SET_NOTIFICATIONS_CONFIG = "setNotificationsConfig"

    /**
     * Values are matched as exact strings, so the lowercase "settingLongsite" here is what a
     * caller must send, whatever the constant's name suggests.
     */
    const val SETTING_LONG_SITE = "settingLongsite"

    const val SET_UNITS = "setUnits"
    const val GET_UNITS = "getUnits"

    const val SET_HAND = "setHand"
    const val GET_HAND = "getHand"
    //@endsection
}
