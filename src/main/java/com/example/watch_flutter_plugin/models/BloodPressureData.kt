/*
 * One blood pressure reading pairing diastolic and systolic values with a time.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class BloodPressureData(
    // Diastolic
    @SerializedName("dbp") val dbp: Int,

    // Systolic
    @SerializedName("sbp") val sbp: Int,

    @SerializedName("time") val time: Long
)
