// Stand-in for the QN scale SDK (a device SDK): the app's own BLE transport for a protocol handler.
package com.qn.device.listener;

public interface QNBleProtocolDelegate {
}
