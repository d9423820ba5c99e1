// Stand-in for the QN scale SDK's BLE layer (a device SDK): the user slots to delete on a WiFi scale.
package com.qingniu.scale.config;

import com.qingniu.scale.wsp.model.send.VisitUser;
import java.util.List;

public class WspUserDeleteConfig {
    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();
    private List<VisitUser> deleteUser;

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
