// Stand-in for the aicare body-scale SDK entry point (a device SDK): init marks the SDK ready and
// hands the "aicare" device input to the WBYService stand-in.
package aicare.net.cn.iweightlibrary;

import aicare.net.cn.iweightlibrary.wby.WBYService;
import android.content.Context;
import devices.DeviceInput;

public class AiFitSDK {
    private static final AiFitSDK INSTANCE = new AiFitSDK();

    static {
        DeviceInput.register("aicare", WBYService::onInput);
    }

    private boolean initOk;

    public static AiFitSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        initOk = context != null;
    }

    public boolean isInitOk() {
        return initOk;
    }
}
