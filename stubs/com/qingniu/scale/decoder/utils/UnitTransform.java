// Stand-in for the QN scale SDK's BLE layer (a device SDK): the unit code that a broadcast scale expects.
package com.qingniu.scale.decoder.utils;

public class UnitTransform {
    public static int bleToBroadcast(int unit) {
        return unit;
    }
}
