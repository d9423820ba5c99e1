// Stand-in for the zeroner watch SDK (not served): a health record read from the watch's raw bytes.
// The stand-in's own layout: a 20-byte head, then one sleep mode a byte.
package com.zeroner.blemidautumn.bluetooth.model;

import java.util.ArrayList;
import java.util.List;

public class HealthMinData {
    public String sleep;

    public HealthMinData parseData(int type, byte[] bytes) {
        if (bytes == null || bytes.length < 20) return null;
        List<Integer> modes = new ArrayList<>();
        for (int i = 20; i < bytes.length; i++) modes.add(bytes[i] & 0xff);
        sleep = modes.toString().replace(" ", "");
        return this;
    }
}
