package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

// 运动时数据明细
data class SportDetails (
    @SerializedName("calories") val calories: Float,
    @SerializedName("distance") val distance: Float,
    @SerializedName("duration") val duration: Int,
    @SerializedName("steps") val steps: Int,
    @SerializedName("deltaPace") val deltaPace: Float, // 时间差配速
    @SerializedName("heartRate") val heartRate: Int,
    @SerializedName("time") val time: Long,
)
