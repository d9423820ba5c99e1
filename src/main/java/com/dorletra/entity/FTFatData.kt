/*
 * Holds one body-composition result as an immutable value whose JSON keys, set through Gson's
 * SerializedName, match the property names, so it can be written to or parsed from JSON.
 */
package com.dorletra.entity

import com.google.gson.annotations.SerializedName

/**
 * Only weight and bmi must be passed; every other metric defaults to 0.0 when built in Kotlin
 * code, so a zero may be a measured value or an omitted one.
 */
data class FTFatData(
    @SerializedName("weight") val weight: Double,
    @SerializedName("bmi") val bmi: Double,
    @SerializedName("fatRate") val fatRate: Double = 0.0,
    @SerializedName("muscleRate") val muscleRate: Double = 0.0,
    @SerializedName("moisture") val moisture: Double = 0.0,
    @SerializedName("boneMass") val boneMass: Double = 0.0,
    @SerializedName("basalMetabolicRate") val basalMetabolicRate: Double = 0.0,
    @SerializedName("proteinRate") val proteinRate: Double = 0.0,
    @SerializedName("physicalAge") val physicalAge: Double = 0.0,
    @SerializedName("viscelarFat") val viscelarFat: Double = 0.0,
    @SerializedName("subcutaneousFat") val subcutaneousFat: Double = 0.0,
    @SerializedName("standardWeight") val standardWeight: Double = 0.0,
    @SerializedName("controlWeight") val controlWeight: Double = 0.0,
    @SerializedName("fatMass") val fatMass: Double = 0.0,
    @SerializedName("fatFreeMass") val fatFreeMass: Double = 0.0,
    @SerializedName("muscleMass") val muscleMass: Double = 0.0,
    @SerializedName("proteinMass") val proteinMass: Double = 0.0,
)
