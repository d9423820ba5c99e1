// Stand-in for the QN scale SDK's BLE layer (a device SDK): holds the scale settings for the next connection.
package com.qingniu.scale.config;

import com.qingniu.scale.model.BleScaleConfig;

public class ScaleConfigManager {
    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();
    private BleScaleConfig scaleConfig;

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }
}
