/*
 * Builds a write request from a Flutter method call. It resolves the type argument to a Google Fit
 * DataType and parses the JSON data argument into WriteData entries with Gson. fromCall throws on
 * a missing or unknown type, while getData returns an empty list in those cases. So once fromCall
 * gets past its checks, only a missing data argument gives an empty list.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.dorriro.connected_apps_flutter_plugin.KEY_DATA
import com.dorriro.connected_apps_flutter_plugin.KEY_TYPE
import com.google.android.gms.fitness.data.DataType
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall

class WriteRequest private constructor(
    val dataType: DataType,
    val values: ArrayList<WriteData<Any>>
) {
    companion object {

        private const val TAG = "WriteRequest"

        fun fromCall(call: MethodCall): WriteRequest {

            // A missing type throws a plain Exception, but an unknown type throws
            // UnsupportedException, so callers can tell the two cases apart.
            val dataTypeKey = call.argument<String>(KEY_TYPE) ?: throw Exception("type is not defined")
            val googleFitDataType = GoogleFitDataType.getByKey(dataTypeKey) ?: throw UnsupportedException("type $dataTypeKey is not supported")
            val dataType = googleFitDataType.dataType
            val values = getData(call)
            return WriteRequest(dataType, values)
        }

        private fun getData(call: MethodCall): ArrayList<WriteData<Any>> {

            val dataTypeKey = call.argument<String>(KEY_TYPE) ?: return arrayListOf()
            val googleFitDataType = GoogleFitDataType.getByKey(dataTypeKey) ?: return arrayListOf()
            val data = call.argument<String>(KEY_DATA) ?: return arrayListOf()
            val dataType = googleFitDataType.valuesListType
            return Gson().fromJson(data, dataType)
        }
    }
}
