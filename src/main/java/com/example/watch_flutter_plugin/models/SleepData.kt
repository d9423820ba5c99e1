/*
 * One sleep record with a total for each stage and its list of segments; itemData is serialized
 * under the key sleep, not under its property name.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

/**
 * soberSleep and remSleep default to 0, so Kotlin callers may leave them out.
 */
data class SleepData(
    @SerializedName("deepSleep") val deepSleep: Int,
    @SerializedName("lightSleep") val lightSleep: Int,
    @SerializedName("soberSleep") val soberSleep: Int = 0,
    @SerializedName("remSleep") val remSleep: Int = 0,
    @SerializedName("sleep") val itemData: List<SleepItemData>,
    @SerializedName("time") val time: Long
)
