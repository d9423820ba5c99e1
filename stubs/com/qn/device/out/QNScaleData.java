// Stand-in for the QN scale SDK (a device SDK): one measurement of a QN scale: its items.
package com.qn.device.out;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QNScaleData implements Serializable {
    private final List<QNScaleItemData> allItem;

    public QNScaleData(List<QNScaleItemData> allItem) {
        this.allItem = new ArrayList<>(allItem);
    }

    public List<QNScaleItemData> getAllItem() {
        return allItem;
    }
}
