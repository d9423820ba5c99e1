// Stand-in for the QN scale SDK's BLE layer (a device SDK): a user slot on a WiFi scale.
package com.qingniu.scale.wsp.model.send;

public class VisitUser {
    private int userIndex;

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
