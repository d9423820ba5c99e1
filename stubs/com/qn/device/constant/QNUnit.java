// Stand-in for the QN scale SDK (a device SDK): weight units (the SDK's unit codes).
package com.qn.device.constant;

public interface QNUnit {
}
