/*
 * Device identity and battery status, with Kotlin property names that differ from their JSON keys.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes "deviceId" and "deviceVersion", not the property names id and version.
 */
data class DeviceInfo(
    @SerializedName("deviceId") val id: Int,
    @SerializedName("deviceVersion") val version: String,
    @SerializedName("batteryState") val batteryState: Int,
    @SerializedName("batteryValue") val batteryValue: Int,
)
