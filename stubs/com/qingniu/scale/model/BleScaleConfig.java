// Stand-in for the QN scale SDK's BLE layer (a device SDK): the unit a scale shows.
package com.qingniu.scale.model;

public class BleScaleConfig {
    private int scaleUnit;

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }
}
