// Stand-in for the QN scale SDK (a device SDK): a measurement stored on the scale; generateScaleData gives its items (weight, BMI from the user's height, heart rate, resistances).
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

public class QNScaleStoreData {
    private QNUser user;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    private QNBleDevice bleDevice;

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public QNScaleData generateScaleData() {
        List<QNScaleItemData> items = new ArrayList<>();
        items.add(new QNScaleItemData(1, weight));
        if (user != null && user.getHeight() > 0) {
            double meters = user.getHeight() / 100.0;
            items.add(new QNScaleItemData(2, weight / (meters * meters)));
        }
        if (heartRate > 0) items.add(new QNScaleItemData(16, heartRate));
        if (resistance50 > 0) items.add(new QNScaleItemData(33, resistance50));
        if (resistance500 > 0) items.add(new QNScaleItemData(34, resistance500));
        return new QNScaleData(items);
    }
}
