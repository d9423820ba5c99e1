// Stand-in for the zeroner watch SDK (not served): the watch the SDK links to.
package com.zeroner.blemidautumn.bean;

public class WristBand {
    private final String name;
    private final String address;
    private int rssi;

    public WristBand(String name, String address) {
        this.name = name;
        this.address = address;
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

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "WristBand{name=" + name + ", address=" + address + ", rssi=" + rssi + "}";
    }
}
