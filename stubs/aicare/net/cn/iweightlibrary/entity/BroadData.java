// Stand-in for the aicare SDK's BroadData (a device SDK): an aicare scale seen in a scan.
package aicare.net.cn.iweightlibrary.entity;

import java.io.Serializable;

public class BroadData implements Serializable {
    private final String name;
    private final String address;
    private final int rssi;

    public BroadData(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BroadData{name=" + name + ", address=" + address + ", rssi=" + rssi + "}";
    }
}
