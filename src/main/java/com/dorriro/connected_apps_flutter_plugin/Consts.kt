/*
 * Shared constants of the plugin: status codes, the data-type keys that GoogleFitDataType.getByKey
 * matches, keys of the maps exchanged with the caller, and sleep stage codes.
 */
package com.dorriro.connected_apps_flutter_plugin

/**
 * The plugin's own status codes.
 */
const val RESULT_OK = 0
const val RESULT_FAILED = 1

/**
 * No GoogleFitDataType entry uses this key, so getByKey returns null for it.
 */
const val TYPE_UNDEFINED = "undefined"
const val TYPE_WEIGHT = "weight"
const val TYPE_HEIGHT = "height"
/**
 * Both this key and TYPE_RUNNING map to the activity segment data type in GoogleFitDataType.
 */
const val TYPE_ACTIVITY = "activity"
const val TYPE_RUNNING = "running"
const val TYPE_DISTANCE = "distance"
const val TYPE_CALORIES = "calories"
const val TYPE_STEP_COUNT = "step_count"
const val TYPE_HEART_RATE = "heart_rate"
const val TYPE_BODY_TEMPERATURE = "body_temperature"
const val TYPE_OXYGEN_SATURATION = "oxygen_saturation"
const val TYPE_SLEEP = "sleep"
const val TYPE_BODY_FAT_PERCENTAGE = "body_fat_percentage"
/**
 * The string value, resting_energy, differs from the constant name; compare and send the value.
 */
const val TYPE_BASAL_METABOLIC_RATE = "resting_energy"

const val TYPE_ACTIVITY_EXERCISE = "activity_exercise"


/**
 * Map keys for entries passed between this plugin and its caller.
 */
const val KEY_TYPE = "type"
const val KEY_DATA = "data"
const val KEY_VALUE = "value"
const val KEY_START_TIME = "start_time"
const val KEY_END_TIME = "end_time"
const val KEY_REQUEST_PARAMS = "request_params"


/**
 * Sleep stage codes; each value must stay distinct so a code maps back to one stage.
 */
const val SLEEP_TYPE_AWAKE = 1

const val SLEEP_TYPE_SLEEP = 2

const val SLEEP_TYPE_OUT_OF_BED = 3

const val SLEEP_TYPE_LIGHT = 4

const val SLEEP_TYPE_DEEP = 5

const val SLEEP_TYPE_REM = 6
