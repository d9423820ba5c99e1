/*
 * Daily activity totals, tagged as DATA_TYPE_TOTAL_DATA through SyncData, covering calories,
 * distance, steps, sleep and heart rate.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

/**
 * When it is built from Kotlin code, only calorie, distance, step and time must be given, and
 * every other field falls back to zero.
 */
data class DailyTotalData(
    @SerializedName("calorie") val calorie: Float,

    @SerializedName("deepSleep") val deepSleep: Int = 0,

    @SerializedName("deltaCalorie") val deltaCalorie: Float = 0F,

    @SerializedName("deltaDistance") val deltaDistance: Float = 0F,

    @SerializedName("deltaStep") val deltaStep: Int = 0,

    @SerializedName("distance") val distance: Float,

    @SerializedName("heartRate") val heartRate: Int = 0,

    @SerializedName("lightSleep") val lightSleep: Int = 0,

    @SerializedName("step") val step: Int,

    @SerializedName("time") val time: Long,
) : SyncData(DATA_TYPE_TOTAL_DATA)
