/*
 * Gson-mapped workout entry: exercise name, repetitions, duration, and resistance given as a type
 * code plus a float amount.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.annotations.SerializedName

data class WorkoutData(
    @SerializedName("exercise") val exercise: String,
    @SerializedName("repetitions") val repetitions: Int,
    @SerializedName("duration") val duration: Int,
    @SerializedName("resistance_type") val resistanceType: Int,
    @SerializedName("resistance") val resistance: Float
)
