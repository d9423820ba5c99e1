package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.dorriro.connected_apps_flutter_plugin.*
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes
import java.lang.reflect.Type

/**
 * The type keys of the channel, each with its Google Fit data type and the list type that Gson
 * reads its setData values as.
 */
enum class GoogleFitDataType(val key: String, val dataType: DataType, val valuesListType: Type) {
    WEIGHT(TYPE_WEIGHT, DataType.TYPE_WEIGHT, GoogleFitDataType1().type),
    HEIGHT(TYPE_HEIGHT, DataType.TYPE_HEIGHT, GoogleFitDataType2().type),
    STEP_COUNT(TYPE_STEP_COUNT, DataType.TYPE_STEP_COUNT_DELTA, GoogleFitDataType3().type),
    HEART_RATE(TYPE_HEART_RATE, DataType.TYPE_HEART_RATE_BPM, GoogleFitDataType4().type),
    BODY_FAT_PERCENTAGE(TYPE_BODY_FAT_PERCENTAGE, DataType.TYPE_BODY_FAT_PERCENTAGE, GoogleFitDataType5().type),
    DISTANCE(TYPE_DISTANCE, DataType.TYPE_DISTANCE_DELTA, GoogleFitDataType6().type),
    BASAL_METABOLIC_RATE(TYPE_BASAL_METABOLIC_RATE, DataType.TYPE_BASAL_METABOLIC_RATE, GoogleFitDataType7().type),
    SLEEP(TYPE_SLEEP, DataType.TYPE_SLEEP_SEGMENT, GoogleFitDataType8().type),
    ACTIVITY(TYPE_ACTIVITY, DataType.TYPE_ACTIVITY_SEGMENT, GoogleFitDataType9().type),
    RUNNING(TYPE_RUNNING, DataType.TYPE_ACTIVITY_SEGMENT, GoogleFitDataType10().type),
    CALORIES(TYPE_CALORIES, DataType.TYPE_CALORIES_EXPENDED, GoogleFitDataType11().type),
    OXYGEN_SATURATION(TYPE_OXYGEN_SATURATION, HealthDataTypes.TYPE_OXYGEN_SATURATION, GoogleFitDataType12().type),
    BODY_TEMPERATURE(TYPE_BODY_TEMPERATURE, HealthDataTypes.TYPE_BODY_TEMPERATURE, GoogleFitDataType13().type),
    ACTIVITY_EXERCISE(TYPE_ACTIVITY_EXERCISE, DataType.TYPE_WORKOUT_EXERCISE, GoogleFitDataType14().type);

    companion object {
        fun getByKey(key: String): GoogleFitDataType? = values().firstOrNull { it.key == key }

        fun getByDataType(dataType: DataType): GoogleFitDataType? = values().firstOrNull { it.dataType == dataType }
    }
}
