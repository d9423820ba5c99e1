// Stand-in for the QN scale SDK (a device SDK): the phone's Bluetooth state.
package com.qn.device.constant;

public enum QNBLEState {
    Unknown, Unsupported, Unauthiorized, PoweredOff, PoweredOn
}
