/*
 * Sorts a Fit DataType into a History, Session or Undefined reading format by comparing it with
 * fixed type constants, and converts sleep stage codes between the plugin and Google Fit schemes
 * through SleepType lookups. Both conversions fall back to 2 when a code is not found.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import android.util.Log
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes

class GoogleFitDataUtils {
    companion object {
        private const val TAG = "GoogleFitDataUtils"

        /**
         * Types are matched by equality. The listed body, heart, step, distance and energy types
         * yield History, and activity and sleep segments yield Session.
         */
        fun getDataFormat(dataType: DataType): DataFormat {

            if (dataType == DataType.TYPE_WEIGHT ||
                dataType == DataType.TYPE_HEIGHT ||
                dataType == DataType.TYPE_WORKOUT_EXERCISE || dataType == DataType.TYPE_HEART_RATE_BPM || dataType == HealthDataTypes.TYPE_BODY_TEMPERATURE || dataType == HealthDataTypes.TYPE_OXYGEN_SATURATION || dataType == DataType.TYPE_BODY_FAT_PERCENTAGE || dataType == DataType.TYPE_STEP_COUNT_DELTA || dataType == DataType.TYPE_DISTANCE_DELTA || dataType == DataType.TYPE_BASAL_METABOLIC_RATE || dataType == DataType.TYPE_CALORIES_EXPENDED) {
                return DataFormat.History

            } else if (dataType == DataType.TYPE_ACTIVITY_SEGMENT || dataType == DataType.TYPE_SLEEP_SEGMENT) {
                return DataFormat.Session

            } else {
                // Any other type is logged and yields Undefined, so callers must handle that case
                // rather than expect one of the two readable formats.
                Log.i(TAG, "getDataFormat: RETURN UNDEFINED, dataType = $dataType")
                return DataFormat.Undefined
            }
        }

        /**
         * A plugin code with no SleepType entry returns 2 as a Google Fit code; no null is
         * returned.
         */
        fun mapPluginSleepTypeToGoogleFit(pluginSleepCode: Int): Int {
            return SleepType.getByPluginCode(pluginSleepCode)?.googleFitCode
                ?: 2
        }

        /**
         * This is the reverse lookup. It uses the same fallback, but here 2 is returned as a
         * plugin code.
         */
        fun mapGoogleFitSleepTypeToPlugin(googleFitSleepCode: Int): Int {
            return SleepType.getByGoogleFitCode(googleFitSleepCode)?.pluginCode
                ?: 2
        }
    }
}
