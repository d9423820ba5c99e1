// Stand-in for the QN scale SDK (a device SDK): the app id and file version that the last accepted config file granted (none yet).
package com.qn.device.utils;

import com.qn.device.model.DecodedFileData;

public class SdkConstants {
    public static String appId = "";
    public static int fileVersion = 0;

    public static void update(DecodedFileData data) {
        appId = data.getAppId();
        fileVersion = data.getFileVersion();
    }
}
