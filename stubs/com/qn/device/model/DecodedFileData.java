// Stand-in for the QN scale SDK (a device SDK): what a decrypted config file grants.
package com.qn.device.model;

public class DecodedFileData {
    private final String appId;
    private final String packageNames;
    private final int fileVersion;
    private final int checkType;

    public DecodedFileData(String appId, String packageNames, int fileVersion, int checkType) {
        this.appId = appId;
        this.packageNames = packageNames;
        this.fileVersion = fileVersion;
        this.checkType = checkType;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public int getFileVersion() {
        return fileVersion;
    }

    public int getCheckType() {
        return checkType;
    }
}
