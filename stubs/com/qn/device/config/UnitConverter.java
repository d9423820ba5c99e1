// Stand-in for the QN scale SDK (a device SDK): maps the SDK's unit codes (QNUnit) to the scale's.
package com.qn.device.config;

public class UnitConverter {
    public static int toScaleUnit(int unit) {
        return unit >= 0 && unit <= 3 ? unit : 0;
    }
}
