/*
 * Holds one realtime reading of heart rate, blood pressure, oxygen and respiratory rate; unlike
 * the list types, it does not extend SyncData and so carries no type tag.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class HeartRateData(
    @SerializedName("heartRate")
    val heartRate: Int,
    @SerializedName("diastolicPressure")
    val diastolicPressure: Int,
    @SerializedName("oxygen")
    val oxygen: Int,
    @SerializedName("systolicPressure")
    val systolicPressure: Int,
    @SerializedName("respiratoryRate")
    val respiratoryRate: Int
)
