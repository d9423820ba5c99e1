// Stand-in for the QN scale SDK (a device SDK): one measured value of a QN scale (type as in the SDK's item types).
package com.qn.device.out;

import java.io.Serializable;

public class QNScaleItemData implements Serializable {
    private final int type;
    private final double value;

    public QNScaleItemData(int type, double value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public double getValue() {
        return value;
    }
}
