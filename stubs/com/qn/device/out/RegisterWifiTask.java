// Stand-in for the QN scale SDK (a device SDK): registers a WiFi scale with the QN server, which can't be had: it always refuses.
package com.qn.device.out;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.utils.AsyncWorker;
import java.util.List;

class RegisterWifiTask extends AsyncWorker<String, Integer, Boolean, QNBleApi> {
    private final QNResultCallback callback;

    RegisterWifiTask(QNBleApi owner, QNResultCallback callback, List<String> registeredMacs) {
        super(owner);
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(QNBleApi owner, String... params) {
        return false;
    }

    @Override
    protected void onPostExecute(QNBleApi owner, Boolean registered) {
        CheckStatus status = registered ? CheckStatus.OK : CheckStatus.ERROR_REGISTER_DEVICE;
        callback.onResult(status.getCode(), status.getMsg());
    }
}
