/*
 * Gson-mapped request naming a data type and a time window bounded by start and end values.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName

data class RequestParams(
    @SerializedName("type") val type: String,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("end_time") val endTime: Long
)
