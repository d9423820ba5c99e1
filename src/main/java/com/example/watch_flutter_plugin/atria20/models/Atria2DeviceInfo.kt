/*
 * Carries the watch's model, oadmode, software version both as text and as a number, and BLE
 * address, and turns them into a JSON string.
 */
package com.example.watch_flutter_plugin.atria20.models

import org.json.JSONObject

class Atria2DeviceInfo(val model: String, val oadmode: Int, val swversion: String, val intSwversion: Long, val bleAddr: String) {
    /**
     * Each field goes under a key equal to its property name, and org.json escapes the strings
     * when toString runs.
     */
    fun toJson(): String {
        return JSONObject()
            .put("model", model)
            .put("oadmode", oadmode)
            .put("swversion", swversion)
            .put("intSwversion", intSwversion)
            .put("bleAddr", bleAddr)
            .toString()
    }
}
