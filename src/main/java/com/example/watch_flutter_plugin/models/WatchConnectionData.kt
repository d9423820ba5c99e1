package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

/**
 * What Dart sends to connect a watch (connectToDevice, connectToDeviceStateStream); rssi is filled
 * in from the scan.
 */
data class WatchConnectionData(
    @SerializedName("deviceMac") val deviceMac: String = "",
    @SerializedName("deviceName") val deviceName: String = "",
    @SerializedName("userId") val userId: String = "",
    @SerializedName("bindOrLogin") val bindOrLogin: Boolean = false,
    @SerializedName("gender") val gender: Boolean = false,
    @SerializedName("age") val age: Int = 0,
    @SerializedName("height") val height: Float = 0f,
    @SerializedName("weight") val weight: Float = 0f,
    @SerializedName("rssi") var rssi: Int = 0,
)
