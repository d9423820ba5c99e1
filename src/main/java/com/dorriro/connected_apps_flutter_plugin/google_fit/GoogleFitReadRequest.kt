/*
 * Parses a read request from a JSON string argument into a Google Fit data type and a start and
 * end time. Gson fills RequestParams. A missing argument or an unknown type throws, and the facade
 * turns that into a channel error.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.dorriro.connected_apps_flutter_plugin.KEY_REQUEST_PARAMS
import com.google.android.gms.fitness.data.DataType
import com.google.gson.Gson

import io.flutter.plugin.common.MethodCall

import java.util.Date

data class GoogleFitReadRequest(
  val dataType: DataType,
  val startTime: Date,
  val endTime: Date
) {

  companion object {
    private const val TAG = "GoogleFitReadRequest"

    fun fromCall(call: MethodCall): GoogleFitReadRequest {
      val json = call.argument<String>(KEY_REQUEST_PARAMS) ?: throw Exception("params are not defined")
      val params = Gson().fromJson(json, RequestParams::class.java)
      val googleFitDataType = GoogleFitDataType.getByKey(params.type)
        ?: throw Exception("unknown type")

      // Both times go through Date(Long), so they are read as epoch milliseconds.
      return GoogleFitReadRequest(
        googleFitDataType.dataType,
        Date(params.startTime),
        Date(params.endTime)
      )
    }
  }

}
