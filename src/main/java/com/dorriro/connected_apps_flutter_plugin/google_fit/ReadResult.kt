/*
 * Gson-mapped read result pairing a type string with its list of read data entries.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName

data class ReadResult(
    @SerializedName("type") val type: String,
    @SerializedName("data") val data: List<ReadData<out Any>>
)
