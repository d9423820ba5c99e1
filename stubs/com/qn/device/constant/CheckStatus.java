// Stand-in for the QN scale SDK (a device SDK): the result codes of its calls.
package com.qn.device.constant;

public enum CheckStatus {
    OK(0, "OK"),
    ERROR_NOT_INIT_SDK(1001, "SDK not initialised"),
    ERROR_INVALIDATE_APP_ID(1002, "invalid app id"),
    ERROR_PACKAGE_NAME(1003, "package name not allowed"),
    ERROR_FIRST_DATA_FILE_URI(1004, "config file not found"),
    ERROR_INIT_FILE(1005, "config file invalid"),
    ERROR_ILLEGAL_ARGUMENT(1006, "illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(1007, "Bluetooth LE unsupported"),
    ERROR_BLUETOOTH_CLOSED(1008, "Bluetooth off"),
    ERROR_LOCATION_PERMISSION(1009, "no location permission"),
    ERROR_MISS_DATA_LISTENER(1010, "no data listener"),
    ERROR_MISS_DISCOVERY_LISTENER(1011, "no discovery listener"),
    ERROR_DEVICE_TYPE(1012, "wrong device type"),
    ERROR_USER_ID_EMPTY(1013, "user id empty"),
    ERROR_USER_GENDER(1014, "user gender invalid"),
    ERROR_USER_BIRTHDAY(1015, "user birthday invalid"),
    ERROR_USER_ATHLETE_TYPE(1016, "athlete type invalid"),
    ERROR_USER_SHAPE_GOAL_TYPE(1017, "user shape or goal invalid"),
    ERROR_WIFI_PARAMS(1018, "WiFi parameters invalid"),
    ERROR_WSP_USER_SECRET(1019, "user secret invalid"),
    ERROR_WSP_USER_INDEX(1020, "user index invalid"),
    ERROR_REGISTER_DEVICE(1021, "device registration failed");

    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
