/*
 * Lookups go both ways: getByKey matches a channel string from Consts, and getByDataType matches a
 * Fit DataType. Each scans the entries in declaration order and returns the first match or null.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.dorriro.connected_apps_flutter_plugin.*
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The type keys of the channel, each with its Google Fit data type and the list type that Gson
 * reads its setData values as. Subclassing TypeToken keeps the full generic list type visible to
 * Gson after erasure.
 */
enum class GoogleFitDataType(val key: String, val dataType: DataType, val valuesListType: Type) {
    WEIGHT(TYPE_WEIGHT, DataType.TYPE_WEIGHT, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    HEIGHT(TYPE_HEIGHT, DataType.TYPE_HEIGHT, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    /**
     * Step counts parse as Int values, as do sleep values; most other types parse as Double.
     */
    STEP_COUNT(TYPE_STEP_COUNT, DataType.TYPE_STEP_COUNT_DELTA, object : TypeToken<ArrayList<WriteData<Int>>>() {}.type),
    HEART_RATE(TYPE_HEART_RATE, DataType.TYPE_HEART_RATE_BPM, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    BODY_FAT_PERCENTAGE(TYPE_BODY_FAT_PERCENTAGE, DataType.TYPE_BODY_FAT_PERCENTAGE, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    DISTANCE(TYPE_DISTANCE, DataType.TYPE_DISTANCE_DELTA, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    BASAL_METABOLIC_RATE(TYPE_BASAL_METABOLIC_RATE, DataType.TYPE_BASAL_METABOLIC_RATE, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    SLEEP(TYPE_SLEEP, DataType.TYPE_SLEEP_SEGMENT, object : TypeToken<ArrayList<WriteData<Int>>>() {}.type),
    /**
     * ACTIVITY and RUNNING share the activity segment type, so getByDataType for it always returns
     * ACTIVITY, which is declared first; RUNNING is reached only by key. Both keep their values as
     * raw JsonObject.
     */
    ACTIVITY(TYPE_ACTIVITY, DataType.TYPE_ACTIVITY_SEGMENT, object : TypeToken<ArrayList<WriteData<JsonObject>>>() {}.type),
    RUNNING(TYPE_RUNNING, DataType.TYPE_ACTIVITY_SEGMENT, object : TypeToken<ArrayList<WriteData<JsonObject>>>() {}.type),
    CALORIES(TYPE_CALORIES, DataType.TYPE_CALORIES_EXPENDED, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    /**
     * Oxygen saturation and body temperature come from HealthDataTypes, not DataType.
     */
    OXYGEN_SATURATION(TYPE_OXYGEN_SATURATION, HealthDataTypes.TYPE_OXYGEN_SATURATION, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    BODY_TEMPERATURE(TYPE_BODY_TEMPERATURE, HealthDataTypes.TYPE_BODY_TEMPERATURE, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type),
    /**
     * ACTIVITY_EXERCISE maps to the workout exercise type and, unlike ACTIVITY, parses Double
     * values.
     */
    ACTIVITY_EXERCISE(TYPE_ACTIVITY_EXERCISE, DataType.TYPE_WORKOUT_EXERCISE, object : TypeToken<ArrayList<WriteData<Double>>>() {}.type);

    companion object {
        /**
         * A key outside the entries, such as TYPE_UNDEFINED, gives null.
         */
        fun getByKey(key: String): GoogleFitDataType? = values().firstOrNull { it.key == key }

        fun getByDataType(dataType: DataType): GoogleFitDataType? = values().firstOrNull { it.dataType == dataType }
    }
}
