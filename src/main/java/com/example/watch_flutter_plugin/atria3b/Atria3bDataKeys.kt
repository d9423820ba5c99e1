/*
 * Gathers the string keys that name Atria3b values in key-value data: realtime readings first,
 * then historical health, sleep and sport fields. There is no logic here, so a key only matches if
 * its text is identical on both sides, case included.
 */
package com.example.watch_flutter_plugin.atria3b

object Atria3bDataKeys {
    //Realtime data
    const val KEY_DATA = "data" //sdk data
    const val KEY_DATA_TYPE = "dataType" //sdk dataType to distinguish received realtime data
    /**
     * Realtime records carry their time under heartStartTime, a different key from the startTime
     * used by historical records.
     */
    const val KEY_HEART_START_TIME = "heartStartTime" //create time

    const val KEY_DEVICE_BATTERY_VALUE = "deviceBatteryValue"
    const val KEY_DEVICE_BATTERY_STATE = "deviceBatteryState"

    const val KEY_STEP_VALUE = "stepValue"
    const val KEY_HEART_VALUE = "heartValue"
    const val KEY_HRV_VALUE = "hrvValue"
    const val KEY_CVRR_VALUE = "cvrrValue"

    const val KEY_SYSTOLIC_BLOOD_PRESSURE = "SBPValue"
    const val KEY_DIASTOLIC_BLOOD_PRESSURE = "DBPValue"
    /**
     * Temperature is split into two integers: this whole-number part, and the decimal part under
     * tempFloatValue.
     */
    const val KEY_TEMPERATURE_INT_VALUE = "tempIntValue"
    const val KEY_TEMPERATURE_FLOAT_VALUE = "tempFloatValue"
    const val KEY_RESPIRATORY_RATE_VALUE = "respiratoryRateValue"
    const val KEY_BLOOD_OXYGEN_VALUE = "OOValue"

    /**
     * The casing differs between these two keys, PPGStatus against EcgStatus, and each must be
     * matched as written.
     */
    const val KEY_PPG_STATUS = "PPGStatus"
    const val KEY_ECG_STATUS = "EcgStatus"

    const val KEY_SPORT_DISTANCE = "sportDistance"
    const val KEY_SPORT_STEP = "sportStep"
    const val KEY_SPORT_CALORIE = "sportCalorie"

    //Historical health data
    const val KEY_DEVICE_ID = "deviceId"
    const val KEY_DEVICE_VERSION = "deviceVersion"
    const val KEY_START_TIME = "startTime"  //start time

    //Historical sleep data
    const val KEY_END_TIME = "endTime"  //end time
    const val KEY_LIGHT_SLEEP_TOTAL = "lightSleepTotal"  //light Sleep Total Minutes
    const val KEY_LIGHT_SLEEP_COUNT = "lightSleepCount"

    const val KEY_DEEP_SLEEP_TOTAL = "deepSleepTotal"  //deep Sleep Total Minutes
    const val KEY_DEEP_SLEEP_COUNT = "deepSleepCount"

    /**
     * Names the list of sleep segments, and the three keys below name each segment's fields.
     */
    const val KEY_SLEEP_DATA = "sleepData"

    const val KEY_SLEEP_TYPE = "sleepType"
    const val KEY_SLEEP_START_TIME = "sleepStartTime"
    const val KEY_SLEEP_LEN = "sleepLen"

    //Historical sport data
    const val KEY_SPORT_START_TIME = "sportStartTime"
    const val KEY_SPORT_END_TIME = "sportEndTime"
}
