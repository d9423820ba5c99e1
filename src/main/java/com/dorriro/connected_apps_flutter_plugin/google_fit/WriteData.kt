/*
 * Gson-mapped value of any non-null type T, tied to a window from start_time to end_time.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName

data class WriteData<out T : Any>(
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("end_time") val endTime: Long,
    @SerializedName("value") val value: T
)
