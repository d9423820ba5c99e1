// Stand-in for the htsmart wristband SDK (a device SDK, not served): one block of records that a
// sync delivers; here the records are the JSON texts handed to the device stand-in.
package com.htsmart.wristband2.bean;

import java.util.List;

public class SyncDataRaw {
    private final int dataType;
    private final List<String> datas;
    private final WristbandConfig config;

    public SyncDataRaw(int dataType, List<String> datas, WristbandConfig config) {
        this.dataType = dataType;
        this.datas = datas;
        this.config = config;
    }

    public int getDataType() { return dataType; }
    public List<String> getDatas() { return datas; }
    public WristbandConfig getConfig() { return config; }
}
