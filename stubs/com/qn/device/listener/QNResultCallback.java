// Stand-in for the QN scale SDK (a device SDK): the result of a call (a CheckStatus code and message).
package com.qn.device.listener;

public interface QNResultCallback {
    void onResult(int code, String msg);
}
