// Stand-in for the QN scale SDK (a device SDK): holds the current QNConfig; it also hands the "qn" device input to the QN scale stand-in.
package com.qn.device.config;

import com.qn.device.out.QNConfig;
import com.qn.device.out.QNScaleDevice;
import devices.DeviceInput;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    static {
        // The SDK is set up here (QNBleApi's first step), so the QN scale stand-in takes input from then on.
        DeviceInput.register("qn", QNScaleDevice::onInput);
    }
    private QNConfig config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
