/*
 * A Bluetooth device record whose fields serialize through Gson under the keys given in
 * SerializedName.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

open class BTDevice(
    @SerializedName("macAddress") val macAddress: String,
    @SerializedName("name") val name: String,
    @SerializedName("rssi") var rssi: Int,
    @SerializedName("serialNumber") var serialNumber: String,
    @SerializedName("hwRawInfo") var hwRawInfo: String
) {
    /**
     * Lists every field, so a log line shows the full record, including signal strength and raw
     * hardware information.
     */
    override fun toString(): String {
        return "BTDevice(macAddress='$macAddress', name='$name', rssi=$rssi, serialNumber='$serialNumber', hwRawInfo='$hwRawInfo')"
    }
}
