/*
 * One heart rate sample: an Int value paired with its Long time.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class HeartRateItem(
    @SerializedName("heartRate")
    val heartRate: Int,
    @SerializedName("time")
    val time: Long
)
