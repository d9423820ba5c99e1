/*
 * Gson-mapped device record; each property binds to the JSON key spelled like it, rssi included.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class DeviceAddress(
    @SerializedName("address") val address: String,
    @SerializedName("name") val name: String,
    @SerializedName("rssi") val rssi: Int,
    @SerializedName("miscHWInfo") val miscHWInfo: String
)
