/*
 * Holds one temperature reading; tempSkin defaults to 0f when a caller omits it.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class TemperatureData (
    @SerializedName("tempBody") val tempBody: Float,
    @SerializedName("tempSkin") val tempSkin: Float = 0f,
    @SerializedName("time") val time: Long,
)
