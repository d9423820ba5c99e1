/*
 * Holds one step sample with calories, distance, step count and a timestamp, keyed for Gson.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class StepData (
    @SerializedName("calories") val calories: Float,
    @SerializedName("distance") val distance: Float,
    @SerializedName("steps") val steps: Int,
    @SerializedName("time") val time: Long,
)
