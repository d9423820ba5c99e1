package com.dorletra.entity

import com.google.gson.annotations.SerializedName

data class FTFatData(
    @SerializedName("weight") val weight: Double,
    @SerializedName("bmi") val bmi: Double,
    @SerializedName("fatRate") val fatRate: Double,
    @SerializedName("muscleRate") val muscleRate: Double,
    @SerializedName("moisture") val moisture: Double,
    @SerializedName("boneMass") val boneMass: Double,
    @SerializedName("basalMetabolicRate") val basalMetabolicRate: Double,
    @SerializedName("proteinRate") val proteinRate: Double,
    @SerializedName("physicalAge") val physicalAge: Double,
    @SerializedName("viscelarFat") val viscelarFat: Double,
    @SerializedName("subcutaneousFat") val subcutaneousFat: Double,
    @SerializedName("standardWeight") val standardWeight: Double,
    @SerializedName("controlWeight") val controlWeight: Double,
    @SerializedName("fatMass") val fatMass: Double,
    @SerializedName("fatFreeMass") val fatFreeMass: Double,
    @SerializedName("muscleMass") val muscleMass: Double,
    @SerializedName("proteinMass") val proteinMass: Double,
)
