/*
 * Wraps TemperatureData readings as a sync message tagged DATA_TYPE_TEMPERATURE.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class TemperatureDataList (
    @SerializedName("temperatureData") val temperatureData: List<TemperatureData>
): SyncData(DATA_TYPE_TEMPERATURE)
