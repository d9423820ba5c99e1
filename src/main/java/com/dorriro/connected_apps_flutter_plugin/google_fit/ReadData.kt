/*
 * Holds one read result: a value with its start and end time and a type key, using snake_case JSON
 * names for Gson.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName

data class ReadData<T : Any>(
  @SerializedName("start_time")
  val startTime: Long,

  @SerializedName("end_time")
  val endTime: Long,

  @SerializedName("value")
  val value: T,

  @SerializedName("type")
  val type: String
)
