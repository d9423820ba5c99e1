/*
 * Turns the string keys of the types argument into Google Fit data types, throwing when the
 * argument is absent.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.android.gms.fitness.data.DataType

import io.flutter.plugin.common.MethodCall

class GoogleFitPermissionsRequest private constructor(val types: List<DataType>) {

  companion object {
    fun fromCall(call: MethodCall): GoogleFitPermissionsRequest {
      val types = call.argument<List<String>>(PARAM_TYPES) ?: throw Exception("types is not defined")

      // Unknown keys and entries without a dataType are dropped, so an all-unmatched list gives an
      // empty request.
      val googleFitTypes = types.mapNotNull { GoogleFitDataType.getByKey(it) }.mapNotNull { it.dataType }
      return GoogleFitPermissionsRequest(googleFitTypes)
    }
  }
}
