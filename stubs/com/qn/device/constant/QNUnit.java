// Stand-in for the QN scale SDK (a device SDK): weight units (the SDK's unit codes).
package com.qn.device.constant;

public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
