// Stand-in for the htsmart wristband SDK (a device SDK, not served): connection states.
package com.htsmart.wristband2.bean;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
